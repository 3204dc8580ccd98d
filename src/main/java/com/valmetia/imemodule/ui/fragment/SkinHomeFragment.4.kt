/*
 * Builds the home screen's dynamic parts: a keyboard-setup guide card, the wallpaper catalog
 * section and the wallpaper preview. Wallpaper data flows from skinItems through
 * refreshWallpaperList into buildWallpaperList, which turns each item into a CatalogItem and hands
 * the list to addSection. addSection stores a ModeTitle in sections and then calls bindSection.
 * updatePreview reads selectedTab and the selected wallpaper URI and URLs. It either resets the
 * preview to its empty state or cancels the earlier load and launches a WallpaperPreviewLoader.
 * addKeyboardGuideCard returns early when binding is null, while the wallpaper methods dereference
 * it directly and need a live view.
 */
package com.valmetia.imemodule.ui.fragment

import android.app.WallpaperManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.CatalogCardView
import unnamed.CatalogItem
import unnamed.CatalogUi
import unnamed.ClickAdapter
import unnamed.DrawableRes
import unnamed.DrawableUtils
import unnamed.ImeSetupUtils
import unnamed.ModeTitle
import unnamed.MotionSettings
import unnamed.SkinHomeAction
import unnamed.SkinHomeBinding
import unnamed.StringIds
import unnamed.WallpaperClickListener
import unnamed.WallpaperItem
import unnamed.WallpaperItemAction
import unnamed.WallpaperPreviewLoader

class SkinHomeFragment : Fragment() {
    companion object {
        /**
         * Tab index and section key for wallpapers: updatePreview compares selectedTab against it,
         * and buildWallpaperList registers its section under it.
         */
        private const val tabWallpaper = 1
        /**
         * Accent colors handed to the guide card; PRIMARY_COLOR also tints the card's icon.
         */
        private const val PRIMARY_COLOR = -4792021
        private const val SOFT_COLOR = -7952361

        /**
         * Becomes true once the guide card has played its entrance animation; nothing in this
         * class sets it back to false.
         */
        @JvmField
        var hintShown = false
    }

    var binding: SkinHomeBinding? = null
    lateinit var catalogUi: CatalogUi
    var selectedTab = 0
    var selectedWallpaperUri: Uri? = null
    /**
     * Handle of the running preview load, kept so the next updatePreview call can cancel it before
     * clearing the preview or starting another load.
     */
    var skinLoadJob: Job? = null
    /**
     * buildWallpaperList marks the item whose id equals this value as selected.
     */
    var selectedWallpaperCode: String = ""
    var selectedWallpaperUrl: String = ""
    /**
     * Preferred by updatePreview for the preview; when blank, selectedWallpaperUrl is used
     * instead.
     */
    var selectedWallpaperPreviewUrl: String = ""
    var skinItems: List<WallpaperItem> = emptyList()
    /**
     * Sections keyed by mode; putting the same mode again replaces the entry but keeps its
     * original iteration position.
     */
    val sections = LinkedHashMap<Int, ModeTitle>()

    /**
     * Rebuilds the card from scratch on each call because the container is cleared first, so
     * repeated calls replace the card rather than stack cards. The trailing part depends on
     * ImeSetupUtils.needsSetup(): numbered badges while setup is pending, and a check mark
     * otherwise.
     */
    fun addKeyboardGuideCard(fade: Boolean) {
        val binding = binding ?: return
        val needsSetup = ImeSetupUtils.needsSetup()
        val container = binding.keyboardGuideContainer
        container.removeAllViews()
        val onClick = SkinHomeAction(0, this)
        val card = CatalogCardView(catalogUi.context, PRIMARY_COLOR, SOFT_COLOR, 7f, 20f, false)
        card.setOnClickListener(ClickAdapter(10, onClick))

        val content = LinearLayout(catalogUi.context)
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        // The sizes below are dp values turned into pixels by multiplying by density and
        // truncating; for example, 12dp at density 2.75 gives 33 px.
        val density = content.context.resources.displayMetrics.density
        content.setPadding((12 * density).toInt(), (14 * density).toInt(), (12 * density).toInt(), (14 * density).toInt())

        // Rounded icon box on the left
        val iconBox = FrameLayout(content.context)
        iconBox.background = DrawableUtils.roundedRect(14f, 0xFF2B2838.toInt(), iconBox.context)
        val icon = ImageView(iconBox.context)
        icon.setImageResource(DrawableRes.ic_drawer_input)
        icon.imageTintList = ColorStateList.valueOf(PRIMARY_COLOR)
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        val iconSize = (22 * density).toInt()
        icon.layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)
        iconBox.addView(icon)
        val boxSize = (46 * density).toInt()
        val boxParams = LinearLayout.LayoutParams(boxSize, boxSize)
        boxParams.marginEnd = (12 * density).toInt()
        content.addView(iconBox, boxParams)

