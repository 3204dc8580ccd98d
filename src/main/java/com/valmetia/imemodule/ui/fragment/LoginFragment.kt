/*
 * Shows the sign-in screen: it binds the inflated layout's views, turns two labels in the
 * agreement text into link spans, and gives the agreement box and both action buttons listener
 * objects built with this fragment. setLoggingIn and updateLoginButton share the loggingIn flag,
 * and both dim wechatLoginButton to 0.45 while a login runs or the agreement is unchecked. Both
 * read the binding with !!, so they may only be called while the view exists, between onCreateView
 * and onDestroyView.
 */
package com.valmetia.imemodule.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import unnamed.ActionClickListener
import unnamed.CheckedChangeListener
import unnamed.InsetsHelper
import unnamed.LayoutIds
import unnamed.LinkSpan
import unnamed.LoginBinding
import unnamed.PaddingInsetsListener
import unnamed.StringIds
import unnamed.ViewCompatHelper
import unnamed.ViewFinder
import unnamed.ViewIds

/**
 * 登录页 — 微信登录按钮 + 邮箱注册入口
 */
class LoginFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; it is null outside that window.
     */
    var binding: LoginBinding? = null
    /**
     * Written only by setLoggingIn and read by updateLoginButton, so a checkbox change during a
     * login keeps the button dimmed.
     */
    var loggingIn = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(LayoutIds.fragment_login, container, false)
        // Every child is required; the id looked up last names the missing view
        var id = ViewIds.agreement_check
        val agreementCheck = ViewFinder.findChildViewById(id, view) as CheckBox?
        if (agreementCheck != null) {
            id = ViewIds.agreement_text
            val agreementText = ViewFinder.findChildViewById(id, view) as TextView?
            if (agreementText != null) {
                id = ViewIds.email_entry_button
                val emailEntryButton = ViewFinder.findChildViewById(id, view) as TextView?
                if (emailEntryButton != null) {
                    id = ViewIds.login_artwork
                    val loginArtwork = ViewFinder.findChildViewById(id, view) as ImageView?
                    if (loginArtwork != null) {
                        id = ViewIds.login_content
                        val loginContent = ViewFinder.findChildViewById(id, view) as LinearLayout?
                        if (loginContent != null) {
                            id = ViewIds.login_logo
                            val loginLogo = ViewFinder.findChildViewById(id, view) as ImageView?
                            if (loginLogo != null) {
                                id = ViewIds.login_subtitle
                                val loginSubtitle = ViewFinder.findChildViewById(id, view) as TextView?
                                if (loginSubtitle != null) {
                                    id = ViewIds.login_title
                                    val loginTitle = ViewFinder.findChildViewById(id, view) as TextView?
                                    if (loginTitle != null) {
                                        id = ViewIds.wechat_login_button
                                        val wechatLoginButton = ViewFinder.findChildViewById(id, view) as TextView?
                                        if (wechatLoginButton != null) {
                                            // The layout root must be a ScrollView; any other root
                                            // type makes this cast throw ClassCastException.
                                            val rootView = view as ScrollView
                                            // Filled field by field, and every field is set before
                                            // the binding is stored on the fragment.
                                            val loginBinding = LoginBinding()
                                            loginBinding.root = rootView
                                            loginBinding.agreementCheck = agreementCheck
                                            loginBinding.agreementText = agreementText
                                            loginBinding.emailEntryButton = emailEntryButton
                                            loginBinding.loginArtwork = loginArtwork
                                            loginBinding.loginContent = loginContent
                                            loginBinding.loginLogo = loginLogo
                                            loginBinding.loginSubtitle = loginSubtitle
                                            loginBinding.loginTitle = loginTitle
                                            loginBinding.wechatLoginButton = wechatLoginButton
                                            binding = loginBinding
                                            return rootView
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns that id into its
        // resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onDestroyView() {
        // Only the binding is cleared; loggingIn keeps its value while the fragment lives.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView sets the binding before returning, so it is non-null here.
        val currentBinding = binding!!

        // Read before the insets listener is installed, so the value handed to
        // PaddingInsetsListener is the padding from the layout.
        val contentInitialPaddingTop = currentBinding.loginContent.paddingTop
        ViewCompatHelper.setOnApplyWindowInsetsListener(
            currentBinding.loginContent,
            PaddingInsetsListener(contentInitialPaddingTop, 2)
        )
        InsetsHelper.requestApplyInsets(currentBinding.loginContent)

        // 注册同意勾选框
        currentBinding.agreementCheck.setOnCheckedChangeListener(CheckedChangeListener(3, this))
        // Setting a listener does not fire it, so the starting checkbox state is applied here
        // once.
        updateLoginButton(currentBinding.agreementCheck.isChecked)

        val agreementText = getString(StringIds.login_agreement)
        val agreementSpannable = SpannableString(agreementText)

        // 用户协议链接
        val userAgreementLabel = getString(StringIds.user_agreement)
        val userAgreementUrl = getString(StringIds.user_agreement_url)
        // indexOf returns -1 when the label is absent, and no span is set; otherwise the span
        // covers exactly the label's characters.
        val userAgreementStart = agreementText.indexOf(userAgreementLabel)
        if (userAgreementStart >= 0) {
            agreementSpannable.setSpan(
                LinkSpan(userAgreementLabel, userAgreementUrl, 3, this),
                userAgreementStart, userAgreementStart + userAgreementLabel.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 隐私政策链接
        val privacyLabel = getString(StringIds.privacy_policy_web)
        val privacyUrl = getString(StringIds.privacy_policy_url)
        // Searched independently of the first label, so either link can appear without the other.
        val privacyStart = agreementText.indexOf(privacyLabel)
        if (privacyStart >= 0) {
            agreementSpannable.setSpan(
                LinkSpan(privacyLabel, privacyUrl, 3, this),
                privacyStart, privacyStart + privacyLabel.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        currentBinding.agreementText.text = agreementSpannable
        // LinkMovementMethod passes taps on the text to its clickable spans; without it the spans
        // would not respond.
        currentBinding.agreementText.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the colored band drawn over a span while it is pressed.
        currentBinding.agreementText.highlightColor = Color.TRANSPARENT

        // 微信登录按钮
        currentBinding.wechatLoginButton.setOnClickListener(ActionClickListener(this, 0))

        // 邮箱注册入口
        currentBinding.emailEntryButton.setOnClickListener(ActionClickListener(this, 1))
    }

    fun setLoggingIn(logging: Boolean) {
        loggingIn = logging
        val currentBinding = binding!!
        // Each control is disabled while logging is true and enabled again when it is false.
        currentBinding.agreementCheck.isEnabled = !logging
        currentBinding.emailEntryButton.isEnabled = !logging
        currentBinding.emailEntryButton.alpha = if (logging) 0.5f else 1f
        currentBinding.wechatLoginButton.isEnabled = !logging
        // The label switches to the requesting text during a login and back afterwards.
        currentBinding.wechatLoginButton.text = getString(
            if (logging) StringIds.login_requesting else StringIds.wechat_login_button
        )
        // Dimmed when a login runs or the agreement is unchecked, so logging false with an
        // unchecked box still gives 0.45.
        currentBinding.wechatLoginButton.alpha = if (logging || !currentBinding.agreementCheck.isChecked) {
            0.45f
        } else {
            1f
        }
    }

    /**
     * Called with the new checked state, it sets the button enabled and lets only its alpha follow
     * loggingIn and the agreement, e.g. loggingIn false with the box checked gives 1.
     */
    fun updateLoginButton(agreementChecked: Boolean) {
        val currentBinding = binding!!
        currentBinding.wechatLoginButton.isEnabled = true
        currentBinding.wechatLoginButton.alpha = if (loggingIn || !agreementChecked) 0.45f else 1f
    }
}
