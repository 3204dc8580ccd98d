/*
 * Switches a tabbed catalog screen back from its detail state to a tab's list, and can animate a
 * bitmap snapshot of the outgoing page while the tab's refresh layout and header views fade in.
 * Tab indices 0 to 3 pick the refresh layout and scroll view; pageIndex serves as a generation
 * number that animateSwitch hands to each end action, and clearSnapshot bumps it. All view access
 * goes through binding!!, so these methods may run only while binding is set.
 */
package com.valmetia.imemodule.ui.fragment

import android.graphics.Bitmap
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import unnamed.AnimationEndAction
import unnamed.CatalogController
import unnamed.EndActionRunnable
import unnamed.FragmentSkinHomeBinding
import unnamed.ImageLoaderUtils
import unnamed.LayoutChangeListener
import unnamed.MotionSettings
import unnamed.SkinSheetState
import unnamed.ViewInsets

class SkinHomeFragment : Fragment() {
    var catalogUi: CatalogController? = null

    var binding: FragmentSkinHomeBinding? = null
    var collectJob: Job? = null
    var refreshJob: Job? = null
    var loadJob: Job? = null
    var detailVisible = false
    var selectedTab = 0
    var animating = false
    var pageIndex = 0
    var detailHideCount = 0
    var savedScrollY = 0
    var previewImage: ImageView? = null
    var previewBitmap: Bitmap? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    val ioDispatcher = Dispatchers.IO.limitedParallelism(4)
    val pendingRequests = LinkedHashMap<Any, Any>()

    /**
     * Index 1, 2 or 3 picks wallpaper, mobile pet or dynamic wallpaper; 0 and any other value fall
     * back to the skin layout.
     */
    fun getRefreshLayout(tabIndex: Int) = when (tabIndex) {
        1 -> binding!!.wallpaperSwipeRefresh
        2 -> binding!!.mobilePetSwipeRefresh
        3 -> binding!!.dynamicWallpaperSwipeRefresh
        else -> binding!!.skinSwipeRefresh
    }

    /**
     * The list order differs from the tab indices, so it must not be indexed by selectedTab.
     */
    fun getRefreshLayouts() = listOf(
        binding!!.skinSwipeRefresh,
        binding!!.dynamicWallpaperSwipeRefresh,
        binding!!.wallpaperSwipeRefresh,
        binding!!.mobilePetSwipeRefresh
    )

    /**
     * Same mapping as getRefreshLayout for 0 to 3, but an out-of-range index yields null rather
     * than a fallback.
     */
    fun getScrollView(tabIndex: Int) = when (tabIndex) {
        0 -> binding!!.skinScrollView
        1 -> binding!!.wallpaperScrollView
        2 -> binding!!.mobilePetScrollView
        3 -> binding!!.dynamicWallpaperScrollView
        else -> null
    }

    /**
     * Passing true bumps pageIndex, so end actions already queued hold a stale number.
     */
    fun clearSnapshot(increment: Boolean) {
        if (increment) {
            pageIndex++
        }
        previewImage?.let { preview ->
            preview.animate().cancel()
            preview.setImageDrawable(null)
            (preview.parent as? ViewGroup)?.removeView(preview)
        }
        previewImage = null
        // The bitmap is recycled only after the ImageView has let go of it, and never twice.
        previewBitmap?.takeIf { !it.isRecycled }?.recycle()
        previewBitmap = null
    }

