/*
 * Builds the skin catalog home screen: it styles the panels and buttons, restores the selected
 * wallpaper, creates one keycap tab per catalog category, selects a starting category and then
 * starts the catalog and remote loads. The eight wallpaper fields form one selection;
 * onSaveInstanceState writes them to the bundle, and onViewCreated reads each one from that bundle
 * first and falls back to the "lock_screen_wallpaper" preferences. Click, refresh, search and
 * back-press handlers all receive this fragment plus an integer code. catalogUi and binding must
 * be assigned before the tab loop runs, and onStart and onStop bracket the observer that watches
 * the input method settings.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import unnamed.AppConfig
import unnamed.BackPressCallback
import unnamed.ButtonClickListener
import unnamed.CatalogUi
import unnamed.CategoryOpener
import unnamed.ClickAdapter
import unnamed.ColorRes
import unnamed.DrawableRes
import unnamed.DrawableUtils
import unnamed.EditorActionListener
import unnamed.ImeSettingsObserver
import unnamed.KeycapView
import unnamed.LayoutChangeHandler
import unnamed.RefreshListener
import unnamed.RoundedBackground
import unnamed.SearchTextWatcher
import unnamed.SkinHomeBinding
import unnamed.StringIds
import unnamed.TabClickListener

class SkinHomeFragment : Fragment() {
    private var binding: SkinHomeBinding? = null
    /**
     * Dispatchers.IO limited so that at most four tasks dispatched here run at the same time.
     */
    private val ioDispatcher = Dispatchers.IO.limitedParallelism(4)

    /**
     * Written under "selected_skin_category" on save, and used as the default category when
     * neither the saved state nor the arguments supply one.
     */
    private var selectedTab: Int = 0
    /**
     * Set in onViewCreated to true only when the user token is non-blank; if reading the token
     * throws, it falls back to false.
     */
    private var animating: Boolean = false
    private val cachedWallpapers = LinkedHashMap<Any, Any>()
    private lateinit var catalogUi: CatalogUi
    private var backPressCallback: BackPressCallback? = null
    private val imeSettingsObserver = ImeSettingsObserver(this)
    /**
     * Keyed by category number and filled in the tab loop in the order 0, 2, 3, 1; the restored
     * category is checked against these keys.
     */
    private val catalogTabs = LinkedHashMap<Int, KeycapView>()
    private var catalogJob: Job? = null
    private var wallpaperJob: Job? = null
    private var catalogItems: List<Any>? = null

    /**
     * These eight fields are saved and restored together as one wallpaper selection.
     */
    private var selectedWallpaperUri: Uri? = null
    private var selectedWallpaperCode: String = ""
    private var selectedWallpaperUrl: String = ""
    private var selectedWallpaperPreviewUrl: String = ""
    private var selectedWallpaperType: String = ""
    private var selectedWallpaperEffectType: String = ""
    private var selectedWallpaperEffectConfig: String = ""
    private var selectedWallpaperFallbackUrl: String = ""

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("selected_skin_category", selectedTab)
        // The URI key is written only when a URI exists, so on restore a missing key falls through
        // to the value stored in the preferences, not to null.
        selectedWallpaperUri?.let { outState.putString("selected_wallpaper_uri", it.toString()) }
        outState.putString("selected_wallpaper_code", selectedWallpaperCode)
        outState.putString("selected_wallpaper_url", selectedWallpaperUrl)
        outState.putString("selected_wallpaper_preview_url", selectedWallpaperPreviewUrl)
        outState.putString("selected_wallpaper_type", selectedWallpaperType)
        outState.putString("selected_wallpaper_effect_type", selectedWallpaperEffectType)
        outState.putString("selected_wallpaper_effect_config", selectedWallpaperEffectConfig)
        outState.putString("selected_wallpaper_fallback_url", selectedWallpaperFallbackUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Watch the system input method settings while visible
        val contentResolver = requireContext().contentResolver
        // notifyForDescendants is false, so only changes to these exact setting URIs reach the
        // observer.
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor("enabled_input_methods"), false, imeSettingsObserver
        )
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor("default_input_method"), false, imeSettingsObserver
        )
    }

    override fun onStop() {
        // One call removes both registrations made in onStart because they share the same observer
        // instance, so callbacks arrive only between start and stop.
        requireContext().contentResolver.unregisterContentObserver(imeSettingsObserver)
        super.onStop()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val context = requireContext()
        catalogUi = CatalogUi(context)
        animating = runCatching { AppConfig.instance.userToken().isNotBlank() }.getOrDefault(false)

        // Every later binding!! in this method depends on this assignment.
        binding = SkinHomeBinding.bind(view)
        binding!!.topPanel.background = RoundedBackground(context)
        binding!!.contentBackdrop.background = RoundedBackground(context)
        binding!!.secondaryPanel.background = RoundedBackground(context)

        binding!!.logoImage.apply {
            setImageResource(DrawableRes.hf_candidate_menu_logo_image)
            // The ARGB literal is a Long because it exceeds Int.MAX_VALUE; toInt() keeps the same
            // 32 bits as a negative Int color.
            background = DrawableUtils.roundedPanel(10f, 0f, 0xffb6e12b.toInt(), 0, context)
            clipToOutline = true
        }

        binding!!.accentButton.apply {
            background = DrawableUtils.keycapBackground(
                5f, 14f, 0xffff6fae.toInt(), 0xffd44a8b.toInt(), context
            )
            // The trailing 0, 1 and 2 tell the shared ButtonClickListener which of the three
            // buttons was pressed.
            setOnClickListener(ButtonClickListener(this, this@SkinHomeFragment, 0))
        }
        binding!!.iconButton.apply {
            background = DrawableUtils.keycapBackground(
                5f, 14f,
                DrawableUtils.surfaceColor(context), DrawableUtils.borderColor(context), context
            )
            imageTintList =
                ColorStateList.valueOf(DrawableUtils.iconTint(context))
            setOnClickListener(ButtonClickListener(this, this@SkinHomeFragment, 1))
        }
        binding!!.secondIconButton.apply {
            background = DrawableUtils.keycapBackground(
                5f, 14f,
                DrawableUtils.surfaceColor(context), DrawableUtils.borderColor(context), context
            )
            imageTintList =
                ColorStateList.valueOf(DrawableUtils.iconTint(context))
            setOnClickListener(ButtonClickListener(this, this@SkinHomeFragment, 2))
        }
        binding!!.actionButton.apply {
            background =
                DrawableUtils.keycapBackground(7f, 18f, 0xffb6e12b.toInt(), 0xff86a817.toInt(), context)
            setTextColor(0xff2b2838.toInt())
        }
        binding!!.catalogSearchInput.apply {
            background = DrawableUtils.roundedPanel(
                14f, 1.5f,
                DrawableUtils.surfaceColor(context), DrawableUtils.borderColor(context), context
            )
            // The text watcher and the editor action listener both carry code 2.
            addTextChangedListener(SearchTextWatcher(2, this@SkinHomeFragment))
            setOnEditorActionListener(EditorActionListener(this@SkinHomeFragment, 2))
        }

        val callback = BackPressCallback(6, this)
        backPressCallback = callback
        // Tied to viewLifecycleOwner, so the callback is removed automatically when this view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        // Uses the process-wide companion flag, negated.
        addKeyboardGuideCard(!appliedByUser)

        // Mode 0 is Context.MODE_PRIVATE.
        val wt = requireContext().getSharedPreferences("lock_screen_wallpaper", 0)
        // The saved state wins over the preferences; a string that fails to parse leaves the URI
        // null instead of throwing.
        selectedWallpaperUri = (bundle?.getString("selected_wallpaper_uri")
            ?: wt.getString("selected_wallpaper_uri", null))
            ?.let { runCatching { Uri.parse(it) }.getOrNull() }
        selectedWallpaperCode = bundle?.getString("selected_wallpaper_code")
            ?: wt.getString("selected_wallpaper_code", "") ?: ""

        selectedWallpaperUrl = bundle?.getString("selected_wallpaper_url")
            ?: wt.getString("selected_wallpaper_url", "") ?: ""
        selectedWallpaperPreviewUrl = bundle?.getString("selected_wallpaper_preview_url")
            ?: wt.getString("selected_wallpaper_preview_url", "") ?: ""
        // Only the preference value is normalised: a blank stored type becomes "static", but a
        // blank string coming from the bundle is kept as it is.
        selectedWallpaperType = bundle?.getString("selected_wallpaper_type")
            ?: wt.getString("selected_wallpaper_type", "static")?.ifBlank { "static" }
                    ?: "static"
        selectedWallpaperEffectType = bundle?.getString("selected_wallpaper_effect_type")
            ?: wt.getString("selected_wallpaper_effect_type", "") ?: ""
        selectedWallpaperEffectConfig = bundle?.getString("selected_wallpaper_effect_config")
            ?: wt.getString("selected_wallpaper_effect_config", "") ?: ""
        selectedWallpaperFallbackUrl = bundle?.getString("selected_wallpaper_fallback_url")
            ?: wt.getString("selected_wallpaper_fallback_url", "") ?: ""
        // A persisted pet_room wallpaper is cleared as one coherent selection.
        if (selectedWallpaperEffectType == "pet_room") {
            selectedWallpaperUri = null
            selectedWallpaperCode = ""
            selectedWallpaperUrl = ""
            selectedWallpaperPreviewUrl = ""
            selectedWallpaperType = "static"
            selectedWallpaperEffectType = ""
            selectedWallpaperEffectConfig = ""
            selectedWallpaperFallbackUrl = ""
            // Called after every field has been reset, so saveSelectedWallpaper sees the complete
            // cleared selection.
            saveSelectedWallpaper()
        }

        binding!!.wallpaperRefreshLayout.apply {
            setColorSchemeResources(ColorRes.login_accent)
            // Each refresh layout gets its own RefreshListener code (4, 2, 3 and 1 in this
            // method).
            setOnRefreshListener(RefreshListener(4, this@SkinHomeFragment))
        }

        // The codes 0, 1 and 2 identify which entry was tapped.
        binding!!.keyboardEntry.setOnClickListener(TabClickListener(0, this))
        binding!!.staticEntry.setOnClickListener(TabClickListener(1, this))
        binding!!.dynamicEntry.setOnClickListener(TabClickListener(2, this))
        updateCatalogTabSelection()
        binding!!.petRefreshLayout.apply {
            setColorSchemeResources(ColorRes.login_accent)
            setOnRefreshListener(RefreshListener(2, this@SkinHomeFragment))
        }
        binding!!.dynamicRefreshLayout.apply {
            setColorSchemeResources(ColorRes.login_accent)
            setOnRefreshListener(RefreshListener(3, this@SkinHomeFragment))
        }
        // On recreation the saved category wins; on first creation the "catalog_category" argument
        // is used, defaulting to selectedTab, which is still 0 at that point.
        val initialCategory = if (bundle != null) {
            bundle.getInt("selected_skin_category")
        } else {
            arguments?.getInt("catalog_category", selectedTab) ?: selectedTab
        }
        binding!!.catalogGlassBar.apply {
            setKeycapTrayMode(true)
            setBackdrop(binding!!.contentBackdrop)
            addOnLayoutChangeListener(LayoutChangeHandler(2, this@SkinHomeFragment))
        }
        val keyboardTabToken = StringIds.catalog_keyboard
        val staticTabToken = StringIds.catalog_static
        val petTabToken = StringIds.catalog_pets
        val dynamicTabToken = StringIds.catalog_dynamic
        // Converts 8 dp to pixels; for example, a density of 2.75 gives 22.0, which truncates to
        // 22 px.
        val tabGap = (8 * requireContext().resources.displayMetrics.density).toInt()
        // The list order sets the on-screen order (keyboard, pets, dynamic, static), and the
        // pair's first value is the category key; index is used only for spacing.
        listOf(
            0 to (keyboardTabToken to DrawableRes.ic_drawer_input),
            2 to (petTabToken to DrawableRes.ic_menu_pet),
            3 to (dynamicTabToken to DrawableRes.ic_catalog_dynamic),
            1 to (staticTabToken to DrawableRes.ic_catalog_wallpaper),
        ).forEachIndexed { index, (category, config) ->
            val (labelRes, iconRes) = config
            val ui = catalogUi
            val title = getString(labelRes)
            // Each tab opens its own category, and the opener is wrapped by the ClickAdapter
            // below.
            val open = CategoryOpener(category, this, 3)

            // Keycap-styled tab holding an icon above a one-line label
            val uiContext = ui.context
            val tab = KeycapView(
                uiContext,
                DrawableUtils.keyFaceColor(uiContext),
                DrawableUtils.keyEdgeColor(uiContext),
                5f, 15f, false,
            )
            // The tab carries the title for accessibility, while the icon and label inside it are
            // hidden from accessibility services, so the title is announced once.
            tab.contentDescription = title
            tab.setOnClickListener(ClickAdapter(11, open))

            val content = LinearLayout(uiContext)
            content.orientation = LinearLayout.VERTICAL
            content.gravity = Gravity.CENTER
            // Minimum height of 50 dp; at density 2.0 this is 100 px.
            content.minimumHeight = (50 * content.context.resources.displayMetrics.density).toInt()
            content.setPadding(
                (4 * content.context.resources.displayMetrics.density).toInt(),
                (6 * content.context.resources.displayMetrics.density).toInt(),
                (4 * content.context.resources.displayMetrics.density).toInt(),
                (6 * content.context.resources.displayMetrics.density).toInt(),
            )

            val icon = ImageView(content.context)
            // Every tab uses the same fixed tags for its icon and label.
            icon.tag = "keycap_tab_icon"
            icon.setImageResource(iconRes)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            icon.imageTintList = ColorStateList.valueOf(0xffcfcae6.toInt())
            icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            content.addView(
                icon,
                LinearLayout.LayoutParams(
                    (18 * content.context.resources.displayMetrics.density).toInt(),
                    (18 * content.context.resources.displayMetrics.density).toInt(),
                ),
            )

            val label = TextView(content.context)
            label.tag = "keycap_tab_label"
            label.text = title
            label.textSize = 10f
            label.typeface = Typeface.DEFAULT_BOLD
            label.maxLines = 1
            label.ellipsize = TextUtils.TruncateAt.END
            label.gravity = Gravity.CENTER
            label.setTextColor(0xffcfcae6.toInt())
            label.setPadding(0, (2 * label.context.resources.displayMetrics.density).toInt(), 0, 0)
            label.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            content.addView(label)

            tab.setContent(
                content,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            // The category numbers in the list are distinct, so no tab replaces another in the
            // map.
            catalogTabs[category] = tab
            binding!!.catalogTabContainer.addView(
                tab,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { if (index > 0) marginStart = tabGap },
            )
        }
        // Only 2 or a category that has a tab is accepted; for example, a saved 1 is kept, while 7
        // becomes null and falls back to category 0.
        val restoredCategory = initialCategory.takeIf { it == 2 || it in catalogTabs }
        selectCatalog(restoredCategory ?: 0)

        binding!!.keyboardRefreshLayout.apply {
            // Uses a literal color here, while the other refresh layouts use
            // ColorRes.login_accent.
            setColorSchemeColors(0xff86a817.toInt())
            setOnRefreshListener(RefreshListener(1, this@SkinHomeFragment))
        }
        // Runs only after the tabs exist and a category has been selected.
        refreshCatalogs()
        reloadRemote(this, 3)
    }

    companion object {
        /**
         * Held in the companion object, so one value is shared by every instance of this fragment
         * in the process.
         */
        var appliedByUser = false
    }
}
