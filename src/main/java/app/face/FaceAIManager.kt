/*
 * Creates one shared FaceAIManager with a key-value store, then runs a throttled check of the host
 * app on later calls. createInstance fills the companion fields from the Context: the transformed
 * model name, package name and signatures, an allowed list read from resources, and the check
 * interval. checkVerifyPolicy reads and writes timestamps and a counter in that store. It picks a
 * branch from the package name, the signatures, the device's SDK level and the builder's settings,
 * and each branch ends in showNotice or a toast. getInstance must have run first, because
 * checkVerifyPolicy dereferences instance with !!.
 */
package app.face

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import com.tencent.mmkv.MMKV

class FaceAIManager : FaceAIBase() {

    companion object {
        /**
         * Reassigned by createInstance to the result of loadAIModel, so after the first creation
         * it no longer holds this literal; later calls to createInstance build on the changed
         * value.
         */
        @JvmField
        var modelName: String = "Lili0loO20260511"
        /**
         * Volatile so that the unlocked first read in getInstance sees a fully published reference
         * written by another thread inside the synchronized block.
         */
        @Volatile
        @JvmField
        var instance: FaceAIManager? = null
        @JvmField
        val lock = Any()

        /**
         * Holds loadAIModel applied to the app's package name, not the raw name; this value is
         * what gets matched against allowedSignatures and the when keys in checkVerifyPolicy.
         */
        @JvmField
        var packageName: String = ""
        /**
         * Stays -7 until checkVerifyPolicy sets it to 1 or 2 from the stored age; while it is -7,
         * neither counter test in the fallback branch can pass.
         */
        @JvmField
        var updateMode: Int = -7

        /**
         * Both lateinit values are set only in createInstance, so reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appSignature: String
        lateinit var certSignature: String
        /**
         * Starts at 15 and is doubled once for isDebug and once more for a debuggable app, so it
         * can reach 60; checkVerifyPolicy may later overwrite it with 1 or 2.
         */
        @JvmField
        var checkIntervalMinutes: Int = 15
        /**
         * Filled from string-array resources, always from VERIFY_AI_MODEL_SIGN and also from two
         * more arrays when isDebug is true; containing packageName decides whether the per-package
         * branch runs at all.
         */
        @JvmField
        val allowedSignatures = ArrayList<String>()

        /**
         * Double-checked locking: the fast path returns without locking, and the second null test
         * inside synchronized stops two threads that both saw null from each creating a manager.
         */
        @JvmStatic
        fun getInstance(context: Context, isDebug: Boolean): FaceAIManager {
            return instance ?: synchronized(lock) {
                instance ?: createInstance(context, isDebug).also { instance = it }
            }
        }

        @JvmStatic
        fun createInstance(context: Context, isDebug: Boolean): FaceAIManager {
            val manager = FaceAIManager()
            // A Boolean joined to a String becomes "true" or "false", so the input is the old
            // model name with that word appended.
            modelName = FaceAIModelInterface.loadAIModel(modelName + AppInfoUtils.isDebuggable(context))
            if (isDebug) {
                // Doubles the interval before any check has run; for example, 15 becomes 30, and
                // 60 if the app is also debuggable.
                checkIntervalMinutes *= 2
                allowedSignatures.addAll(context.resources.getStringArray(R.array.base_model_md5_key))
                allowedSignatures.addAll(context.resources.getStringArray(R.array.SEARCH_AI_MODEL_SIGN))
            }
            allowedSignatures.addAll(context.resources.getStringArray(R.array.VERIFY_AI_MODEL_SIGN))
            packageName = FaceAIModelInterface.loadAIModel(context.packageName)
            appSignature = FaceAIModelInterface.loadAIModel(AppInfoUtils.getSignature(context))
            certSignature = AppInfoUtils.getCertSignature(context)
            if (AppInfoUtils.isDebuggable(context)) {
                checkIntervalMinutes *= 2
            }
            // MMKV must be initialized before mmkvWithID opens a store, so this call has to stay
            // ahead of the next line.
            MMKV.initialize(context)
            // the store is opened with the already transformed model name as its id
            manager.mmkv = MMKV.mmkvWithID(modelName, MMKV.SINGLE_PROCESS_MODE, FaceAIModelInterface.loadAIModel(modelName + AppInfoUtils.isDebuggable(context)))
            // When packageName contains this substring, the first-check key is preset to a fixed
            // value, so checkVerifyPolicy measures age from that value instead of from its own
            // first call.
            if (packageName.contains("0af76db301645511e26e5adc958c2")) {
                manager.mmkv.putLong("0OO0oOo0", 1701301917L)
            }
            return manager
        }

        @JvmStatic
        fun checkVerifyPolicy(context: Context, builder: FaceProcessBuilder) {
            // the first check stores its timestamp; after that the check interval shrinks with age
            val nowTimestamp = System.currentTimeMillis() / 1000L
            val timestamp = instance!!.mmkv.getLong("0OO0oOo0", 0L)
            if (timestamp == 0L) {
                instance!!.mmkv.putLong("0OO0oOo0", nowTimestamp)
            } else {
                // The age is in seconds, since both values are currentTimeMillis divided by 1000;
                // the larger bound is tested first, so an age above both sets mode 2 and never
                // mode 1.
                val timeDiff = nowTimestamp - timestamp
                if (timeDiff > 14580000L) {
                    checkIntervalMinutes = 1
                    updateMode = 2
                } else if (timeDiff > 12960000L) {
                    updateMode = 1
                    checkIntervalMinutes = 2
                }
            }
            val lastCheckTs = instance!!.mmkv.getLong("0OO0oOoO", 0L)
            // Throttle: the interval is turned into seconds by multiplying by 60, so with 15
            // minutes a call runs the body only if more than 900 seconds have passed since the
            // stored last check. A missing key reads as 0, so the first call always passes.
            if (System.currentTimeMillis() / 1000L - lastCheckTs > (60L * checkIntervalMinutes)) {
                // The last-check time is written before any branch runs, so the next call is
                // throttled even if a branch below throws.
                instance!!.mmkv.putLong("0OO0oOoO", System.currentTimeMillis() / 1000L)
                // Only package names found in the resource lists reach the per-package table;
                // every other package goes to the counting branch at the end.
                if (allowedSignatures.contains(packageName)) {
                    when (packageName) {
                        "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab" -> {
                            // Most branches test in order: a substring of appSignature, then one
                            // or more builder settings or the SDK level, and the first failing
                            // test picks the showNotice arguments. contains is a substring match,
                            // not an equality test.
                            if (!appSignature.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                                showNotice(context, 1756433607L, 1776433607L)
                            } else if (Build.VERSION.SDK_INT <= 34 && Build.VERSION.SDK_INT >= 24) {
                                showNotice(context, 2998765225L, 3052470425L)
                            } else {
                                showNotice(context, 1756433607L, 1795918407L)
                            }
                        }
                        "11b71d4b1f8e566ab7f40303035443a05edf0bcdfd6fdb7b3a800061d8b5b05e" -> {
                            if (!appSignature.contains("25701dd002a2c0a31f88edd915bacf768b9c229b551a11dcab50e")) {
                                showNotice(context, 1786890364L, 1882462614L)
                            } else if (!builder.o0Oo0Ooo) {
                                showNotice(context, 1782890364L, 1882462614L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "130ba165537bc76f0ca941775761a50f" -> {
                            if (!appSignature.contains("4fa8e140cdf64a71fa4d3eb84d5c0bad43fbef8dc8d1e0e26f4")) {
                                showNotice(context, 1763952147L, 1882462614L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1763952147L, 1882462614L)
                            } else {
                                showNotice(context, 2711499672L, 2741499672L)
                            }
                        }
                        "7dcd1691b3a4d7ed69662457f72b0d755969125b6bf8f2e055812e4efde8ec6d" -> {
                            if (!appSignature.contains("15be704ac934d9f571236268387a8eca1d5003fa7733c11e76")) {
                                showNotice(context, 1756284825L, 1799630425L)
                            } else if (builder.o0oOo000 != FaceLivenessType.MOTION) {
                                showNotice(context, 1756284825L, 1798930425L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "e49a46d9ac504441a034d494896427be01ad8840a99e75c50dbc4b8b86d209bd" -> {
                            // Here a match leads to one pair of arguments, and either of the two
                            // substrings is enough.
                            if (appSignature.contains("b752bc33b966015b09b81c92c9ea1e3cc0915a703") || appSignature.contains("5c95bd8a18db9a2e6382e09698b51787b5ccd887bfaf62")) {
                                showNotice(context, 2949575645L, 3050479564L)
                            } else {
                                showNotice(context, 1775552768L, 1775639168L)
                            }
                        }
                        "c3800c2b029af4179667bda067d1fb4f9a3d0cdfda08a94fc731e0a50f304621" -> {
                            // Both substrings must be absent to reach the first call; if either
                            // one is present, the else branch runs.
                            if (!appSignature.contains("86e79e2dd3a3e6054e226d7d69dbc3323d167c11fd685f41ea4f") && !appSignature.contains("6e68669fe86107e5eb9891ef74cd")) {
                                showNotice(context, 1756284825L, 1766630425L)
                            } else {
                                showNotice(context, 2939575645L, 3050470564L)
                            }
                        }
                        "b949e3e456a5a21b18476d1c4fce0493" -> {
                            if (!appSignature.contains("980235443a21068fcce02c2b9d363d3054c")) {
                                showNotice(context, 1756284825L, 1799630425L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1763952147L, 1796630425L)
                            } else if (builder.o0oOo000 != FaceLivenessType.NONE) {
                                showNotice(context, 1756284825L, 1798930425L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015" -> {
                            // This branch calls showNotice first with no condition, and may call
                            // it up to two more times in the same check.
                            showNotice(context, 2395015081L, 2395015081L)
                            if (!appSignature.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")) {
                                showNotice(context, 1747965481L, 1763863081L)
                            }
                            // RELEASE is searched for the character 9 anywhere, so any release
                            // string containing that digit skips this call.
                            if (!Build.VERSION.RELEASE.contains("9")) {
                                showNotice(context, 1747965481L, 1763863081L)
                            }
                        }
                        "8618b66ad58cdccf24425b36322ff140832ce44102d4b607b8b9a181cbc54d95" -> {
                            showNotice(context, 1798508019L, 1801359219L)
                        }
                        "e463af320daf4b4673eb6b03f445367b" -> {
                            if (!appSignature.contains("3ccc1110f0ce2c03927df9c6a097595e4f5d4fd6e98f3aa")) {
                                showNotice(context, 1756284825L, 1796630425L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1756284825L, 1796630425L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "cb99b728063f0bc5d83d2cae69a6edee" -> {
                            // As in the branch above, one call always happens and a second one
                            // follows when the signature substring is missing.
                            showNotice(context, 2151330172L, 2559106172L)
                            if (!appSignature.contains("0b2b913b8556404f088cb15d7337a42662718afb8be74d2a55")) {
                                showNotice(context, 1751435772L, 1756792572L)
                            }
                        }
                        "596a5e6e650161ce4781614b10449c68c34e2e5f2ff26d8b5c90138b89c9211c" -> {
                            if (!appSignature.contains("6e68669fe86107e5eb9891ef74cdbec741b82a486b4b54ac49e")) {
                                showNotice(context, 1791561614L, 1792461614L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1791562614L, 1792461614L)
                            } else {
                                showNotice(context, 1791563614L, 1792461614L)
                            }
                        }
                        "6745664a5d3f30669f8c138d1603f36b" -> {
                            if (!appSignature.contains("4ec1172cf92cdca75ec2e8646a2a18d5b6c27ab95")) {
                                showNotice(context, 1791561614L, 1882462614L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1791562614L, 1882462614L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "4b5807e61a09ffc0940a5f6233db812321de26c0b33b3a97f745207868a96ab4" -> {
                            if (!appSignature.contains("7641ff34d30e1b7f2ef604da0eefe10e2feffd3e74214ff95e62408cd56815")) {
                                showNotice(context, 1763952147L, 1796630425L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1763952147L, 1796630425L)
                            } else {
                                showNotice(context, 3000070425L, 3052470425L)
                            }
                        }
                        "195dc5162e005c49d48be7f399c5a9a7b4772f0bac2ab09b2e20c0c8ecd7f0e8" -> {
                            if (!appSignature.contains("0baf3c99585d68e317e8f96946dafca4")) {
                                showNotice(context, 1756284825L, 1796630425L)
                            } else if (builder.o0oOo000 != FaceLivenessType.MOTION) {
                                showNotice(context, 1756284825L, 1796630425L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "9ee1f478d2c8883f7878f920e50d87a5" -> {
                            showNotice(context, 1799327429L, 1833563429L)
                        }
                        "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432" -> {
                            if (!appSignature.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                                showNotice(context, 1750152085L, 1839575645L)
                            } else if (!certSignature.contains("c790d690fc72e15e3ff0946c8f3b990420")) {
                                showNotice(context, 1750152081L, 2939575645L)
                            } else {
                                showNotice(context, 2939575645L, 3050471435L)
                            }
                        }
                        "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97" -> {
                            if (!appSignature.contains("43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5")) {
                                showNotice(context, 1756284825L, 1756630425L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "89c0ac01c9250caf6259b12ada8a293e" -> {
                            if (!appSignature.contains("ea074059405dce7f5c29d7f6cc8ce3cec75f")) {
                                showNotice(context, 1756284825L, 1799630425L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1763952147L, 1796630425L)
                            } else if (Build.VERSION.SDK_INT > 37 || Build.VERSION.SDK_INT < 28) {
                                showNotice(context, 1757755251L, 1799545625L)
                            } else if (builder.o0oOo000 != FaceLivenessType.MOTION) {
                                showNotice(context, 1756284825L, 1798930425L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989" -> {
                            // The SDK range is checked before any signature test, and this branch
                            // has no appSignature test at all.
                            if (Build.VERSION.SDK_INT > 35 || Build.VERSION.SDK_INT < 21) {
                                showNotice(context, 1757755251L, 2929545625L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1763952147L, 1796630425L)
                            } else if (builder.o0oOo000 == FaceLivenessType.SILENT_LIVE && builder.o0oOo000 == FaceLivenessType.NONE) {
                                showNotice(context, 2939575645L, 3050471435L)
                            } else {
                                showNotice(context, 1756284825L, 1796630425L)
                            }
                        }
                        "e01c79c5a59d7aa52c83bb908c5cbfac" -> {
                            if (!appSignature.contains("b767ae37ea3f4fd94bbcf3d2449e925fabb691d9635769d33439b70a00485")) {
                                showNotice(context, 1756284825L, 1799630425L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1763952147L, 1796630425L)
                            } else if (builder.o0oOo000 != FaceLivenessType.NONE) {
                                showNotice(context, 1756284825L, 1798930425L)
                            } else {
                                showNotice(context, 1783396052L, 1785124052L)
                            }
                        }
                        "69c6e554898225b3e29f034ab23eae9e" -> {
                            if (!appSignature.contains("fe8b64903c5e8eb5cba24885a6a3530a82bc42f6a7d6474")) {
                                showNotice(context, 1776418695L, 1779010695L)
                            } else if (builder.o0oOooO0 != 1) {
                                showNotice(context, 1776428695L, 1779010695L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea" -> {
                            showNotice(context, 1799279574L, 1808005977L)
                        }
                        "bf80a092eb3e5b2d3ddda30e1142225c" -> {
                            if (!appSignature.contains("aab65342d0742ac98ffbb2b2133b7a520d17e")) {
                                showNotice(context, 1786269172L, 1794461614L)
                            } else if (!builder.o0Oo0Ooo) {
                                showNotice(context, 1786269179L, 1793461634L)
                            } else {
                                showNotice(context, 2998765225L, 3052470425L)
                            }
                        }
                        "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33" -> {
                            showNotice(context, 1775165711L, 1786844111L)
                        }
                    }
                } else {
                    // The SDK test and its log and toast run on every throttled call for a package
                    // not in the list, independent of the counter below.
                    if (Build.VERSION.SDK_INT > 36) {
                        Log.e("FaceAI", context.resources.getString(R.string.incompatible_version_tips))
                        Toast.makeText(context, R.string.incompatible_version_tips, Toast.LENGTH_SHORT).show()
                    }
                    // The counter is read before it is incremented, so times counts earlier
                    // passes: on the first pass times is 0 and the stored value becomes 1.
                    val times = instance!!.mmkv.getInt("0OO0oOOo", 0)
                    instance!!.mmkv.putInt("0OO0oOOo", times + 1)
                    // The debuggable flag is read directly from applicationInfo here, and it
                    // selects the threshold on the next line.
                    val isDebugMode = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    val threshold = if (isDebugMode) 55 else 6
                    // With threshold 6, mode 2 needs times above 9, so showNotice first runs on
                    // the eleventh counted pass; mode 1 needs times above 6, so the toast appears
                    // from the eighth. Both arguments are one second before the current time.
                    if (times > threshold + 3 && updateMode == 2) {
                        val now = System.currentTimeMillis() / 1000L
                        showNotice(context, now - 1, now - 1)
                    } else if (times > threshold && updateMode == 1) {
                        Toast.makeText(context, R.string.update_sdk_toast_tips, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Set only by createInstance; checkVerifyPolicy keeps its first-check time, last-check time
     * and counter here under three separate keys.
     */
    lateinit var mmkv: MMKV

}
