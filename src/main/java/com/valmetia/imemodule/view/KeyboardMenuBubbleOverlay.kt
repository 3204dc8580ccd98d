/*
 * Shows a full-size overlay with a dimmed backdrop and a speech-bubble panel whose tail points at
 * an anchor, and hosts one content view inside the bubble. computeBubbleBounds is the shared core:
 * onMeasure, onLayout and updateLayout each call it to fill bubbleRect, bodyRect and the tail tip,
 * and as a side effect it rebuilds the bubble path. The anchor comes from anchorRectProvider
 * first, then anchorView's on-screen position, then anchorFraction of the width. Clicks on the
 * backdrop invoke onDismiss, touches in the top topInset strip are declined, and colours are
 * reapplied whenever dark changes.
 */
package com.valmetia.imemodule.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import unnamed.BubbleOutlineProvider
import unnamed.BubblePathFactory
import unnamed.BubbleSize
import unnamed.BubbleStyle
import unnamed.BubbleView
import unnamed.TailDirection

@SuppressLint("ClickableViewAccessibility")
class KeyboardMenuBubbleOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val DEFAULT_STYLE = 0

        /**
         * Builds the dark or light palette. The shadow takes toolbarColor's RGB with alpha 64
         * (dark) or 41 (light), so a light style with toolbarColor 0xFF112233 gives 0x29112233;
         * accent is passed through unchanged.
         */
        fun createStyle(accent: Int, toolbarColor: Int, isDark: Boolean): BubbleStyle {
            val shadowAlpha = if (isDark) 64 else 41
            // Masking with 0x00FFFFFF drops toolbarColor's own alpha so the shifted shadow alpha
            // alone fills the top byte.
            val shadowColor = (shadowAlpha.coerceIn(0, 255) shl 24) or (toolbarColor and 0x00FFFFFF)

            return if (isDark) {
                BubbleStyle(
                    containerFillColor = Color.argb(250, 41, 43, 48),
                    containerStrokeColor = Color.argb(28, 255, 255, 255),
                    mainButtonColor = Color.rgb(61, 61, 61),
                    iconColor = Color.rgb(245, 245, 245),
                    accentColor = accent,
                    isDark = true,
                    shadowColor = shadowColor
                )
            } else {
                BubbleStyle(
                    containerFillColor = Color.argb(251, 255, 255, 255),
                    containerStrokeColor = Color.argb(15, 0, 0, 0),
                    mainButtonColor = Color.rgb(241, 241, 241),
                    iconColor = Color.rgb(36, 36, 36),
                    accentColor = accent,
                    isDark = false,
                    shadowColor = shadowColor
                )
            }
        }
    }

    /**
     * Sizes are in dp scaled to pixels. topInset is the top strip that the backdrop does not cover
     * and where touches are declined.
     */
    val density = resources.displayMetrics.density
    val topInset = 8f * density
    val tailSize = 10f * density
    val arrowInset = 7.5f * density
    val cornerRadius = 18f * density
    val edgeInset = 6f * density

    /**
     * isBubbleShown needs both active and VISIBLE, so updateLayout does nothing until the caller
     * sets both.
     */
    var active = false
    // Set after construction too, so the colours follow each change.
    var dark = false
        set(value) {
            field = value
            applyColors()
        }
    var compact = false
    /**
     * heightDp plus tailSize caps the height in AUTO and COMPACT; maxHeightDp applies only in
     * SPACIOUS.
     */
    var heightDp = 166f
    var maxHeightDp = 0f
    var bubbleSize = BubbleSize.SPACIOUS
    /**
     * Fallback anchor X as a fraction of overlay width, used when no anchor rect can be found.
     */
    var anchorFraction = 0.08f
    var anchorView: View? = null
    /**
     * Takes priority over anchorView; its rect is used directly in overlay coordinates, and a rect
     * with zero width or height is ignored.
     */
    var anchorRectProvider: ((KeyboardMenuBubbleOverlay) -> RectF?)? = null
    var tailDirection = TailDirection.UP
    var onDismiss: (() -> Unit)? = null
    /**
     * Tail tip in overlay coordinates, rewritten on every computeBubbleBounds call.
     */
    var currentTailTipX = 0f
        private set
    var currentTailTipY = 0f
        private set

    private val contentBackdrop = View(context).apply {
        contentDescription = "关闭气泡菜单"
        setOnClickListener {
            onDismiss?.invoke()
        }
    }

    private val bubbleView = BubbleView(this, context)
    /**
     * Clipping to the outline from BubbleOutlineProvider makes the hosted content follow the
     * bubble shape.
     */
    val contentContainer = FrameLayout(context).apply {
        clipChildren = true
        clipToPadding = true
        outlineProvider = BubbleOutlineProvider(this@KeyboardMenuBubbleOverlay, 1)
        clipToOutline = true
    }

    private var contentView: View? = null
    /**
     * Scratch buffers reused on every bounds computation so measure and layout do not allocate.
     */
    private val overlayLocation = IntArray(2)
    private val anchorLocation = IntArray(2)
    private val anchorRect = RectF()
    private val bubbleRect = RectF()
    private val bodyRect = RectF()

    init {
        // Starts hidden; showing it needs visibility set to VISIBLE and active set to true.
        visibility = GONE
        setClipChildren(false)
        setClipToPadding(false)
        setBackgroundColor(Color.TRANSPARENT)

        // The backdrop is added before bubbleView, so the bubble draws above it and gets touches
        // first.
        addView(contentBackdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        bubbleView.addView(contentContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        addView(bubbleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        applyColors()
    }

    fun isBubbleShown(): Boolean = active && visibility == VISIBLE

    /**
     * Repositions the bubble without waiting for a layout pass, e.g. after the anchor moves, then
     * still requests layout so the content container is measured again.
     */
    fun updateLayout() {
        // The 40 px limit matches computeBubbleBounds, which refuses such small overlays.
        if (!isBubbleShown() || width <= 40 || height <= 40) return
        if (computeBubbleBounds(width, height)) {
            val bubbleLeft = bubbleRect.left.roundToInt()
            val bubbleTop = bubbleRect.top.roundToInt()
            val bubbleRight = bubbleRect.right.roundToInt()
            val bubbleBottom = bubbleRect.bottom.roundToInt()
            // Only relayout the bubble when its bounds actually changed
            if (bubbleView.left != bubbleLeft || bubbleView.top != bubbleTop ||
                bubbleView.right != bubbleRight || bubbleView.bottom != bubbleBottom
            ) {
                bubbleView.layout(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom)
            }
            // The pivot sits at the tail tip in bubble-local space, so scaling bubbleView grows it
            // from the tail; a tip at 100 px with bubble left 18 gives pivotX 82.
            val localPivotX = (currentTailTipX - bubbleRect.left).coerceIn(0f, bubbleRect.width())
            val localPivotY = if (tailDirection == TailDirection.UP) 0f else bubbleRect.height()
            bubbleView.pivotX = localPivotX
            bubbleView.pivotY = localPivotY
        }
        requestLayout()
        bubbleView.invalidate()
        invalidate()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A hidden or almost transparent overlay returns false so the touch goes to views beneath
        // it.
        if (visibility != VISIBLE || alpha <= 0.01f) return false
        if (ev.y < topInset) return false
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Takes the full size from both specs whatever their mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        contentBackdrop.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((height - topInset).roundToInt().coerceAtLeast(0), MeasureSpec.EXACTLY)
        )

        if (computeBubbleBounds(width, height)) {
            bubbleView.measure(
                MeasureSpec.makeMeasureSpec(bubbleRect.width().roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bubbleRect.height().roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY)
            )

            // Gap between the body outline and the content: with density 2, tail UP and not
            // compact, 16 px on each side. onLayout repeats this choice so measured and laid-out
            // sizes agree.
            val bodyInset = (if (tailDirection == TailDirection.DOWN) {
                if (compact) 4f else 5f
            } else {
                if (compact) 6f else 8f
            }) * density

            contentContainer.measure(
                MeasureSpec.makeMeasureSpec((bodyRect.width() - bodyInset * 2).roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((bodyRect.height() - bodyInset * 2).roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        // The backdrop starts below topInset, matching the strip that dispatchTouchEvent declines.
        contentBackdrop.layout(0, topInset.roundToInt(), width, height)

        // When bounds cannot be computed the bubble and content keep their previous layout.
        if (!computeBubbleBounds(width, height)) return

        bubbleView.layout(
            bubbleRect.left.roundToInt(),
            bubbleRect.top.roundToInt(),
            bubbleRect.right.roundToInt(),
            bubbleRect.bottom.roundToInt()
        )

        bubbleView.pivotX = (currentTailTipX - bubbleRect.left).coerceIn(0f, bubbleRect.width())
        bubbleView.pivotY = if (tailDirection == TailDirection.UP) 0f else bubbleRect.height()

        val bodyInset = (if (tailDirection == TailDirection.DOWN) (if (compact) 4f else 5f) else (if (compact) 6f else 8f)) * density
        val bodyLeft = (bodyRect.left + bodyInset).roundToInt()
        val bodyTop = (bodyRect.top + bodyInset).roundToInt()
        // coerceAtLeast stops an inverted rect when the body is narrower or shorter than twice the
        // inset.
        val bodyRight = (bodyRect.right - bodyInset).roundToInt().coerceAtLeast(bodyLeft)
        val bodyBottom = (bodyRect.bottom - bodyInset).roundToInt().coerceAtLeast(bodyTop)

        contentContainer.layout(bodyLeft, bodyTop, bodyRight, bodyBottom)
    }

    fun setBubbleContent(view: View) {
        // Setting the same attached view again is a no-op; otherwise the old content is dropped
        // and the new view is detached from any previous parent, since addView fails for a child
        // that still has one.
        if (contentView === view && view.parent === contentContainer) return
        contentContainer.removeAllViews()
        contentView = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.visibility = VISIBLE
        contentContainer.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        contentView = view
    }

    private fun applyColors() {
        // Backdrop is black at alpha 51 in dark mode and 15 in light mode.
        val backdropAlpha = if (dark) 51 else 15
        contentBackdrop.setBackgroundColor(Color.argb(backdropAlpha, 0, 0, 0))

        // Only fill and stroke colours are taken from the style, so accent and toolbar colour are
        // passed as zero; the shadow layer is set separately with a 14 dp blur offset 4 dp down.
        val style = createStyle(0, 0, dark)
        val fillPaint = bubbleView.fillPaint
        fillPaint.color = style.containerFillColor
        fillPaint.setShadowLayer(
            14f * density,
            0f,
            4f * density,
            Color.argb(if (dark) 92 else 41, 0, 0, 0)
        )
        bubbleView.strokePaint.color = style.containerStrokeColor
        bubbleView.invalidate()
    }

    /**
     * Returns false for overlays of 40 px or less in either side; otherwise fills bubbleRect
     * (overlay space), bodyRect (bubble space) and the tail tip.
     */
    private fun computeBubbleBounds(overlayWidth: Int, overlayHeight: Int): Boolean {
        if (overlayWidth <= 40 || overlayHeight <= 40) return false

        val margin = 6f * density
        val safeBottom = (if (compact) 6f else 12f) * density
        val availableHeight = overlayHeight.toFloat()

        var anchor = anchorRectProvider?.invoke(this)
        // Falls back to anchorView, converting its screen position into overlay coordinates by
        // subtracting the overlay's own screen position.
        if (anchor == null || anchor.width() <= 0f || anchor.height() <= 0f) {
            val view = anchorView
            if (view != null && view.isAttachedToWindow && view.visibility == VISIBLE && view.width > 0 && view.height > 0) {
                getLocationOnScreen(overlayLocation)
                view.getLocationOnScreen(anchorLocation)
                val dx = (anchorLocation[0] - overlayLocation[0]).toFloat()
                val dy = (anchorLocation[1] - overlayLocation[1]).toFloat()
                anchorRect.set(dx, dy, dx + view.width, dy + view.height)
                anchor = anchorRect
            } else {
                anchor = null
            }
        }
        // If the anchor's bottom lies near the top strip (from -12 dp to topInset + 8 dp), the
        // bubble starts 1 dp below it, clamped to [0, topInset - 1 dp]; at density 1 an anchor
        // bottom of 5 gives 6.
        val topOffsetWhenDown = if (anchor != null && anchor.bottom > -(12f * density) && anchor.bottom < topInset + 8f * density) {
            val spaceBelow = 1f * density
            (anchor.bottom + spaceBelow).coerceIn(0f, (topInset - spaceBelow).coerceAtLeast(0f))
        } else {
            (if (compact) 4f else 2f) * density
        }

        val bubbleWidth: Float
        val bubbleHeight: Float
        var left: Float

        when (bubbleSize) {
            BubbleSize.AUTO -> {
                // Width is the overlay minus margin minus the larger of 32 dp or 14% of width,
                // kept within 220 to 336 dp; at density 1 and width 400, 400 - 6 - 56 = 338
                // becomes 336.
                bubbleWidth = min(336f * density, max(220f * density, overlayWidth - margin - max(32f * density, overlayWidth * 0.14f)))
                left = margin

                // Fills the space above safeBottom with at least 120 dp, but heightDp plus tail is
                // applied last and wins.
                bubbleHeight = min(max(120f * density, availableHeight - topOffsetWhenDown - safeBottom), heightDp * density + tailSize)
                bubbleRect.set(left, topOffsetWhenDown, left + bubbleWidth, topOffsetWhenDown + bubbleHeight)
            }
            BubbleSize.COMPACT -> {
                bubbleWidth = min(272f * density, max(216f * density, overlayWidth * 0.68f))
                // Places 62% of the width left of the anchor centre, kept inside the margins; at
                // density 1 and width 400 the width is 272, and centre 200 gives left 31.36.
                left = ((anchor?.centerX() ?: (anchorFraction * overlayWidth)) - (bubbleWidth * 0.62f))
                    .coerceIn(margin, max(margin, overlayWidth - margin - bubbleWidth))

                val availableCard = max(112f * density, availableHeight - topOffsetWhenDown - safeBottom)
                bubbleHeight = min(availableCard, heightDp * density + tailSize)
                bubbleRect.set(left, topOffsetWhenDown, left + bubbleWidth, topOffsetWhenDown + bubbleHeight)
            }
            BubbleSize.SPACIOUS -> {
                // Full width minus both margins, never below 200 dp even if that exceeds the
                // overlay.
                bubbleWidth = max(200f * density, overlayWidth - margin * 2f)
                left = margin

                val effectiveTopOffset = if (tailDirection == TailDirection.UP) topOffsetWhenDown else topInset
                val effectiveSafeBottom = if (tailDirection == TailDirection.DOWN) {
                    // With a downward tail and an anchor more than 88 dp below the top, the bottom
                    // gap makes the bubble end 2 dp above the anchor unless a card of 108 or 128
                    // dp leaves a smaller gap. Density 1, height 400, anchor top 300: clearance
                    // 102 against 392 - 128 = 264, so the gap is 102 and the bubble ends at 298.
                    if (anchor != null && anchor.top > 88f * density + effectiveTopOffset) {
                        val minGap = 8f * density
                        val anchorClearance = max(minGap, availableHeight - (anchor.top - 2f * density))
                        val maxCardHeight = if (compact) 108f else 128f
                        val spaceBelowTop = availableHeight - effectiveTopOffset
                        min(anchorClearance, max(minGap, spaceBelowTop - min(maxCardHeight * density, max(96f * density, spaceBelowTop - minGap))))
                    } else {
                        (if (compact) 44f else 54f) * density
                    }
                } else {
                    safeBottom
                }

                val fillHeight = max(120f * density, availableHeight - effectiveTopOffset - effectiveSafeBottom)
                // A positive maxHeightDp caps the bubble height
                bubbleHeight = if (maxHeightDp > 0f) min(fillHeight, maxHeightDp * density + tailSize) else fillHeight
                bubbleRect.set(left, effectiveTopOffset, left + bubbleWidth, effectiveTopOffset + bubbleHeight)
            }
        }

        // Tail X is moved into bubble space and kept 13.5 dp (edgeInset plus arrowInset) from each
        // side, away from the rounded corners.
        val anchorX = anchor?.centerX() ?: (anchorFraction * overlayWidth)
        val localTailX = anchorX - bubbleRect.left
        val minTailX = edgeInset + arrowInset
        val maxTailX = maxOf(minTailX, bubbleRect.width() - edgeInset - arrowInset)
        val clampedTailX = localTailX.coerceIn(minTailX, maxTailX)

        if (tailDirection == TailDirection.UP) {
            // The body excludes the tail band, above it for UP and below it for DOWN; maxOf keeps
            // its height from going negative.
            bodyRect.set(0f, tailSize, bubbleRect.width(), maxOf(tailSize, bubbleRect.height()))
        } else {
            bodyRect.set(0f, 0f, bubbleRect.width(), maxOf(0f, bubbleRect.height() - tailSize))
        }
        currentTailTipX = bubbleRect.left + clampedTailX
        currentTailTipY = if (tailDirection == TailDirection.UP) bubbleRect.top else bubbleRect.bottom

        // Rebuilds bubbleView's path on every call, including calls made during measure.
        BubblePathFactory.create(
            bubbleView.bubblePath,
            bubbleView.workRect,
            bodyRect,
            tailDirection,
            clampedTailX,
            tailSize,
            arrowInset,
            cornerRadius,
            edgeInset
        )
        bubbleView.invalidate()

        return true
    }
}
