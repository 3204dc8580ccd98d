/*
 * Holds duration, alignment tiers and textGrid; the secondary constructor accepts the tiers as an
 * array and wraps them as a list.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignmentResult(
    val duration: Float,
    val tiers: List<AlignmentTier>,
    val textGrid: String,
) {
    constructor(duration: Float, tiers: Array<AlignmentTier>, textGrid: String) :
        this(duration, tiers.asList(), textGrid)
}
