package com.valmetia.imemodule.ui.fragment.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.valmetia.imemodule.databinding.LayoutBackButtonBinding

/**
 * A settings page: a back button with the page title above the content that getContentView
 * returns. The back button goes up in the navigation graph.
 */
abstract class BackButtonFragment : Fragment() {

    abstract fun getTitle(): String

    abstract fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val backButton = LayoutBackButtonBinding.inflate(inflater, root, true)
        backButton.tvBackTitle.text = getTitle()
        backButton.btnBack.setOnClickListener { findNavController().navigateUp() }
        val content = getContentView(inflater, root)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }
}
