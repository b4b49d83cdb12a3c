/*
 * Compares the current time with two cut-offs and shows at most one long toast: the expiry notice,
 * which is also logged under the FaceAI tag, or the update notice.
 */
package app.face

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.ai.face.lib.R

/**
 * Base of FaceAIManager. Its companion shows the notices of the update policy.
 */
open class FaceAIBase {

    companion object {
        /**
         * Times are seconds since the epoch. Past expireTime the SDK has expired; past noticeTime
         * an update is due; before both nothing is shown.
         */
        @JvmStatic
        fun showNotice(context: Context, noticeTime: Long, expireTime: Long) {
            val now = System.currentTimeMillis() / 1000L
            // Expiry is tested first, so when both times have passed only the expiry notice shows.
            // A time equal to a cut-off does not count as past: with now equal to expireTime and
            // noticeTime already past, the update notice shows.
            if (now > expireTime) {
                Log.e("FaceAI", context.resources.getString(R.string.sdk_expired_tips))
                Toast.makeText(context, R.string.sdk_expired_tips, Toast.LENGTH_LONG).show()
            } else if (now > noticeTime) {
                Toast.makeText(context, R.string.update_sdk_toast_tips, Toast.LENGTH_LONG).show()
            }
        }
    }
}
