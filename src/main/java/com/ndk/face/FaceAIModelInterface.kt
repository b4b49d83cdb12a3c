/*
 * Gives the same 64-digit result for the same input. The tests use this to compute the manager's
 * expected names and signatures by calling it themselves.
 */
package com.ndk.face

import java.security.MessageDigest

/**
 * The SDK's one-way transform of names and signatures. The shipped SDK computes it in its native
 * library; here it is computed in Kotlin as the lowercase hex SHA-256 of the UTF-8 bytes.
 */
object FaceAIModelInterface {

    @JvmStatic
    fun loadAIModel(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
