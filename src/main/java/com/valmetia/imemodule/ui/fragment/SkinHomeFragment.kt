/*
 * Drives a skin catalog screen. It tracks whether the home list, a detail list or a wallpaper
 * preview is showing, and switches the header, search field, back handling and glass panel to
 * match. Coroutine jobs, lazily created view models and a repository supply the data. A picked
 * wallpaper comes back through an activity-result launcher and is shown and decoded for preview.
 * Purchases and code submission run through callbacks and a shared submitting flag. Companion
 * helpers resolve skin paths to full URLs and build a bounce animation.
 */
package com.valmetia.imemodule.ui.fragment

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.InputStream

import kotlin.jvm.internal.Ref
import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import unnamed.BackPressCallback
import unnamed.CatalogButton
import unnamed.CatalogKeyboardHelper
import unnamed.CatalogTab
import unnamed.CatalogViewModel
import unnamed.LoadState
import unnamed.PaymentManager
import unnamed.PaymentProvider
import unnamed.PreviewViewModel
import unnamed.ProductType
import unnamed.ProjectBundle
import unnamed.RefreshRunnable
import unnamed.SettingsViewModel
import unnamed.SkinConfig
import unnamed.SkinHomeBinding
import unnamed.SkinItemModel
import unnamed.SkinListItem
import unnamed.SkinManager
import unnamed.SkinRepository
import unnamed.SkinSelector
import unnamed.StartActivityContract
import unnamed.StringIds
import unnamed.WallpaperPreviewRenderer

class SkinHomeFragment : Fragment() {
    /**
     * Caps IO work at four concurrent tasks. It is passed to SkinRepository, so the repository's
     * background work shares that limit.
     */
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    val sections = LinkedHashMap<Int, CatalogTab>()

    var selectedIndex = 0
    var previewImage: ImageView? = null
    var previewBitmap: Bitmap? = null
    var selectedWallpaperUri: Uri? = null
    var skinLoadJob: Job? = null
    var loadJob: Job? = null
    var applyJob: Job? = null
    var pendingRefresh = false
    var assetJob: Job? = null
    var applyJob2: Job? = null
    var catalogJob: Job? = null
    var isRefreshing = false
    var backPressCallback: BackPressCallback? = null
    var pulseAnimator: ObjectAnimator? = null
    var binding: SkinHomeBinding? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    var selectedTab = 0
    var previousTab = 0
    var refreshJob: Job? = null
    var collectJob: Job? = null
    var isLoading = false
    var skinSelector: SkinSelector? = null
    var detailVisible = false
    var loadedCount = 0
    var sectionJob: Job? = null
    var insetTop = 0
    var insetBottom = 0

    val refreshObserver = RefreshRunnable(this, Handler(Looper.getMainLooper()), 2)
    val sectionCache = LinkedHashMap<Int, Any>()

    var selectedWallpaperCode: String = ""
    var selectedWallpaperUrl: String = ""
    var selectedWallpaperPreviewUrl: String = ""
    var selectedWallpaperType: String = "static"
    var productId: String = ""
    var orderId: String = ""
    var selectedFallbackUrl: String = ""

    var skinItems: List<SkinItemModel> = emptyList()
    var cachedItems: List<SkinItemModel> = emptyList()
    var allItems: List<SkinItemModel> = emptyList()
    var loadState: LoadState = LoadState.IDLE
    var filteredItems: List<Any> = emptyList()