        // Title and subtitle
        val texts = LinearLayout(content.context)
        texts.orientation = LinearLayout.VERTICAL
        val title = TextView(texts.context)
        title.text = "设置系统键盘"
        title.textSize = 14f
        title.typeface = Typeface.DEFAULT_BOLD
        title.setTextColor(0xFF2B2838.toInt())
        title.includeFontPadding = false
        texts.addView(title)
        val subtitle = TextView(texts.context)
        subtitle.text = if (needsSetup) "两步把幸福输入加到系统里" else "已完成设置，点这里查看切换方法"
        subtitle.textSize = 11f
        subtitle.setTextColor(Color.argb(192, 43, 40, 56))
        subtitle.setPadding(0, (3 * density).toInt(), 0, 0)
        texts.addView(subtitle)
        // Zero width with weight 1 lets the text column take all the space left after the icon box
        // and the trailing badges or check mark.
        content.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        if (needsSetup) {
            // Numbered step badges
            val steps = LinearLayout(content.context)
            steps.orientation = LinearLayout.HORIZONTAL
            steps.gravity = Gravity.CENTER_VERTICAL
            // `1 until 3` yields steps 1 and 2, giving two badges; only the second gets a 4dp
            // start margin, so the first sits flush.
            for (step in 1 until 3) {
                val badge = TextView(steps.context)
                badge.text = step.toString()
                badge.textSize = 12f
                badge.typeface = Typeface.DEFAULT_BOLD
                badge.gravity = Gravity.CENTER
                badge.setTextColor(0xFF2B2838.toInt())
                badge.background = DrawableUtils.roundedRect(7f, 0xB3FFFFFF.toInt(), badge.context)
                val badgeSize = (22 * density).toInt()
                val badgeParams = LinearLayout.LayoutParams(badgeSize, badgeSize)
                if (step > 1) {
                    badgeParams.marginStart = (4 * density).toInt()
                }
                steps.addView(badge, badgeParams)
            }
            val stepsParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            stepsParams.marginStart = (8 * density).toInt()
            content.addView(steps, stepsParams)
        } else {
            // Check mark once setup is done
            val checkBox = FrameLayout(content.context)
            checkBox.background = DrawableUtils.roundedRect(8f, 0xB3FFFFFF.toInt(), checkBox.context)
            val check = ImageView(checkBox.context)
            check.setImageResource(DrawableRes.mobile_pet_ic_check)
            check.imageTintList = ColorStateList.valueOf(0xFF2B2838.toInt())
            val checkSize = (14 * density).toInt()
            check.layoutParams = FrameLayout.LayoutParams(checkSize, checkSize, Gravity.CENTER)
            checkBox.addView(check)
            val checkBoxSize = (26 * density).toInt()
            val checkParams = LinearLayout.LayoutParams(checkBoxSize, checkBoxSize)
            checkParams.marginStart = (8 * density).toInt()
            content.addView(checkBox, checkParams)
        }
        card.setContent(content, null)
        container.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // hintShown is set only when the animation actually runs. The card starts 14dp higher and
        // transparent, then eases down into place while fading in over 260 ms.
        if (fade && MotionSettings.animationsEnabled(requireContext())) {
            hintShown = true
            card.translationY = -DrawableUtils.dp(requireContext(), 14f)
            card.alpha = 0f
            card.animate().translationY(0f).alpha(1f).setDuration(260).setInterpolator(DecelerateInterpolator(1.6f)).start()
        }
    }

    /**
     * The entry is stored in sections before bindSection(mode) runs, replacing any earlier entry
     * for the same mode.
     */
    fun addSection(mode: Int, parent: LinearLayout, items: ArrayList<CatalogItem>, moreTextRes: Int, compact: Boolean) {
        sections.put(mode, ModeTitle(parent, items, moreTextRes, compact))
        bindSection(mode)
    }

    /**
     * Rebuilds the section from skinItems even when the list is empty. The status text is shown
     * with the empty-list message only when there are no items, and hidden otherwise.
     */
    fun refreshWallpaperList() {
        val items = skinItems
        buildWallpaperList(items)
        binding!!.wallpaperListStatusText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) binding!!.wallpaperListStatusText.setText(StringIds.lock_wallpaper_list_empty)
    }

    /**
     * Only the wallpaper tab shows a preview. On any other tab uri is null and previewUrl is
     * blank, so control falls into the empty-state branch.
     */
    fun updatePreview() {
        skinLoadJob?.cancel()
        val showWallpaper = selectedTab == tabWallpaper
        val uri = if (showWallpaper) selectedWallpaperUri else null
        val previewUrl = if (showWallpaper) selectedWallpaperPreviewUrl.ifBlank { selectedWallpaperUrl } else ""
        // Empty state: clears the image, disables the apply button and reports whether this device
        // can set wallpapers.
        if (uri == null && previewUrl.isBlank()) {
            binding!!.wallpaperPreviewImage.setImageDrawable(null)
            binding!!.wallpaperPreviewImage.visibility = View.GONE
            binding!!.wallpaperEmptyState.visibility = View.VISIBLE
            binding!!.wallpaperPreviewProgress.visibility = View.GONE
            binding!!.wallpaperSelectButton.setText(StringIds.lock_wallpaper_select)
            binding!!.wallpaperApplyButton.setText(StringIds.lock_wallpaper_apply)
            binding!!.wallpaperApplyButton.isEnabled = false
            val context = requireContext()
            // Below API 24 the manager checks are skipped and support is assumed. Any exception
            // thrown while querying WallpaperManager counts as unsupported.
            val wallpaperSupported = runCatching {
                val manager = WallpaperManager.getInstance(context)
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N || (manager.isWallpaperSupported && manager.isSetWallpaperAllowed)
            }.getOrDefault(false)
            binding!!.wallpaperStatusText.setText(if (wallpaperSupported) StringIds.lock_wallpaper_status_empty else StringIds.lock_wallpaper_status_unsupported)
            return
        }
        // Loading state set before launch: the image is hidden, a progress indicator is shown and
        // apply stays disabled.
        binding!!.wallpaperEmptyState.visibility = View.GONE
        binding!!.wallpaperPreviewImage.visibility = View.GONE
        binding!!.wallpaperPreviewProgress.visibility = View.VISIBLE
        binding!!.wallpaperStatusText.setText(StringIds.lock_wallpaper_status_loading)
        binding!!.wallpaperApplyButton.isEnabled = false
        val appContext = requireContext().applicationContext
        // Preview width: screen width minus 40dp of horizontal margins
        val targetWidth = (resources.displayMetrics.widthPixels
                - (40 * requireContext().resources.displayMetrics.density).toInt()).coerceAtLeast(1)
        // Runs in the view lifecycle scope, so the job is cancelled when the view is destroyed.
        // Both uri and previewUrl are passed to the loader, and the Job is kept for cancellation
        // by the next call.
        skinLoadJob = viewLifecycleOwner.lifecycleScope.launch(
                block = WallpaperPreviewLoader(uri, this, appContext, targetWidth, previewUrl))
    }

    fun buildWallpaperList(items: List<WallpaperItem>) {
        val parent = binding!!.wallpaperListContainer
        val catalogItems = ArrayList<CatalogItem>(items.size)
        for (item in items) {
            // The subtitle is the description unless it merely repeats the name, in which case it
            // is empty.
            val subtitle = item.description.takeIf { it != item.name } ?: ""
            val onClick = WallpaperClickListener(6, this, item)
            val secondaryAction = WallpaperItemAction(this, item, 0)
            val selected = item.id == selectedWallpaperCode
            val price = item.price
            // A price of zero or less gets the free label. A positive price gets a formatted price
            // label only when the item is not owned, so an owned paid item shows neither label.
            val freeLabel = if (price <= 0.0) "免费" else null
            val priceLabel = if (!item.owned && price > 0.0) formatPrice(price) else null
            catalogItems.add(CatalogItem(item.name, subtitle, onClick, secondaryAction, selected, false, item.id, freeLabel, priceLabel, false, null))
        }
        // Registers under tabWallpaper, replacing any earlier wallpaper section in sections.
        addSection(tabWallpaper, parent, catalogItems, StringIds.catalog_more_static, false)
    }
}
