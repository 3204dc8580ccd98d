/*
 * Drives a home screen that lists skins, lock-screen wallpapers, dynamic wallpapers and mobile
 * pets, and handles picking, installing, downloading and buying them. Each list load or action
 * runs as a coroutine on the view lifecycle scope and is kept in its own Job field. List loads
 * cancel the previous job before launching again, while install and download refuse to start while
 * their job is active. The block objects that do the work receive this fragment as an argument,
 * next to the public fields they are launched with. Selections are saved to SharedPreferences, and
 * the live effect path hands off to the system live wallpaper picker. Login-gated actions check
 * the stored token first and otherwise go to the login destination.
 */
package com.valmetia.imemodule.ui.fragment

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.valmetia.imemodule.data.wallpaper.PhysicalWaterWallpaperService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppCoroutineScopes
import unnamed.DownloadMobilePetBlock
import unnamed.DynamicWallpaperCandidate
import unnamed.InstallWallpaperBlock
import unnamed.MobilePetCandidate
import unnamed.PreviewBlock
import unnamed.ProductType
import unnamed.PurchaseBlock
import unnamed.PurchaseCallback
import unnamed.RefreshDynamicBlock
import unnamed.RefreshMobilePetsBlock
import unnamed.RefreshRunnable
import unnamed.RefreshSkinBlock
import unnamed.RefreshWallpaperBlock
import unnamed.ReloadLockBlock
import unnamed.ResultLauncher
import unnamed.SkinHomeBinding
import unnamed.StartActivityContract
import unnamed.StringIds
import unnamed.ViewIds
import unnamed.WallpaperSelection
import java.util.Locale

/**
 * All state is held in public mutable fields; binding is null whenever no view binding is
 * attached.
 */
