/*
 * Shows a preview screen for one skin and lets the user make it the active skin. onCreate copies
 * the skin id from the navigation arguments into skinIdentifier, and onCreateView then reads it to
 * build a display name for the action bar title, the toast and the placeholder text. The activate
 * button stores the active skin through SkinManager, shows a toast and navigates up.
 */
package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.valmetia.imemodule.R
import com.valmetia.imemodule.manager.SkinManager
import com.valmetia.imemodule.manager.SkinPurchaseManager

class SkinPreviewFragment : Fragment() {

    /**
     * Must be set in onCreate before onCreateView reads it, or reading it throws because the
     * lateinit field is uninitialized.
     */
    private lateinit var skinIdentifier: String
    private val args: SkinPreviewFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skinIdentifier = args.skinId // 从导航参数中获取 skinId
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_skin_preview, container, false)

        // An empty id shows the default skin label; any other id loses one trailing underscore, so
        // "ocean_" shows as "ocean" while "ocean" stays as it is.
        val displayIdentifier = if (skinIdentifier.isEmpty()) "默认皮肤" else skinIdentifier.removeSuffix("_")
        (activity as? AppCompatActivity)?.supportActionBar?.title = "预览: $displayIdentifier"

        val applyButton = view.findViewById<Button>(R.id.button_activate_skin)
        applyButton.setOnClickListener {
            // The skin id is turned into its prefix; an id with no mapping (an empty id, or a
            // prefix already) is passed as it is.
            SkinManager.setActiveSkin(requireContext(), SkinPurchaseManager.skinIdToPrefixMap[skinIdentifier] ?: skinIdentifier)

            // The toast uses the cleaned display name, not the key that was passed to SkinManager.
            Toast.makeText(context, "已启用皮肤: $displayIdentifier", Toast.LENGTH_SHORT).show()

            // 返回到 StoreFragment
            findNavController().navigateUp()
        }

        // Only text is set here; no skin is rendered into this view.
        val skinPreviewDisplayPlaceholder = view.findViewById<TextView>(R.id.text_skin_preview_placeholder)
        // 这里可以根据 skinIdentifier 来尝试加载对应皮肤的实际预览界面
        skinPreviewDisplayPlaceholder.text = "皮肤预览区域 ($displayIdentifier)\n(待实现)"

        return view
    }
}
