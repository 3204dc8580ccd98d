/*
 * A TextView that paints two overlays over its text and handles touches differently depending on
 * whether an edit caret is set. onDraw first draws the caret when editCaret is non-negative: a
 * vertical line with a small triangle and a dot beneath it. It then outlines each in-bounds
 * correction range that stays on one line, as an oval or a pill shape. In non-edit mode,
 * onTouchEvent treats a down/up pair with little horizontal travel as a tap and passes the nearest
 * text offset to onTapToEdit. In edit mode, every down and move reports the offset under the
 * finger through onCaretMoved but never changes editCaret itself, so the caller must set it.
 */
package com.valmetia.imemodule.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 预览区文本视图。
 *
 * - [onTapToEdit]：仅非 [editCaret] 模式下单击调用，传入近似光标偏移。
 * - [correctionRanges]：字符纠错区间，在字符处绘制圆环。
 * - [editCaret] ≥ 0：编辑光标竖线（`#E8663A`）；
 *   拖移时通过 [onCaretMoved] 上报新偏移。
 */
class CompositionPreviewTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** 非编辑态下的“单击进入编辑”回调，参数为近似光标偏移。 */
    var onTapToEdit: ((Int) -> Boolean)? = null

    /** 拖动光标时回调新偏移（[editCaret]>=0）。 */
    var onCaretMoved: ((Int) -> Unit)? = null

    /** 字符纠错区间（first..last 均为字符索引）。更新后触发重绘。 */
    var correctionRanges: List<IntRange> = emptyList()
        set(value) {
            // Kotlin list equality compares contents, so assigning an equal list does not trigger
            // a redraw.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var correctionRingColor: Int = 0xFFE63835.toInt()
        set(value) {
            if (field != value) {
                field = value
                // The paint also starts with this default, so the stroke color and the property
                // stay in sync.
                correctionRingPaint.color = value
                invalidate()
            }
        }

    /**
     * 编辑光标偏移（0..text.length）；-1 表示不在编辑态。
     * TextView 仅负责把光标显示出来并在拖拽时上报 [onCaretMoved]。
     */
    var editCaret: Int = -1
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var caretColor: Int = 0xFFE8663A.toInt()
        set(value) {
            if (field != value) {
                field = value
                caretPaint.color = value
                invalidate()
            }
        }

    /**
     * Every dp-based size below is multiplied by this factor.
     */
    private val density = resources.displayMetrics.density
    private val correctionRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFE63835.toInt()
        strokeWidth = 1.2f * density
    }
    private val correctionRect = RectF()
    private val caretPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE8663A.toInt()
        strokeWidth = 2f * density
        style = Paint.Style.FILL_AND_STROKE
    }
    private val caretPath = Path()
    private var touchDownX: Float = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val caret = editCaret
        if (caret >= 0) {
            val layout = layout
            // The caret is skipped when it is past the text length, so an out-of-range offset is
            // never passed to getPrimaryHorizontal.
            if (layout != null && text != null && caret <= text.length) {
                val xOffset = totalPaddingLeft - scrollX
                val yOffsetTop = (totalPaddingTop - scrollY + layout.getLineTop(0)).toFloat()
                val yOffsetBottom = (totalPaddingTop - scrollY + layout.getLineBottom(0)).toFloat()
                val x = layout.getPrimaryHorizontal(caret) + xOffset
                val top = yOffsetTop.coerceAtLeast(0f)
                // For example, at density 2 a 40px-tall view gives 6.4px, while a 100px view gives
                // 16px, which is clamped to 10px.
                val markSize = (height * 0.16f).coerceIn(2.5f * density, 5f * density)
                // 竖线底部与 View 底边留出缝隙，给下方的尖头和圆点留位置
                val gap = 2.2f * markSize
                // With markSize 6.4 and height 40, the gap is about 14.1, so bottom is at most
                // about 25.9; the lower bound keeps the line at least 2dp long.
                val bottom = min(yOffsetBottom, height.toFloat() - gap).coerceAtLeast(top + 2f * density)
                // The 1.6dp stroke width stays on caretPaint, so the triangle and circle below are
                // drawn with it as well.
                canvas.drawLine(x, top, x, bottom, caretPaint.apply {
                    strokeWidth = 1.6f * density
                })
                // The cap keeps the dot's lower edge inside the view.
                val anchorY = (bottom + markSize * 1.1f).coerceAtMost(height - markSize)
                caretPath.reset()
                caretPath.moveTo(x, bottom)
                caretPath.lineTo(x - markSize, anchorY)
                caretPath.lineTo(x + markSize, anchorY)
                caretPath.close()
                canvas.drawPath(caretPath, caretPaint)
                canvas.drawCircle(x, anchorY, markSize, caretPaint)
            }
        }

        val ranges = correctionRanges
        if (ranges.isEmpty()) return
        val layout = layout ?: return
        val txt = text ?: return
        val len = txt.length
        if (len <= 0) return
        // 框线为描边矩形：整框须落在本 View 内
        val inset = 0.6f * density
        val maxRight = (width - inset).coerceAtLeast(inset)
        val maxBottom = (height - inset).coerceAtLeast(inset)
        val xOffset = totalPaddingLeft - scrollX
        val yOffset = totalPaddingTop - scrollY
        // 略放大：字宽左右多留一点空
        val padH = 1.8f * density
        for (range in ranges) {
            val start = range.first
            // The range's last index is inclusive, so end is exclusive; for example, 2..4 gives
            // start 2 and end 5, which needs a text length of at least 5.
            val end = range.last + 1
            if (start < 0 || end <= start || end > len) continue
            val line = layout.getLineForOffset(start)
            if (line != layout.getLineForOffset(range.last.coerceAtLeast(start))) {
                // 跨行：跳过本段
                continue
            }
            val leftPx = layout.getPrimaryHorizontal(start) + xOffset
            val rightPx = layout.getPrimaryHorizontal(end) + xOffset
            // Taking the min and max keeps left ≤ right even when text direction puts end's x left
            // of start's.
            val lineLeft = min(leftPx, rightPx)
            val lineRight = max(leftPx, rightPx)
            val lineTop = layout.getLineTop(line) + yOffset
            val lineBottom = layout.getLineBottom(line) + yOffset
            val lineH = lineBottom - lineTop
            if (lineRight <= lineLeft || lineH <= 0f) continue
            // 纵向上略收进一点，框不贴满行高
            val vInset = (lineH * 0.05f).coerceAtLeast(0f)
            var left = lineLeft - padH
            var right = lineRight + padH
            var top = lineTop + vInset
            var bottom = lineBottom - vInset
            // 宽度相对行高不足时左右再胖一点
            val boxH = (bottom - top).coerceAtLeast(1f)
            // For example, boxH 40 gives wantW 29.6; a 20px-wide box then gains 4.8px on each
            // side.
            val wantW = (boxH * 0.74f)
            val boxW = right - left
            if (boxW < wantW) {
                val add = (wantW - boxW) * 0.5f
                left -= add
                right += add
            }
            // The inset equals half of the 1.2dp ring stroke, so the clamped outline stays fully
            // inside the view.
            left = left.coerceIn(inset, maxRight)
            right = right.coerceIn(inset, maxRight)
            top = top.coerceIn(inset, maxBottom)
            bottom = bottom.coerceIn(inset, maxBottom)
            if (right <= left || bottom <= top) continue
            correctionRect.set(left, top, right, bottom)
            // 单字用椭圆；多字整段用半高的圆角
            if (end - start == 1) {
                canvas.drawOval(correctionRect, correctionRingPaint)
            } else {
                val rr = correctionRect.height() * 0.5f
                canvas.drawRoundRect(correctionRect, rr, rr, correctionRingPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val caret = editCaret
        if (caret < 0) {
            // Without a tap callback, or when the text is empty, default TextView handling
            // applies.
            val cb = onTapToEdit ?: return super.onTouchEvent(event)
            val text = text
            if (text == null || text.isEmpty()) return super.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    return true
                }

                MotionEvent.ACTION_UP -> {
                    // Only horizontal travel is checked; for example, at density 2 a finger may
                    // slide under 48px and still count as a tap.
                    if (abs(event.x - touchDownX) < 24f * density) {
                        // The y coordinate is fixed at mid-height, and any exception becomes -1,
                        // in which case no callback is made.
                        val off = runCatching { getOffsetForPosition(event.x, height / 2f) }.getOrDefault(-1)
                        if (off >= 0) cb(off)
                    }
                    return true
                }
            }
            // MOVE, CANCEL and any other actions are consumed so that the view keeps receiving the
            // gesture.
            return true
        } else {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // This stops ancestors from intercepting the drag, for example to scroll.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    val offset = runCatching { getOffsetForPosition(event.x, height / 2f) }.getOrDefault(-1)
                    // Offsets equal to the current caret are not reported, which avoids repeat
                    // callbacks while the finger stays on one character.
                    if (offset >= 0 && offset != editCaret) onCaretMoved?.invoke(offset)
                    return true
                }
            }
            // UP and CANCEL are consumed without reporting anything.
            return true
        }
    }

}