class SkinHomeFragment : Fragment() {
    var pendingCount = 0
    var previewImage: ImageView? = null
    var previewBitmap: Bitmap? = null
    var selectedWallpaperUri: Uri? = null
    var catalogJob: Job? = null
    var mobilePetListJob: Job? = null
    var mobilePetDownloadJob: Job? = null
    var lockWallpaperJob: Job? = null
    var dynamicWallpaperListJob: Job? = null
    var dynamicWallpaperInstallJob: Job? = null
    var binding: SkinHomeBinding? = null
    var skinPageIndex = 0
    var skinListJob: Job? = null
    var wallpaperListJob: Job? = null
    var requestGeneration = 0
    /**
     * Built with a Handler on the main looper, so anything posted through that handler runs on the
     * UI thread.
     */
    val refreshRunnable: RefreshRunnable = RefreshRunnable(this, Handler(Looper.getMainLooper()), 2)
    var selectedWallpaperCode: String? = null
    var selectedWallpaperUrl: String? = null
    var selectedWallpaperPreviewUrl: String? = null
    var selectedWallpaperType: String? = null
    var selectedWallpaperEffectType: String? = null
    var selectedWallpaperEffectConfig: String? = null
    var selectedWallpaperFallbackUrl: String? = null
    /**
     * Candidate lists whose imageUrl values are copied into new lists by loadMobilePets and
     * loadDynamicWallpapers at launch; an empty list gives an empty URL list.
     */
    var skinItems: List<*> = emptyList<Any>()
    var mobilePetCandidates: List<MobilePetCandidate> = emptyList()
    var dynamicCandidates: List<DynamicWallpaperCandidate> = emptyList()
    /**
     * Registered as a property initializer, before the fragment is created, as the Activity Result
     * API requires. The callback acts only on RESULT_OK with a non-null data Uri, so a cancelled
     * pick leaves the previous selection untouched.
     */
    val resultLauncher: ResultLauncher =
        registerForActivityResult(StartActivityContract(1)) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { selectedUri ->
                    selectedWallpaperUri = selectedUri
                    previewImage?.setImageURI(selectedUri)
                    // 读取图片数据用于预览
                    previewBitmap = try {
                        // openInputStream may return null, which leaves previewBitmap null; any
                        // exception while opening or decoding also yields null, while the
                        // ImageView already shows the URI directly.
                        requireContext().contentResolver.openInputStream(selectedUri)?.use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        }

    fun installDynamicWallpaper(item: DynamicWallpaperCandidate, autoApply: Boolean) {
        val token = AppConfig.instance.getLoginToken(false)
        // A null or blank token skips the install and shows a toast, then navigates to the login
        // destination.
        if (!token.isNullOrBlank()) {
            // A second call while an install is still running returns silently, unlike
            // downloadMobilePet, which shows a toast in that case.
            if (dynamicWallpaperInstallJob?.isActive == true) {
                return
            }
            binding!!.dynamicWallpaperStatusText.visibility = View.VISIBLE
            binding!!.dynamicWallpaperStatusText.text =
                getString(StringIds.dynamic_wallpaper_installing, item.name)
            // The job belongs to the view lifecycle, so it is cancelled when the view is
            // destroyed; autoApply is passed to the block unchanged.
            dynamicWallpaperInstallJob = viewLifecycleOwner.lifecycleScope.launch(
                block = InstallWallpaperBlock(item, this, null, autoApply)
            )
            return
        }
        Toast.makeText(requireContext(), "请先使用微信登录", Toast.LENGTH_SHORT).show()
        findNavController().navigate(ViewIds.loginFragment, null, null)
    }

    fun downloadMobilePet(item: MobilePetCandidate, autoApply: Boolean) {
        val token = AppConfig.instance.getLoginToken(false)
        if (!token.isNullOrBlank()) {
            // Only one download runs at a time: the earlier job must finish, fail or be cancelled
            // before another can start.
            if (mobilePetDownloadJob?.isActive == true) {
                Toast.makeText(requireContext(), StringIds.mobile_pet_operation_in_progress, Toast.LENGTH_SHORT).show()
                return
            }
            binding!!.mobilePetStatusText.visibility = View.VISIBLE
            binding!!.mobilePetStatusText.text = getString(StringIds.mobile_pet_downloading, item.name)
            mobilePetDownloadJob = viewLifecycleOwner.lifecycleScope.launch(
                block = DownloadMobilePetBlock(item, this, null, autoApply)
            )
            return
        }
        Toast.makeText(requireContext(), "请先使用微信登录", Toast.LENGTH_SHORT).show()
        findNavController().navigate(ViewIds.loginFragment, null, null)
    }

    fun isLiveEffectSelected(): Boolean {
        // Both conditions must hold, and a null type gives false. Example: type "LIVE" with effect
        // "particle_water" is true; type "live" with a null effect is false.
        return selectedWallpaperType.equals("live", ignoreCase = true) &&
            animatedSkinIds.contains(selectedWallpaperEffectType)
    }

    fun loadPreviewImages(urls: List<String>, view: ImageView) {
        val applicationContext = requireContext().applicationContext
        // The larger side of the view, clamped to 128..720. For example, a 1080x600 view gives
        // 720, and a view not yet laid out (0x0) gives 128.
        val renderSize = maxOf(view.width, view.height).coerceIn(128, 720)
        // Tag the view so a finished load can tell whether it is still the latest request.
        val requestTag = Any()
        view.tag = requestTag
        // This job is neither stored nor cancelled, so repeated calls for the same view can run
        // side by side.
        viewLifecycleOwner.lifecycleScope.launch(
            block = PreviewBlock(this, view, requestTag, urls, applicationContext, renderSize, null)
        )
    }

    fun loadDynamicWallpapers(showLoading: Boolean, forceRefresh: Boolean) {
        // Returns early when the view binding is gone, so calls after the view is destroyed do
        // nothing.
        if (binding == null) {
            return
        }
        if (showLoading) {
            binding!!.dynamicWallpaperStatusText.visibility = View.VISIBLE
            binding!!.dynamicWallpaperStatusText.setText(StringIds.dynamic_wallpaper_loading)
            binding!!.dynamicWallpaperList.removeAllViews()
        }
        // URLs are captured before the launch, so the block gets the candidates as they stood at
        // the time of the call.
        val urls = dynamicCandidates.map { it.imageUrl }
        val applicationContext = requireContext().applicationContext
        // Cancelling first leaves only the latest refresh running; when showLoading is false, the
        // old list views stay on screen.
        dynamicWallpaperListJob?.cancel()
        dynamicWallpaperListJob = viewLifecycleOwner.lifecycleScope.launch(
            block = RefreshDynamicBlock(this, forceRefresh, applicationContext, urls, null)
        )
    }

    fun reloadLockWallpaper() {
        // Any reload still running is cancelled, so the newest call is the one that continues.
        lockWallpaperJob?.cancel()
        lockWallpaperJob = viewLifecycleOwner.lifecycleScope.launch(block = ReloadLockBlock(this, null))
    }

    fun loadMobilePets(showLoading: Boolean, forceRefresh: Boolean) {
        if (binding == null) {
            return
        }
        if (showLoading) {
            binding!!.mobilePetStatusText.visibility = View.VISIBLE
            binding!!.mobilePetStatusText.setText(StringIds.mobile_pet_loading)
            binding!!.mobilePetCountText.visibility = View.GONE
            binding!!.mobilePetList.removeAllViews()
        }
        val applicationContext = requireContext().applicationContext
        val urls = mobilePetCandidates.map { it.imageUrl }
        mobilePetListJob?.cancel()
        mobilePetListJob = viewLifecycleOwner.lifecycleScope.launch(
            block = RefreshMobilePetsBlock(this, forceRefresh, applicationContext, urls, null)
        )
    }

    /**
     * There is no binding check here, unlike loadMobilePets, so the view must exist when this is
     * called.
     */
    fun loadSkins(showLoading: Boolean, forceRefresh: Boolean) {
        if (showLoading) {
            binding!!.skinStatusText.visibility = View.VISIBLE
            binding!!.skinStatusText.setText(StringIds.skin_list_loading)
            binding!!.skinList.removeAllViews()
            // Paging goes back to the first page, and updateCatalogHeader is called with 0 before
            // the refresh starts.
            skinPageIndex = 0
            updateCatalogHeader(0)
        }
        skinListJob?.cancel()
        skinListJob = viewLifecycleOwner.lifecycleScope.launch(block = RefreshSkinBlock(this, forceRefresh, null))
    }

    /**
     * Like loadSkins, this needs a live binding when showLoading is true.
     */
    fun loadWallpaperList(showLoading: Boolean, forceRefresh: Boolean) {
        if (showLoading) {
            binding!!.wallpaperListStatusText.visibility = View.VISIBLE
            binding!!.wallpaperListStatusText.setText(StringIds.lock_wallpaper_list_loading)
            binding!!.wallpaperList.removeAllViews()
        }
        wallpaperListJob?.cancel()
        wallpaperListJob = viewLifecycleOwner.lifecycleScope.launch(
            block = RefreshWallpaperBlock(this, forceRefresh, null)
        )
    }

    // Stores the selection for the live wallpaper service, then opens the system live wallpaper picker.
    fun confirmRelease(selection: WallpaperSelection, successText: Int) {
        val context = requireContext()
        val applicationContext = context.applicationContext
        val prefs = applicationContext.getSharedPreferences("physical_water_live_wallpaper", Context.MODE_PRIVATE)
        // commit() writes synchronously and returns whether the write succeeded, so the picker
        // opens only after the values are written.
        val ok = prefs.edit()
            .putString("code", selection.code)
            .putString("image_url", selection.imageUrl)
            .putString("fallback_image_url", selection.fallbackImageUrl)
            .putString("effect_type", selection.effectType)
            .putString("effect_config", selection.effectConfig)
            .commit()

        // If the write fails, a failure status and toast are shown and no picker is opened.
        if (!ok) {
            binding!!.lockWallpaperStatusText.setText(StringIds.lock_wallpaper_status_failed)
            Toast.makeText(context, StringIds.lock_wallpaper_status_failed, Toast.LENGTH_LONG).show()
            return
        }

        // The extra names this app's wallpaper service, so the system picker opens with that live
        // wallpaper preselected.
        val component = ComponentName(context, PhysicalWaterWallpaperService::class.java)
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
        }
        // startActivity throws when no activity handles the action; the catch turns that, or any
        // other Throwable, into a failure result.
        val result: Result<Unit> = try {
            startActivity(intent)
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }

        // Exactly one of the two branches below runs, because a Result is either success or
        // failure.
        if (result.isSuccess) {
            binding!!.lockWallpaperStatusText.setText(successText)
        }
        if (result.exceptionOrNull() != null) {
            binding!!.lockWallpaperStatusText.setText(StringIds.lock_wallpaper_status_failed)
            Toast.makeText(context, StringIds.lock_wallpaper_status_failed, Toast.LENGTH_LONG).show()
        }
    }

