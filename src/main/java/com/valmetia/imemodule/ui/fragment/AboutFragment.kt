package com.valmetia.imemodule.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import com.valmetia.imemodule.R
import com.valmetia.imemodule.ui.fragment.base.BackButtonFragment
import com.valmetia.imemodule.utils.addCategory
import com.valmetia.imemodule.utils.addPreference

class AboutFragment : BackButtonFragment() {

    override fun getTitle(): String {
        return "关于"
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        // 创建容器视图
        val view = inflater.inflate(
            R.layout.fragment_preferences_container, container, false
        )

        // 创建Preference内容并添加到容器中
        val prefFragment = AboutPreferenceFragment()
        // commit is asynchronous, so the child is attached after this method returns the inflated
        // view, which by then is the fragment's view and holds preference_container.
        childFragmentManager.beginTransaction()
            .replace(R.id.preference_container, prefFragment)
            .commit()

        return view
    }

    class AboutPreferenceFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceManager.createPreferenceScreen(requireContext()).let { screen ->
                screen.addCategory(R.string.copyright) {
                    // Drops the empty icon indent for the category.
                    isIconSpaceReserved = false
                    addPreference(
                        title = R.string.copyright_owner,
                        summary = "示例工作室"
                    )
                    addPreference(
                        title = "ICP备案",
                        summary = "ICP备00000000号",
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/"))
                            startActivity(intent)
                        }
                    )
                }
                // Binding the screen here is what makes the rows appear; without it the fragment
                // shows an empty list.
                setPreferenceScreen(screen)
            }
        }
    }
}
