/*
 * Builds the skin-center home screen and keeps its per-tab loading state across the view
 * lifecycle. onCreateView inflates the layout, checks that every required child view exists, and
 * stores them in a SkinHomeBinding. Flags and coroutine Jobs held in fields record what each tab
 * has loaded or is loading. onResume re-reads the clear-mode setting and refreshes the selected
 * tab. onPause stops the pulse animation and settings collection, and onDestroyView cancels all
 * list and load jobs, clears the caches and drops the binding. The binding is set only in
 * onCreateView; onResume skips its work when it is null, and onDestroyView requires it to be
 * non-null.
 */
package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valmetia.imemodule.ui.view.CatalogGlassBar
import com.valmetia.imemodule.ui.view.CatalogScrollView
import com.valmetia.imemodule.ui.view.CatalogSwipeRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.I18nSnapshot
import unnamed.ImageLoaderUtils
import unnamed.LayoutIds
import unnamed.SkinHomeBinding
import unnamed.ViewIds
import unnamed.ViewLookup

/**
 * 皮肤中心首页 Fragment
 */
class SkinHomeFragment : Fragment() {

    /**
     * Holds the views found in onCreateView; it is null before that and again after onDestroyView,
     * which is how onResume tells that no view exists.
     */
    var _binding: SkinHomeBinding? = null

    /** 当前选中的 Tab：1=壁纸, 2=宠物, 3=动态 */
    var selectedTab = 0

    /**
     * Last clear-mode value seen by onResume; the refresh there runs only when the freshly read
     * setting differs from this.
     */
    var isClearMode = false
    /**
     * Reset to false in onDestroyView together with skinCache, so a recreated view starts with the
     * skin list marked as not loaded.
     */
    var skinListLoaded = false
    /**
     * Set elsewhere; when true on the pet tab, onResume runs a forced reload and clears this only
     * after that reload has finished.
     */
    var mobilePetPendingReload = false
    /**
     * While this is false, onResume asks the dynamic-wallpaper refresh to show its refresh
     * indicator.
     */
    var dynamicWallpaperLoaded = false

    /**
     * A non-empty list makes a clear-mode change refresh the wallpaper list even when the
     * wallpaper tab is not selected.
     */
    var wallpaperItems: List<*> = emptyList<Any>()
    /**
     * Gates the pending pet reload in onResume: while empty, the reload is not started and the
     * pending flag stays set.
     */
    var pendingOnlineProjects: List<*> = emptyList<Any>()

    // ── 协程 Job 追踪（视图销毁时取消，防止协程泄漏） ──
    var catalogJob: Job? = null
    /**
     * Each Job below is cancelled and set to null in onDestroyView, so no load keeps running for a
     * view that is gone.
     */
    var applyJob: Job? = null
    var skinLoadJob: Job? = null
    var loadJob: Job? = null                      // 宠物页重新加载 Job
    var wallpaperListJob: Job? = null
    var mobilePetListJob: Job? = null
    var dynamicWallpaperListJob: Job? = null

    // ── 设置变更监听（暂停时取消） ──
    var settingsCollectJob: Job? = null

    /**
     * Dropped in onDestroyView together with the card view cache.
     */
    var i18nSnapshot: I18nSnapshot? = null

