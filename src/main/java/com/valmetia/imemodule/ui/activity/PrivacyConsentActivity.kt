/*
 * Hosts the privacy consent dialog, which is shown 900 ms after creation through a task posted on
 * the decor view. showConsentDialog builds a message with two clickable link spans and keeps the
 * dialog in consentDialog. onResume shows it again when dialogPending is set, consent is not
 * granted and no dialog is held. onDestroy cancels the posted task and dismisses the dialog.
 * isConsentGranted reads the stored consent state and a stored version value.
 */
package com.valmetia.imemodule.ui.activity

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import androidx.activity.OnBackPressedCallback
import unnamed.AppAlertDialog
import unnamed.BaseActivity
import unnamed.ConsentButtonListener
import unnamed.ConsentDismissListener
import unnamed.DialogBuilder
import unnamed.DialogRunnable
import unnamed.DialogShowListener
import unnamed.LayoutIds
import unnamed.LinkSpan
import unnamed.SettingsConfig
import unnamed.StringIds

class PrivacyConsentActivity : BaseActivity() {

    /**
     * Null whenever no dialog is held; onResume depends on that to avoid showing a second dialog.
     */
    var consentDialog: AppAlertDialog? = null
    var dialogPending = false
    val showDialogTask = DialogRunnable(21, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_privacy_consent)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back never just leaves this screen: finishAffinity closes this activity and
                // every activity below it in the same task with the same affinity.
                finishAffinity()
            }
        })

        // 稍作延迟后再弹出同意对话框
        window.decorView.postDelayed(showDialogTask, 900)
    }

    override fun onDestroy() {
        // Removing the posted task stops it from running after the activity is gone, and
        // dismissing the dialog stops its window from outliving the activity.
        window.decorView.removeCallbacks(showDialogTask)
        consentDialog?.dismiss()
        consentDialog = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // 对话框待处理但已被收起时，回到页面重新显示
        if (dialogPending && !isConsentGranted() && consentDialog == null) {
            showConsentDialog()
        }
    }

    fun showConsentDialog() {
        val message = SpannableString(getString(StringIds.privacy_consent_message))
        // 为协议与隐私政策文字挂载可点击链接
        val agreement = getString(StringIds.user_agreement)
        val agreementUrl = getString(StringIds.user_agreement_url)
        // indexOf finds only the first match, and no span is added if the text is missing; for
        // example, a match at index 10 of a 4-character word spans 10 to 14, end exclusive.
        val agreementIndex = message.indexOf(agreement)
        if (agreementIndex >= 0) {
            message.setSpan(
                LinkSpan(agreement, agreementUrl, 0, this),
                agreementIndex,
                agreementIndex + agreement.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val policy = getString(StringIds.privacy_policy_web)
        val policyUrl = getString(StringIds.privacy_policy_url)
        val policyIndex = message.indexOf(policy)
        if (policyIndex >= 0) {
            message.setSpan(
                LinkSpan(policy, policyUrl, 0, this),
                policyIndex,
                policyIndex + policy.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val builder = DialogBuilder(this)
        builder.setTitle(StringIds.privacy_consent_title)
        builder.setMessage(message)
        builder.setNegativeButton(StringIds.privacy_consent_reject, ConsentButtonListener(this, 0))
        builder.setPositiveButton(StringIds.privacy_consent_accept, ConsentButtonListener(this, 1))
        // With cancelable false, neither back nor a touch outside the dialog closes it, so only
        // the two buttons end it.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setOnShowListener(DialogShowListener(dialog, 2))
        dialog.setOnDismissListener(ConsentDismissListener(this))
        dialog.show()
        consentDialog = dialog
    }

    companion object {
        @JvmStatic
        fun isConsentGranted(): Boolean {
            // Throws if SettingsConfig.instance has not been set.
            val privacy = SettingsConfig.instance!!.prefs
            // Both conditions must hold: consent granted alone is not enough if the stored version
            // value is below the fixed threshold.
            return privacy.consent.isGranted() &&
                privacy.versionCode.value() >= 20260812
        }

    }
}
