/*
 * Switches the catalog between its tabs and opens a detail page for one item. selectCatalog slides
 * and fades between per-tab refresh layouts, restyles every tab view held in cachedWallpapers,
 * moves the glass bar thumb under the chosen tab, and then starts loading that tab's data.
 * showSkinDetail hides all refresh layouts, fills and shows the detail page, and loads its preview
 * bitmap on a limited IO dispatcher. The counters pendingCount and detailHideCount act as tokens,
 * so end actions and loads started for an earlier switch or detail leave newer state alone.
 */
package com.valmetia.imemodule.ui.fragment

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import unnamed.CatalogTab
import unnamed.CatalogUi
import unnamed.DrawableUtils
import unnamed.SkinHomeBinding
import unnamed.StringIds
import unnamed.animationsEnabled

class SkinHomeFragment : Fragment() {

    private var _binding: SkinHomeBinding? = null
    /**
     * Throws if read while _binding is null, so every method here may only run while the
     * fragment's view exists.
     */
    private val binding: SkinHomeBinding get() = _binding!!
    private lateinit var catalogUi: CatalogUi

    /**
     * Read by showSkinDetail to pick the preview's scale type and size, so it must be updated
     * before a detail is opened for the new tab.
     */
    private var selectedTab = CATALOG_KEYBOARD
    /**
     * Raised on every switch, animated or not; an animation's end action compares the value it
     * captured with this one and does nothing once a newer switch has happened.
     */
    private var pendingCount = 0
    private var detailVisible = false
    /**
     * Same token scheme as pendingCount, but for the detail page's enter animation.
     */
    private var detailHideCount = 0
    /**
     * While false, reselecting the pet tab reloads even if the tab did not change, and the load is
     * asked for as a first load.
     */
    private var loadedMobilePets = false
    private var loadedDynamicWallpapers = false

    // 壁纸选中状态
    private var selectedWallpaperCode: String? = null
    private var selectedWallpaperPreviewUrl: String? = null

    /**
     * At most four preview loads run at once on the IO pool.
     */
    private val ioDispatcher = Dispatchers.IO.limitedParallelism(4)
    private val sections = LinkedHashMap<Int, View>()

