/*
 * Builds and shows a bottom-sheet preview for one skin. showSkinPreview inflates the sheet layout
 * and requires each child view. It then derives three flags from the skin: redeemable, paid and
 * update-required. Together these choose the hint text, the action label, and whether the
 * redemption controls or the update card are visible. Backgrounds and colours come from
 * DrawableUtils. The dialog is stored in bottomSheetDialog, given click, dismiss and show
 * listeners that receive the fragment, the dialog and the skin, and opened fully expanded.
 */
package com.valmetia.imemodule.ui.fragment

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import unnamed.DismissClickListener
import unnamed.DrawableUtils
import unnamed.RedeemClickListener
import unnamed.RoundOutlineProvider
import unnamed.RoundedBackground
import unnamed.SkinActionClickListener
import unnamed.SkinDismissListener
import unnamed.SkinManager
import unnamed.SkinPreviewBinding
import unnamed.SkinPreviewShowListener
import unnamed.AppVersionHolder
import unnamed.LayoutIds
import unnamed.StringIds
import unnamed.ViewIds
import unnamed.ViewLookup
import unnamed.WfCatalog
import unnamed.WfSkin

/**
 * Holds the open preview dialog plus counters, flags and a catalog as fields; each showSkinPreview
 * call replaces bottomSheetDialog with a new dialog.
 */
class SkinHomeFragment : Fragment() {

    var bottomSheetDialog: BottomSheetDialog? = null
    var pendingCount = 0
    var detailVisible = false
    var animating = false
    var detailHideCount = 0
    var lastMode = 0
    /**
     * A LinkedHashMap keeps its section keys in insertion order.
     */
    val sections = LinkedHashMap<String, MutableList<WfSkin>>()
    val cat = WfCatalog()
    var candidateList: List<*>? = null

