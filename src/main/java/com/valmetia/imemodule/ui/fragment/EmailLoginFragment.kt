/*
 * Email login screen: onCreateView inflates the layout and checks for eight required child views,
 * throwing if any is missing; onViewCreated then sets up insets, arguments, link text and
 * listeners. Both the submit button and the keyboard action go through submitLogin, which checks
 * agreement, email and password in that order. It then sets submitting and launches LoginTask.
 * updateFormState turns the submitting flag and checkbox state into enabled states, button alpha
 * and label, and returns quietly once binding has been cleared in onDestroyView.
 */
package com.valmetia.imemodule.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlinx.coroutines.launch
import unnamed.ColorRes
import unnamed.ContextColors
import unnamed.EmailLoginBinding
import unnamed.EmailValidator
import unnamed.InsetsHelper
import unnamed.LayoutIds
import unnamed.LifecycleScopes
import unnamed.LinkSpan
import unnamed.LoginClickListener
import unnamed.LoginTask
import unnamed.PaddingInsetsListener
import unnamed.StringIds
import unnamed.ViewCompatHelper
import unnamed.ViewFinder
import unnamed.ViewIds

class EmailLoginFragment : Fragment() {

    /**
     * Non-null only between a successful onCreateView and onDestroyView.
     */
    var binding: EmailLoginBinding? = null
    /**
     * Guards against a second submission while a login is in flight, and drives which controls are
     * enabled.
     */
    var submitting = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.fragment_email_login, container, false)
        // id always holds the last view looked up, so when a lookup fails the exception names that
        // view; for example, a missing password field reports email_login_password_input.
        var id = ViewIds.email_login_agreement_check
        val agreementCheck = ViewFinder.findChildViewById<CheckBox>(id, view)
        if (agreementCheck != null) {
            id = ViewIds.email_login_agreement_text
            val agreementText = ViewFinder.findChildViewById<TextView>(id, view)
            if (agreementText != null) {
                id = ViewIds.email_login_back
                val backButton = ViewFinder.findChildViewById<ImageView>(id, view)
                if (backButton != null) {
                    id = ViewIds.email_login_content
                    val content = ViewFinder.findChildViewById<LinearLayout>(id, view)
                    if (content != null) {
                        id = ViewIds.email_login_email_input
                        val emailInput = ViewFinder.findChildViewById<EditText>(id, view)
                        if (emailInput != null) {
                            id = ViewIds.email_login_go_register
                            val goRegister = ViewFinder.findChildViewById<TextView>(id, view)
                            if (goRegister != null) {
                                id = ViewIds.email_login_password_input
                                val passwordInput = ViewFinder.findChildViewById<EditText>(id, view)
                                if (passwordInput != null) {
                                    id = ViewIds.email_login_submit_button
                                    val submitButton = ViewFinder.findChildViewById<TextView>(id, view)
                                    if (submitButton != null) {
                                        val b = EmailLoginBinding(
                                            view as ScrollView, agreementCheck, agreementText, backButton,
                                            content, emailInput, goRegister, passwordInput, submitButton
                                        )
                                        binding = b
                                        return b.root
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Safe to assert here because onCreateView either set binding or threw.
        val b = binding!!

        val initialPadding = b.content.paddingTop
        // The listener receives the content's original top padding, and the explicit request makes
        // it run now, not only on the next insets change.
        ViewCompatHelper.setOnApplyWindowInsetsListener(b.content, PaddingInsetsListener(initialPadding, 0))
        InsetsHelper.requestApplyInsets(b.content)

        // A blank argument is ignored, and a field that already holds text is not overwritten.
        arguments?.getString(ARG_PREFILL_EMAIL).orEmpty()
            .takeIf { it.isNotBlank() }
            ?.let { prefill ->
                if (b.emailInput.text.isNullOrBlank()) {
                    b.emailInput.setText(prefill)
                }
            }

        // Checked only if the argument is present and true.
        b.agreementCheck.isChecked = arguments?.getBoolean(ARG_AGREEMENT_CHECKED, false) == true

        // 为协议与隐私政策文字挂载可点击链接
        val agreementText = getString(StringIds.login_agreement)
        val spannable = SpannableString(agreementText)
        val userAgreement = getString(StringIds.user_agreement)
        val userAgreementUrl = getString(StringIds.user_agreement_url)
        // Each phrase is linked at its first occurrence only, and skipped if it is missing from
        // the sentence.
        val agreementAnchor = agreementText.indexOf(userAgreement)
        if (agreementAnchor >= 0) {
            spannable.setSpan(
                LinkSpan(userAgreement, userAgreementUrl, 1, this),
                agreementAnchor, agreementAnchor + userAgreement.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val privacyPolicy = getString(StringIds.privacy_policy_web)
        val privacyPolicyUrl = getString(StringIds.privacy_policy_url)
        val privacyAnchor = agreementText.indexOf(privacyPolicy)
        if (privacyAnchor >= 0) {
            spannable.setSpan(
                LinkSpan(privacyPolicy, privacyPolicyUrl, 1, this),
                privacyAnchor, privacyAnchor + privacyPolicy.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        b.agreementText.text = spannable
        // Without LinkMovementMethod the spans draw but never receive taps; the transparent
        // highlight removes the colored press background.
        b.agreementText.movementMethod = LinkMovementMethod.getInstance()
        b.agreementText.highlightColor = Color.TRANSPARENT

        val goRegisterFull = getString(StringIds.email_no_account_full)
        val goRegisterLink = getString(StringIds.email_go_register)
        // Only the register link part of the sentence gets the accent color; the click listener
        // covers the whole view.
        b.goRegister.text = SpannableString(goRegisterFull).apply {
            val start = goRegisterFull.indexOf(goRegisterLink)
            if (start >= 0) {
                setSpan(
                    ForegroundColorSpan(ContextColors.getColor(requireContext(), ColorRes.login_accent_deep)),
                    start,
                    start + goRegisterLink.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        b.backButton.setOnClickListener { requireActivity().finish() }

        b.agreementCheck.setOnCheckedChangeListener { _, _ ->
            updateFormState()
        }

        b.submitButton.setOnClickListener { submitLogin() }
        // Returning true for every editor action consumes it, so the keyboard does not also run
        // its default action.
        b.passwordInput.setOnEditorActionListener { _, _, _ ->
            submitLogin()
            true
        }

        b.goRegister.setOnClickListener(LoginClickListener(this, 2))

        updateFormState()
    }

    fun submitLogin() {
        if (submitting) return

        val b = binding!!
        // The button stays enabled when the box is unchecked, so a tap shows this message and does
        // not silently do nothing.
        if (!b.agreementCheck.isChecked) {
            Toast.makeText(
                requireContext(), StringIds.login_agreement_required, Toast.LENGTH_SHORT
            ).show()
            return
        }

        val email = b.emailInput.text?.toString()?.trim().orEmpty()
        if (!EmailValidator.isValid(email)) {
            Toast.makeText(requireContext(), StringIds.email_invalid, Toast.LENGTH_SHORT).show()
            b.emailInput.requestFocus()
            return
        }
        val password = b.passwordInput.text?.toString().orEmpty()
        if (password.isBlank()) {
            Toast.makeText(requireContext(), StringIds.login_password_empty, Toast.LENGTH_SHORT).show()
            b.passwordInput.requestFocus()
            return
        }

        // The flag is set and the UI refreshed before the task starts, so repeat taps hit the
        // guard at the top.
        submitting = true
        updateFormState()
        LifecycleScopes.of(this).launch(block = LoginTask(this, email, password, null))
    }

    fun updateFormState() {
        // Returns early after the view is destroyed, since the checkbox listener and login results
        // may still call this.
        val b = binding ?: return
        val agreed = b.agreementCheck.isChecked
        b.backButton.isEnabled = !submitting
        b.agreementCheck.isEnabled = !submitting
        b.emailInput.isEnabled = !submitting
        b.passwordInput.isEnabled = !submitting
        b.goRegister.isEnabled = !submitting
        b.submitButton.isEnabled = !submitting
        // Full opacity only when idle and agreed; a submitting form or an unchecked box dims the
        // button to half opacity.
        b.submitButton.alpha = if (!submitting && agreed) 1f else 0.5f
        b.submitButton.text = getString(
            if (submitting) StringIds.email_login_requesting else StringIds.email_login_button
        )
    }

    companion object {
        private const val ARG_PREFILL_EMAIL = "prefill_email"
        private const val ARG_AGREEMENT_CHECKED = "agreement_checked"
    }
}
