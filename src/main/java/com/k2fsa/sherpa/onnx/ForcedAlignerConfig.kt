/*
 * Model directory, lexicon, alignment options and debug flag handed to the native aligner
 * constructors.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignerConfig(
    var modelDir: String = "",
    var lexicon: String = "",
    var options: ForcedAlignmentOptions = ForcedAlignmentOptions(),
    var debug: Boolean = false,
)