    /**
     * Builds a new dialog on every call; every branch below reads only the skin and the three
     * flags computed from it.
     */
    fun showSkinPreview(yb: WfSkin) {
        // Runs before the new dialog is created and assigned to bottomSheetDialog.
        resetPreview()
        val ctx = requireContext()
        val bs = BottomSheetDialog(ctx).also { bottomSheetDialog = it }
        // The view is inflated without a parent, so its layout params are supplied later in
        // setContentView.
        val sv = LayoutInflater.from(ctx).inflate(LayoutIds.sheet_skin_preview, null, false)
        // Every child of the sheet is required; a missing one fails with its resource name
        fun findRequired(id: Int): View =
            ViewLookup.findById(id, sv)
                ?: throw NullPointerException("Missing required view with ID: " + sv.resources.getResourceName(id))
        val btnAction = findRequired(ViewIds.skin_preview_action) as AppCompatButton
        // The wrapper is looked up only so that a missing or wrongly typed view fails here; the
        // result is discarded.
        findRequired(ViewIds.skin_preview_action_wrap) as FrameLayout
        val btnClose = findRequired(ViewIds.skin_preview_close) as AppCompatButton
        val input = findRequired(ViewIds.skin_preview_input) as AppCompatEditText
        val btnRedeem = findRequired(ViewIds.skin_preview_redeem) as AppCompatButton
        val redemptionNotice = findRequired(ViewIds.skin_preview_redemption_notice) as TextView
        val redemptionSite = findRequired(ViewIds.skin_preview_redemption_site) as TextView
        // The inflated root must itself be a NestedScrollView, or the cast throws
        // ClassCastException.
        val root = sv as NestedScrollView
        val subtitle = findRequired(ViewIds.skin_preview_subtitle) as TextView
        val title = findRequired(ViewIds.skin_preview_title) as TextView
        val updateBadge = findRequired(ViewIds.skin_preview_update_badge) as TextView
        val updateCard = findRequired(ViewIds.skin_preview_update_card) as LinearLayout
        val updateHint = findRequired(ViewIds.skin_preview_update_hint) as TextView
        val updateMessage = findRequired(ViewIds.skin_preview_update_message) as TextView
        val updateTitle = findRequired(ViewIds.skin_preview_update_title) as TextView
        val updateVersions = findRequired(ViewIds.skin_preview_update_versions) as TextView
        // root fills both the first and the eighth constructor slots.
        val ppb = SkinPreviewBinding(
            root, btnAction, btnClose, input, btnRedeem, redemptionNotice, redemptionSite, root,
            subtitle, title, updateBadge, updateCard, updateHint, updateMessage, updateTitle, updateVersions
        )
        val nsvTurns = DrawableUtils.dp(ctx, 26f)
        root.setBackground(RoundedBackground(ctx))
        root.setOutlineProvider(RoundOutlineProvider(nsvTurns))
        // Clipping to the outline trims children to the shape from RoundOutlineProvider, whose
        // size comes from DrawableUtils.dp for 26.
        root.setClipToOutline(true)
        title.text = yb.name
        // Redeemable means not a trial and either flagged redeemable or having a redemptionType
        // that contains the case-sensitive substring; for example, a type of "X_REDEMPTION" with
        // isRedeemable false still gives true.
        val ws = !yb.isTrial && (yb.isRedeemable || yb.redemptionType.contains("REDEMPTION"))
        val apk = !yb.isTrial && yb.price > 0
        val bA = yb.requiresUpdate()
        // Branch order matters: an update requirement overrides everything else. A paid,
        // redeemable skin, for example price 600 with ws true, gets the hint that mentions both
        // buying and a code.
        val hintText = when {
            bA -> "这款皮肤使用了新版输入法特性，升级到最新版本后即可体验。"
            apk && ws -> "试试这款键盘，关闭后恢复原皮肤；购买或输入兑换码后可永久使用。"
            apk -> "试试这款键盘，关闭后恢复原皮肤；购买后可永久使用。"
            ws -> "试试这款键盘，关闭后恢复原皮肤；输入兑换码后可永久使用。"
            else -> "试试这款键盘，关闭后恢复原皮肤。"
        }
        subtitle.text = hintText
        // When an update is required, the redemption notice stays hidden even for redeemable
        // skins, and its text and style are only applied while it is shown.
        val redeemEntryVisible = !bA && ws
        redemptionNotice.visibility = if (redeemEntryVisible) View.VISIBLE else View.GONE
        if (redeemEntryVisible) {
            redemptionNotice.text = "小红书上发表一篇15秒以上关于圣诞萌宠皮肤的视频笔记，并@DemoAccount"
            redemptionNotice.background = DrawableUtils.gradientBackground(
                14f, 1.5f,
                DrawableUtils.primaryColor(ctx), DrawableUtils.secondaryColor(ctx), ctx
            )
            redemptionNotice.setTextColor(DrawableUtils.textColor(ctx))
        }
        btnClose.background = DrawableUtils.solidBackground(
            5f, 14f,
            DrawableUtils.primaryColor(ctx), DrawableUtils.secondaryColor(ctx), ctx
        )
        btnClose.setTextColor(DrawableUtils.textColor(ctx))
        btnClose.setOnClickListener(DismissClickListener(bs, 0))
        input.background = DrawableUtils.gradientBackground(
            18f, 1.5f,
            DrawableUtils.primaryColor(ctx), DrawableUtils.secondaryColor(ctx), ctx
        )
        btnAction.background = DrawableUtils.solidBackground(
            7f, 18f, 0xFFB6E12B.toInt(), 0xFF86A817.toInt(), ctx
        )
        btnAction.setTextColor(0xFF2B2838.toInt())
        // Labels follow the same precedence with trial checked before price. A trial skin with
        // price 600 therefore shows the trial label. A free, non-redeemable skin falls to the
        // unavailable label.
        btnAction.text = when {
            bA -> "前往更新最新版本"
            yb.isTrial -> getString(StringIds.catalog_skin_trial_apply)
            yb.price > 0 -> getString(StringIds.catalog_skin_trial_purchase, formatPrice(yb.price))
            ws -> "输入兑换码解锁"
            else -> getString(StringIds.catalog_skin_unavailable)
        }
        // The listener receives bA and ws exactly as computed above, the same values that chose
        // the label.
        btnAction.setOnClickListener(SkinActionClickListener(bA, this, yb, bs, ws, ctx))
        // Visible only for a paid, redeemable, non-trial skin with no update needed, that is, when
        // apk and ws are both true and bA is false.
        btnRedeem.visibility = if (!bA && !yb.isTrial && yb.price > 0 && ws) View.VISIBLE else View.GONE
        redemptionSite.visibility = if (!bA && ws) View.VISIBLE else View.GONE
        redemptionSite.setTextColor(DrawableUtils.accentColor(ctx))
        val rootContext = root.context
        // The input and the update card never show together: bA picks exactly one of them.
        input.visibility = if (!bA) View.VISIBLE else View.GONE
        updateCard.visibility = if (bA) View.VISIBLE else View.GONE
        updateHint.visibility = if (bA) View.VISIBLE else View.GONE
        if (bA) {
            updateCard.background = DrawableUtils.gradientBackground(
                18f, 1.5f,
                DrawableUtils.primaryColor(rootContext), DrawableUtils.secondaryColor(rootContext), rootContext
            )
            updateBadge.background = DrawableUtils.solidBackground(
                4f, 13f, 0xFFB6E12B.toInt(), 0xFF86A817.toInt(), rootContext
            )
            updateBadge.setTextColor(0xFF2B2838.toInt())
            updateTitle.setTextColor(DrawableUtils.textColor(rootContext))
            val v = AppVersionHolder.version.value
            // A blank or missing minVersion counts as absent, so only the current-version part is
            // built.
            val requiredMinVer = yb.requirement?.minVersion?.takeIf { it.isNotBlank() }
            // Each append attaches its span to just the text it adds, for example "当前版本 v3.2 · 需要
            // v4.0+" with the last part in the fixed highlight colour.
            val verText = SpannableStringBuilder().apply {
                append(
                    "当前版本 v$v",
                    ForegroundColorSpan(DrawableUtils.accentColor(rootContext)),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                if (requiredMinVer != null) {
                    append(
                        " · ",
                        ForegroundColorSpan(DrawableUtils.accentColor(rootContext)),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    append(
                        "需要 v$requiredMinVer+",
                        ForegroundColorSpan(0xFFD44A8B.toInt()),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // Wrapping the builder in SpannedString gives the TextView an immutable copy of the
            // styled text.
            updateVersions.text = SpannedString(verText)
            updateMessage.setTextColor(DrawableUtils.textColor(rootContext))
            updateMessage.text = yb.updateMessage()
            updateHint.setTextColor(DrawableUtils.accentColor(rootContext))
            // The accessibility description repeats the version line and the update message so
            // screen readers announce both.
            updateCard.contentDescription = "需要更新到新版本，${updateVersions.text}，${yb.updateMessage()}"
        }
        btnRedeem.background = DrawableUtils.solidBackground(
            5f, 16f,
            DrawableUtils.primaryColor(ctx), DrawableUtils.secondaryColor(ctx), ctx
        )
        btnRedeem.setTextColor(DrawableUtils.textColor(ctx))
        btnRedeem.setOnClickListener(RedeemClickListener(bs, this, yb, 0))
        // Width matches the sheet and height wraps the content, because the view was inflated
        // without a parent.
        bs.setContentView(sv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        (bs.findViewById<FrameLayout>(R.id.design_bottom_sheet))?.setBackgroundColor(Color.TRANSPARENT)
        // The sheet opens fully expanded, and dragging down skips the collapsed state.
        bs.behavior.apply {
            isSkipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        bs.setOnDismissListener(SkinDismissListener(this, bs))
        // On the update path, the keyboard mode, the show listener and pending-skin persistence
        // are all skipped.
        if (bA) {
            bs.show()
            return
        }
        // ADJUST_RESIZE shrinks the window above the keyboard, and ALWAYS_VISIBLE asks for the
        // keyboard when the sheet gains focus.
        bs.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // The listener is registered before show() so it is in place when the dialog first
        // appears.
        bs.setOnShowListener(SkinPreviewShowListener(ppb, this, bs, ctx))
        // Only pending skins are recorded: SkinManager.pending is set from pendingOf before
        // persist() runs, and both happen before the sheet is shown.
        if (yb.isPending && !yb.requiresUpdate()) {
            SkinManager.pending = SkinManager.pendingOf(yb)
            SkinManager.persist()
        }
        bs.show()
    }

}
