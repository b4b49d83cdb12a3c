package com.ai.face.faceVerify.verify

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType

/**
 * The verify settings that the update policy reads.
 */
class FaceProcessBuilder(
    @JvmField val o0Oo0Ooo: Boolean,
    @JvmField val o0oOooO0: Int,
    @JvmField val o0oOo000: FaceLivenessType,
)
