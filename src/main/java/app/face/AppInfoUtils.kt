/*
 * Reads the app's debuggable bit from its ApplicationInfo flags, and gets the first signing
 * signature the PackageManager reports. That signature is returned either as its own hex char
 * string or as the SHA-256 digest of its raw bytes. Both signature methods go through
 * firstSignature, so each of them reads the package info again.
 */
package app.face

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.security.MessageDigest

/**
 * Reads the app's own debug flag and signing signature.
 */
object AppInfoUtils {

    @JvmStatic
    fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** The app's first signing signature as a hex string, or "" when it reports none. */
    @JvmStatic
    fun getSignature(context: Context): String = firstSignature(context)?.toCharsString() ?: ""

    /** Lowercase hex SHA-256 of the first signing signature, or "" when it reports none. */
    @JvmStatic
    fun getCertSignature(context: Context): String {
        val signature = firstSignature(context) ?: return ""
        // Each byte formats as exactly two hex digits, negative ones included, so the result is
        // always 64 characters long.
        return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    @Suppress("DEPRECATION")
    private fun firstSignature(context: Context): Signature? =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            .signatures?.firstOrNull()
}
