/*
 * Builds the on-screen catalog for one mode at a time and decides what a back press does on the
 * home screen. bindSection looks up the mode's ModeSection and either filters its local items
 * against the search box or merges them with the matching remoteCatalog list. It then rebuilds the
 * section container in code: a current-skin block and preview strip for mode 0, a two-column card
 * wall for mode 1, and a CatalogUi gallery for other modes, followed by an optional view-all card.
 * The methods share searchActive, searchMode, binding, catalogUi and remoteCatalog, so binding and
 * catalogUi must be set before either method runs.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Job
import unnamed.AccessibilityHelper
import unnamed.AspectRatioFrame
import unnamed.CatalogItem
import unnamed.CatalogItemKey
import unnamed.CatalogMerger
import unnamed.CatalogUi
import unnamed.ClickAdapter
import unnamed.DecorCard
import unnamed.DecorStyle
import unnamed.DecorTheme
import unnamed.FragmentAction
import unnamed.FragmentNavigator
import unnamed.GridLayoutListener
import unnamed.HeroCard
import unnamed.HomeBackCallback
import unnamed.ItemClickListener
import unnamed.ModeSection
import unnamed.R
import unnamed.RemoteCatalog
import unnamed.RemoteEntryKey
import unnamed.SearchResultAction
import unnamed.SkinHomeBinding

// 模式：0=皮肤 1=锁屏 2=桌面 3=开机动画
class SkinHomeFragment : Fragment() {

    var catalogJob: Job? = null
    var binding: SkinHomeBinding? = null
    /**
     * Mode whose section shows search results; it only matters while searchActive is true.
     */
    var searchMode = 0
    var refreshJob: Job? = null
    /**
     * Every branch of bindSection that draws items reads this, so it must be initialised first or
     * the read throws UninitializedPropertyAccessException.
     */
    lateinit var catalogUi: CatalogUi
    /**
     * When true, bindSection shows search results instead of the catalog, but only for the section
     * whose mode equals searchMode; handleBack checks it second.
     */
    var searchActive = false
    var previewJob: Job? = null
    var selectedTab = 0
    /**
     * Keyed by mode, as in the mode list above the class; a mode with no entry makes bindSection
     * return without touching any view.
     */
    val sections = LinkedHashMap<Int, ModeSection>()
    val modeItemCache = LinkedHashMap<Int, Any>()
    /**
     * Starts as RemoteCatalog.EMPTY; bindSection reads its skins, lockScreens and bootAnimations
     * lists, and mode 2 never reads a remote list.
     */
    var remoteCatalog = RemoteCatalog.EMPTY
    lateinit var homeBackCallback: HomeBackCallback

    /** Rebuilds the section of [mode]: the search results while a search runs in it, its catalog otherwise. */
    fun bindSection(mode: Int) {
        // Returning here also skips updateCatalogHeader, so an unknown mode leaves both the
        // container and the header unchanged.
        val section = sections[mode] ?: return
        val context = requireContext()
        val container = section.container
        val items = section.items
        if (searchActive && searchMode == mode) {
            // The search path requires a live binding; a null binding throws here.
            val binding = binding!!
            // The query is trimmed, then split on runs of whitespace, so "blue   dark" yields the
            // terms ["blue", "dark"].
            val query = binding.searchInput.text.toString().trim()
            val terms = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
            // every term has to appear in the title or in the description
            val matches = items.filter { item ->
                terms.all { term -> item.title.contains(term) || item.description.contains(term) }
            }
            // The container is cleared before results are added. If the section has no items at
            // all, nothing is added, so the section stays empty without the no-results text.
            container.removeAllViews()
            if (matches.isEmpty() && items.isNotEmpty()) {
                val empty = TextView(context)
                empty.setText(R.string.catalog_no_search_results)
                empty.setTextColor(context.getColor(R.color.decor_text_secondary))
                val padding = (18 * context.resources.displayMetrics.density).toInt()
                empty.setPadding(0, padding, 0, padding)
                container.addView(empty)
            } else if (matches.isNotEmpty()) {
                // Each result is copied with its click replaced by a SearchResultAction bound to
                // this fragment and the original item.
                val results = matches.map { item -> item.copy(onClick = SearchResultAction(2, this, item)) }
                val ui = catalogUi
                val resultsView: LinearLayout
                if (mode == 0) {
                    val grid = LinearLayout(ui.context)
                    grid.orientation = LinearLayout.VERTICAL
                    grid.clipChildren = false
                    grid.clipToPadding = false
                    // The listener is added before the first fill and holds the same grid, UI and
                    // results list.
                    grid.addOnLayoutChangeListener(GridLayoutListener(grid, ui, results))
                    // Example: a 1080 px wide screen at density 3 gives 1080 - 108 = 972 px for
                    // the grid.
                    val widthPixels = grid.context.resources.displayMetrics.widthPixels
                    // screen width less 36dp of side margins
                    CatalogUi.fillGrid(
                        grid, ui, results,
                        widthPixels - (36 * grid.context.resources.displayMetrics.density).toInt()
                    )
                    resultsView = grid
                } else {
                    resultsView = ui.buildList(results)
                }
                container.addView(resultsView)
            }
        } else {
            val remote = when (mode) {
                0 -> remoteCatalog.skins
                1 -> remoteCatalog.lockScreens
                3 -> remoteCatalog.bootAnimations
                else -> emptyList()
            }
            // Local section items are merged with the remote list for the mode; only merged.items
            // and merged.pinnedCount are used below.
            val merged = CatalogMerger.merge(items, remote, CatalogItemKey(29), RemoteEntryKey(1))
            // Modes 0 and 1 show up to 6 items and the other modes up to 4, but never fewer than
            // the pinned count. Example: mode 0 with pinnedCount 8 gives a limit of 8.
            val limit = maxOf(if (mode != 0 && mode != 1) 4 else 6, merged.pinnedCount)
            val mergedItems = merged.items
            if (mode == 0) {
                // Empty when there are no merged items; the count text in the pick row is added
                // only when this is non-blank.
                val countLabel =
                    if (mergedItems.isNotEmpty()) getString(R.string.catalog_skin_count, mergedItems.size) else ""
                val ui = catalogUi
                // Only the first limit items go into the preview strip at the end of this branch.
                val preview = mergedItems.take(limit)
                container.removeAllViews()
                // Turning off clipping lets child views draw past the container bounds.
                container.clipChildren = false
                container.clipToPadding = false
                // With no merged items, the skin section is left empty after the clear. The
                // view-all card below can still appear only if the item count exceeds the limit.
                if (mergedItems.isNotEmpty()) {
                    val ctx = ui.context
                    val hint = TextView(ctx)
                    hint.text = "点开任意一套皮肤，先打几个字试试，满意了再换上。"
                    hint.textSize = 12f
                    hint.setTextColor(DecorTheme.textSecondary(hint.context))
                    val hintDensity = hint.context.resources.displayMetrics.density
                    hint.setPadding((4 * hintDensity).toInt(), (6 * hintDensity).toInt(), (4 * hintDensity).toInt(), 0)
                    container.addView(hint, LinearLayout.LayoutParams(-1, -2))

                    // the skin in use, or the first one when none is
                    val current = mergedItems.firstOrNull { it.inUse } ?: mergedItems.first()

                    val currentBlock = LinearLayout(ctx)
                    currentBlock.orientation = LinearLayout.VERTICAL
                    currentBlock.clipChildren = false
                    currentBlock.clipToPadding = false
                    val blockDensity = currentBlock.context.resources.displayMetrics.density

                    val statusRow = LinearLayout(currentBlock.context)
                    statusRow.orientation = LinearLayout.HORIZONTAL
                    statusRow.gravity = Gravity.CENTER_VERTICAL
                    val rowDensity = statusRow.context.resources.displayMetrics.density
                    statusRow.setPadding((4 * rowDensity).toInt(), 0, 0, (12 * rowDensity).toInt())

                    // The dot is a 14 dp oval with an 8 dp oval centred on top of it, both inside
                    // a FrameLayout.
                    val dot = FrameLayout(statusRow.context)
                    val halo = View(dot.context)
                    val haloShape = GradientDrawable()
                    haloShape.shape = GradientDrawable.OVAL
                    haloShape.setColor(1505157419)
                    halo.background = haloShape
                    val haloDensity = halo.context.resources.displayMetrics.density
                    halo.layoutParams = FrameLayout.LayoutParams(
                        (14 * haloDensity).toInt(), (14 * haloDensity).toInt(), Gravity.CENTER
                    )
                    dot.addView(halo)
                    val core = View(dot.context)
                    val coreShape = GradientDrawable()
                    coreShape.shape = GradientDrawable.OVAL
                    coreShape.setColor(-4792021)
                    core.background = coreShape
                    val coreDensity = core.context.resources.displayMetrics.density
                    core.layoutParams = FrameLayout.LayoutParams(
                        (8 * coreDensity).toInt(), (8 * coreDensity).toInt(), Gravity.CENTER
                    )
                    dot.addView(core)
                    val dotParams = LinearLayout.LayoutParams((14 * rowDensity).toInt(), (14 * rowDensity).toInt())
                    dotParams.marginEnd = (7 * rowDensity).toInt()
                    statusRow.addView(dot, dotParams)

                    val statusLabel = TextView(statusRow.context)
                    statusLabel.text = "正在使用"
                    statusLabel.textSize = 12f
                    statusLabel.typeface = Typeface.DEFAULT_BOLD
                    statusLabel.setTextColor(DecorTheme.textPrimary(statusLabel.context))
                    statusRow.addView(statusLabel)
                    currentBlock.addView(statusRow)

                    // A blank colorSeed falls back to the title, so every hero card gets a seed
                    // for DecorTheme.seedColor.
                    val seed = if (current.colorSeed.isBlank()) current.title else current.colorSeed
                    val hero = HeroCard(currentBlock.context, DecorTheme.seedColor(seed))
                    hero.setOnClickListener(ItemClickListener(current, 1))
                    val heroImage = ImageView(currentBlock.context)
                    heroImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    heroImage.setBackgroundColor(DecorTheme.surfaceColor(heroImage.context))
                    heroImage.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    // doOnLayout runs the load once the image has been laid out, or immediately if
                    // it already has been.
                    heroImage.doOnLayout { current.loadPreview(heroImage) }
                    hero.contentContainer.addView(heroImage, FrameLayout.LayoutParams(-1, -1))

                    val heroName = TextView(currentBlock.context)
                    heroName.text = current.title
                    heroName.textSize = 13f
                    heroName.typeface = Typeface.DEFAULT_BOLD
                    heroName.setTextColor(DecorTheme.textPrimary(heroName.context))
                    val nameDensity = heroName.context.resources.displayMetrics.density
                    heroName.setPadding(
                        (12 * nameDensity).toInt(), (7 * nameDensity).toInt(),
                        (12 * nameDensity).toInt(), (10 * nameDensity).toInt()
                    )
                    heroName.background = DecorTheme.labelScrim(4f, 12f, heroName.context)
                    val nameParams = FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START)
                    nameParams.marginStart = (14 * blockDensity).toInt()
                    nameParams.bottomMargin = (12 * blockDensity).toInt()
                    hero.contentContainer.addView(heroName, nameParams)
                    // The hero card has a fixed height of 206 dp and fills the block's width.
                    currentBlock.addView(hero, LinearLayout.LayoutParams(-1, (206 * blockDensity).toInt()))

                    val ctxDensity = ctx.resources.displayMetrics.density
                    val blockParams = LinearLayout.LayoutParams(-1, -2)
                    blockParams.topMargin = (14 * ctxDensity).toInt()
                    blockParams.bottomMargin = (22 * ctxDensity).toInt()
                    container.addView(currentBlock, blockParams)

                    val pickRow = LinearLayout(ctx)
                    pickRow.orientation = LinearLayout.HORIZONTAL
                    pickRow.gravity = Gravity.BOTTOM
                    val pickDensity = pickRow.context.resources.displayMetrics.density
                    pickRow.setPadding((4 * pickDensity).toInt(), 0, (4 * pickDensity).toInt(), (12 * pickDensity).toInt())
                    val pickTitle = TextView(pickRow.context)
                    pickTitle.text = "挑一套新的"
                    pickTitle.textSize = 17f
                    pickTitle.typeface = Typeface.DEFAULT_BOLD
                    pickTitle.setTextColor(DecorTheme.textPrimary(pickTitle.context))
                    // Marks the title as an accessibility heading.
                    AccessibilityHelper.setHeading(pickTitle, true)
                    pickRow.addView(pickTitle, LinearLayout.LayoutParams(0, -2, 1f))
                    if (countLabel.isNotBlank()) {
                        val count = TextView(pickRow.context)
                        count.text = countLabel
                        count.textSize = 11f
                        count.setTextColor(DecorTheme.textSecondary(count.context))
                        pickRow.addView(count)
                    }
                    container.addView(pickRow, LinearLayout.LayoutParams(-1, -2))
                    // The strip shows preview, the limited list, not all merged items.
                    container.addView(ui.buildPreviewStrip(preview), LinearLayout.LayoutParams(-1, -2))
                }
            } else if (mode == 1) {
                val ui = catalogUi
                val preview = mergedItems.take(limit)
                val title = getString(R.string.catalog_static)
                val subtitle = "挑一张设为锁屏或桌面壁纸。"
                container.removeAllViews()
                container.clipChildren = false
                container.clipToPadding = false
                // The empty check uses preview, but preview is empty only when mergedItems is
                // empty.
                if (preview.isNotEmpty()) {
                    val ctx = ui.context
                    val header = LinearLayout(ctx)
                    header.orientation = LinearLayout.VERTICAL
                    val headerDensity = header.context.resources.displayMetrics.density
                    header.setPadding(
                        (4 * headerDensity).toInt(), (8 * headerDensity).toInt(),
                        (4 * headerDensity).toInt(), (14 * headerDensity).toInt()
                    )
                    val titleView = TextView(header.context)
                    titleView.text = title
                    titleView.textSize = 20f
                    titleView.typeface = Typeface.DEFAULT_BOLD
                    titleView.setTextColor(DecorTheme.textPrimary(titleView.context))
                    AccessibilityHelper.setHeading(titleView, true)
                    header.addView(titleView)
                    if (subtitle.isNotBlank()) {
                        val subtitleView = TextView(header.context)
                        subtitleView.text = subtitle
                        subtitleView.textSize = 12f
                        subtitleView.setTextColor(DecorTheme.textSecondary(subtitleView.context))
                        subtitleView.setPadding(0, (4 * subtitleView.context.resources.displayMetrics.density).toInt(), 0, 0)
                        header.addView(subtitleView)
                    }
                    container.addView(header, LinearLayout.LayoutParams(-1, -2))

                    // One column when CatalogUi reports single-column layout, otherwise two.
                    val columnCount = if (ui.isSingleColumn()) 1 else 2
                    val columnRow = LinearLayout(ctx)
                    columnRow.orientation = LinearLayout.HORIZONTAL
                    columnRow.clipChildren = false
                    columnRow.clipToPadding = false
                    val columns = ArrayList<LinearLayout>(columnCount)
                    for (columnIndex in 0 until columnCount) {
                        val column = LinearLayout(ctx)
                        column.orientation = LinearLayout.VERTICAL
                        column.clipChildren = false
                        column.clipToPadding = false
                        val columnParams = LinearLayout.LayoutParams(0, -2, 1f)
                        if (columnIndex > 0) {
                            // Only columns after the first get a 14 dp start margin, so the gap
                            // sits between columns and not at the left edge.
                            columnParams.marginStart = (14 * column.context.resources.displayMetrics.density).toInt()
                        }
                        columnRow.addView(column, columnParams)
                        columns.add(column)
                    }

                    // cards fill the columns in turn, with varying aspect ratios
                    preview.forEachIndexed { index, item ->
                        val column = columns[index % columnCount]
                        // The ratio cycles every four items. Example with two columns: index 5
                        // goes to column 1 with ratio 0.75, and index 4 goes to column 0 with
                        // ratio 0.5625.
                        val ratio = floatArrayOf(0.5625f, 0.75f, 0.8f, 0.64285713f)[index % 4]
                        val card = DecorCard(ctx, DecorTheme.cardFill(ctx), DecorTheme.cardStroke(ctx), 6f, 18f, false)
                        card.setOnClickListener(ItemClickListener(item, 4))
                        // Indices 1, 4, 7 and so on are rotated -1.2 degrees, and only when
                        // DecorStyle.isTiltEnabled allows it.
                        if (index % 3 == 1 && DecorStyle.isTiltEnabled(ctx)) {
                            card.rotation = -1.2f
                        }
                        val body = LinearLayout(ctx)
                        body.orientation = LinearLayout.VERTICAL
                        val bodyPadding = (5 * body.context.resources.displayMetrics.density).toInt()
                        body.setPadding(bodyPadding, bodyPadding, bodyPadding, bodyPadding)

                        val frame = AspectRatioFrame(body.context, ratio)
                        frame.background = DecorTheme.roundedBackground(14f, DecorTheme.surfaceColor(frame.context), frame.context)
                        frame.clipToOutline = true
                        val image = ImageView(frame.context)
                        image.scaleType = ImageView.ScaleType.CENTER_CROP
                        image.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        image.doOnLayout { item.loadPreview(image) }
                        frame.addView(image, FrameLayout.LayoutParams(-1, -1))
                        val frameDensity = frame.context.resources.displayMetrics.density
                        // Recommended items get a badge in the top-start corner of the image
                        // frame.
                        if (item.recommended) {
                            val badge = ui.createBadge(
                                "推荐",
                                DecorTheme.accentFill(frame.context),
                                DecorTheme.accentStroke(frame.context),
                                -1,
                                -6f
                            )
                            val badgeParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
                            badgeParams.topMargin = (6 * frameDensity).toInt()
                            badgeParams.marginStart = (6 * frameDensity).toInt()
                            frame.addView(badge, badgeParams)
                        }
                        val tag = item.tag
                        val inUse = item.inUse
                        // In-use status takes precedence over the tag: an in-use item always shows
                        // the in-use label, and any other item shows its tag only when the tag is
                        // non-blank. Each case picks its own fill, stroke and text colours.
                        if (inUse || tag != null && tag.isNotBlank()) {
                            val label = if (inUse) "使用中" else tag ?: ""
                            val badge = ui.createBadge(
                                label,
                                if (inUse) -4792021 else -36946,
                                if (inUse) -7952361 else -2864501,
                                if (inUse) -13948872 else -1,
                                6f
                            )
                            val badgeParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
                            badgeParams.topMargin = (6 * frameDensity).toInt()
                            badgeParams.marginEnd = (6 * frameDensity).toInt()
                            frame.addView(badge, badgeParams)
                        }
                        // The frame's height comes from AspectRatioFrame and its ratio, while its
                        // width matches the card body.
                        body.addView(frame, LinearLayout.LayoutParams(-1, -2))

                        val footer = LinearLayout(body.context)
                        footer.orientation = LinearLayout.HORIZONTAL
                        footer.gravity = Gravity.CENTER_VERTICAL
                        val footerDensity = footer.context.resources.displayMetrics.density
                        footer.setPadding(
                            (4 * footerDensity).toInt(), (8 * footerDensity).toInt(),
                            (4 * footerDensity).toInt(), (3 * footerDensity).toInt()
                        )
                        val name = TextView(footer.context)
                        name.text = item.title
                        name.textSize = 12f
                        name.typeface = Typeface.DEFAULT_BOLD
                        // Long titles are kept to one line and ellipsized at the end, so card
                        // footers keep the same height.
                        name.maxLines = 1
                        name.ellipsize = TextUtils.TruncateAt.END
                        name.setTextColor(DecorTheme.textPrimary(name.context))
                        val nameParams = LinearLayout.LayoutParams(0, -2, 1f)
                        nameParams.marginEnd = (4 * footerDensity).toInt()
                        footer.addView(name, nameParams)
                        // A null or blank badge string adds no footer badge.
                        val badgeText = item.badge?.takeIf { !it.isBlank() }
                        if (badgeText != null) {
                            val badge = TextView(footer.context)
                            badge.text = badgeText
                            badge.textSize = 10f
                            badge.typeface = Typeface.DEFAULT_BOLD
                            badge.setTextColor(-13948872)
                            val badgeDensity = badge.context.resources.displayMetrics.density
                            badge.setPadding(
                                (7 * badgeDensity).toInt(), (3 * badgeDensity).toInt(),
                                (7 * badgeDensity).toInt(), (3 * badgeDensity).toInt()
                            )
                            badge.background = DecorTheme.roundedBackground(7f, -4792021, badge.context)
                            footer.addView(badge)
                        }
                        body.addView(footer, LinearLayout.LayoutParams(-1, -2))
                        // Cards are appended to their column in index order, so each column stacks
                        // its own subset of the preview.
                        card.setContent(body, null)
                        val cardParams = LinearLayout.LayoutParams(-1, -2)
                        cardParams.bottomMargin = (16 * ctx.resources.displayMetrics.density).toInt()
                        column.addView(card, cardParams)
                    }
                    container.addView(columnRow, LinearLayout.LayoutParams(-1, -2))
                }
            } else {
                // Other modes, including mode 2 with no remote list, use the shared gallery with
                // the section's title resource and subtitle.
                catalogUi.bindGallery(container, mergedItems.take(limit), getString(section.titleRes), section.subtitle)
            }

            // Mode 0 gets the view-all card only when items were cut off, while other modes get it
            // whenever they have any item. Example: mode 0 with 5 items and limit 6 shows no card,
            // but mode 1 with 3 items shows one.
            if (mergedItems.size > limit || mode != 0 && mergedItems.isNotEmpty()) {
                val ui = catalogUi
                val text = getString(R.string.catalog_view_all)
                val onClick = FragmentAction(7, this)
                val ctx = ui.context
                val card = DecorCard(ctx, DecorTheme.cardFill(ctx), DecorTheme.cardStroke(ctx), 6f, 16f, false)
                // The FragmentAction is wrapped in a ClickAdapter before it is attached to the
                // card.
                card.setOnClickListener(ClickAdapter(12, onClick))
                val row = LinearLayout(ctx)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER
                val rowDensity = row.context.resources.displayMetrics.density
                row.minimumHeight = (50 * rowDensity).toInt()
                row.setPadding(
                    (16 * rowDensity).toInt(), (12 * rowDensity).toInt(),
                    (16 * rowDensity).toInt(), (12 * rowDensity).toInt()
                )
                val label = TextView(row.context)
                label.text = text
                label.textSize = 13f
                label.typeface = Typeface.DEFAULT_BOLD
                label.setTextColor(DecorTheme.textPrimary(label.context))
                row.addView(label)
                val chevron = ImageView(row.context)
                chevron.setImageResource(R.drawable.ic_chevron_right)
                chevron.imageTintList = ColorStateList.valueOf(DecorTheme.textPrimary(chevron.context))
                val chevronDensity = chevron.context.resources.displayMetrics.density
                val chevronParams = LinearLayout.LayoutParams((16 * chevronDensity).toInt(), (16 * chevronDensity).toInt())
                chevronParams.marginStart = (6 * chevronDensity).toInt()
                chevron.layoutParams = chevronParams
                row.addView(chevron)
                card.setContent(row, null)
                val cardParams = LinearLayout.LayoutParams(-1, -2)
                // This uses the requireContext() value taken at the top of the method, not
                // ui.context.
                cardParams.topMargin = (18 * context.resources.displayMetrics.density).toInt()
                container.addView(card, cardParams)
            }
        }
        // Reached on both the search path and the catalog path, but not after the early return for
        // a missing section.
        updateCatalogHeader(mode)
    }

    /** Back press: the decor detail page first, then the active search, then the navigation stack. */
    fun handleBack() {
        // A null binding throws here, so this must run only while the fragment's views exist.
        val binding = binding!!
        val decorDetailPage = binding.decorDetailPage
        // Only one action runs per press: hiding a visible detail page stops here, even if a
        // search is also active.
        if (decorDetailPage.visibility == View.VISIBLE) {
            hideDecorDetail()
        } else if (searchActive) {
            // While a search is active, the press goes to animateSwitch(true) and the navigation
            // stack is not touched.
            animateSwitch(true)
        } else if (!FragmentNavigator.of(this).goBack()) {
            selectCatalog(0)
        }
    }
}