    fun animateSwitch(toDetail: Boolean) {
        // Does nothing unless the detail state is showing.
        if (!detailVisible) return
        hideKeyboard()

        val targetLayout = getRefreshLayout(selectedTab)
        // Animates only when asked, when animations are enabled, when the root has been laid out
        // and when the decor detail page is hidden.
        val animate = toDetail &&
            MotionSettings.isAnimationEnabled(requireContext()) &&
            binding!!.root.isLaidOut &&
            !binding!!.decorDetailPage.isVisible
        // The old snapshot is dropped before a new one is captured, so at most one preview image
        // exists.
        clearSnapshot(increment = true)
        // Captured before rebinding, so the bitmap shows the layout's content as it was before
        // bindSection.
        val snapshot = if (animate) captureLayout(targetLayout) else null

        detailVisible = false
        binding!!.catalogSearchInput.text?.clear()
        updateCatalogViews()
        bindSection(selectedTab)
        // The saved scroll offset is applied now if the view is already laid out; otherwise a
        // layout listener applies it later.
        getScrollView(selectedTab)?.let { scrollView ->
            if (scrollView.isLaidOut && !scrollView.isLayoutRequested) {
                scrollView.scrollTo(0, savedScrollY)
            } else {
                scrollView.addOnLayoutChangeListener(
                    LayoutChangeListener(0, this)
                )
            }
        }

        if (!animate) return

        // pageIndex is bumped twice per animated switch: from 5, clearSnapshot makes it 6 and
        // animationId becomes 7.
        val animationId = ++pageIndex
        val interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
        val density = requireContext().resources.displayMetrics.density

        // The snapshot fades out and slides right by 30dp in whole pixels; at density 2.75, 82.5
        // truncates to 82 px.
        snapshot
            ?.let(::addPreviewImage)
            ?.animate()
            ?.alpha(0f)
            ?.translationX((30f * density).toInt().toFloat())
            ?.setDuration(170)
            ?.setInterpolator(interpolator)
            ?.withEndAction(EndActionRunnable(this, animationId, 1))
            ?.start()

        // Any running animation is cancelled before the start values are set, so it cannot
        // overwrite them.
        targetLayout.animate().cancel()
        targetLayout.alpha = 0f
        targetLayout.translationX = -(22f * density).toInt().toFloat()
        targetLayout.translationY = 0f
        targetLayout.scaleX = 0.985f
        targetLayout.scaleY = 0.985f
        targetLayout.bringToFront()
        // The 16 ms delay starts the fade-in just after the snapshot begins fading out.
        targetLayout.animate()
            .alpha(1f)
            .translationX(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(16)
            .setDuration(250)
            .setInterpolator(interpolator)
            .withEndAction(AnimationEndAction(this, animationId, targetLayout, 1))
            .start()

        binding!!.catalogHeaderView.apply {
            animate().cancel()
            alpha = 0f
            scaleX = 0.9f
            scaleY = 0.9f
            animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(210)
                .setInterpolator(interpolator)
                .start()
        }

        binding!!.catalogTrailingView.apply {
            animate().cancel()
            alpha = 0f
            translationX = (8f * density).toInt().toFloat()
            animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(210)
                .setInterpolator(interpolator)
                .start()
        }

        binding!!.catalogLeadingView.apply {
            animate().cancel()
            alpha = 0f
            translationX = -(12f * density).toInt().toFloat()
            animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(210)
                .setInterpolator(interpolator)
                .start()
        }

        if (binding!!.catalogGlass.isVisible) {
            // The glass slides up from below by its height plus 20dp; if it has not been measured
            // (height 0) at density 2, travel is 136 + 40 = 176 px.
            val travel = (binding!!.catalogGlass.height.takeIf { it > 0 }
                ?: (68f * density).toInt()) + (20f * density).toInt()
            binding!!.catalogGlass.animate().cancel()
            binding!!.catalogGlass.alpha = 0f
            binding!!.catalogGlass.translationY = travel.toFloat()
            binding!!.catalogGlass.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(240)
                .setInterpolator(interpolator)
                .withEndAction(EndActionRunnable(this, animationId, 2))
                .start()
        }

    }

    fun hideKeyboard() {
        val targetLayout = binding!!.catalogSearchInput
        // Returns early unless the search field has focus; after hiding the keyboard it also
        // clears that focus.
        if (!targetLayout.hasFocus()) return
        val inputMethodManager = requireContext().getSystemService(InputMethodManager::class.java)
        inputMethodManager.hideSoftInputFromWindow(targetLayout.windowToken, 0)
        targetLayout.clearFocus()
    }

    fun hideDecorDetail() {
        if (!binding!!.decorDetailPage.isVisible) return
        // Counts each time the decor page is actually hidden; nothing is counted when it is
        // already gone.
        detailHideCount++
        binding!!.decorDetailPage.apply {
            animate().cancel()
            binding!!.decorDetailPage.isVisible = false
        }
        // The image load is cleared along with the cover's tag and drawable before the catalog is
        // shown again without animation.
        ImageLoaderUtils.clearImage(binding!!.decorDetailCover)
        binding!!.decorDetailCover.tag = null
        binding!!.decorDetailCover.setImageDrawable(null)
        updateCatalogViews()
        showCatalogInstant(selectedTab)
    }

    fun dismissBottomSheet() {
        val dialog = bottomSheetDialog ?: return
        // The field is cleared and the listener removed before dismiss, so a second call returns
        // at once and no dismiss listener runs.
        bottomSheetDialog = null
        dialog.setOnDismissListener(null)
        // Shared sheet state is reset, and observers notified, only when it was set.
        if (SkinSheetState.current != null) {
            SkinSheetState.current = null
            SkinSheetState.notifyChanged()
        }
        dialog.window?.decorView?.let { decorView ->
            ViewInsets.setListener(decorView, null)
        }
        dialog.dismiss()
    }


    var previewJob: Job? = null
}
