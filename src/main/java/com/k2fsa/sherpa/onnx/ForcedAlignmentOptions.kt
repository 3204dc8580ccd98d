/*
 * Beam widths and scale factors for alignment, passed to native code inside ForcedAlignerConfig.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignmentOptions(
    var beam: Float = 10.0f,
    var retryBeam: Float = 40.0f,
    var transitionScale: Float = 1.0f,
    var selfLoopScale: Float = 0.1f,
    var acousticScale: Float = 0.1f,
)
