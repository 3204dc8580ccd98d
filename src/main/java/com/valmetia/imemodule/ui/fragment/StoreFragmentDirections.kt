/*
 * Builds the navigation action from the store screen to the skin preview. It packs the skin id
 * into a Bundle under "skin_id", the same key that SkinPreviewFragmentArgs reads back.
 */
package com.valmetia.imemodule.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.navigation.NavDirections
import com.valmetia.imemodule.R

class StoreFragmentDirections private constructor() {
  private data class ActionStoreFragmentToSkinPreviewFragment(
    val skinId: String = ""
  ) : NavDirections {
    override val actionId: Int = R.id.action_storeFragment_to_skinPreviewFragment

    override val arguments: Bundle
      @SuppressLint("RestrictedApi")
      get() {
        val result = Bundle()
        result.putString("skin_id", this.skinId)
        return result
      }
  }

  companion object {
    /**
     * Omitting skinId sends "", which the preview screen shows as the default skin.
     */
    fun actionStoreFragmentToSkinPreviewFragment(skinId: String = ""): NavDirections =
        ActionStoreFragmentToSkinPreviewFragment(skinId)
  }
}
