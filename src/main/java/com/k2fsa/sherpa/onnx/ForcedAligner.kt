/*
 * Wraps a native forced aligner over JNI: construction builds the native object, createStream
 * makes OfflineStreams for it, and compute aligns text against a stream. The native handle lives
 * in ptr until finalize or release frees it.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class ForcedAligner(
    assetManager: AssetManager? = null,
    config: ForcedAlignerConfig,
) {
    /**
     * Uses the AssetManager when one is given, otherwise loads from file paths in config; a zero
     * handle is rejected by the init block below.
     */
    private var ptr: Long = if (assetManager != null) {
        newFromAsset(assetManager, config)
    } else {
        newFromFile(config)
    }

    init {
        require(ptr != 0L) {
            "Invalid ForcedAlignerConfig: failed to create native ForcedAligner"
        }
    }

    fun compute(stream: OfflineStream, text: String): ForcedAlignmentResult {
        return compute(ptr, stream.ptr, text)
    }

    fun createStream(): OfflineStream {
        val streamPtr = createStream(ptr)
        return OfflineStream(streamPtr)
    }

    /**
     * Setting ptr to zero after delete makes a second call, such as release followed by finalize,
     * free the native object only once.
     */
    fun finalize() {
        if (ptr != 0L) {
            delete(ptr)
            ptr = 0
        }
    }

    fun release() = finalize()

    private external fun newFromAsset(
        assetManager: AssetManager,
        config: ForcedAlignerConfig
    ): Long

    private external fun newFromFile(
        config: ForcedAlignerConfig
    ): Long

    private external fun delete(ptr: Long)

    private external fun createStream(ptr: Long): Long

    private external fun compute(
        ptr: Long,
        streamPtr: Long,
        text: String
    ): ForcedAlignmentResult

    companion object {
        init {
            System.loadLibrary("sherpa-onnx-jni")
        }
    }
}