    private fun selectCatalog(tab: Int) {
        val oldTab = selectedTab
        val isLockTab = tab == CATALOG_LOCK
        val isPetTab = tab == CATALOG_PET
        val isDynamicTab = tab == CATALOG_DYNAMIC
        val changed = oldTab != tab

        // Leaving a tab while its detail page is shown runs animateSwitch before the new tab is
        // recorded.
        if (changed && detailVisible) {
            animateSwitch(fromDetail = false)
        }
        selectedTab = tab

        // Animates only for a real change on a laid-out view with animations enabled and no detail
        // page showing; every other case snaps straight to the tab.
        if (changed && binding.root.isLaidOut && requireContext().animationsEnabled() && binding.decorDetailPage.visibility != View.VISIBLE) {
            clearSnapshot(true)
            // If pendingCount is 3, this switch takes token 4; a second switch before the end
            // raises it to 5, so this switch's end actions return early.
            val token = pendingCount + 1
            pendingCount = token

            val outgoing = getRefreshLayout(oldTab)
            val incoming = getRefreshLayout(tab)
            // Tab order is the insertion order of cachedWallpapers' keys. Moving from index 0 to
            // index 2 gives 1, so at density 2 the incoming layout starts 56px to the right and
            // the outgoing one drifts 36px to the left.
            val direction = if (cachedWallpapers.keys.indexOf(tab) > cachedWallpapers.keys.indexOf(oldTab)) 1f else -1f
            val dx = (28 * requireContext().resources.displayMetrics.density).toInt() * direction
            val exitDx = (18 * requireContext().resources.displayMetrics.density).toInt() * -direction
            val interpolator = DecelerateInterpolator(1.6f)

            // Clears leftovers of an interrupted switch, then leaves only the two layouts involved
            // visible.
            getRefreshLayouts().forEach { layout ->
                layout.animate().cancel()
                layout.alpha = 1f
                layout.translationX = 0f
                layout.visibility = if (layout === outgoing || layout === incoming) View.VISIBLE else View.GONE
            }

            incoming.alpha = 0f
            incoming.translationX = dx
            // Draws the incoming layout above the fading outgoing one.
            incoming.bringToFront()
            outgoing.animate()
                .alpha(0.18f)
                .translationX(exitDx)
                .setDuration(135L)
                .setInterpolator(interpolator)
                .withEndAction {
                    if (token != pendingCount) return@withEndAction
                    outgoing.visibility = View.GONE
                }
                .start()
            incoming.animate()
                .alpha(1f)
                .translationX(0f)
                .setStartDelay(24L)
                .setDuration(210L)
                .setInterpolator(interpolator)
                .withEndAction {
                    if (token != pendingCount) return@withEndAction
                    // Reads selectedTab, not tab, so the final state matches the latest selection.
                    val current = getRefreshLayout(selectedTab)
                    getRefreshLayouts().forEach { layout ->
                        layout.alpha = 1f
                        layout.translationX = 0f
                        layout.visibility = if (layout === current) View.VISIBLE else View.GONE
                    }
                }
                .start()
        } else {
            showCatalogWithoutAnimation(tab)
        }

        // Any tab other than the lock, pet or dynamic tab gets the keyboard label.
        binding.catalogLabel.setText(
            when (tab) {
                CATALOG_LOCK -> StringIds.catalog_static
                CATALOG_PET -> StringIds.catalog_pets
                CATALOG_DYNAMIC -> StringIds.catalog_dynamic
                else -> StringIds.catalog_keyboard
            },
        )
        // Views that are not CatalogTab only get isSelected; the others are also rebuilt with
        // selected or default drawables and content tint.
        cachedWallpapers.forEach { (itemTab, view) ->
            val ui = catalogUi
            val selected = itemTab == tab
            view.isSelected = selected
            val tabView = view as? CatalogTab ?: return@forEach
            val context = ui.context
            val faceColor = if (selected) -4792021 else DrawableUtils.tabFaceColor(context)
            val baseColor = if (selected) -7952361 else DrawableUtils.tabBaseColor(context)
            val radius = tabView.cornerRadius
            tabView.keyBase.background = DrawableUtils.keyBaseDrawable(radius, baseColor, tabView.context)
            tabView.keyFace.background = DrawableUtils.keyFaceDrawable(tabView.context, faceColor, radius)
            // applyState runs only when the active flag actually flips.
            if (tabView.active != selected) {
                tabView.active = selected
                tabView.applyState(true)
            }
            val contentColor = if (selected) -13948872 else -3159322
            tabView.findViewWithTag<ImageView>("keycap_tab_icon")?.imageTintList = ColorStateList.valueOf(contentColor)
            tabView.findViewWithTag<TextView>("keycap_tab_label")?.setTextColor(contentColor)
        }

        val glassBar = binding.catalogGlassBar
        // Null when tab is not a key of cachedWallpapers.
        glassBar.anchorView = cachedWallpapers[tab]
        // Stops a running thumb animation so the new one starts from where the thumb is now.
        glassBar.animator?.cancel()
        val target = glassBar.computeThumbCenterX()
        // A thumb at 100 with a target of 100.4 snaps instead of animating, because the gap is
        // under 1px; a NaN position also snaps.
        if (changed && glassBar.context.animationsEnabled() && glassBar.isLaidOut &&
            !glassBar.thumbCenterX.isNaN() && !target.isNaN() && abs(target - glassBar.thumbCenterX) >= 1f
        ) {
            ValueAnimator.ofFloat(glassBar.thumbCenterX, target).apply {
                duration = 290
                interpolator = DecelerateInterpolator(1.65f)
                addUpdateListener { glassBar.thumbCenterX = it.animatedValue as Float; glassBar.invalidate() }
                start()
                // Kept so the next call can cancel it.
                glassBar.animator = this
            }
        } else {
            glassBar.thumbCenterX = target
            glassBar.invalidate()
        }

        updateCatalogViews()
        binding.catalogGlassBar.scheduleFrame()
        updateCatalogHeader(tab)

        // For the lock tab, the list loads when it is empty, as a first load only if wallpaperList
        // has no children; otherwise it is redrawn only on a tab change.
        if (isLockTab) {
            binding.lockEyebrow.setText(StringIds.lock_wallpaper_eyebrow)
            binding.lockTitle.setText(StringIds.lock_wallpaper_title)
            binding.lockSubtitle.setText(StringIds.lock_wallpaper_subtitle)
            binding.lockEmptyTitle.setText(StringIds.lock_wallpaper_empty_title)
            binding.lockEmptySummary.setText(StringIds.lock_wallpaper_empty_summary)
            binding.lockOnlineTitle.setText(StringIds.lock_wallpaper_online_title)
            binding.wallpaperSelectButton.visibility = View.VISIBLE
            binding.lockOptionsView.isClickable = true
            refreshLockPanel()
            if (lockWallpapers.isEmpty()) {
                refreshWallpaperList(binding.wallpaperList.childCount == 0, false)
            } else if (changed) {
                showLockWallpapers()
            }
        } else if (isPetTab && (changed || !loadedMobilePets)) {
            refreshMobilePets(!loadedMobilePets, false)
        } else if (isDynamicTab && (changed || !loadedDynamicWallpapers)) {
            refreshDynamicWallpapers(!loadedDynamicWallpapers, false)
        }
    }

