/*
 * Hosts the skin catalog screen's helpers: a redeem-code bottom sheet built in code, a looping
 * pulse on a highlight view, bottom padding and header layout for four catalog scroll views, and
 * applying a lock-screen wallpaper. Catalog state such as the selected tab, item counts, the
 * chosen wallpaper source and the preview image lives in mutable fields that these methods read on
 * each call. Some methods return early when binding is null, while others use binding!! and so
 * expect the view to exist. The redeem button and the keyboard's done action get listener objects
 * that share one in-flight flag and the sheet's views.
 */
package com.valmetia.imemodule.ui.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import unnamed.AppConfig
import unnamed.CatalogTab
import unnamed.CatalogUi
import unnamed.DeviceUtils
import unnamed.DrawableUtils
import unnamed.MultiClickListener
import unnamed.RedeemClickListener
import unnamed.RedeemEditorActionListener
import unnamed.RedeemShowListener
import unnamed.ResultLauncher
import unnamed.RoundOutlineProvider
import unnamed.RoundedBackground
import unnamed.SearchTextWatcher
import unnamed.SkinConfig
import unnamed.SkinHomeBinding
import unnamed.StringFormat
import unnamed.StringIds
import unnamed.ViewIds
import unnamed.ViewTagStore
import unnamed.WallpaperRequest

class SkinHomeFragment : Fragment() {

    /**
     * Set together with previewBitmap by addPreviewImage, so both refer to the same preview layer.
     */
    var previewImage: ImageView? = null
    var previewBitmap: Bitmap? = null
    /**
     * A null URI together with a blank selectedWallpaperUrl means no wallpaper source is chosen,
     * and applyLockWallpaper then opens the image picker instead.
     */
    var selectedWallpaperUri: Uri? = null
    var ioExecutor: Job? = null
    /**
     * Non-null only while a pulse runs; updatePulseAnimation tests it to avoid starting a second
     * animator and to know what to cancel.
     */
    var pulseAnimator: ObjectAnimator? = null
    var binding: SkinHomeBinding? = null
    /**
     * Catalog tab index 0 to 3; updateCatalogHeader ignores updates for any other tab, and only
     * tab 0 can show the keyboard setup card.
     */
    var selectedTab = 0
    /**
     * Used as the item count that the header shows for tab 0.
     */
    var lastMode = 0
    var loadJob: Job? = null
    lateinit var catalogUi: CatalogUi
    var detailVisible = false
    var selectedIndex = 0
    var selectedWallpaperCode = ""
    var selectedWallpaperUrl = ""
    var productId = ""
    /**
     * Passed as the last WallpaperRequest field, with a blank value replaced by "{}".
     */
    var orderId = ""
    var selectedFallbackUrl = ""
    var skinItems: List<Any?> = emptyList()
    var candidateList: List<Any?> = emptyList()

    lateinit var catalogViewModel: Lazy<Any?>
    lateinit var catalogViewModel2: Lazy<Any?>
    lateinit var previewViewModel: Lazy<Any?>
    lateinit var settingsViewModel: Lazy<Any?>
    lateinit var skinViewModel: Lazy<Any?>

    /**
     * Launched with a MIME filter array when there is no wallpaper source to apply.
     */
    lateinit var cardHelper: ResultLauncher<Array<String>>

