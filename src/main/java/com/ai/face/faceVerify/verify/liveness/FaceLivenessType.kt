/*
 * Lists the liveness modes that a FaceProcessBuilder carries into the update policy.
 */
package com.ai.face.faceVerify.verify.liveness

/** The kinds of liveness check that a verify can run. */
enum class FaceLivenessType {
    NONE,
    MOTION,
    SILENT_LIVE,
}