    /**
     * NONE mode skips synchronization, so these lazies must only be touched from the main thread.
     * The provider is keyed to this fragment, so the view model outlives configuration changes.
     */
    val catalogViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[CatalogViewModel::class.java]
    }

    val defaultPalette by lazy(LazyThreadSafetyMode.NONE) {
        WallpaperPreviewRenderer.WallpaperPalette(
            Color.parseColor("#163D98"),
            Color.parseColor("#4EA1FF"),
            Color.WHITE
        )
    }

    val skinRepository by lazy(LazyThreadSafetyMode.NONE) {
        SkinRepository(this, ioDispatcher)
    }

    val previewViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[PreviewViewModel::class.java]
    }

    val settingsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[SettingsViewModel::class.java]
    }

    val mainHandler by lazy(LazyThreadSafetyMode.NONE) {
        Handler(Looper.getMainLooper())
    }

    val keyboardHelper by lazy(LazyThreadSafetyMode.NONE) {
        CatalogKeyboardHelper(this)
    }

    /**
     * requireContext throws when the fragment is detached, so the first read must come after
     * attach.
     */
    val contextLayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(requireContext())
    }

    /**
     * Registering in a property initializer happens during construction, which meets the rule that
     * launchers be registered before the fragment is created. Results other than RESULT_OK, or
     * results with no data URI, are ignored.
     */
    val resultLauncher =
        registerForActivityResult(
            StartActivityContract(1)
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri: Uri? = result.data?.data
                uri?.let { selectedUri -> selectedWallpaperUri = selectedUri
                    previewImage?.setImageURI(selectedUri)
                    // 读取图片数据用于预览
                    previewBitmap = try {
                        // openInputStream may return null, and use closes the stream. Any
                        // exception leaves previewBitmap null while the ImageView still shows the
                        // URI.
                        val inputStream: InputStream? = requireContext().contentResolver.openInputStream(selectedUri)
                        inputStream?.use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        }

    fun startPurchaseFlow(
        productType: ProductType,
        productId: String,
        orderId: String,
        onDone: () -> Unit,
        provider: PaymentProvider
    ) {
        Toast.makeText(requireContext(), "正在创建支付订单", Toast.LENGTH_SHORT).show()
        val activity = requireActivity()
        // Only a true result stores the order id and runs onDone. A failed or cancelled payment
        // changes nothing.
        val callback: (Boolean) -> Unit = { paid ->
            if (paid) {
                // The parameter shadows the property, so this is required here to write the field.
                this.orderId = orderId
                onDone()
            }
        }
        PaymentManager.startPurchase(
            activity = activity,
            provider = provider,
            productType = productType,
            productId = productId,
            callback = callback
        )
    }

    fun onSubmitClicked(
        submitting: Ref.BooleanRef,
        input: EditText,
        errorView: TextView,
        submitButton: CatalogButton,
        importButton: CatalogButton,
        progress: ProgressBar,
        submitLabel: TextView,
        dialog: BottomSheetDialog,
        context: Context,
        config: SkinConfig
    ) {
        // Re-entry guard: taps while a submission is in flight are dropped.
        if (submitting.element) return
        // A null text becomes empty through orEmpty. Whitespace-only input trims to empty and
        // takes the error path.
        val code = input.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            errorView.text = ""
            errorView.visibility = View.VISIBLE
            return
        }
        errorView.visibility = View.GONE
        // The flag is set before launching, so a second tap arriving before the coroutine starts
        // is already blocked.
        setSubmitting(submitting, input, submitButton, importButton, progress, submitLabel, true)
        // The coroutine is cancelled when the view is destroyed. The finally block still runs on
        // cancellation or on a failing submitCode, so the controls are always unlocked.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                submitCode(dialog, context, config, errorView, code)
            } finally {
                setSubmitting(submitting, input, submitButton, importButton, progress, submitLabel, false)
            }
        }
    }

    fun updateCatalogViews(
        isWallpaperPreview: Boolean = false,
        isSkinHomeAnimating: Boolean = false
    ) {
        // The cast throws if binding is null, so call this only while the view exists.
        val binding = binding as SkinHomeBinding
        val showFeatureButton = !isWallpaperPreview && !detailVisible
        binding.catalogAssistButton.visibility = if (showFeatureButton) View.VISIBLE else View.GONE
        setPulseAnimation(isResumed)
        binding.catalogLogo.visibility = if (!isWallpaperPreview && !detailVisible) View.VISIBLE else View.GONE
        binding.skinHomeBack.visibility = if (isWallpaperPreview || detailVisible) View.VISIBLE else View.GONE
        binding.catalogSettingsButton.visibility = if (isWallpaperPreview) View.GONE else View.VISIBLE
        // Tabs 0 and 1 hide the section header on the home list
        val showTabs = !isWallpaperPreview && !detailVisible && (selectedTab == 0 || selectedTab == 1)
        // Example: on the home list with selectedTab 2, showTabs is false and the header stays
        // visible. In a preview, the header is always hidden.
        binding.skinHomeSectionHeader.visibility = if (isWallpaperPreview || showTabs) View.GONE else View.VISIBLE
        binding.catalogSearchInput.visibility = if (!isWallpaperPreview && detailVisible) View.VISIBLE else View.GONE
        updateKeyboardSetupVisibility()
        // Callers animating the glass themselves pass true to keep their animation. Otherwise any
        // running animation is cancelled and alpha and offset are reset, so a half-finished fade
        // cannot leave the panel faded or shifted.
        if (!isSkinHomeAnimating) {
            binding.catalogGlass.animate().cancel()
            binding.catalogGlass.alpha = 1f
            binding.catalogGlass.translationY = 0f
            binding.catalogGlass.visibility = if (isWallpaperPreview || detailVisible) View.GONE else View.VISIBLE
        }
        updateScrollViewPadding()
        binding.decorDetailAction.visibility = if (isWallpaperPreview) View.VISIBLE else View.GONE
        // Example: in a preview with selectedTab 3, the title is the dynamic preview string. In a
        // detail list whose tab has no entry in sections, the title falls back to
        // catalog_view_all.
        val titleRes = when {
            !isWallpaperPreview && detailVisible ->
                sections[selectedTab]?.titleRes ?: StringIds.catalog_view_all
            !isWallpaperPreview -> StringIds.app_name
            else -> if (selectedTab == 1) {
                StringIds.catalog_static_preview
            } else if (selectedTab == 3) {
                StringIds.catalog_dynamic_preview
            } else {
                StringIds.catalog_skin_preview
            }
        }
        binding.titleText.setText(titleRes)
        // Back is intercepted only while a preview or detail list is open, so it can step back to
        // the home list.
        backPressCallback?.isEnabled = isWallpaperPreview || detailVisible
    }

    fun buildSkinItems(
        skinLite: List<SkinItemModel>,
        projects: List<ProjectBundle>
    ): List<SkinListItem> {
        // Pairs each item with the projects that share its stored projectId. The project matching
        // the item's version code is used, otherwise the most recently updated one. No stored info
        // means no projectId and no candidates.
        return skinLite.map { item ->
            val info = skinRepository.getSkinInfo(item.id)
            val projectId = info?.projectId
            val candidates = if (projectId == null) {
                emptyList()
            } else {
                projects.filter { it.project.projectId == projectId }
            }
            val matched = candidates.firstOrNull { it.project.versionCode == item.version.code }
            // This is null only when no project shares the projectId.
            val latest = matched ?: candidates.maxByOrNull { it.updatedAt }
            // No version match flags an update whenever any candidate exists. An equal stored
            // version flags one only if the checksums differ. Any other stored version always
            // flags one. Example: the item and stored info are both at version 5 with checksums a
            // and b, so showUpdate is true.
            val showUpdate = when {
                matched == null -> candidates.isNotEmpty()
                info?.versionCode == item.version.code -> !(info?.checksum).equals(item.version.checksum)
                else -> true
            }
            SkinListItem(item, latest, showUpdate)
        }
    }

    companion object {
        var sharedFlag = false
        val particleEffectIds: Set<String> = setOf("particle_water")

        /**
         * Asset URIs are returned as given, blank input yields null, and absolute http or https
         * URLs pass through. Anything else is made relative to the server base URL.
         */
        fun resolveSkinUrl(config: SkinConfig, url: String): String? {
            val raw = url.trim()
            if (raw.startsWith("asset://")) return raw
            val path = raw.trim(*charArrayOf())
            if (path.isBlank()) return null
            if (path.startsWith("http://") || path.startsWith("https://")) return path
            val basePath = config.basePath
            // A blank basePath falls back to skins plus the config id.
            val base = (if (basePath.isBlank()) "skins/${config.id}" else basePath).trim().trim(*charArrayOf())
            // Example: id x, blank basePath and a.png give baseUrl/skins/x/a.png. A path already
            // starting with skins/ is appended to baseUrl directly.
            val combined = if (path.startsWith("skins/")) path else "$base/$path"
            return "${SkinManager.baseUrl.trimEnd(*charArrayOf())}/$combined"
        }

        /**
         * Sets the flag and the controls together, so the guard in onSubmitClicked and the UI
         * never disagree. true locks the input and both buttons and shows progress; false reverses
         * every change.
         */
        fun setSubmitting(
            submitting: Ref.BooleanRef,
            input: EditText,
            submitButton: CatalogButton,
            importButton: CatalogButton,
            progress: ProgressBar,
            submitLabel: TextView,
            enable: Boolean
        ) {
            submitting.element = enable
            input.isEnabled = !enable
            submitButton.isEnabled = !enable
            importButton.isEnabled = !enable
            progress.visibility = if (enable) View.VISIBLE else View.GONE
            submitLabel.text = if (enable) "" else ""
        }

        /**
         * Scales up to 1.08 by 6% of the duration, then rings through 0.96, 1.035 and 0.992. It
         * settles at 1.0 by 30% and holds for the rest. Callers pass a property name such as
         * scaleX.
         */
        fun bounceHolder(property: String): PropertyValuesHolder {
            return PropertyValuesHolder.ofKeyframe(
                property,
                Keyframe.ofFloat(0.0f, 1.0f),
                Keyframe.ofFloat(0.06f, 1.08f),
                Keyframe.ofFloat(0.12f, 0.96f),
                Keyframe.ofFloat(0.18f, 1.035f),
                Keyframe.ofFloat(0.24f, 0.992f),
                Keyframe.ofFloat(0.3f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f)
            )
        }
    }
}