    fun saveLockWallpaperSelection() {
        val editor = requireContext().getSharedPreferences("lock_screen_wallpaper", Context.MODE_PRIVATE).edit()
        // A null URI removes the key. The other putString calls also remove their key when the
        // value is null, as SharedPreferences treats a null string that way.
        selectedWallpaperUri?.let { editor.putString("selected_wallpaper_uri", it.toString()) }
            ?: editor.remove("selected_wallpaper_uri")
        editor.putString("selected_wallpaper_code", selectedWallpaperCode)
        editor.putString("selected_wallpaper_url", selectedWallpaperUrl)
        editor.putString("selected_wallpaper_preview_url", selectedWallpaperPreviewUrl)
        editor.putString("selected_wallpaper_type", selectedWallpaperType)
        editor.putString("selected_wallpaper_effect_type", selectedWallpaperEffectType)
        editor.putString("selected_wallpaper_effect_config", selectedWallpaperEffectConfig)
        editor.putString("selected_wallpaper_fallback_url", selectedWallpaperFallbackUrl)
        // apply() saves in the background and reports no failure, unlike the commit() in
        // confirmRelease.
        editor.apply()
    }

    // Runs the purchase callback on the app-wide scope when the user is logged in; otherwise asks for login.
    fun runAfterLogin(
        productType: ProductType,
        productId: String,
        orderId: String,
        pendingAction: () -> Unit,
    ) {
        val token = AppConfig.instance.getLoginToken(false)
        if (!token.isNullOrBlank()) {
            val callback = PurchaseCallback(this, productType, productId, orderId, pendingAction, 1)
            // Launched on AppCoroutineScopes.scope rather than the view lifecycle scope, so it is
            // not cancelled along with this view.
            AppCoroutineScopes.scope.launch(block = PurchaseBlock(callback, null))
            return
        }
        Toast.makeText(requireContext(), "请先使用微信登录", Toast.LENGTH_SHORT).show()
        findNavController().navigate(ViewIds.loginFragment, null, null)
    }

    companion object {
        @JvmField
        val animatedSkinIds: Set<String> = setOf("particle_water")

        // Rounds to cents; whole amounts are shown without decimals.
        @JvmStatic
        fun formatPrice(price: Double): String {
            // Examples: 9.999 becomes 999.9, rint gives 1000, so the value is 10.0 and prints
            // "¥10"; 3.456 becomes 345.6, rint gives 346, and it prints "¥3.46". Locale.CHINA
            // keeps the decimal separator as a dot whatever the device locale.
            val rounded = Math.rint(price * 100.0) / 100.0
            return if (Math.abs(rounded - Math.rint(rounded)) < 0.005) {
                String.format(Locale.CHINA, "\u00a5%.0f", rounded)
            } else {
                String.format(Locale.CHINA, "\u00a5%.2f", rounded)
            }
        }
    }
}