    /**
     * Also raises pendingCount, so end actions of any running switch are ignored. It resets
     * translationY and scale too, which the animated path leaves alone.
     */
    private fun showCatalogWithoutAnimation(tab: Int) {
        clearSnapshot(true)
        pendingCount++
        val incoming = getRefreshLayout(tab)
        getRefreshLayouts().forEach { layout ->
            layout.animate().cancel()
            layout.alpha = 1f
            layout.translationX = 0f
            layout.translationY = 0f
            layout.scaleX = 1f
            layout.scaleY = 1f
            layout.visibility = if (layout === incoming) View.VISIBLE else View.GONE
        }
    }

    /**
     * The primary button is disabled when actionText equals the unavailable string. A null
     * secondaryActionClick makes the secondary button do nothing, and a blank previewUrl leaves
     * the fallback letter showing.
     */
    private fun showSkinDetail(
        title: String,
        meta: String,
        description: String,
        information: String,
        previewUrl: String,
        actionText: String,
        actionClick: () -> Unit,
        secondaryActionText: String? = null,
        secondaryActionClick: (() -> Unit)? = null,
    ) {
        // Captured for the enter animation's end action; a later detail raises the counter, and
        // that end action then skips its work.
        val token = ++detailHideCount
        clearSnapshot(true)
        binding.decorDetailPage.animate().cancel()
        updateCatalogViews(true)
        binding.skinSwipeRefresh.visibility = View.GONE
        binding.wallpaperSwipeRefresh.visibility = View.GONE
        binding.mobilePetSwipeRefresh.visibility = View.GONE
        binding.dynamicWallpaperSwipeRefresh.visibility = View.GONE
        binding.decorDetailPage.visibility = View.VISIBLE
        binding.decorDetailPage.bringToFront()
        // With animations on, the page starts transparent and 20dp lower, then animates into
        // place.
        val useTablet = requireContext().animationsEnabled()
        binding.decorDetailPage.alpha = if (useTablet) 0f else 1f
        binding.decorDetailPage.translationY = if (useTablet) (20 * requireContext().resources.displayMetrics.density).toInt().toFloat() else 0f
        // Each new detail opens scrolled to the top.
        binding.decorDetailPage.scrollTo(0, 0)
        binding.decorDetailTitle.text = title
        binding.decorDetailMeta.text = meta
        binding.decorDetailMeta.visibility = if (meta.isNotBlank()) View.VISIBLE else View.GONE
        binding.decorDetailDescription.text = description
        binding.decorDetailDescription.visibility = if (description.isNotBlank()) View.VISIBLE else View.GONE
        binding.decorDetailInformation.text = information
        binding.decorDetailInformation.visibility = if (information.isNotBlank()) View.VISIBLE else View.GONE
        // The title's first character is shown until a bitmap arrives; an empty title gives empty
        // text.
        binding.decorDetailFallback.text = title.take(1)
        binding.decorDetailFallback.visibility = View.VISIBLE
        binding.decorDetailImage.setImageDrawable(null)
        // 键盘皮肤用 FIT_CENTER 完整显示；其他分类用 CENTER_CROP 铺满
        binding.decorDetailImage.scaleType = if (selectedTab == CATALOG_KEYBOARD) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        val previewHeight = ((if (selectedTab == CATALOG_KEYBOARD) 360 else 420) * requireContext().resources.displayMetrics.density).toInt()
        // The cast needs the preview's parent to supply LinearLayout params. Off the keyboard tab,
        // at density 2 with a 600px root, width is min(570, 600 − 96) = 504px, and never below 1.
        binding.decorDetailPreview.layoutParams = (binding.decorDetailPreview.layoutParams as LinearLayout.LayoutParams).apply {
            width = if (selectedTab == CATALOG_KEYBOARD) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                minOf(
                    (285 * requireContext().resources.displayMetrics.density).toInt(),
                    (binding.root.width - (48 * requireContext().resources.displayMetrics.density).toInt()).coerceAtLeast(1),
                )
            }
            height = previewHeight
            gravity = Gravity.CENTER_HORIZONTAL
        }
        binding.decorDetailButton.text = actionText
        binding.decorDetailButton.isEnabled = actionText != getString(StringIds.catalog_skin_unavailable)
        binding.decorDetailButton.setOnClickListener { actionClick() }
        binding.decorDetailSecondaryAction.visibility = if (secondaryActionText.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.decorDetailSecondaryAction.text = secondaryActionText ?: ""
        binding.decorDetailSecondaryAction.setOnClickListener { secondaryActionClick?.invoke() }
        // Set for every detail, so a load still running for an earlier detail no longer matches.
        binding.decorDetailImage.tag = previewUrl
        if (previewUrl.isNotBlank()) {
            val appCtx = requireContext().applicationContext
            // This width is passed only when animations are on; otherwise 0 is passed.
            val maxWidthPx = (720 * requireContext().resources.displayMetrics.density).toInt()
            val tablet = requireContext().animationsEnabled()
            // Uses the view's lifecycle scope, so the coroutine is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                val bitmap = withContext(ioDispatcher) {
                    loadPreviewBitmap(appCtx, previewUrl, if (tablet) maxWidthPx else 0)
                }
                // 检查请求是否仍然有效
                if (binding.decorDetailImage.tag == previewUrl && bitmap != null) {
                    binding.decorDetailFallback.visibility = View.GONE
                    binding.decorDetailImage.setImageBitmap(bitmap)
                }
            }
        }
        // Without animations the page already has full alpha and no offset.
        if (!useTablet) return

        // The end action restores full alpha only if no newer detail has been opened since.
        binding.decorDetailPage.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(230)
            .setInterpolator(DecelerateInterpolator(1.7f))
            .withEndAction { if (token == detailHideCount) binding.decorDetailPage.alpha = 1f }
            .start()
    }

    private var cachedItems: List<StoreItem> = emptyList()

    // 壁纸相关
    private var lockWallpapers: List<Any> = emptyList()
    private var lockWallpapersLoadedCount: Int = 0
    /**
     * Maps each catalog tab to its tab view; its key order sets the slide direction in
     * selectCatalog.
     */
    private val cachedWallpapers = LinkedHashMap<Int, View>()
}
