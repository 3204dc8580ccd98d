/*
 * Runs the email sign-up screen: it binds the inflated layout's views, turns two labels in the
 * agreement text into link spans, and validates the form before passing email, code and password
 * to RegisterCoroutine.submitRegistration. The flags submitting, sendingCode and countdownSeconds
 * are the shared state, and updateViews derives every control's enabled state, alpha and label
 * from them. The binding exists only between onCreateView and onDestroyView. The countdown timer
 * is cancelled with the view, but countdownSeconds is kept so that onViewCreated can start the
 * countdown again.
 */
package com.valmetia.imemodule.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.ClickListener
import unnamed.CheckedChangeListener
import unnamed.EditorActionListener
import unnamed.EmailRegisterBinding
import unnamed.EmailValidator
import unnamed.InsetsHelper
import unnamed.LayoutIds
import unnamed.LinkSpan
import unnamed.PaddingInsetsListener
import unnamed.RegisterCoroutine
import unnamed.ResendCountDownTimer
import unnamed.StringIds
import unnamed.ViewCompatHelper
import unnamed.ViewFinder
import unnamed.ViewIds

class EmailRegisterFragment : Fragment() {

    /**
     * True from the moment a valid form is sent until the registration call returns; it blocks a
     * second submission and disables every input and both buttons.
     */
    var submitting = false
    /**
     * Only read here: while it is true, updateViews disables the send-code button and shows the
     * sending label, which takes priority over the countdown label.
     */
    var sendingCode = false
    /**
     * Seconds left before a code can be resent; any value above zero keeps the send-code button
     * disabled.
     */
    var countdownSeconds = 0
    /**
     * The running timer, if any; startCountdown cancels it before replacing it, and onDestroyView
     * cancels and drops it.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Non-null only between onCreateView and onDestroyView; code using binding!! must run inside
     * that window, while updateViews checks for null instead.
     */
    var binding: EmailRegisterBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(LayoutIds.fragment_email_register, container, false)
        // Every child is required; the id looked up last names the missing view
        var id = ViewIds.email_register_agreement_check
        val agreementCheck = ViewFinder.findChildViewById(id, view) as CheckBox?
        if (agreementCheck != null) {
            id = ViewIds.email_register_agreement_text
            val agreementText = ViewFinder.findChildViewById(id, view) as TextView?
            if (agreementText != null) {
                id = ViewIds.email_register_back
                val backButton = ViewFinder.findChildViewById(id, view) as ImageView?
                if (backButton != null) {
                    id = ViewIds.email_register_code_input
                    val codeInput = ViewFinder.findChildViewById(id, view) as EditText?
                    if (codeInput != null) {
                        id = ViewIds.email_register_confirm_password_input
                        val confirmPasswordInput = ViewFinder.findChildViewById(id, view) as EditText?
                        if (confirmPasswordInput != null) {
                            id = ViewIds.email_register_content
                            val content = ViewFinder.findChildViewById(id, view) as LinearLayout?
                            if (content != null) {
                                id = ViewIds.email_register_email_input
                                val emailInput = ViewFinder.findChildViewById(id, view) as EditText?
                                if (emailInput != null) {
                                    id = ViewIds.email_register_password_input
                                    val passwordInput = ViewFinder.findChildViewById(id, view) as EditText?
                                    if (passwordInput != null) {
                                        id = ViewIds.email_register_send_code_button
                                        val sendCodeButton = ViewFinder.findChildViewById(id, view) as TextView?
                                        if (sendCodeButton != null) {
                                            id = ViewIds.email_register_submit_button
                                            val submitButton = ViewFinder.findChildViewById(id, view) as TextView?
                                            if (submitButton != null) {
                                                // The layout root must be a ScrollView; any other
                                                // root type makes this cast throw
                                                // ClassCastException.
                                                val rootView = view as ScrollView
                                                binding = EmailRegisterBinding(
                                                    rootView,
                                                    agreementCheck,
                                                    agreementText,
                                                    backButton,
                                                    codeInput,
                                                    confirmPasswordInput,
                                                    content,
                                                    emailInput,
                                                    passwordInput,
                                                    sendCodeButton,
                                                    submitButton
                                                )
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
        }
        // Reached only when a lookup returned null; getResourceName turns that id into its
        // resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onDestroyView() {
        // Cancelled before the binding is cleared so the timer does not run on without a view,
        // while countdownSeconds keeps its value.
        countDownTimer?.cancel()
        countDownTimer = null
        // Clearing the binding stops the fragment holding the destroyed views; later calls to
        // updateViews then return early.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView sets the binding before returning, so it is non-null here.
        val currentBinding = binding!!
        // Read before the insets listener is installed, so the value handed to
        // PaddingInsetsListener is the padding from the layout.
        val contentInitialPaddingTop = currentBinding.content.paddingTop
        ViewCompatHelper.setOnApplyWindowInsetsListener(
            currentBinding.content,
            PaddingInsetsListener(contentInitialPaddingTop, 1)
        )
        InsetsHelper.requestApplyInsets(currentBinding.content)

        // A missing arguments bundle or key gives an empty string, which the blank check then
        // skips.
        val prefillEmail = arguments?.getString("prefill_email").orEmpty()
        // Only an empty field receives the prefilled address, so text already present is left as
        // it is.
        if (prefillEmail.isNotBlank() && currentBinding.emailInput.text.isNullOrBlank()) {
            currentBinding.emailInput.setText(prefillEmail)
        }
        // Null arguments or a missing key do not equal true, so the box then starts unchecked.
        currentBinding.agreementCheck.isChecked =
            arguments?.getBoolean("agreement_checked", false) == true

        val agreementText = getString(StringIds.login_agreement)
        val agreementSpannable = SpannableString(agreementText)

        val userAgreementLabel = getString(StringIds.user_agreement)
        val userAgreementUrl = getString(StringIds.user_agreement_url)
        // indexOf returns -1 when the agreement text lacks the label, and no span is set;
        // otherwise the span runs from start to start plus the label length, e.g. a label of
        // length 4 found at 10 covers 10 up to 14.
        val userAgreementStart = agreementText.indexOf(userAgreementLabel)
        if (userAgreementStart >= 0) {
            agreementSpannable.setSpan(
                LinkSpan(userAgreementLabel, userAgreementUrl, 2, this),
                userAgreementStart, userAgreementStart + userAgreementLabel.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val privacyLabel = getString(StringIds.privacy_policy_web)
        val privacyUrl = getString(StringIds.privacy_policy_url)
        // Searched independently of the first label, so either link can appear without the other.
        val privacyStart = agreementText.indexOf(privacyLabel)
        if (privacyStart >= 0) {
            agreementSpannable.setSpan(
                LinkSpan(privacyLabel, privacyUrl, 2, this),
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

        currentBinding.backButton.setOnClickListener(ClickListener(this, 0))
        currentBinding.agreementCheck.setOnCheckedChangeListener(CheckedChangeListener(2, this))
        currentBinding.sendCodeButton.setOnClickListener(ClickListener(this, 1))
        currentBinding.submitButton.setOnClickListener(ClickListener(this, 2))
        currentBinding.confirmPasswordInput.setOnEditorActionListener(EditorActionListener(this, 1))
        // A countdown cancelled with the previous view goes on from where it stopped.
        if (countdownSeconds > 0) startCountdown(countdownSeconds)
        // Runs last so that enabled states, alphas and labels match the checkbox and flags set
        // above.
        updateViews()
    }

    /**
     * On failure it shows the agreement-required toast itself, so callers only need to return; it
     * needs a live binding.
     */
    fun isAgreementChecked(): Boolean {
        if (binding!!.agreementCheck.isChecked) {
            return true
        }
        Toast.makeText(requireContext(), StringIds.login_agreement_required, Toast.LENGTH_SHORT).show()
        return false
    }

    fun submitRegistration() {
        // Checked first, so a tap during a pending request neither shows a toast nor starts a
        // second request.
        if (submitting) return
        if (!isAgreementChecked()) return
        val currentBinding = binding!!
        val email = currentBinding.emailInput.text?.toString()?.trim().orEmpty()
        if (!EmailValidator.isValid(email)) {
            Toast.makeText(requireContext(), StringIds.email_invalid, Toast.LENGTH_SHORT).show()
            currentBinding.emailInput.requestFocus()
            return
        }
        // Checks run in field order and stop at the first failure, moving focus to the field that
        // failed.
        val code = currentBinding.codeInput.text?.toString()?.trim().orEmpty()
        if (!EmailValidator.CODE_PATTERN.matches(code.trim())) {
            Toast.makeText(requireContext(), StringIds.email_code_invalid, Toast.LENGTH_SHORT).show()
            currentBinding.codeInput.requestFocus()
            return
        }
        val password = currentBinding.passwordInput.text?.toString().orEmpty()
        // The length counts the untrimmed text, so spaces count: "abc 1234" has 8 characters and
        // passes, while a 7-character entry is rejected.
        if (password.length < 8) {
            Toast.makeText(requireContext(), StringIds.email_password_too_short, Toast.LENGTH_SHORT).show()
            currentBinding.passwordInput.requestFocus()
            return
        }
        val confirmPassword = currentBinding.confirmPasswordInput.text?.toString().orEmpty()
        // A blank confirmation gets its own message before the comparison, which would otherwise
        // report a mismatch.
        if (confirmPassword.isBlank()) {
            Toast.makeText(requireContext(), StringIds.register_confirm_password_empty, Toast.LENGTH_SHORT).show()
            currentBinding.confirmPasswordInput.requestFocus()
            return
        }
        // Compared exactly, without trimming, so "secret12" and "secret12 " differ.
        if (password != confirmPassword) {
            Toast.makeText(requireContext(), StringIds.register_password_not_match, Toast.LENGTH_SHORT).show()
            currentBinding.confirmPasswordInput.requestFocus()
            return
        }

        submitting = true
        updateViews()
        // lifecycleScope belongs to the fragment, not its view, so the request continues across
        // view recreation and is cancelled only when the fragment is destroyed.
        lifecycleScope.launch {
            RegisterCoroutine.submitRegistration(
                context = requireContext(),
                email = email,
                code = code,
                password = password
            )
            // The flag is cleared even if the view was destroyed during the call, so a view created
            // later is not left disabled; only the view update needs the binding.
            submitting = false
            binding ?: return@launch
            updateViews()
        }
    }

    fun startCountdown(seconds: Int) {
        // Cancelling first keeps only one timer running when the countdown restarts.
        countDownTimer?.cancel()
        // Clamped to the range 1 to 300, so 0 becomes 1 and 600 becomes 300.
        countdownSeconds = seconds.coerceIn(1, 300)
        updateViews()
        // The multiplication uses Long arithmetic: 60 seconds gives 60000 ms.
        val millis = countdownSeconds * 1000L
        // start() returns the timer itself, so the stored reference is the running timer that
        // later cancel calls reach.
        countDownTimer = ResendCountDownTimer(this, millis).start()
    }

    fun updateViews() {
        // With no view this returns at once, so calls made after onDestroyView have no effect.
        val currentBinding = binding ?: return
        val agreed = currentBinding.agreementCheck.isChecked
        currentBinding.backButton.isEnabled = !submitting
        currentBinding.agreementCheck.isEnabled = !submitting
        currentBinding.emailInput.isEnabled = !submitting
        currentBinding.codeInput.isEnabled = !submitting
        currentBinding.passwordInput.isEnabled = !submitting
        currentBinding.confirmPasswordInput.isEnabled = !submitting
        // Send-code is enabled only when nothing is submitting or sending and no countdown
        // remains, e.g. countdownSeconds 42 keeps it disabled.
        currentBinding.sendCodeButton.isEnabled = !submitting && !sendingCode && countdownSeconds <= 0
        // An unchecked agreement dims the button to 0.5 but leaves it enabled: with all flags
        // clear and the box unchecked, the button stays enabled at alpha 0.5.
        currentBinding.sendCodeButton.alpha = if (currentBinding.sendCodeButton.isEnabled && agreed) 1f else 0.5f
        // The first matching branch wins; for the countdown label, countdownSeconds such as 42 is
        // passed as the format argument.
        currentBinding.sendCodeButton.text = when {
            sendingCode -> getString(StringIds.email_sending_code)
            countdownSeconds > 0 -> getString(StringIds.email_resend_countdown, countdownSeconds)
            else -> getString(StringIds.email_send_code)
        }
        currentBinding.submitButton.isEnabled = !submitting
        // Follows the same rule as send-code: an unchecked agreement dims the button without
        // disabling it.
        currentBinding.submitButton.alpha = if (currentBinding.submitButton.isEnabled && agreed) 1f else 0.5f
        currentBinding.submitButton.text = getString(
            if (submitting) StringIds.email_register_requesting else StringIds.email_register_button
        )
    }

}
