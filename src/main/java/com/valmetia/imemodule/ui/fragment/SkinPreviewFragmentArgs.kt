/*
 * Holds the skin id passed to SkinPreviewFragment and converts it to and from a Bundle or
 * SavedStateHandle under the key "skin_id". Both readers turn a missing key into an empty id and
 * throw IllegalArgumentException when the key is present but holds null. As a result, a built
 * instance always carries a non-null string.
 */
package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class SkinPreviewFragmentArgs(
    val skinId: String = ""
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // This key must match the one read by fromBundle and the one written by
        // StoreFragmentDirections.
        result.putString("skin_id", this.skinId)
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["skin_id"] = this.skinId
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SkinPreviewFragmentArgs {
            // The class loader is set on the bundle before any value is read from it.
            bundle.classLoader = SkinPreviewFragmentArgs::class.java.classLoader
            val __skinId : String?
            if (bundle.containsKey("skin_id")) {
                __skinId = bundle.getString("skin_id")
                if (__skinId == null) {
                    throw IllegalArgumentException("Argument \"skin_id\" is marked as non-null but was passed a null value.")
                }
            } else {
                // An absent key gives "", which the preview screen shows as the default skin.
                __skinId = ""
            }
            return SkinPreviewFragmentArgs(__skinId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                SkinPreviewFragmentArgs {
            val __skinId : String?
            if (savedStateHandle.contains("skin_id")) {
                __skinId = savedStateHandle["skin_id"]
                if (__skinId == null) {
                    throw IllegalArgumentException("Argument \"skin_id\" is marked as non-null but was passed a null value")
                }
            } else {
                __skinId = ""
            }
            return SkinPreviewFragmentArgs(__skinId)
        }
    }
}