    /**
     * Keyed by String in insertion order; cleared in onDestroyView, so cards are rebuilt when the
     * view is recreated.
     */
    val skinCache = LinkedHashMap<String, SkinCardItem>()
    /**
     * Holds View objects from the current layout, so onDestroyView clears it to keep destroyed
     * views from being held.
     */
    val skinCardViewCache = LinkedHashMap<String, View>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false, so the caller (the fragment manager) adds the returned root to
        // the container.
        val view = inflater.inflate(LayoutIds.fragment_skin_home, container, false)
        // 逐个查找必需的子视图，缺失时抛出带资源名的异常
        var missingId = ViewIds.catalog_assist_button
        // Each lookup writes its ID to missingId before it searches, and a failed lookup leaves
        // run early. After the block, missingId therefore names the first view not found. For
        // example, if catalog_glass is absent, the block exits on that line and the exception
        // names catalog_glass. A view that exists but has a different type throws
        // ClassCastException from the cast instead.
        run {
            // The safe cast to a nullable type lets a missing view produce null, and the elvis
            // return@run then stops the remaining lookups.
            val catalogAssistButton = ViewLookup.findChildById(missingId, view) as ImageButton? ?: return@run
            missingId = ViewIds.catalog_backdrop
            val catalogBackdrop = ViewLookup.findChildById(missingId, view) as FrameLayout? ?: return@run
            missingId = ViewIds.catalog_glass
            val catalogGlass = ViewLookup.findChildById(missingId, view) as CatalogGlassBar? ?: return@run
            missingId = ViewIds.catalog_header_label
            val catalogHeaderLabel = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.catalog_keyboard_setup
            val catalogKeyboardSetup = ViewLookup.findChildById(missingId, view) as FrameLayout? ?: return@run
            missingId = ViewIds.catalog_logo
            val catalogLogo = ViewLookup.findChildById(missingId, view) as ImageView? ?: return@run
            missingId = ViewIds.catalog_search_input
            val catalogSearchInput = ViewLookup.findChildById(missingId, view) as AppCompatEditText? ?: return@run
            missingId = ViewIds.catalog_settings_button
            val catalogSettingsButton = ViewLookup.findChildById(missingId, view) as ImageButton? ?: return@run
            missingId = ViewIds.catalog_tabs
            val catalogTabs = ViewLookup.findChildById(missingId, view) as LinearLayout? ?: return@run
            missingId = ViewIds.decor_detail_action
            val decorDetailAction = ViewLookup.findChildById(missingId, view) as Button? ?: return@run
            missingId = ViewIds.decor_detail_cover
            val decorDetailCover = ViewLookup.findChildById(missingId, view) as ImageView? ?: return@run
            missingId = ViewIds.decor_detail_description
            val decorDetailDescription = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.decor_detail_fallback
            val decorDetailFallback = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.decor_detail_information
            val decorDetailInformation = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.decor_detail_media
            val decorDetailMedia = ViewLookup.findChildById(missingId, view) as FrameLayout? ?: return@run
            missingId = ViewIds.decor_detail_meta
            val decorDetailMeta = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.decor_detail_page
            val decorDetailPage = ViewLookup.findChildById(missingId, view) as ScrollView? ?: return@run
            missingId = ViewIds.decor_detail_secondary_action
            val decorDetailSecondaryAction = ViewLookup.findChildById(missingId, view) as Button? ?: return@run
            missingId = ViewIds.decor_detail_title
            val decorDetailTitle = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.dynamic_wallpaper_content
            val dynamicWallpaperContent = ViewLookup.findChildById(missingId, view) as CatalogScrollView? ?: return@run
            missingId = ViewIds.dynamic_wallpaper_list_container
            val dynamicWallpaperListContainer = ViewLookup.findChildById(missingId, view) as LinearLayout? ?: return@run
            missingId = ViewIds.dynamic_wallpaper_status_text
            val dynamicWallpaperStatusText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.dynamic_wallpaper_swipe_refresh
            val dynamicWallpaperSwipeRefresh = ViewLookup.findChildById(missingId, view) as CatalogSwipeRefreshLayout? ?: return@run
            missingId = ViewIds.mobile_pet_content
            val mobilePetContent = ViewLookup.findChildById(missingId, view) as CatalogScrollView? ?: return@run
            missingId = ViewIds.mobile_pet_count_text
            val mobilePetCountText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.mobile_pet_project_list_container
            val mobilePetProjectListContainer = ViewLookup.findChildById(missingId, view) as GridLayout? ?: return@run
            missingId = ViewIds.mobile_pet_status_text
            val mobilePetStatusText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.mobile_pet_swipe_refresh
            val mobilePetSwipeRefresh = ViewLookup.findChildById(missingId, view) as CatalogSwipeRefreshLayout? ?: return@run
            missingId = ViewIds.skin_content
            val skinContent = ViewLookup.findChildById(missingId, view) as CatalogScrollView? ?: return@run
            missingId = ViewIds.skin_home_back
            val skinHomeBack = ViewLookup.findChildById(missingId, view) as ImageButton? ?: return@run
            missingId = ViewIds.skin_home_section_count
            val skinHomeSectionCount = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.skin_home_section_header
            val skinHomeSectionHeader = ViewLookup.findChildById(missingId, view) as LinearLayout? ?: return@run
            missingId = ViewIds.skin_home_section_title
            val skinHomeSectionTitle = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.skin_list_container
            val skinListContainer = ViewLookup.findChildById(missingId, view) as LinearLayout? ?: return@run
            missingId = ViewIds.skin_status_text
            val skinStatusText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.skin_swipe_refresh
            val skinSwipeRefresh = ViewLookup.findChildById(missingId, view) as CatalogSwipeRefreshLayout? ?: return@run
            missingId = ViewIds.wallpaper_apply_button
            val wallpaperApplyButton = ViewLookup.findChildById(missingId, view) as Button? ?: return@run
            missingId = ViewIds.wallpaper_content
            val wallpaperContent = ViewLookup.findChildById(missingId, view) as CatalogScrollView? ?: return@run
            missingId = ViewIds.wallpaper_empty_state
            val wallpaperEmptyState = ViewLookup.findChildById(missingId, view) as LinearLayout? ?: return@run
            missingId = ViewIds.wallpaper_empty_summary_text
            val wallpaperEmptySummaryText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_empty_title_text
            val wallpaperEmptyTitleText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_eyebrow_text
            val wallpaperEyebrowText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_list_container
            val wallpaperListContainer = ViewLookup.findChildById(missingId, view) as LinearLayout? ?: return@run
            missingId = ViewIds.wallpaper_list_status_text
            val wallpaperListStatusText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_online_title_text
            val wallpaperOnlineTitleText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_preview_container
            val wallpaperPreviewContainer = ViewLookup.findChildById(missingId, view) as FrameLayout? ?: return@run
            missingId = ViewIds.wallpaper_preview_image
            val wallpaperPreviewImage = ViewLookup.findChildById(missingId, view) as ImageView? ?: return@run
            missingId = ViewIds.wallpaper_preview_progress
            val wallpaperPreviewProgress = ViewLookup.findChildById(missingId, view) as ProgressBar? ?: return@run
            missingId = ViewIds.wallpaper_select_button
            val wallpaperSelectButton = ViewLookup.findChildById(missingId, view) as Button? ?: return@run
            missingId = ViewIds.wallpaper_status_text
            val wallpaperStatusText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_subtitle_text
            val wallpaperSubtitleText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run
            missingId = ViewIds.wallpaper_swipe_refresh
            val wallpaperSwipeRefresh = ViewLookup.findChildById(missingId, view) as CatalogSwipeRefreshLayout? ?: return@run
            missingId = ViewIds.wallpaper_title_text
            val wallpaperTitleText = ViewLookup.findChildById(missingId, view) as TextView? ?: return@run

            // The layout's root must be a LinearLayout; any other root type throws
            // ClassCastException here.
            val root = view as LinearLayout
            // Arguments are passed by position, so their order must match the SkinHomeBinding
            // constructor exactly, with root first.
            _binding = SkinHomeBinding(
                root,
                catalogAssistButton, catalogBackdrop, catalogGlass, catalogHeaderLabel, catalogKeyboardSetup,
                catalogLogo, catalogSearchInput, catalogSettingsButton, catalogTabs, decorDetailAction,
                decorDetailCover, decorDetailDescription, decorDetailFallback, decorDetailInformation, decorDetailMedia,
                decorDetailMeta, decorDetailPage, decorDetailSecondaryAction, decorDetailTitle, dynamicWallpaperContent,
                dynamicWallpaperListContainer, dynamicWallpaperStatusText, dynamicWallpaperSwipeRefresh, mobilePetContent,
                mobilePetCountText, mobilePetProjectListContainer, mobilePetStatusText, mobilePetSwipeRefresh,
                skinContent, skinHomeBack, skinHomeSectionCount, skinHomeSectionHeader,
                skinHomeSectionTitle, skinListContainer, skinStatusText, skinSwipeRefresh,
                wallpaperApplyButton, wallpaperContent, wallpaperEmptyState, wallpaperEmptySummaryText,
                wallpaperEmptyTitleText, wallpaperEyebrowText, wallpaperListContainer, wallpaperListStatusText,
                wallpaperOnlineTitleText, wallpaperPreviewContainer, wallpaperPreviewImage, wallpaperPreviewProgress, wallpaperSelectButton,
                wallpaperStatusText, wallpaperSubtitleText, wallpaperSwipeRefresh, wallpaperTitleText
            )
            // This return leaves onCreateView itself, so the throw below is reached only when a
            // lookup failed and left run early.
            return root
        }
        // getResourceName turns the numeric ID into its resource name so the message shows which
        // view is missing.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Teardown runs before super.onDestroyView so the binding and its views can still be used
     * while cleaning up.
     */
    override fun onDestroyView() {
        clearTransientState(true)
        skinCache.clear()
        skinListLoaded = false
        // The same call is made in onPause.
        dismissPendingFragments()

        // Requires the binding set by onCreateView; if it is already null, the !! throws
        // NullPointerException.
        val binding = _binding!!
        // Clears the image loaded into the detail cover while the view is still reachable through
        // the binding.
        ImageLoaderUtils.clear(binding.decorDetailCover)
        skinCardViewCache.clear()
        i18nSnapshot = null
        // Cancelling and then nulling each job means a later onResume or reload starts from no
        // job.
        catalogJob?.cancel()
        catalogJob = null
        applyJob?.cancel()
        applyJob = null
        skinLoadJob?.cancel()
        skinLoadJob = null
        loadJob?.cancel()
        loadJob = null
        wallpaperListJob?.cancel()
        wallpaperListJob = null
        mobilePetListJob?.cancel()
        mobilePetListJob = null
        dynamicWallpaperListJob?.cancel()
        dynamicWallpaperListJob = null
        // Nulled last among the field resets, after every use of the binding above, so onResume's
        // null check skips work until a new view is created.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Pausing also cancels settingsCollectJob, so no settings updates are collected while the
     * fragment is not in the foreground.
     */
    override fun onPause() {
        setPulseAnimation(false)
        settingsCollectJob?.cancel()
        dismissPendingFragments()
        super.onPause()
    }

    /**
     * Refreshes run in this order: the clear-mode check first, because it may refresh the
     * wallpaper list, and then the selected tab's refresh.
     */
    override fun onResume() {
        super.onResume()
        if (_binding == null) {
            // onDestroyView 已执行但新 View 尚未重建，跳过
            return
        }

        // 脉冲动画
        setPulseAnimation(true)
        // 检查键盘设置状态
        updateKeyboardSetupVisibility()

        // 读取配置失败时视为 false
        var needsReload = runCatching {
            // True when the setting has any non-whitespace character; runCatching turns any
            // exception thrown while reading config into false.
            AppConfig.instance.clearModeSetting().isNotBlank()
        }.getOrElse {
            false
        }

        // Example: isClearMode is false and the setting is now non-blank, so needsReload is true,
        // the values differ, and the refreshes below run once. On the next resume with the same
        // setting nothing runs.
        if (needsReload != isClearMode) {
            isClearMode = needsReload
            // Called with this fragment after isClearMode is updated, so the refresh reads the new
            // mode.
            refreshWithDefaults(this, 2)

            // The wallpaper list is refreshed when its tab is selected or it already holds items,
            // without a refresh indicator and without forcing a reload.
            if (selectedTab == 1 || wallpaperItems.isNotEmpty()) {
                refreshWallpaperList(showRefreshIndicator = false, forceReload = false)
            }
        }

        // 根据当前 Tab 刷新数据
        when (selectedTab) {
            // Pet tab: a pending reload takes precedence over the normal refresh.
            2 -> {
                if (mobilePetPendingReload) {
                    if (_binding != null && pendingOnlineProjects.isNotEmpty()) {
                        // Any earlier reload job is cancelled so only one reload runs at a time.
                        loadJob?.cancel()
                        // Launched in viewLifecycleOwner's scope, so the coroutine is also
                        // cancelled when the view's lifecycle is destroyed.
                        loadJob = viewLifecycleOwner.lifecycleScope.launch {
                            refreshMobilePets(showRefreshIndicator = true, forceReload = true)
                            // The pending list and flag are cleared only after refreshMobilePets
                            // returns, so a cancelled reload leaves both for the next resume to
                            // retry.
                            pendingOnlineProjects = emptyList<Any>()
                            mobilePetPendingReload = false
                        }
                    }
                    // binding 为 null 或待加载列表为空时不清除标记，等待下次 resume 再尝试
                } else {
                    // Without a pending reload, the normal refresh shows its indicator but does
                    // not force a reload.
                    refreshMobilePets(showRefreshIndicator = true, forceReload = false)
                }
            }
            // Dynamic tab: the indicator is shown only until the first load has completed. Tab 1
            // and the initial value 0 have no branch here, so the wallpaper tab is refreshed only
            // through the clear-mode check above.
            3 -> refreshDynamicWallpapers(showRefreshIndicator = !dynamicWallpaperLoaded, forceReload = false)
        }
    }

}