    fun showUnlockDialog(skin: SkinConfig) {
        // Returns without showing anything when the fragment is not attached to a context.
        val ctx = context ?: return
        val token = AppConfig.userInfo.loginToken(false)
        // A missing or blank login token shows a short toast and navigates to the login screen
        // instead of opening the sheet.
        if (token.isNullOrBlank()) {
            Toast.makeText(ctx, "请先登录后再使用兑换码", Toast.LENGTH_SHORT).show()
            findNavController().navigate(ViewIds.loginFragment, null, null)
            return
        }

        val dialog = BottomSheetDialog(ctx)
        val dm = DrawableUtils.colors
        val text1Color = DrawableUtils.textColor(ctx)
        // Keeps the RGB of the main text color and swaps its alpha for 0x59 (about 35% opacity),
        // e.g. 0xFF333333 becomes 0x59333333; text3Color below does the same with 0xB3 (about
        // 70%).
        val text2Color = 0x59000000 or (text1Color and 0x00FFFFFF)
        val text3Color = 0xB3000000.toInt() or (text1Color and 0x00FFFFFF)
        val density = ctx.resources.displayMetrics.density

        // ── Container ────────────────────────────────────────────────────
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            // Sizes are given in dp and multiplied by density, e.g. 22dp at density 2.75 gives
            // 60px after truncation.
            setPadding((22 * density).toInt(), (10 * density).toInt(), (22 * density).toInt(), (22 * density).toInt())
            val r = DrawableUtils.dpToPx(ctx, 26f)
            background = RoundedBackground(ctx)
            outlineProvider = RoundOutlineProvider(r)
            // Clips the sheet's content to the rounded outline so children cannot paint past the
            // 26dp corners.
            clipToOutline = true
        }

        // 顶部拖拽把手
        container.addView(View(ctx).apply {
            background = DrawableUtils.roundRect(3f, 0f, text2Color, 0, ctx)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams((42 * density).toInt(), (5 * density).toInt()).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = (16 * density).toInt()
        })

        // ── Title ────────────────────────────────────────────────────────
        container.addView(TextView(ctx).apply {
            text = "兑换解锁 · ${skin.name}"
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(DrawableUtils.mainColor(ctx))
            ViewTagStore.setBold(this, true)
        })

        // ── Subtitle ─────────────────────────────────────────────────────
        container.addView(TextView(ctx).apply {
            text = "输入兑换码即可永久解锁该键盘皮肤"
            textSize = 13f
            setTextColor(text1Color)
            setPadding(0, (5 * density).toInt(), 0, (16 * density).toInt())
        })

        // ── Input ────────────────────────────────────────────────────────
        val errorView = TextView(ctx).apply {
            textSize = 13f
            setTextColor(0xFFFF6FAE.toInt())
            visibility = View.GONE
            setPadding(0, (8 * density).toInt(), 0, 0)
        }

        val input = EditText(ctx).apply {
            hint = "请输入兑换码"
            // Forces upper-case entry and turns off suggestions so the code is typed as-is, and
            // the done action lets the keyboard submit it.
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_DONE
            setSingleLine(true)
            textSize = 16f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            setTextColor(DrawableUtils.mainColor(ctx))
            setHintTextColor(text3Color)
            background = DrawableUtils.roundRect(14f, 1.5f, DrawableUtils.fillColor(ctx), DrawableUtils.strokeColor(ctx), ctx)
            setPadding((14 * density).toInt(), (13 * density).toInt(), (14 * density).toInt(), (13 * density).toInt())
            addTextChangedListener(SearchTextWatcher(3, errorView))
        }
        // -1 and -2 here and below are MATCH_PARENT and WRAP_CONTENT; the error text sits directly
        // under the input and stays GONE until shown.
        container.addView(input, LinearLayout.LayoutParams(-1, -2))
        container.addView(errorView, LinearLayout.LayoutParams(-1, -2))

        // 占位
        container.addView(View(ctx), LinearLayout.LayoutParams(-1, (44 * density).toInt()))

        // ── Buttons ──────────────────────────────────────────────────────
        // 由按钮与输入法回调共享的状态
        val inFlight = Ref.BooleanRef()

