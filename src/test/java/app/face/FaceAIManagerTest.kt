/*
 * Runs FaceAIManager's setup and verify policy under Robolectric, then reads back its companion
 * fields and its MMKV store. Each test calls getInstance first, because the store exists only
 * after that call. A check keeps three values in the store: the first-check time, the last-check
 * time and a count of checks. The tests steer the policy by rewriting those values or the
 * companion fields between calls. They read the notices it gives through ShadowToast and
 * ShadowLog.
 */
package app.face

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.os.Build
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class FaceAIManagerTest {

    private lateinit var context: Context
    /**
     * Every policy check here uses this one builder, so no test varies the verify settings.
     */
    private val builder = FaceProcessBuilder(false, 0, FaceLivenessType.NONE)

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // The companion outlives a test in Robolectric's sandbox: put it back as the file sets it.
        FaceAIManager.instance = null
        // getInstance replaces modelName, packageName and checkIntervalMinutes, and the policy
        // changes updateMode. Without this reset, a value left by one test would carry into the
        // next.
        FaceAIManager.modelName = "Lili0loO20260511"
        FaceAIManager.packageName = ""
        FaceAIManager.updateMode = -7
        FaceAIManager.checkIntervalMinutes = 15
        FaceAIManager.allowedSignatures.clear()
    }

    private fun now() = System.currentTimeMillis() / 1000L

    /**
     * Throws NullPointerException if called before getInstance has set the instance.
     */
    private fun store() = FaceAIManager.instance!!.mmkv

    private fun releaseBuild() {
        // Clears only the debuggable bit and keeps the other flags, so isDebuggable returns false
        // afterwards.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    /**
     * Null when no toast has been shown since ShadowToast was last reset.
     */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun getInstanceSetsUpTheManagerOnce() {
        // Gives the package one signature so the signature fields have something to hash. Its char
        // string is 0a1b2c3d, and its bytes are the four digested below.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .signatures = arrayOf(Signature("0a1b2c3d"))
        val debuggable = AppInfoUtils.isDebuggable(context)

        val manager = FaceAIManager.getInstance(context, true)

        assertSame(manager, FaceAIManager.getInstance(context, true))
        // The debug flag is appended to the name as text before hashing, as true or false.
        assertEquals(FaceAIModelInterface.loadAIModel("Lili0loO20260511$debuggable"), FaceAIManager.modelName)
        assertEquals(FaceAIModelInterface.loadAIModel(context.packageName), FaceAIManager.packageName)
        assertEquals(FaceAIModelInterface.loadAIModel("0a1b2c3d"), FaceAIManager.appSignature)
        val certDigest = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(0x0a, 0x1b, 0x2c, 0x3d))
        assertEquals(certDigest.joinToString("") { "%02x".format(it) }, FaceAIManager.certSignature)
        // Debuggable builds check every 60 minutes and other builds every 30, replacing the 15 set
        // in setUp.
        assertEquals(if (debuggable) 60 else 30, FaceAIManager.checkIntervalMinutes)
        val verifyList = context.resources.getStringArray(R.array.VERIFY_AI_MODEL_SIGN).toList()
        assertEquals(25, verifyList.size)
        assertEquals(verifyList, FaceAIManager.allowedSignatures)
        // Writing a value and reading it back shows the store works once getInstance returns.
        manager.mmkv.putLong("0OO0oOo0", 42L)
        assertEquals(42L, manager.mmkv.getLong("0OO0oOo0", 0L))
    }

    @Test
    fun firstCheckStoresItsTimesAndLaterChecksWaitTheInterval() {
        FaceAIManager.getInstance(context, false)

        FaceAIManager.checkVerifyPolicy(context, builder)
        val firstCheck = store().getLong("0OO0oOo0", 0L)
        // Allows one second to tick between the stamp and now(). The first check also writes the
        // same time as the last check and sets the count to 1.
        assertTrue(now() - firstCheck <= 1)
        assertEquals(firstCheck, store().getLong("0OO0oOoO", 0L))
        assertEquals(1, store().getInt("0OO0oOOo", 0))

        // Run straight away, the second check falls inside the interval, so neither the
        // first-check time nor the count moves.
        FaceAIManager.checkVerifyPolicy(context, builder)
        assertEquals(firstCheck, store().getLong("0OO0oOo0", 0L))
        assertEquals(1, store().getInt("0OO0oOOo", 0))
    }

    @Test
    fun anOldFirstCheckRaisesTheUpdateMode() {
        FaceAIManager.getInstance(context, false)

        // Moving the first-check time back ages the install without waiting. At 151 days the
        // policy sets mode 1 with a 2-minute interval, and at 169 days mode 2 with a 1-minute
        // interval.
        store().putLong("0OO0oOo0", now() - 151L * 86400L)
        FaceAIManager.checkVerifyPolicy(context, builder)
        assertEquals(1, FaceAIManager.updateMode)
        assertEquals(2, FaceAIManager.checkIntervalMinutes)

        store().putLong("0OO0oOo0", now() - 169L * 86400L)
        FaceAIManager.checkVerifyPolicy(context, builder)
        assertEquals(2, FaceAIManager.updateMode)
        assertEquals(1, FaceAIManager.checkIntervalMinutes)
    }

    @Test
    fun anUnlistedPackageIsWarnedAfterEnoughChecks() {
        releaseBuild()
        FaceAIManager.getInstance(context, false)
        // Zeroing the last-check time makes every call look overdue, so each one is counted
        // despite the interval.
        val check = {
            store().putLong("0OO0oOoO", 0L)
            FaceAIManager.checkVerifyPolicy(context, builder)
        }

        // In mode 1 the first seven checks stay silent and the eighth shows the update notice. The
        // count reaching 8 shows every call was counted.
        FaceAIManager.updateMode = 1
        repeat(7) { check() }
        assertEquals(0, ShadowToast.shownToastCount())
        check()
        assertEquals(context.getString(R.string.update_sdk_toast_tips), latestToast())
        assertEquals(8, store().getInt("0OO0oOOo", 0))

        // After switching to mode 2, the next two checks add no toast, and the third shows the
        // expiry notice.
        FaceAIManager.updateMode = 2
        check()
        check()
        assertEquals(1, ShadowToast.shownToastCount())
        check()
        assertEquals(context.getString(R.string.sdk_expired_tips), latestToast())
    }

    @Test
    fun anUnlistedPackageAboveApi36IsToldItsVersionIsUntested() {
        FaceAIManager.getInstance(context, false)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is set by reflection. It is restored in finally
        // so that later tests see the real level even if the check throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        try {
            FaceAIManager.checkVerifyPolicy(context, builder)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val tips = context.getString(R.string.incompatible_version_tips)
        assertEquals(tips, latestToast())
        assertTrue(ShadowLog.getLogsForTag("FaceAI").any { it.msg == tips })
    }

    @Test
    fun aListedPackageGetsItsOwnNoticeWindow() {
        FaceAIManager.getInstance(context, false)
        // Overwriting the hashed package name after getInstance puts the app on the policy's list
        // without changing its real package.
        FaceAIManager.packageName = "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97"

        // With a listed package and a signature the policy rejects, the check shows expiry at once
        // and leaves the count at 0.
        FaceAIManager.appSignature = "unknown"
        FaceAIManager.checkVerifyPolicy(context, builder)
        assertEquals(context.getString(R.string.sdk_expired_tips), latestToast())
        assertEquals(0, store().getInt("0OO0oOOo", 0))

        ShadowToast.reset()
        // The toast reset and the zeroed last-check time mean that a null toast can only come from
        // this check accepting the signature.
        FaceAIManager.appSignature = "43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5"
        store().putLong("0OO0oOoO", 0L)
        FaceAIManager.checkVerifyPolicy(context, builder)
        assertNull(latestToast())
    }

    @Test
    fun showNoticeTellsOfAnUpdateThenOfExpiry() {
        val now = now()

        FaceAIBase.showNotice(context, now + 100, now + 200)
        assertNull(latestToast())

        FaceAIBase.showNotice(context, now - 100, now + 100)
        assertEquals(context.getString(R.string.update_sdk_toast_tips), latestToast())

        // With both times past, the expiry notice wins, and only that case also writes to the log.
        FaceAIBase.showNotice(context, now - 200, now - 100)
        val expired = context.getString(R.string.sdk_expired_tips)
        assertEquals(expired, latestToast())
        assertTrue(ShadowLog.getLogsForTag("FaceAI").any { it.msg == expired })
    }
}
