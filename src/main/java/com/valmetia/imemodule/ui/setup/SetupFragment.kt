/*
 * Shows one step of the setup wizard, chosen by the Step ordinal kept in its arguments.
 * onCreateView binds the step's hint, action label and click handler. onResume checks the step
 * again and swaps the action button for the done icon and text. Create it through newInstance,
 * because step reads the argument with requireArguments, which throws when arguments are missing.
 */
package com.valmetia.imemodule.ui.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.valmetia.imemodule.databinding.FragmentSetupBinding

/**
 * 向导的一步：未完成时显示说明和操作按钮，完成后显示完成标记
 */
class SetupFragment : Fragment() {

    private var binding: FragmentSetupBinding? = null

    /**
     * The step is looked up again on each access, so the stored ordinal must index into the same
     * Step enum, or values() throws.
     */
    private val step get() = SetupActivity.Step.values()[requireArguments().getInt(ARG_STEP)]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSetupBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.hintText.setText(step.hint)
        binding.actionButton.setText(step.action)
        binding.actionButton.setOnClickListener { step.perform(requireActivity()) }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // 从系统设置返回时刷新完成状态
        val done = step.isDone(requireContext())
        // binding is null once onDestroyView has run, so the update is skipped instead of touching
        // a released view.
        binding?.run {
            actionButton.visibility = if (done) View.GONE else View.VISIBLE
            doneIcon.visibility = if (done) View.VISIBLE else View.GONE
            doneText.visibility = if (done) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_STEP = "step"

        fun newInstance(step: SetupActivity.Step) = SetupFragment().apply { arguments = bundleOf(ARG_STEP to step.ordinal) }
    }
}