        // Starts hidden; it shares the button with unlockLabel so progress can be shown inside the
        // button without changing its size.
        val spinner = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xFF2B2838.toInt())
            visibility = View.GONE
        }
        val unlockLabel = TextView(ctx).apply {
            text = "立即兑换"
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF2B2838.toInt())
        }
        val closeLabel = TextView(ctx).apply {
            text = "取消"
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            minimumHeight = (46 * density).toInt()
            setTextColor(DrawableUtils.mainColor(ctx))
        }
        val closeBtn = CatalogTab(ctx, DrawableUtils.fillColor(ctx), DrawableUtils.strokeColor(ctx), 5f, 14f, false).apply {
            setContent(closeLabel, FrameLayout.LayoutParams(-1, -2))
            setOnClickListener(MultiClickListener(8, inFlight, dialog))
        }
        val unlockBtn = CatalogTab(ctx, 0xFFB6E12B.toInt(), 0xFF86A817.toInt(), 5f, 14f, false)

        // Spinner sits left of the unlock label.
        val unlockInner = StringFormat.createRow(ctx, 0, Gravity.CENTER).apply {
            minimumHeight = (46 * density).toInt()
            addView(spinner, (LinearLayout.LayoutParams((16 * density).toInt(), (16 * density).toInt()).apply { marginEnd = (8 * density).toInt() }))
            addView(unlockLabel)
        }
        unlockBtn.setContent(unlockInner, FrameLayout.LayoutParams(-1, -2))
        // The click and editor-action listeners get the same arguments, so tapping the button and
        // pressing done on the keyboard reach the same views and skin.
        unlockBtn.setOnClickListener(
            RedeemClickListener(inFlight, input, errorView, this, closeBtn, unlockBtn, spinner, unlockLabel, dialog, ctx, skin)
        )
        input.setOnEditorActionListener(
            RedeemEditorActionListener(inFlight, input, errorView, this, closeBtn, unlockBtn, spinner, unlockLabel, dialog, ctx, skin)
        )

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        // Zero width with weight 1 gives the two buttons equal halves of the row, with 12dp
        // between them.
        row.addView(closeBtn, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = (12 * density).toInt() })
        row.addView(unlockBtn, LinearLayout.LayoutParams(0, -2, 1f))
        container.addView(row, LinearLayout.LayoutParams(-1, -2))

        dialog.setContentView(container, ViewGroup.LayoutParams(-1, -2))
        // Resizes the window for the keyboard so the buttons stay above it, and asks for the
        // keyboard to be visible while the sheet is shown.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
        dialog.setOnShowListener(RedeemShowListener(ctx, input, dialog))
        dialog.show()
    }

    fun updatePulseAnimation(enabled: Boolean) {
        // Without a pulse view there is nothing to animate or reset.
        val target = binding?.pulseView ?: return
        // Pulses only when asked, when the view is visible, on API 26 or later, and when system
        // animations are on; if any of these fails, a running pulse is stopped.
        val shouldPulse = enabled && target.visibility == View.VISIBLE &&
                Build.VERSION.SDK_INT >= 26 && DeviceUtils.animationsEnabled(target.context)
        // A pulse that is already running is left as is, so repeated calls with the same result
        // start no new animator.
        if (shouldPulse && pulseAnimator == null) {
            val animator = ObjectAnimator.ofPropertyValuesHolder(target, pulseValues("scaleX"), pulseValues("scaleY"))
            animator.duration = 2000L
            animator.startDelay = 600L
            // -1 is ValueAnimator.INFINITE, so the pulse loops until it is cancelled here.
            animator.repeatCount = -1
            animator.interpolator = LinearInterpolator()
            animator.start()
            pulseAnimator = animator
        } else if (!shouldPulse) {
            val running: Animator? = pulseAnimator
            if (running != null) {
                running.cancel()
                pulseAnimator = null
                // Cancelling leaves the scale where it stopped, so it is reset to 1 to show the
                // view at normal size.
                target.scaleX = 1f
                target.scaleY = 1f
            }
        }
    }

    fun updateScrollViewPadding() {
        val container = binding?.bottomBar ?: return
        // The bar's height plus a 10dp gap, e.g. 150px at density 3 gives 180px; a hidden bar
        // needs no extra padding.
        val navH = if (container.visibility == View.VISIBLE) {
            container.height + (10 * requireContext().resources.displayMetrics.density).toInt()
        } else 0
        for (sv in listOf(binding!!.skinScroll, binding!!.wallpaperScroll, binding!!.petScroll, binding!!.galleryScroll)) {
            // Padding is only set when it differs, which avoids extra layout passes on repeated
            // calls.
            if (sv.paddingBottom != navH) sv.setPadding(sv.paddingLeft, sv.paddingTop, sv.paddingRight, navH)
        }
    }

    fun updateKeyboardSetupVisibility() {
        val b = binding ?: return
        // The setup card shows only on tab 0 when neither detail page is open.
        val show = b.decorDetailPage.visibility != View.VISIBLE && !detailVisible && selectedTab == 0
        b.catalogKeyboardSetup.visibility = if (show) View.VISIBLE else View.GONE
        // The guide card is added again each time the setup section is shown.
        if (show) addKeyboardGuideCard(false)
    }

    fun updateCatalogHeader(tab: Int) {
        // A count update for a tab that is not selected would overwrite the visible header, so it
        // is dropped.
        if (tab != selectedTab) return
        val count = when (tab) {
            0 -> lastMode
            1 -> skinItems.size
            2 -> binding!!.petContainer.childCount
            3 -> candidateList.size
            else -> 0
        }
        // A zero count clears the text; tab 0 uses the skin format, tab 2 the pet format, and tabs
        // 1 and 3 share the wallpaper format.
        binding!!.catalogCount.text = if (count > 0) {
            getString(
                when (tab) {
                    0 -> StringIds.catalog_skin_count
                    2 -> StringIds.mobile_pet_count_format
                    else -> StringIds.catalog_wallpaper_count
                },
                count
            )
        } else ""
        // Stacked when the catalog UI is vertical, side by side otherwise.
        binding!!.catalogHeader.orientation = if (catalogUi.isVertical()) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        binding!!.catalogHeader.gravity = if (catalogUi.isVertical()) Gravity.START else Gravity.BOTTOM
        // A vertical header gives the title the full width; a horizontal one gives it weight 1, so
        // the count sits at its right.
        binding!!.catalogHeaderTitle.layoutParams = if (catalogUi.isVertical()) LinearLayout.LayoutParams(
            -1, -2
        ) else LinearLayout.LayoutParams(0, -2, 1f)
    }

    fun applyLockWallpaper() {
        val uri = selectedWallpaperUri
        val url = selectedWallpaperUrl
        // With neither a URI nor a URL, the user is first asked to pick an image.
        if (uri == null && url.isBlank()) {
            cardHelper.launch(arrayOf("image/*"))
        } else if (isLiveWallpaper()) {
            requireContext()
            // A blank orderId is sent as "{}" in the request.
            applyLiveWallpaper(
                WallpaperRequest(selectedWallpaperCode, selectedWallpaperUrl, selectedFallbackUrl, productId, orderId.ifBlank { "{}" }),
                StringIds.lock_wallpaper_live_confirmation
            )
        } else {
            // The apply button is disabled and the status text shows progress before the work
            // starts, so it cannot be tapped twice while applying.
            binding!!.lockWallpaperApply.isEnabled = false
            binding!!.lockWallpaperApply.setText(StringIds.lock_wallpaper_applying)
            binding!!.lockWallpaperStatus.setText(StringIds.lock_wallpaper_status_applying)
            // The application context outlives this view, so the task can still use it after the
            // view is gone.
            val appContext = requireContext().applicationContext
            // The coroutine runs in the view's lifecycle scope and is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                applyLockWallpaperTask(this@SkinHomeFragment, uri, appContext, url)
            }
        }
    }

    fun addPreviewImage(bitmap: Bitmap): ImageView {
        val imageView = ImageView(requireContext()).apply {
            // MATRIX scaling draws the bitmap through the view's image matrix instead of fitting
            // it to the bounds.
            scaleType = ImageView.ScaleType.MATRIX
            setImageBitmap(bitmap)
            // Neither clickable nor focusable, so the layer does not consume clicks or take focus.
            isClickable = false
            isFocusable = false
        }
        // Fills the whole preview container as a new layer on top of its children.
        binding!!.previewContainer.addView(imageView, FrameLayout.LayoutParams(-1, -1))
        previewImage = imageView
        previewBitmap = bitmap
        return imageView
    }
}
