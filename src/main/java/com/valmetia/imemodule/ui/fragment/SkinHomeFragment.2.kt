/*
 * Builds and refreshes parts of a catalog screen for a SkinHomeFragment that is passed in, reading
 * and writing that fragment's fields directly. showMobilePets rebuilds the pet grid from
 * code-built cards, decodes covers on the IO dispatcher and then calls markSectionLoaded(2).
 * collectSkinPreviewPaths gathers candidate preview images in priority order, reapplyCurrentSkin
 * re-applies the stored skin, syncSelectedWallpaper reconciles the selection fields with a fresh
 * wallpaper list, and captureBitmap renders a laid-out view. Callers must set binding and
 * initialise the lateinit fields these helpers read first, or the calls throw.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valmetia.imemodule.ui.view.CatalogSwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.BuiltinSkins
import unnamed.CatalogArranger
import unnamed.DecorCardView
import unnamed.DrawableUtils
import unnamed.ImeApplication
import unnamed.MobilePet
import unnamed.PairFlagFunction
import unnamed.PairKeyFunction
import unnamed.PetCardAction
import unnamed.PetCatalogState
import unnamed.PetUtils
import unnamed.R
import unnamed.SkinHomeBinding
import unnamed.SkinHomeController
import unnamed.SkinItem
import unnamed.SkinManager
import unnamed.WallpaperItem

class SkinHomeFragment : Fragment() {
    var selectedTabIndex: Int = 0
    var previewImage: ImageView? = null
    var selectedWallpaperUri: Uri? = null
    var refreshJob: Job? = null
    var binding: SkinHomeBinding? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    var pageIndex: Int = 0
    var loadJob: Job? = null
    var isRefreshing: Boolean = false
    var listScrollY: Int = 0
    var heroScrollY: Int = 0
    val cachedViews = LinkedHashMap<Any?, Any?>()
    /**
     * The selected-wallpaper fields from here to selectedFallbackUrl are written as one group by
     * syncSelectedWallpaper, and a blank code means nothing is selected.
     */
    lateinit var selectedWallpaperCode: String
    lateinit var selectedWallpaperUrl: String
    lateinit var selectedWallpaperPreviewUrl: String
    lateinit var selectedWallpaperType: String
    lateinit var productId: String
    lateinit var orderId: String
    lateinit var selectedFallbackUrl: String
    lateinit var catalogItems: List<Any?>
    lateinit var mobilePets: List<MobilePet>
    lateinit var petCatalogState: PetCatalogState
    lateinit var loadedItems: List<Any?>
    lateinit var controller: SkinHomeController

    companion object {
        /**
         * Scales by the display density and truncates toward zero, so at density 2.75 a value of
         * 5f gives 13.75, which becomes 13 px.
         */
        private fun Context.dp(value: Float): Int = (resources.displayMetrics.density * value).toInt()

        @JvmStatic
        fun showMobilePets(fragment: SkinHomeFragment, pets: List<MobilePet>) {
            // The list is stored before any view work, so later reads of mobilePets see this
            // call's list even if building cards fails.
            fragment.mobilePets = pets
            val container = fragment.binding!!.mobilePetProjectListContainer
            // Clearing first keeps repeated calls from stacking duplicate cards in the grid.
            container.removeAllViews()
            container.columnCount = 2
            val countText: View = fragment.binding!!.mobilePetCountText
            // The count line and the status line are shown in opposite cases, so exactly one of
            // them is visible.
            countText.visibility = if (pets.isNotEmpty()) View.VISIBLE else View.GONE
            fragment.binding!!.mobilePetCountText.text = fragment.getString(R.string.mobile_pet_count_format, pets.size)
            val statusText: View = fragment.binding!!.mobilePetStatusText
            statusText.visibility = if (pets.isEmpty()) View.VISIBLE else View.GONE
            if (pets.isEmpty()) {
                fragment.binding!!.mobilePetStatusText.setText(R.string.mobile_pet_empty)
                fragment.markSectionLoaded(2)
            } else {
                // Every entry enters the arrangement with a false flag, so a true flag in the loop
                // below can only come from the arrangement.
                val entries = pets.map { it to false }
                // Orders the pets and flags the recommended ones
                for ((pet, recommended) in CatalogArranger.arrange(entries, fragment.petCatalogState.order, PairKeyFunction(28), PairFlagFunction(0)).items) {
                    val info = pet.info
                    // Price text is made only for a pet that is not purchased and has a positive
                    // price, so a price of 0.0 or a purchased pet gives null.
                    var badgeText: String? = if (!info.purchased && info.price > 0.0) formatPrice(info.price) else null
                    val name = info.name
                    val petPackage = pet.petPackage
                    // A pet with no package counts as not in use, and PetUtils is not called for
                    // it.
                    val inUse = petPackage != null && PetUtils.isInUse(fragment.requireContext(), petPackage)
                    val onClick = PetCardAction(3, fragment, pet)
                    val context = fragment.requireContext()
                    val cardColor = DrawableUtils.cardColor(context)
                    // An in-use card gets a fixed stroke color, the same value used below as the
                    // end color of its badge, while other cards use the themed stroke.
                    val strokeColor = if (inUse) -7952361 else DrawableUtils.cardStrokeColor(context)
                    val card = DecorCardView(context, cardColor, strokeColor, 6.0f, 18.0f, false)
                    card.setOnClickListener { onClick.invoke() }
                    val content = LinearLayout(context)
                    content.orientation = LinearLayout.VERTICAL
                    content.setPadding(context.dp(5f), context.dp(5f), context.dp(5f), context.dp(5f))
                    val coverFrame = FrameLayout(context)
                    // The pastel index comes from the name's hash with the sign bit masked off, so
                    // it stays within 0..3 even for a negative hash: -5 becomes 2147483643, and
                    // 2147483643 % 4 = 3.
                    val pastelColors = intArrayOf(
                        R.color.decor_pastel_pink, R.color.decor_pastel_green, R.color.decor_pastel_yellow,
                        R.color.decor_pastel_blue
                    )
                    // The placeholder color is picked from the name so it stays stable
                    coverFrame.background = DrawableUtils.roundedBackground(
                        14.0f, 0.0f,
                        fragment.requireContext().getColor(pastelColors[(name.hashCode() and 0x7fffffff) % 4]), 0, context
                    )
                    // Clipping to the outline keeps the cover image inside the rounded corners of
                    // the frame's background.
                    coverFrame.clipToOutline = true
                    val letterView = TextView(context)
                    // The first character acts as a placeholder, and an empty name leaves it
                    // blank.
                    letterView.text = name.take(1)
                    letterView.gravity = Gravity.CENTER
                    letterView.textSize = 42.0f
                    val bold = Typeface.DEFAULT_BOLD
                    letterView.typeface = bold
                    letterView.setTextColor(DrawableUtils.titleColor(context))
                    val coverImage = ImageView(context)
                    coverImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    coverImage.contentDescription = name
                    // The letter is added before the image, so a loaded cover draws over it.
                    coverFrame.addView(letterView, FrameLayout.LayoutParams(-1, -1))
                    coverFrame.addView(coverImage, FrameLayout.LayoutParams(-1, -1))
                    // The recommended tag sits top-start and tilts left, and the status tag added
                    // below sits top-end and tilts right, so both can appear at once.
                    if (recommended) {
                        val badge = TextView(context)
                        badge.text = "推荐"
                        badge.textSize = 11.0f
                        badge.typeface = bold
                        badge.includeFontPadding = false
                        badge.setTextColor(-1)
                        badge.setPadding(context.dp(8f), context.dp(4f), context.dp(8f), context.dp(7f))
                        badge.background = DrawableUtils.tagBackground(
                            3.0f, 9.0f, DrawableUtils.accentStartColor(context), DrawableUtils.accentEndColor(context), context
                        )
                        badge.rotation = -6.0f
                        val params = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
                        params.topMargin = context.dp(6f)
                        params.marginStart = context.dp(6f)
                        coverFrame.addView(badge, params)
                    }
                    // A pet in use shows the in-use label in place of any price text, and
                    // otherwise the tag appears only when price text is non-blank.
                    if (inUse || !badgeText.isNullOrBlank()) {
                        val badge = TextView(context)
                        if (inUse) {
                            badgeText = "使用中"
                        } else if (badgeText == null) {
                            badgeText = ""
                        }
                        badge.text = badgeText
                        badge.textSize = 11.0f
                        badge.typeface = bold
                        badge.includeFontPadding = false
                        badge.setTextColor(if (inUse) -13948872 else -1)
                        badge.setPadding(context.dp(9f), context.dp(4f), context.dp(9f), context.dp(7f))
                        val startColor = if (inUse) -4792021 else -36946
                        val endColor = if (inUse) -7952361 else -2864501
                        badge.background = DrawableUtils.tagBackground(3.0f, 9.0f, startColor, endColor, context)
                        badge.rotation = 8.0f
                        val params = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
                        params.topMargin = context.dp(6f)
                        params.marginEnd = context.dp(6f)
                        coverFrame.addView(badge, params)
                    }
                    val coverUrl = info.coverUrl
                    // With a blank cover URL no load starts, and the letter placeholder stays.
                    if (coverUrl.isNotBlank()) {
                        val appContext = fragment.requireContext().applicationContext
                        // The size limit and application context are read on the main thread
                        // before the coroutine starts, so the background block does not touch the
                        // fragment's context.
                        val maxSize = fragment.requireContext().dp(720f)
                        // The tag lets the loader skip views that were reused meanwhile
                        coverImage.tag = coverUrl
                        // The job is tied to the view lifecycle, so it is cancelled when the
                        // fragment's view is destroyed.
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            // Open and decode errors are caught and become null, a null stream
                            // gives null, and a stream that cannot be decoded also gives null.
                            val bitmap = withContext(Dispatchers.IO) {
                                runCatching {
                                    appContext.contentResolver.openInputStream(Uri.parse(coverUrl))?.use {
                                        BitmapFactory.decodeStream(it)
                                    }
                                }.getOrNull()
                            }
                            // When the fragment is detached or the tag has changed, the decoded
                            // bitmap is dropped and the letter stays visible.
                            if (bitmap != null && fragment.isAdded && coverImage.tag == coverUrl) {
                                // Wide covers are scaled to maxSize with the aspect kept by
                                // integer math, so 1440x960 with a 720 px limit becomes 720x480.
                                coverImage.setImageBitmap(
                                    if (bitmap.width > maxSize) Bitmap.createScaledBitmap(
                                        bitmap, maxSize, bitmap.height * maxSize / bitmap.width, true
                                    ) else bitmap
                                )
                                letterView.visibility = View.GONE
                            }
                        }
                    }
                    // The cover fills the card's width at a fixed height of 168 dp.
                    content.addView(coverFrame, LinearLayout.LayoutParams(-1, context.dp(168f)))
                    val textBlock = LinearLayout(context)
                    textBlock.orientation = LinearLayout.VERTICAL
                    textBlock.setPadding(context.dp(6f), context.dp(8f), context.dp(6f), context.dp(4f))
                    val nameView = TextView(context)
                    nameView.text = name
                    nameView.textSize = 12.0f
                    nameView.typeface = bold
                    nameView.maxLines = 1
                    val ellipsize = TextUtils.TruncateAt.END
                    nameView.ellipsize = ellipsize
                    nameView.setTextColor(DrawableUtils.titleColor(context))
                    textBlock.addView(nameView)
                    val descriptionView = TextView(context)
                    // A blank description falls back to a fixed tagline, so each card keeps two
                    // text lines.
                    descriptionView.text = info.description.ifBlank { "轻轻陪伴 · 每日相遇" }
                    descriptionView.textSize = 10.0f
                    descriptionView.maxLines = 1
                    descriptionView.ellipsize = ellipsize
                    descriptionView.setTextColor(DrawableUtils.subtitleColor(context))
                    descriptionView.setPadding(0, context.dp(3f), 0, 0)
                    textBlock.addView(descriptionView)
                    content.addView(textBlock)
                    card.setContent(content, null)
                    // A width of 0 plus a column weight of 1.0 makes the two columns share the
                    // grid width equally, and the larger bottom margin spaces the rows.
                    val params = GridLayout.LayoutParams()
                    params.width = 0
                    params.height = -2
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f)
                    params.setMargins(
                        fragment.requireContext().dp(5f),
                        fragment.requireContext().dp(5f),
                        fragment.requireContext().dp(5f),
                        fragment.requireContext().dp(11f)
                    )
                    container.addView(card, params)
                }
                // Reached only after every card is added, so section 2 is marked loaded once the
                // grid is complete.
                fragment.markSectionLoaded(2)
            }
        }

        @JvmStatic
        fun collectSkinPreviewPaths(fragment: SkinHomeFragment, skin: SkinItem): List<String> {
            // Malformed config JSON yields an empty list instead of throwing, and missing keys
            // come back from optString as empty strings.
            val configPaths = runCatching {
                val json = JSONObject(skin.config)
                listOf(
                    json.optString("previewPath"), json.optString("candidatePath"), json.optString("t9Path"),
                    json.optString("qwertyChinesePath"), json.optString("qwertyLowerPath"),
                    json.optString("qwertyPath")
                )
            }.getOrDefault(emptyList())
            val defaultPaths = listOf(
                "layouts/candidate_ch.png", "layouts/def_9_text.png",
                "layouts/def_26_text_cn.png", "layouts/def_26_text.png"
            )
            // distinct keeps the first occurrence of each path, so a path found early keeps its
            // higher priority.
            return buildList {
                skin.preview.takeIf { it.isNotBlank() }?.let { resolveSkinAsset(skin, it) }?.let { add(it) }
                // Unlike the other sources, the built-in preview is added as given, without
                // passing through resolveSkinAsset.
                BuiltinSkins.find(skin.id)?.preview?.takeIf { it.isNotBlank() }?.let { add(it) }
                for (path in configPaths + defaultPaths) {
                    resolveSkinAsset(skin, path)?.let { add(it) }
                }
            }.distinct()
        }

        @JvmStatic
        fun reapplyCurrentSkin(fragment: SkinHomeFragment, skins: List<SkinItem>) {
            if (fragment.bottomSheetDialog == null) {
                // Throws if the application instance is not yet set, because of the !! on
                // instance.
                val currentId = ImeApplication.instance!!.prefs.skinId.getValue()
                val skin = skins.firstOrNull { it.id == currentId && it.downloaded } ?: return
                SkinManager.applySkin(skin)
            }
        }

        @JvmStatic
        fun syncSelectedWallpaper(fragment: SkinHomeFragment, wallpapers: List<WallpaperItem>) {
            if (fragment.selectedWallpaperCode.isNotBlank()) {
                val wallpaper = wallpapers.firstOrNull { it.code == fragment.selectedWallpaperCode }
                // When the selected code is not in the new list, every field is reset, the type
                // falls back to "static", and the selection and preview are refreshed.
                if (wallpaper == null) {
                    fragment.selectedWallpaperUri = null
                    fragment.selectedWallpaperCode = ""
                    fragment.selectedWallpaperUrl = ""
                    fragment.selectedWallpaperPreviewUrl = ""
                    fragment.selectedWallpaperType = "static"
                    fragment.productId = ""
                    fragment.orderId = ""
                    fragment.selectedFallbackUrl = ""
                    fragment.applyWallpaperSelection()
                    fragment.refreshWallpaperPreview()
                    return
                }
                // A blank media URL keeps the URL already stored, so the comparison below is not
                // triggered by an empty value.
                val mediaUrl = wallpaper.mediaUrl.ifBlank { fragment.selectedWallpaperUrl }
                // When all six fields already match, it returns early and does not re-apply or
                // refresh.
                if (fragment.selectedWallpaperUrl == mediaUrl
                    && fragment.selectedWallpaperPreviewUrl == wallpaper.previewUrl
                    && fragment.selectedWallpaperType == wallpaper.type
                    && fragment.productId == wallpaper.productId
                    && fragment.orderId == wallpaper.orderId
                    && fragment.selectedFallbackUrl == wallpaper.fallbackUrl
                ) {
                    return
                }
                // The code and URI are left as they are, because only the wallpaper's details are
                // updated here.
                fragment.selectedWallpaperUrl = mediaUrl
                fragment.selectedWallpaperPreviewUrl = wallpaper.previewUrl
                fragment.selectedWallpaperType = wallpaper.type
                fragment.productId = wallpaper.productId
                fragment.orderId = wallpaper.orderId
                fragment.selectedFallbackUrl = wallpaper.fallbackUrl
                fragment.applyWallpaperSelection()
                fragment.refreshWallpaperPreview()
            }
        }

        @JvmStatic
        fun captureBitmap(layout: CatalogSwipeRefreshLayout): Bitmap? {
            if (!layout.isLaidOut || layout.width <= 0 || layout.height <= 0) return null
            // runCatching catches any Throwable, including an out-of-memory error. A 1080x2000
            // view needs 1080 × 2000 × 4 = 8,640,000 bytes in ARGB_8888, and a failure gives null.
            return runCatching {
                val bitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
                layout.draw(Canvas(bitmap))
                bitmap
            }.getOrNull()
        }
    }
}
