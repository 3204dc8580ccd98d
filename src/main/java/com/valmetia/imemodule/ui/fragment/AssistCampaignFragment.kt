/*
 * Shows an assist campaign screen in a CampaignView, wiring every click and listener handler back
 * to this fragment. requestAssist updates the view's loading state and messages, then runs
 * AssistRequestTask in the view lifecycle scope. It allows only one active job at a time.
 * onDestroyView cancels that job and clears the view and form references. copyToClipboard puts
 * text on the clipboard and shows a toast.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.ActionHolder
import unnamed.AssistFormData
import unnamed.AssistRequestTask
import unnamed.AssistTarget
import unnamed.CampaignClick
import unnamed.CampaignHandlers
import unnamed.CampaignListener
import unnamed.CampaignView
import unnamed.ExchangeTarget
import unnamed.LifecycleScopes
import unnamed.ProgressTarget

class AssistCampaignFragment : Fragment() {

    var campaignView: CampaignView? = null
    var formData: AssistFormData? = null
    var job: Job? = null
    /**
     * Cleared at the start of every request.
     */
    var hasPendingResult = false
    val actionHolder = ActionHolder()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val host = CampaignView(
            requireContext(),
            CampaignHandlers(
                CampaignClick(this, 0),
                CampaignClick(this, 1),
                CampaignClick(this, 2),
                CampaignClick(this, 3),
                CampaignClick(this, 4),
                CampaignClick(this, 5),
                CampaignClick(this, 6),
                CampaignListener(1, this),
                CampaignListener(2, this),
                CampaignListener(0, this)
            )
        )
        campaignView = host
        return host
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first request, made as soon as the view exists, reads progress.
        requestAssist(ProgressTarget)
    }

    override fun onDestroyView() {
        job?.cancel()
        job = null
        formData = null
        campaignView = null
        super.onDestroyView()
    }

    fun requestAssist(target: AssistTarget) {
        // Does nothing once the view has been destroyed, or while an earlier request is still
        // running; a second tap during a load is ignored.
        val host = campaignView ?: return
        if (job?.isActive == true) return
        val isExchange = target is ExchangeTarget
        hasPendingResult = false
        host.showFormState(formData, loading = true, done = false)
        // Exchange requests put their status in the form message and clear the page message; a
        // progress read or a code claim uses the page message and clears the form message.
        host.setPageMessage(
            when {
                isExchange -> ""
                target == ProgressTarget -> "正在读取助力进度…"
                else -> "正在领取兑换码…"
            }
        )
        host.setFormMessage(
            when {
                isExchange -> "正在提交助力…"
                else -> ""
            }
        )
        // Tying the job to the view lifecycle cancels it when the view is destroyed, as well as by
        // the explicit cancel in onDestroyView.
        val owner = viewLifecycleOwner
        job = LifecycleScopes.of(owner).launch(
            block = AssistRequestTask(this, target, host, isExchange, null)
        )
    }

    fun copyToClipboard(label: String, text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        // The toast shows the label followed by a fixed suffix.
        Toast.makeText(requireContext(), "$label\u5DF2\u590D\u5236", Toast.LENGTH_SHORT).show()
    }
}
