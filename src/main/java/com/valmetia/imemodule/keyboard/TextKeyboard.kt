/*
 * Draws a soft keyboard into an off-screen bitmap and layers skin effects over it: a short
 * animated WebP over a touched key, and sprites that jump up from each touch and then fall under
 * gravity. Each key's background is chosen by turning its code or label into a drawable resource
 * name. getDynamicDrawable then adds the active skin prefix and the pressed or dark suffixes; for
 * the skin4_ prefix it goes through OSSImageLoader and shows a local placeholder meanwhile. onDraw
 * rebuilds the bitmap through onBufferDraw when a draw is pending, the bitmap is missing or
 * mKeyboardChanged is set, then paints the WebP frame and the sprites on top. Theme callbacks,
 * setTheme and setSoftKeyboard refresh the cached theme settings, while detach and closing stop
 * the animation, empty the sprite lists and drop the bitmap.
 */
package com.valmetia.imemodule.keyboard

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.entity.keyboard.SoftKeyToggle
import com.valmetia.imemodule.entity.keyboard.SoftKeyboard
import com.valmetia.imemodule.manager.InputModeSwitcherManager
import com.valmetia.imemodule.manager.SkinManager
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.utils.OSSImageLoader
import java.util.Locale
import java.util.Objects
import java.util.Random
import kotlin.math.max

/**
 * 文本键盘视图，负责绘制按键背景和图标，并处理皮肤相关的 WebP 动画与掉落元素效果。
 */
open class TextKeyboard(context: Context?) : BaseKeyboardView(context!!), Drawable.Callback {
    /**
     * 3x3 九宫格属性
     */
    var isT9Layout: Boolean = false

    /**
     * 画笔
     */
    private val mPaint = Paint()

    /**
     * 当前按下动画对应的按键代码
     */
    private var mAnimatingKeyCode = -1 // 动画对应的键的 KeyCode


    /**
     * WebP动画持续时间 (毫秒)
     */
    private val ANIMATION_DURATION = 800L

    /**
     * 当前播放的 WebP 动画
     */
    private var mWebpDrawable: AnimatedImageDrawable? = null
    /**
     * Target rectangle for the WebP frame in view coordinates. startWebpAnimation sets it and
     * onDraw reapplies it as the drawable's bounds on every frame. It can reach past the key edges
     * when the key is smaller than 100 px.
     */
    private var mWebpRect = Rect()


    /**
     * 按键字体大小
     */
    private var mNormalKeyTextSize = 0

    /**
     * 按键气泡字体大小
     */
    private var mNormalKeyTextSizeSmall = 0

    /**
     * 状态标识：键盘布局或尺寸是否已改变，需要重新计算部分绘制参数或重绘。
     */
    private var mKeyboardChanged = false

    /**
     * 当前激活的主题
     */
    protected lateinit var mActiveTheme: Theme


    /**
     * 用于缓存键盘按键的 Bitmap，以提高绘制性能。
     */
    private var mBuffer: Bitmap? = null

    /**
     * 用于在 mBuffer 上进行绘制的 Canvas。
     */
    private var mCanvas: Canvas? = null

    /**
     * 状态标识：是否正在播放动画。
     */
    private var mAnimationRunning = false

    /**
     * Whole-keyboard background painted under the keys on every buffer redraw.
     * updateKeyboardBackground only sets it for the skin4_ prefix; for any other skin it stays
     * null, and onBufferDraw then draws only the per-key backgrounds.
     */
    private var mKeyboardBackground: Drawable? = null

    // 添加掉落元素相关的属性
    private var isFallingEffectEnabled = false
    /**
     * The loop runnable currently allowed to run. startFallingAnimationTimer replaces it, and a
     * runnable that no longer finds itself stored here stops reposting.
     */
    private var fallingAnimationRunnable: Runnable? = null
    /**
     * Live sprites in the order they were touched. createFallingElementAt drops index 0 when the
     * list is full, so the oldest sprite disappears first.
     */
    private val fallingElements = ArrayList<FallingElement>()
    /**
     * Sprite images indexed by FallingElement.drawableIndex. Null slots keep the positions fixed
     * when an image fails to load; readers skip those slots.
     */
    private val fallingElementDrawables = ArrayList<Drawable?>()
    private val random = Random()

    // 掉落元素配置
    private val MAX_FALLING_ELEMENTS = 15 // 同时存在的最大掉落元素数量
    /**
     * initFallingElementEffect tries resource numbers 1 up to this value, giving one image slot
     * per number.
     */
    private val FALLING_ELEMENT_COUNT = 7 // 总共准备的掉落元素图片数量
    private var FALLING_PROBABILITY = 0f

    // 物理参数
    private val GRAVITY = 0.6f // 重力加速度
    /**
     * All physics values are in pixels or degrees per tick of the 16 ms loop. velocityX is drawn
     * from plus or minus this value and stays constant for the sprite's whole life.
     */
    private val HORIZONTAL_DRIFT_MAX = 1.5f // 最大水平飘移
    private val ROTATION_SPEED_MAX = 5f // 最大旋转速度
    /**
     * Upward speeds are stored as negative numbers because canvas y grows downward. With gravity
     * 0.6, a sprite launched at 8 px per tick keeps rising for about 13 ticks (8 / 0.6) before it
     * starts to fall.
     */
    private val INITIAL_UPWARD_VELOCITY_MIN = 5f // 最小向上初速度
    private val INITIAL_UPWARD_VELOCITY_MAX = 12f // 最大向上初速度
    /**
     * The sprite's side length in pixels is picked uniformly between the minimum and the maximum.
     * The same value is the extra distance below the view bottom that a sprite must pass before it
     * is removed.
     */
    private val ELEMENT_SIZE_MIN = 36f // 最小尺寸
    private val ELEMENT_SIZE_MAX = 60f // 最大尺寸

    /**
     * 主题变更监听器。当主题改变时，更新画笔颜色、按键属性和键盘背景，然后标记需要重绘。
     */
    private val themeChangeListener = ThemeManager.OnThemeChangeListener { theme: Theme? ->
        mActiveTheme = theme!!
        // Refreshes the same cached preferences as init. Unlike setTheme, it leaves the falling
        // effect as it is. The theme!! assertion throws if the manager passes null.
        isKeyBorder = ThemeManager.prefs.keyBorder.value
        keyRadius = ThemeManager.prefs.keyRadius.value
        mPaint.color = mActiveTheme.keyTextColor
        keyboardFontBold = ThemeManager.prefs.keyboardFontBold.value
        keyboardSymbol = ThemeManager.prefs.keyboardSymbol.value
        keyboardMnemonic = ThemeManager.prefs.keyboardMnemonic.value
        mKeyboardChanged = true // 标记键盘需要重新绘制以应用新主题
        // invalidate only schedules a draw, so the background replaced on the next line is already
        // in place when onDraw runs.
        invalidate() // 请求重绘

        // 更新键盘背景
        updateKeyboardBackground()
    }

    /**
     * 用于存储字体度量信息的 FontMetricsInt 对象。
     */
    private val mFmi = Paint.FontMetricsInt()

    /**
     * 各种键盘特定的绘制设置，来自主题设置。
     */
    private var keyboardFontBold = false
    private var keyboardSymbol = false
    private var keyboardMnemonic = false
    /**
     * isKeyBorder and keyRadius are refreshed by init, the theme listener, setTheme and
     * setSoftKeyboard. The font, symbol and mnemonic flags are refreshed only by init and the
     * listener.
     */
    private var isKeyBorder = false
    private var keyRadius = 0

    /**
     * 构造函数，初始化键盘。
     */
    init {
        // The view background is transparent, so only the bitmap buffer, the WebP frame and the
        // sprites paint the view.
        setBackgroundColor(Color.TRANSPARENT)
        mPaint.isAntiAlias = true
        mPaint.textAlign = Paint.Align.CENTER
        mPaint.alpha = 255
        mPaint.setTypeface(Typeface.DEFAULT)
        // mActiveTheme is lateinit and must be set here, before updateKeyboardBackground reads its
        // isDark flag a few lines below.
        mActiveTheme = ThemeManager.getActiveTheme()
        mPaint.color = mActiveTheme.keyTextColor
        keyboardFontBold = ThemeManager.prefs.keyboardFontBold.value
        keyboardSymbol = ThemeManager.prefs.keyboardSymbol.value
        keyboardMnemonic = ThemeManager.prefs.keyboardMnemonic.value
        isKeyBorder = ThemeManager.prefs.keyBorder.value
        keyRadius = ThemeManager.prefs.keyRadius.value
        ThemeManager.addOnChangedListener(themeChangeListener)

        // 初始化键盘背景
        updateKeyboardBackground()
        // 初始化掉落元素效果
        initFallingElementEffect()
    }

    /**
     * Resolves a key background by name. The skin4_ prefix goes to loadSkin4Resource, and skin1_
     * and skin2_ shift keys use fixed names. Otherwise, a name already holding _pressed or _dark
     * is tried as it is; then a candidate list is built from prefix plus base plus state suffix,
     * followed by base plus state suffix. Example: prefix skin3_, base qwerty_a_background,
     * pressed and light gives skin3_qwerty_a_background_pressed, then qwerty_a_background_pressed.
     * The first id that resolves is loaded. No match, or a failed load, returns null, and the key
     * then draws no background.
     */
    private fun getDynamicDrawable(baseResName: String?, isPressed: Boolean): Drawable? {
        if (baseResName.isNullOrEmpty()) {
            return null
        }

        val context = getContext()
        if (context == null) {
            return null
        }

        val res = context.getResources()
        val packageName = context.getPackageName()
        // The dark state comes from ThemeManager's active theme, not from mActiveTheme, so it
        // follows the manager even before a listener callback has updated this view.
        val isDark = ThemeManager.getActiveTheme().isDark
        // The skin prefix is read on every call, so a skin switch shows on the next redraw without
        // refreshing any cached value.
        val prefix: String? = AppPrefs.getInstance().internal.activeSkinPrefix.getValue()

        Log.d(
            "TextKeyboard", "getDynamicDrawable: base='" + baseResName + "', prefix='" + prefix
                    + "', pressed=" + isPressed + ", dark=" + isDark
        )

        // 特殊处理skin4皮肤，优先使用缓存，否则从OSS异步加载
        if (prefix == "skin4_") {
            // skin4_ skips the suffix search below: loadSkin4Resource builds one suffixed name and
            // answers from the loader cache or from a local placeholder.
            return loadSkin4Resource(context, baseResName, isPressed, isDark)
        }

        // 特殊处理skin2皮肤的shift键，直接使用准备好的资源名称
        if (prefix == "skin2_" && baseResName == "shift_key_background") {
            // The skin2 shift names put _dark before _pressed, which is the reverse of the generic
            // _pressed_dark order used further down. They are therefore spelled out in full rather
            // than built from the base name.
            val resName = if (isDark) {
                if (isPressed) "skin2_shift_key_background_dark_pressed" else "skin2_shift_key_background_dark"
            } else {
                if (isPressed) "skin2_shift_key_background_pressed" else "skin2_shift_key_background"
            }

            Log.d("TextKeyboard", "特殊处理skin2皮肤的shift键，直接使用: $resName")
            // getIdentifier returns 0 for an unknown name, so this branch returns null when the
            // skin ships no such drawable.
            val id = res.getIdentifier(resName, "drawable", packageName)
            return if (id != 0) {
                try {
                    ContextCompat.getDrawable(context, id)
                } catch (e: Resources.NotFoundException) {
                    Log.w("TextKeyboard", "找不到skin2的shift键资源: $resName", e)
                    null
                }
            } else {
                Log.w("TextKeyboard", "找不到skin2的shift键资源ID: $resName")
                null
            }
        }
        // 特殊处理skin1皮肤的shift键
        if (prefix == "skin1_" && baseResName == "shift_key_background") {
            // Same fixed-name scheme as the skin2 branch above, using the skin1_ prefix.
            val resName = if (isDark) {
                if (isPressed) "skin1_shift_key_background_dark_pressed" else "skin1_shift_key_background_dark"
            } else {
                if (isPressed) "skin1_shift_key_background_pressed" else "skin1_shift_key_background"
            }

            Log.d("TextKeyboard", "特殊处理skin2皮肤的shift键，直接使用: $resName")
            val id = res.getIdentifier(resName, "drawable", packageName)
            return if (id != 0) {
                try {
                    ContextCompat.getDrawable(context, id)
                } catch (e: Resources.NotFoundException) {
                    Log.w("TextKeyboard", "找不到skin2的shift键资源: $resName", e)
                    null
                }
            } else {
                Log.w("TextKeyboard", "找不到skin2的shift键资源ID: $resName")
                null
            }
        }


        // 🔹 1. 首先判断传入的名字是否已经是完整资源名（包含 _pressed 或 _dark 后缀）
        val isCompleteResourceName = baseResName.contains("_pressed") || baseResName.contains("_dark")
        // This is only a substring test: any name containing _pressed or _dark counts, such as the
        // number-key names that drawSoftKey builds with suffixes already attached. If the direct
        // load fails, the method falls through and appends state suffixes to that name again.
        if (isCompleteResourceName) {
            Log.d("TextKeyboard", "检测到完整资源名称: $baseResName，直接尝试加载")
            val directId = res.getIdentifier(baseResName, "drawable", packageName)
            if (directId != 0) {
                try {
                    return ContextCompat.getDrawable(context, directId)
                } catch (e: Resources.NotFoundException) {
                    Log.w("TextKeyboard", "找不到完整资源: $baseResName", e)
                }
            }
        }

        // Order matters. Prefixed names come before plain ones, and the loop below stops at the
        // first id that exists, so a skin-specific drawable overrides the default drawable with
        // the same base.
        val potentialResNames: MutableList<String?> = ArrayList<String?>()

        // 🔹 2. 优先尝试带皮肤前缀的资源名
        if (!prefix.isNullOrEmpty()) {
            // The four conditions exclude each other, so exactly one prefixed candidate is added.
            if (isPressed && isDark) {

                potentialResNames.add(prefix + baseResName + "_pressed_dark")
            }
            if (isPressed && !isDark) {

                potentialResNames.add(prefix + baseResName + "_pressed")
            }
            if (!isPressed && isDark) {

                potentialResNames.add(prefix + baseResName + "_dark")
            }
            if (!isPressed && !isDark) {

                potentialResNames.add(prefix + baseResName)
            }
        }

        // 🔹 3. 没有前缀或前缀资源未找到时，使用基础名
        if (isPressed && isDark) {

            // Plain base name, tried after the prefixed one. With no prefix set, this is the only
            // candidate.
            potentialResNames.add(baseResName + "_pressed_dark")
        }
        if (isPressed && !isDark) {

            potentialResNames.add(baseResName + "_pressed")
        }
        if (!isPressed && isDark) {

            potentialResNames.add(baseResName + "_dark")
        }
        if (!isPressed && !isDark) {

            potentialResNames.add(baseResName)
        }

        // 🔹 4. 查找资源 ID
        var finalResId = 0
        Log.d("TextKeyboard", "  Trying potential names: " + potentialResNames)
        // A lookup that throws is logged and the next candidate is tried, so one bad name does not
        // end the search.
        for (name in potentialResNames) {
            try {
                val id = res.getIdentifier(name, "drawable", packageName)
                Log.v(
                    "TextKeyboard",
                    "    Trying name: '" + name + "' -> ID: " + id
                ) // 使用 verbose 日志看尝试过程
                if (id != 0) {
                    finalResId = id
                    Log.d(
                        "TextKeyboard",
                        "    Found ID: " + finalResId + " for name: '" + name + "'"
                    )
                    break // 找到第一个匹配项就停止
                }
            } catch (e: Exception) {
                Log.e("TextKeyboard", "    Error finding resource for name: '" + name + "'", e)
            }
        }

        // 🔹 5. 加载资源为 Drawable
        if (finalResId != 0) {
            // An id that resolves can still fail to load. That case also returns null; it does not
            // go on to a later candidate.
            try {
                val drawable = ContextCompat.getDrawable(context, finalResId)
                return drawable
            } catch (e: Resources.NotFoundException) {
                Log.w(
                    "TextKeyboard",
                    "Drawable not found for ID: " + finalResId + ", derived from base: " + baseResName
                )
                return null
            }
        } else {
            Log.w(
                "TextKeyboard",
                "Drawable resource NOT FOUND for base name: '" + baseResName + "' with prefix '" + prefix + "' and state (pressed=" + isPressed + ", dark=" + isDark + "). Checked: " + potentialResNames
            )
            return null
        }
    }

    /**
     * Rasterises a drawable to ARGB_8888 at its intrinsic size. A BitmapDrawable's bitmap is
     * copied, not returned, so the result can be changed without touching the drawable's own
     * bitmap. Other drawables with no intrinsic size, such as a ColorDrawable reporting -1, give
     * null.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            val bitmapDrawable = drawable
            if (bitmapDrawable.bitmap != null) {
                // Return a copy in a known format to avoid issues
                return bitmapDrawable.bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }
        }

        // 确保图片有有效尺寸
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            Log.w(
                "TextKeyboard",
                "drawableToBitmap: Drawable has invalid dimensions (" + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + ")"
            )
            return null
        }

        // 创建一个新的bitmap并绘制drawable
        val bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds must cover the whole new bitmap; otherwise the drawable paints into whatever
        // bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * 对位图做水平加垂直两遍的盒式模糊。
     */
    private fun applyBoxBlur(source: Bitmap?, radius: Int): Bitmap? {
        // Two-pass box blur with a sliding window. Each output pixel is the truncated average of
        // 2·radius+1 samples, first along its row and then along its column; coordinates past an
        // edge are clamped to the edge pixel. A radius below 1 returns an unblurred mutable copy,
        // and an empty bitmap returns null.
        if (source == null) return null
        // 使用 Bitmap 的 config，如果为 null 则使用默认 ARGB_8888
        val sourceConfig = source.config ?: Bitmap.Config.ARGB_8888
        if (radius < 1) {
            return source.copy(sourceConfig, true) // 半径无效，返回源图的可变副本
        }
        val width = source.width
        val height = source.height

        // 如果原始图像宽度或高度为0，则返回null
        if (width <= 0 || height <= 0) return null

        val blurredBitmap = source.copy(sourceConfig, true) // 创建可变的bitmap
        val pixels = IntArray(width * height)
        blurredBitmap.getPixels(pixels, 0, width, 0, 0, width, height) // 获取像素数据

        val blurredPixels = IntArray(width * height)
        // Example: radius 2 gives a 5-sample window, and each channel sum is divided by 5,
        // dropping the remainder.
        val kernelSize = radius * 2 + 1

        // 通道累加值
        var sumAlpha: Int
        var sumRed: Int
        var sumGreen: Int
        var sumBlue: Int
        // 用于存储顶点或底点像素索引的变量
        var leftPixelIndex: Int
        var rightPixelIndex: Int
        var topPixelIndex: Int
        var bottomPixelIndex: Int
        var pixelColor: Int // 用于存储从pixels数组中获取的单个像素颜色


        // 水平模糊
        for (y in 0 until height) {
            // The sums restart for each row, so rows never mix during the horizontal pass.
            sumAlpha = 0
            sumRed = 0
            sumGreen = 0
            sumBlue = 0
            // 累加左侧核心像素和边界像素的颜色值
            for (x in -radius..radius) {
                // Fills the window for x = 0. Positions -radius to -1 clamp to column 0, so with
                // radius 2 the first pixel is counted three times, plus columns 1 and 2.
                val currentX = Math.min(width - 1, Math.max(0, x)) // 边界检查
                pixelColor = pixels[y * width + currentX]
                sumAlpha += Color.alpha(pixelColor)
                sumRed += Color.red(pixelColor)
                sumGreen += Color.green(pixelColor)
                sumBlue += Color.blue(pixelColor)
            }
            // Writes the average for x, then slides the window one column right: column x - radius
            // leaves and column x + radius + 1 enters, both clamped to the row.
            for (x in 0 until width) {
                // 将计算出的平均颜色应用于当前像素
                blurredPixels[y * width + x] = Color.argb(
                    sumAlpha / kernelSize,
                    sumRed / kernelSize,
                    sumGreen / kernelSize,
                    sumBlue / kernelSize
                )

                // 从累加和中剔除最左侧的像素，并加入新的最右侧像素
                // 添加安全检查，防止因意外尺寸问题导致索引越界
                leftPixelIndex = y * width + Math.max(0, x - radius)
                rightPixelIndex = y * width + Math.min(width - 1, x + radius + 1)

                // 确保索引有效后再访问 pixels 数组
                if (rightPixelIndex < pixels.size) { // 检查右侧索引是否有效
                    val leftColor = pixels[leftPixelIndex]
                    val rightColor = pixels[rightPixelIndex]

                    sumAlpha = sumAlpha - Color.alpha(leftColor) + Color.alpha(rightColor)
                    sumRed = sumRed - Color.red(leftColor) + Color.red(rightColor)
                    sumGreen = sumGreen - Color.green(leftColor) + Color.green(rightColor)
                    sumBlue = sumBlue - Color.blue(leftColor) + Color.blue(rightColor)
                }
            }
        }

        // 垂直模糊
        for (x in 0 until width) {
            // The vertical pass reads the horizontal result from blurredPixels and writes into
            // pixels. The two arrays swap roles, so no third buffer is needed.
            sumAlpha = 0
            sumRed = 0
            sumGreen = 0
            sumBlue = 0
            // 累加顶部核心像素和边界像素的颜色值
            for (y in -radius..radius) {
                val currentY = Math.min(height - 1, Math.max(0, y)) // 边界检查
                pixelColor = blurredPixels[currentY * width + x]
                sumAlpha += Color.alpha(pixelColor)
                sumRed += Color.red(pixelColor)
                sumGreen += Color.green(pixelColor)
                sumBlue += Color.blue(pixelColor)
            }
            for (y in 0 until height) {
                // 将计算出的平均颜色应用于当前像素
                pixels[y * width + x] = Color.argb(
                    sumAlpha / kernelSize,
                    sumRed / kernelSize,
                    sumGreen / kernelSize,
                    sumBlue / kernelSize
                )

                // 从累加和中剔除最顶部的像素，并加入新的底部像素
                // 添加安全检查，防止因意外尺寸问题导致索引越界
                topPixelIndex = Math.max(0, y - radius) * width + x
                // The row index is clamped to the last row, so the bottom edge repeats the way the
                // left and right edges do.
                bottomPixelIndex = Math.min(height - 1, y + radius + 1) * width + x

                // 确保索引有效后再访问 blurredPixels 数组
                if (bottomPixelIndex < blurredPixels.size) { // 检查底部索引是否有效
                    val topColor = blurredPixels[topPixelIndex]
                    val bottomColor = blurredPixels[bottomPixelIndex]

                    sumAlpha = sumAlpha - Color.alpha(topColor) + Color.alpha(bottomColor)
                    sumRed = sumRed - Color.red(topColor) + Color.red(bottomColor)
                    sumGreen = sumGreen - Color.green(topColor) + Color.green(bottomColor)
                    sumBlue = sumBlue - Color.blue(topColor) + Color.blue(bottomColor)
                }
            }
        }
        // pixels now holds the result of both passes and overwrites the copy made at the start.
        blurredBitmap.setPixels(pixels, 0, width, 0, 0, width, height) // 将模糊后的像素设置到新的bitmap
        return blurredBitmap
    }

    /**
     * Refreshes the cached border, radius and theme together with the layout, since the previous
     * keyboard may have been drawn under other settings.
     */
    override fun setSoftKeyboard(softSkb: SoftKeyboard) {
        super.setSoftKeyboard(softSkb)
        isKeyBorder = ThemeManager.prefs.keyBorder.value
        keyRadius = ThemeManager.prefs.keyRadius.value
        mActiveTheme = ThemeManager.getActiveTheme()
        mPaint.color = mActiveTheme.keyTextColor
        val key2 = softSkb.getKeyByCode(KeyEvent.KEYCODE_2)
        // The nine-key test looks at the key with KEYCODE_2. A label longer than one character,
        // such as ABC, marks a nine-key layout; a label of 2, or no such key, marks QWERTY. The
        // flag selects the background mapping and the press-scaling rule in drawSoftKey.
        isT9Layout = (key2 != null && key2.getKeyLabel().length > 1)
        // 标记键盘需要重绘
        mKeyboardChanged = true
        // requestLayout lets onMeasure pick up the environment's sizes. mKeyboardChanged makes the
        // next onBufferDraw rebuild the whole bitmap.
        invalidateView()
    }

    /**
     * Only ACTION_DOWN starts effects, once per touch; move and release events go straight to the
     * base class. The effects start before super handles the same event.
     */
    override fun onTouchEvent(me: MotionEvent): Boolean {
        if (me.action == MotionEvent.ACTION_DOWN) {
            val x = me.x.toInt()
            val y = me.y.toInt()
            // getKeyIndices gives the key under the point, or null. Touches outside any key start
            // no effect but are still passed to super.
            val key = getKeyIndices(x, y)
            if (key != null) {
                if (key.keyCode == KeyEvent.KEYCODE_2 || key.keyCode == KeyEvent.KEYCODE_APOSTROPHE) {
                    // 检查按键是否有关联的 WebP 资源 ID，并且动画当前没有播放
                    if (key.getTag() is Int && !mAnimationRunning) {
                        // Only one animation runs at a time. A press while one is playing is
                        // ignored, not queued.
                        startWebpAnimation(key)
                    }
                }

                // 添加掉落元素效果
                if (isFallingEffectEnabled) {
                    // The sprite appears at the exact touch position, not at the key centre.
                    createFallingElementAt(me.x, me.y)
                }
            }
        }
        // Important: Call super LAST after your logic
        return super.onTouchEvent(me)
    }

    /**
     * Reads the key's Int tag as a drawable resource id. The running flag and key code are set
     * before loading, and the failure paths below reset them. Only an AnimatedImageDrawable is
     * played; anything else is logged and the flag is cleared.
     */
    private fun startWebpAnimation(key: SoftKey) {
        if (mAnimationRunning) return

        // **1. 获取 WebP 资源 ID**
        val webpResId = key.getTag() as? Int
        if (webpResId != null) {
            mAnimatingKeyCode = key.keyCode
            mAnimationRunning = true

            // context!! throws on a null context; the catch below then resets all three animation
            // fields.
            try {
                // **2. 加载 WebP Drawable**
                // 需要确保 WebP 文件在 res/drawable 或其他标准目录中
                val drawable = ContextCompat.getDrawable(context!!, webpResId)
                if (drawable is AnimatedImageDrawable) {
                    mWebpDrawable = drawable
                    mWebpDrawable?.setCallback(this) // 设置回调以接收重绘通知

                    // **3. 计算 WebP 的目标绘制区域**
                    val webpSize = 100 // 定义你希望 WebP 在按键上显示的大小
                    // The frame is a fixed 100 px square centred on the key. Example: a key at
                    // left 10, top 20, 120 wide and 90 high gives the rect (20, 15, 120, 115),
                    // which sticks out 5 px above and below the key.
                    val keyWidth = key.width()
                    val keyHeight = key.height()
                    val left = key.mLeft + (keyWidth - webpSize) / 2
                    val top = key.mTop + (keyHeight - webpSize) / 2
                    mWebpRect.set(left, top, left + webpSize, top + webpSize)

                    Log.d(
                        "TextKeyboard",
                        "开始播放 " + key.keyCode + " 动画, 尺寸: " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()
                    )
                    // The stop time is fixed by ANIMATION_DURATION, whatever the image's own
                    // length. When the view has no handler, nothing is posted, and the animation
                    // ends only when stopWebpAnimation runs from detach or closing.
                    mWebpDrawable?.start() // 开始播放动画

                    // **4. 设置动画结束回调**
                    // 使用Handler在主线程延迟后执行停止操作
                    handler?.postDelayed({ stopWebpAnimation() }, ANIMATION_DURATION)


                    // **5. 触发重绘以显示第一帧**
                    invalidateKey(key)
                } else {
                    // Clears the flag so a later press can try again.
                    mAnimationRunning = false
                    Log.e(
                        "TextKeyboard",
                        "资源 ID " + webpResId + " 不是动态 WebP 格式 (KeyCode: " + key.keyCode + ")"
                    )
                }
            } catch (e: Exception) {
                Log.e(
                    "TextKeyboard",
                    "播放 WebP 动画失败 (KeyCode: " + key.keyCode + ")",
                    e
                ) // Log the full stack trace
                // Full reset, so onDraw and invalidateDrawable no longer treat any key as
                // animating.
                mAnimationRunning = false
                mWebpDrawable = null
                mAnimatingKeyCode = -1
            }
        }
    }

    /**
     * Also works when nothing is playing, since every step accepts a null drawable. It runs from
     * the delayed post, from detach and from closing.
     */
    private fun stopWebpAnimation() {
        mWebpDrawable?.stop() // 停止动画播放

        // After the reset below, the code would be -1, which updateStates also uses to look up a
        // key, so the lookup has to happen first.
        val animatingKeyInstance =  mSoftKeyboard?.getKeyByCode(mAnimatingKeyCode) // Get key instance before resetting code

        mWebpDrawable = null
        mAnimationRunning = false
        mAnimatingKeyCode = -1


        // Redraws only the key's area when the key is found. With no keyboard or key, the whole
        // view is invalidated; either way the next draw no longer shows the frame.
        animatingKeyInstance?.let {
            invalidateKey(it)
        } ?: invalidate()
    }

    /**
     * Pushes the mode switcher's current states into the toggle keys. Enter shows state 4 while
     * the service is adding phrases, and the switcher's enter state otherwise. Returns early when
     * the keyboard or the key is missing. mService is asserted non-null.
     */
    fun updateStates() {
        if (InputModeSwitcherManager.isEnglish) {
            val toggleEnter = mSoftKeyboard?.getKeyByCode(KeyEvent.KEYCODE_ENTER) as SoftKeyToggle? ?: return
            toggleEnter.enableToggleState(if (!mService!!.isAddPhrases) InputModeSwitcherManager.mToggleStates.mStateEnter else 4)
            // Shift键
            val toggleSym = mSoftKeyboard?.getKeyByCode(-1) as SoftKeyToggle? ?: return
            val nStateId = InputModeSwitcherManager.mToggleStates.charCase
            val isAlphaFirst = AppPrefs.getInstance().input.abcSearchEnglishCell.getValue()
            // Maps the case state into the range that matches the preference. With alpha-first on,
            // states 0–2 become 3–5 (1 becomes 4); with it off, states 3–5 become 0–2 (4 becomes
            // 1). Any other state passes through unchanged.
            toggleSym.enableToggleState(if (isAlphaFirst && nStateId in 0..2) nStateId + 3 else if (!isAlphaFirst && nStateId in 3..5) nStateId - 3 else nStateId)
            // English mode redraws the whole view, because the case state also selects every
            // letter key's background name.
            invalidateView()
        } else {
            val toggleEnter = mSoftKeyboard?.getKeyByCode(KeyEvent.KEYCODE_ENTER) as SoftKeyToggle? ?: return
            // Outside English, only the Enter key is redrawn, and only when enableToggleState
            // returns true.
            if (toggleEnter.enableToggleState(if (!mService!!.isAddPhrases) InputModeSwitcherManager.mToggleStates.mStateEnter else 4)) {
                invalidateKey(toggleEnter)
            }
        }
    }

    /**
     * 设置键盘主题。当键盘主题更改时调用此方法。
     * @param theme 当前激活的主题。
     */
    open fun setTheme(theme: Theme) {
        // Unlike the theme listener, this also reruns initFallingElementEffect, which reads the
        // skin prefix. A skin change therefore reaches the sprite effect through this path.
        isKeyBorder = ThemeManager.prefs.keyBorder.value
        keyRadius = ThemeManager.prefs.keyRadius.value
        mActiveTheme = theme
        mPaint.color = mActiveTheme.keyTextColor
        // 应用新主题时更新键盘背景
        updateKeyboardBackground()
        // 重新初始化掉落元素效果
        initFallingElementEffect()
        invalidateView() // 请求重新测量和绘制
    }

    /**
     * 重写 onMeasure 方法，测量键盘尺寸。
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored. The size is the environment's keyboard size plus padding,
        // or 0 × 0 until a keyboard is set.
        var width = 0
        var height = 0
        if (mSoftKeyboard != null) {
            width = EnvironmentSingleton.getInstance().skbWidth + paddingLeft + paddingRight
            height =
                EnvironmentSingleton.getInstance().skbHeight + paddingTop + paddingBottom
        }
        setMeasuredDimension(width, height)
    }

    /**
     * 请求重新布局并重绘所有按键。
     */
    private fun invalidateView() {
        // requestLayout re-runs onMeasure, and invalidateAllKeys from the base view marks every
        // key for the next buffer redraw.
        requestLayout()
        invalidateAllKeys()
    }

    /**
     * 重写 onSizeChanged 方法，当视图尺寸改变时丢弃 Bitmap 缓存。
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Dropping the bitmap forces onDraw to call onBufferDraw, which allocates a new one at the
        // new size.
        mBuffer = null
    }

    /**
     * 重写 onDraw 方法，绘制键盘。
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The buffer is redrawn only when needed; otherwise the cached bitmap is reused. A tick of
        // the WebP or sprite loop then costs one bitmap blit plus the overlays.
        if (mDrawPending || mBuffer == null || mKeyboardChanged) {
            onBufferDraw(null) // 如果有待处理的绘制或需要重绘，则更新 Bitmap 缓存
        }

        // The buffer is non-null here because onBufferDraw creates it whenever it is null, at
        // least 1 × 1 pixel, before any early return.
        canvas.drawBitmap(mBuffer!!, 0f, 0f, null)
        
        // 绘制按键上正在播放的 WebP 动画
        mWebpDrawable?.let {
            // The bounds are reapplied on every frame because the drawable and the rect are stored
            // separately.
            it.bounds = mWebpRect
            it.draw(canvas)
        }

        // 绘制掉落元素（在键盘内容之上）
        drawFallingElements(canvas)
    }

    /**
     * 在 Bitmap 缓存上绘制键盘按键。
     * @param invalidatedKey 需要重绘的特定按键，如果为 null 则重绘所有按键。
     */
    override fun onBufferDraw(invalidatedKey: SoftKey?) {
        // A missing buffer or a changed keyboard forces a full redraw. The bitmap is only
        // reallocated when its size differs from the view; otherwise the old one is reused and
        // cleared below.
        if (mBuffer == null || mKeyboardChanged) {
            if (mBuffer == null || mBuffer!!.width != width || mBuffer!!.height != height) {
                // At least 1 pixel in each direction, because createBitmap rejects zero sizes,
                // which occur before the first layout.
                val width = max(1.0, getWidth().toDouble()).toInt()
                val height = max(1.0, getHeight().toDouble()).toInt()
                mBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                mCanvas = Canvas(mBuffer!!)
            }
            invalidateAllKeys() // 标记所有按键需要重绘
            // Cleared before the keyboard null check, so even a call with no keyboard consumes the
            // flag.
            mKeyboardChanged = false
        }
        // With no keyboard set, the method returns here and leaves mDrawPending and mDirtyRect as
        // they were, so the next onDraw calls it again.
        val keyboard = mSoftKeyboard ?: return
        val canvas = mCanvas!!
        // save and restoreToCount in finally keep the dirty-rect clip from carrying over to later
        // draws on the same canvas, even if drawing throws.
        val checkpoint = canvas.save()
        try {
            mCanvas?.clipRect(mDirtyRect) // 只在需要重绘的区域进行绘制
            val clip = Rect(0, 0, 0, 0) // 用于获取当前画布的裁剪区域
            // Single-key mode needs the whole clip to lie inside the invalidated key. Example: key
            // (0, 0, 100, 80) with a clip equal to that rect draws only that key. If the dirty
            // rect also spans a neighbour, every key is drawn, each still limited by the clip.
            val clipRegionEnabled = invalidatedKey != null && mCanvas!!.getClipBounds(clip)
                    // 判断是否只重绘单个按键
                    && (invalidatedKey!!.mLeft <= clip.left) && (invalidatedKey.mTop <= clip.top)
                    && (invalidatedKey.mRight >= clip.right) && (invalidatedKey.mBottom >= clip.bottom)

            // 清除画布，准备绘制
            mCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // 绘制整体键盘背景
            if (mKeyboardBackground != null) {
                // The background is drawn across the full canvas, but only pixels inside the clip
                // change, so partial redraws stay consistent with the rest of the bitmap.
                mKeyboardBackground?.setBounds(0, 0, canvas.width, canvas.height)
                mKeyboardBackground?.draw(canvas)
            }

            val env = EnvironmentSingleton.getInstance()
            // Text sizes are read again on every buffer redraw, so a changed environment takes
            // effect without a new keyboard.
            mNormalKeyTextSize = env.keyTextSize
            mNormalKeyTextSizeSmall = env.keyTextSmallSize

            val keyXMargin = keyboard.keyXMargin
            val keyYMargin = keyboard.keyYMargin

            // 循环绘制键盘中的每一行按键
            for (softKeys in keyboard.mKeyRows) {
                // 循环绘制每一行中的每一个按键
                for (key in softKeys) {
                    // 如果不是单个按键重绘或者当前按键是目标按键
                    if (!clipRegionEnabled || invalidatedKey == key) {
                        // Keys are drawn row by row in list order. A pressed key that is drawn
                        // enlarged can overlap neighbours drawn before it, but it is covered by
                        // neighbours drawn after it.
                        drawSoftKey(canvas, key, keyXMargin, keyYMargin) // 绘制按键
                    }
                }
            }

            mCanvas!!
        } finally {
            canvas.restoreToCount(checkpoint)
        }
        // Reset only after a completed draw. An exception in the try skips these lines and leaves
        // the redraw pending.
        mDrawPending = false // 重置待绘制标志
        mDirtyRect.setEmpty() // 清空脏区域
    }

    /**
     * 绘制单个按键的方法
     *
     * @param canvas    画布对象，用于绘制按键
     * @param key       当前要绘制的按键对象
     * @param keyXMargin  按键之间的水平间距
     * @param keyYMargin  按键之间的垂直间距
     */
    private fun drawSoftKey(
        canvas: Canvas,
        key: SoftKey,
        keyXMargin: Int,
        keyYMargin: Int
    ) {
        // The background is drawn first, then the icon. The key's code or label selects a base
        // resource name, getDynamicDrawable adds the skin and state, and pressed letter and number
        // keys are drawn enlarged around their centre.
        val isEnter = key.keyCode == KeyEvent.KEYCODE_ENTER // 特殊色 确认
        val isApos = key.keyCode == KeyEvent.KEYCODE_APOSTROPHE // 特殊色 分词
        // Key code -18 is also drawn as pressed while the service reports a selection, so its look
        // follows the selection and not the finger.
        val pressed =
            key.pressed || (mService?.hasSelection == true && key.keyCode == -18) // 选区模式
        // A number key needs both an Int tag and a single-digit label. onTouchEvent reads the same
        // Int tag as the WebP resource id.
        val isNumKey = key.getTag() is Int && key.keyLabel.length == 1 && key.keyLabel[0].isDigit()
        val noKeyIcon = isT9Layout && (
                key.keyCode == KeyEvent.KEYCODE_DEL ||
                        key.keyCode == KeyEvent.KEYCODE_ENTER ||
                        key.keyCode == KeyEvent.KEYCODE_CLEAR ||
                        key.keyCode == KeyEvent.KEYCODE_AT
                )
        val hideSymIcon = key.keyCode != -3 &&
                key.keyCode != -2 &&
                key.keyCode != KeyEvent.KEYCODE_SPACE &&
                key.keyCode != -5

        // 计算按键的绘制边界
        val keyRect = Rect(
            key.mLeft,
            key.mTop,
            key.mRight,
            key.mBottom
        )

        var keyBackground: Drawable?

        try {
            // 获取按键的标签
            val keyLabel = key.keyLabel
            var baseDrawable: String? = null

            // 按键背景资源名选择
            var useToggle = false

            // Each QWERTY letter label maps to one name, and the case comes from the switcher, not
            // from the label. Example: label A or a with upper case on gives
            // qwerty_a_upper_background.
            if (!isT9Layout && keyLabel.length == 1 && keyLabel[0].isLetter()) {
                // 快速路径：qwerty键盘的字母键
                val letterLower = keyLabel.lowercase(Locale.ROOT)
                val isUpperCase = InputModeSwitcherManager.isEnglishUpperCase
                // 统一使用qwerty_字母_background/upper的格式，如_c_background, _c_upper_background
                baseDrawable = if (isUpperCase) "qwerty_${letterLower}_upper_background" else "qwerty_${letterLower}_background"
            } else if (isNumKey) {
                // Builds the full state-suffixed name up front. Example: prefix skin3_, key 5,
                // pressed and dark gives skin3_bg_t9_number_5_pressed_dark. With no prefix,
                // pressed gives bg_t9_number_5_pressed, and there is no dark form.
                val prefix: String? = AppPrefs.getInstance().internal.activeSkinPrefix.getValue()
                
                val numKey = key.keyLabel // 1-9
                
                if (prefix.isNullOrEmpty()) {
                    baseDrawable = "bg_t9_number_" + numKey
                    if (pressed) baseDrawable = baseDrawable + "_pressed"
                } else {
                    // 已有前缀时，进行字符串拼接
                    baseDrawable = prefix + "bg_t9_number_" + numKey
                    
                    val isDark = ThemeManager.getActiveTheme().isDark
                    
                    // 应用状态后缀
                    if (pressed) {
                        baseDrawable = if (isDark) baseDrawable + "_pressed_dark" else baseDrawable + "_pressed"
                    } else if (isDark) {
                        baseDrawable = baseDrawable + "_dark"
                    }
                }
                
                // 获取背景drawable
                val drawable = getDynamicDrawable(baseDrawable, false)
                // That lookup only checks whether the full name exists; its drawable is discarded.
                // On a miss, the base is reset to a suffix-free name, and the call after this
                // block adds the state from pressed.
                if (drawable == null) {
                    // 回退到标准背景
                    val fallbackBaseDrawable = if (!prefix.isNullOrEmpty()) {
                        prefix + "bg_t9_number_" + numKey
                    } else {
                        "number_" + numKey + "_background"
                    }
                    
                    // 仅在初次加载失败时应用pressed状态（由下方统一加载时传入）
                    baseDrawable = fallbackBaseDrawable
                }
            } else {
                // 获取当前按键的功能代码（例如: KEYCODE_DEL）
                val keyCode = key.keyCode

                // Nine-key and QWERTY layouts use different base names for most function keys.
                // Unmapped codes give null, and such a key draws no background.
                if (isT9Layout) {
                    // 九宫格按键的背景映射
                    baseDrawable = when (keyCode) {
                        KeyEvent.KEYCODE_DEL -> "delete_key_background"                // 退格键
                        KeyEvent.KEYCODE_ENTER -> "enter_key_background"               // 确认键
                        KeyEvent.KEYCODE_AT -> "at_key_background"                     // @键
                        -2 -> "cn_en_switch_key_background"        // 中英切换
                        -3 -> "t9_symbol_switch_key_background"    // 符号切换
                        -5 -> "number_switch_key_background"      // 数字切换
                        -1 -> {                                    // Shift键
                            // skin2_ has a single shift name and leaves case to the pressed flag.
                            // Other skins choose the upper or lower base name by case.
                            val prefix: String? = AppPrefs.getInstance().internal.activeSkinPrefix.getValue()
                            if (prefix == "skin2_") {
                                // skin2皮肤的shift键直接使用单一资源
                                "shift_key_background"
                            } else {
                                // 其他皮肤根据大小写状态使用不同资源
                                if (InputModeSwitcherManager.isEnglishUpperCase) {
                                    "shift_key_upper_background"
                                } else {
                                    "shift_key_background"
                                }
                            }
                        }
                        KeyEvent.KEYCODE_CLEAR -> "delete_clear_reinput_key_background" // 重输键
                        KeyEvent.KEYCODE_SPACE -> "space_key_background"                // 空格键
                        KeyEvent.KEYCODE_APOSTROPHE -> "t9_key_1_background"            // 分词键
                        KeyEvent.KEYCODE_1 -> "t9_key_1_background"                     // 1键
                        KeyEvent.KEYCODE_2 -> "t9_key_2_background"                     // 2键
                        KeyEvent.KEYCODE_3 -> "t9_key_3_background"                     // 3键
                        KeyEvent.KEYCODE_4 -> "t9_key_4_background"                     // 4键
                        KeyEvent.KEYCODE_5 -> "t9_key_5_background"                     // 5键
                        KeyEvent.KEYCODE_6 -> "t9_key_6_background"                    // 6键
                        KeyEvent.KEYCODE_7 -> "t9_key_7_background"                    // 7键
                        KeyEvent.KEYCODE_8 -> "t9_key_8_background"                    // 8键
                        KeyEvent.KEYCODE_9 -> "t9_key_9_background"                    // 9键
                        else -> null
                    }
                } else {
                    // QWERTY 键盘按键背景映射
                    baseDrawable = when (keyCode) {
                        KeyEvent.KEYCODE_DEL -> "qwerty_delete_key_background"                // 退格键
                        KeyEvent.KEYCODE_ENTER -> "qwerty_enter_key_background"               // 确认键
                        KeyEvent.KEYCODE_AT -> "at_key_background"                     // @键
                        -1 -> {                               // Shift键
                        // 检查当前皮肤
                            val prefix: String? = AppPrefs.getInstance().internal.activeSkinPrefix.getValue()
                            if (prefix == "skin2_") {
                                // skin2皮肤的shift键直接使用单一资源
                                "shift_key_background"
                            } else {
                                // 其他皮肤根据大小写状态使用不同资源
                                if (InputModeSwitcherManager.isEnglishUpperCase) {
                                    "shift_key_upper_background"
                                } else {
                                    "shift_key_background"
                                }
                            }
                        }
                        -3 -> "qwerty_symbol_switch_key_background" // 符号切换
                        -5 -> "qwerty_number_switch_key_background"   // 数字切换
                        KeyEvent.KEYCODE_APOSTROPHE -> "qwerty_word_segment_key_background"     // 分词
                        -2 -> "qwerty_cn_en_switch_key_background"      // 中/英
                        KeyEvent.KEYCODE_CLEAR -> "delete_clear_reinput_key_background" // 重输键
                        KeyEvent.KEYCODE_SPACE -> "qwerty_space_key_background"                 // 空格键
                        -13 -> if (InputModeSwitcherManager.isChinese) "qwerty_comma_key_background" else null   // 逗号键
                        -14 -> "qwerty_period_key_background"   // 点号键
                        KeyEvent.KEYCODE_1 -> "t9_key_1_background"
                        KeyEvent.KEYCODE_2 -> "t9_key_2_background"
                        KeyEvent.KEYCODE_3 -> "t9_key_3_background"
                        KeyEvent.KEYCODE_4 -> "t9_key_4_background"
                        KeyEvent.KEYCODE_5 -> "t9_key_5_background"
                        KeyEvent.KEYCODE_6 -> "t9_key_6_background"
                        KeyEvent.KEYCODE_7 -> "t9_key_7_background"
                        KeyEvent.KEYCODE_8 -> "t9_key_8_background"
                        KeyEvent.KEYCODE_9 -> "t9_key_9_background"
                        else -> null
                    }
                }
                // Shift is the only toggle key here. Its pressed suffix follows upper case rather
                // than the touch, so the lit look stays after the finger lifts.
                useToggle = keyCode == -1
            }

            // Example: QWERTY shift on skin3_ with upper case on and no touch tries
            // skin3_shift_key_upper_background_pressed, then shift_key_upper_background_pressed.
            val isPressed = if (useToggle) InputModeSwitcherManager.isEnglishUpperCase else pressed
            keyBackground = getDynamicDrawable(baseDrawable, isPressed)
        } catch (e: Resources.NotFoundException) {
            //  对于异常情况，
            Log.e("TextKeyboard", "Background resource not found for keycode: " + key.keyCode, e)
            // 只为异常情况提供基本兜底
            keyBackground = ColorDrawable(Color.GRAY)
        } catch (e: Exception) {
            // Any other failure paints a dark grey block so the key stays visible. Resource misses
            // inside getDynamicDrawable are caught there and return null instead.
            Log.e("TextKeyboard", "Error loading background for keycode: " + key.keyCode, e)
            keyBackground = ColorDrawable(Color.DKGRAY)
        }

        // 应用检测到的背景Drawable到画布
        if (keyBackground != null) {
            // 为特定按键设置特殊缩放比例
            val skinPrefix = SkinManager.getActiveSkinPrefix()

            // 判断是否应用缩放效果的逻辑
            val shouldScale = if (pressed) {
                // Scaling applies only while pressed. On nine-key layouts it covers KEYCODE_1 to
                // KEYCODE_9 and number keys; on QWERTY it covers KEYCODE_A to KEYCODE_Z and number
                // keys.
                if (isT9Layout) {
                    // T9键盘：数字键(KEYCODE_1到KEYCODE_9)和数字行按键应用缩放
                    (key.keyCode >= KeyEvent.KEYCODE_1 && key.keyCode <= KeyEvent.KEYCODE_9) || isNumKey
                } else {
                    // 字母键盘：字母键(29-54)和数字行按键应用缩放
                    // KEYCODE_A = 29, KEYCODE_Z = 54
                    (key.keyCode >= 29 && key.keyCode <= 54) || isNumKey
                }
            } else false
            
            // Example: a 100 × 80 key at (0, 0) under skin2_ becomes 110 × 88, giving the rect
            // (-5, -4, 105, 84) around the same centre.
            val scaleFactor = if (shouldScale) {
                // 根据不同皮肤类型设置不同的缩放系数
                when (skinPrefix) {
                    "skin3_" -> 1.15f      // skin3皮肤使用更大的缩放系数15%
                    "skin2_" -> 1.10f      // skin2皮肤缩放10%
                    else -> 1.08f         // 其他皮肤使用标准的缩放范围
                }
            } else {
                1.0f  // 不缩放
            }

            // 应用缩放效果到绘制区域
            val scaledKeyRect = if (shouldScale) {
                val centerX = keyRect.centerX()
                val centerY = keyRect.centerY()
                val scaledWidth = keyRect.width() * scaleFactor
                val scaledHeight = keyRect.height() * scaleFactor
                Rect(
                    (centerX - scaledWidth / 2).toInt(),
                    (centerY - scaledHeight / 2).toInt(),
                    (centerX + scaledWidth / 2).toInt(),
                    (centerY + scaledHeight / 2).toInt()
                )
            } else {
                // Unscaled keys draw exactly into the key bounds.
                keyRect
            }

            // 使用缩放后的区域设置背景边界
            keyBackground.setBounds(scaledKeyRect)
            // Drawn straight onto the buffer canvas. Keys with no resolvable background leave the
            // cleared area or the whole-keyboard background showing.
            keyBackground.draw(canvas)
        }

        // In English mode the label is lower-cased when the switcher says lower case, or when it
        // says upper case and candidates are showing. Otherwise the stored label is used.
        val label = if (mService != null && InputModeSwitcherManager.isEnglish) {
            val isLower = InputModeSwitcherManager.isEnglishLower
            // 利用短路求值优化判断逻辑顺序
            if (isLower || (InputModeSwitcherManager.isEnglishUpperCase && !DecodingInfo.isCandidatesListEmpty)) {
                key.keyLabel.lowercase(Locale.ROOT)
            } else {
                key.keyLabel
            }
        } else {
            key.keyLabel
        }

        // 提前获取一次labelSmall值，避免重复调用getter
        val labelSmall = key.getmKeyLabelSmall()

        // 预先获取可能使用到的所有键盘标签信息，避免在条件分支中重复调用
        val keyMnemonic = key.keyMnemonic
        // hasCustomIcon, computed next, is true for keys with a customBackground. It is also true
        // for A–Z keys whose icon differs from the entry keyIconRecords holds under Objects.hash
        // of code and state id.
        val keyIcon = key.keyIcon
        
        // 预先计算条件判断，缓存结果
        val hasCustomIcon = key.customBackground != null ||
                (key.keyCode >= KeyEvent.KEYCODE_A && key.keyCode <= KeyEvent.KEYCODE_Z &&
                        keyIcon != keyIconRecords[Objects.hash(key.keyCode, key.stateId)])
        // An empty label lifts the label checks for Enter and apostrophe, so those keys then show
        // their icon.
        val hasKeyLabel = label.isNotEmpty()

        val offsetLabel = key.height() / 4.0f
        val isNum = label.length == 1 && label[0].isDigit()

        // 长按符号
        if ((!isT9Layout || isNum) && keyboardSymbol) {
            TextUtils.isEmpty(labelSmall)
        }
        // 助记符 1-9键
        if ((!isT9Layout || isNum) && keyboardMnemonic) {
            TextUtils.isEmpty(keyMnemonic)
        }

        // 确认键、分词键在有标签时不绘制图标；删除、空格、中英切换和Shift键不绘制图标
        if (keyIcon != null &&
            !(isEnter && hasKeyLabel) &&
            !(isApos && hasKeyLabel) &&
            key.keyCode != KeyEvent.KEYCODE_DEL &&
            key.keyCode != KeyEvent.KEYCODE_SPACE &&
            key.keyCode != -2 &&
            key.keyCode != -1
        ) {
            // An icon is drawn for any key that has one, except Enter and apostrophe when they
            // carry a label, and DEL, SPACE, -2 and -1, which never get one here.
            val abcIconColor = key.keyCode == KeyEvent.KEYCODE_2 && key.customBackground != null
            // 获取原始尺寸并更新边界
            val originalWidth = keyIcon.intrinsicWidth
            val originalHeight = keyIcon.intrinsicHeight

            // 确保图标不会大于按键
            var scaledWidth = originalWidth
            var scaledHeight = originalHeight

            // 如果原始尺寸太大，按比例缩小
            while (key.width() < scaledWidth || key.height() < scaledHeight) {
                // Halves both sides until the icon fits, keeping its aspect ratio. Example: a 200
                // × 100 icon on an 80 × 60 key becomes 100 × 50, then 50 × 25.
                scaledWidth /= 2
                scaledHeight /= 2
            }

            // 计算图标居中时的边距
            val left: Int
            val right: Int
            val top: Int
            val bottom: Int

            // 水平位置
            left = (key.width() - scaledWidth) / 2
            // right takes the odd pixel left over by integer division, so left plus icon plus
            // right equals the key width. Example: key 81 wide, icon 50: left 15, right 16.
            right = key.width() - scaledWidth - left

            // 垂直位置
            top = (key.height() - scaledHeight) / 2
            bottom = key.height() - scaledHeight - top

            // The theme tint applies only to stock icons, with Enter using the accent colour.
            // Custom icons have their tint list cleared so they keep their own colours.
            if (!hasCustomIcon) {
                keyIcon.setTint(if (isEnter) mActiveTheme.accentKeyTextColor else mActiveTheme.keyTextColor)
            } else {
                keyIcon.setTintList(null)
                keyIcon.setTintMode(PorterDuff.Mode.SRC_OVER)
            }
            // Equivalent to mLeft + left through mLeft + left + scaledWidth, because key.width()
            // spans mLeft to mRight; the same holds vertically.
            keyIcon.setBounds(key.mLeft + left, key.mTop + top, key.mRight - right, key.mBottom - bottom)
            keyIcon.draw(canvas)
        } else if (hasKeyLabel &&
            !(isEnter && label == "完成") &&
            key.keyCode != KeyEvent.KEYCODE_DEL &&
            key.keyCode != KeyEvent.KEYCODE_SPACE &&
            key.keyCode != -2 &&
            key.keyCode != -1 &&
            (!isT9Layout || isNum)
        ) {
        }
    }

    /**
     * 重写 invalidateDrawable 方法，处理 Drawable 动画重绘通知。
     */
    override fun invalidateDrawable(who: Drawable) {
        // WebP frames redraw only the animating key's area, or the whole view if that key is gone.
        // Any other drawable is passed to the base View.
        if (who === mWebpDrawable) {
            val key = mSoftKeyboard?.getKeyByCode(mAnimatingKeyCode)
            key?.let { invalidateKey(it) } ?: invalidate()
        } else {
            super.invalidateDrawable(who)
        }
    }

    /**
     * 重写 scheduleDrawable 方法，计划执行 Drawable 动画任务。
     */
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // Passing the drawable as the token lets unscheduleDrawable remove exactly its callbacks.
        // With no handler, the frame callback is not posted.
        val handler = handler
        handler?.postAtTime(what, who, `when`)
    }

    /**
     * 重写 unscheduleDrawable 方法，取消 Drawable 动画任务。
     */
    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        val handler = handler
        handler?.removeCallbacks(what, who)
    }

    /**
     * 重写 onAttachedToWindow 方法，当视图附加到窗口时注册主题变更监听器。
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pairs with the removal in onDetachedFromWindow, so a detached view receives no theme
        // changes.
        ThemeManager.addOnChangedListener(themeChangeListener)
    }

    /**
     * 重写 onDetachedFromWindow 方法，当视图从窗口分离时取消注册主题变更监听器并清理资源。
     */
    override fun onDetachedFromWindow() {
        // Runs the same cleanup as closing and then calls closing. closing also drops the bitmap,
        // so a reattached view rebuilds it in onDraw.
        super.onDetachedFromWindow()
        ThemeManager.removeOnChangedListener(themeChangeListener)

        stopWebpAnimation()
        fallingElements.clear()
        fallingElementDrawables.clear()
        // Turning the flag off ends the 16 ms loop on its next tick.
        isFallingEffectEnabled = false
        closing()
    }

    /**
     * 键盘关闭时调用，用于清理资源
     */
    override fun closing() {
        super.closing()

        stopWebpAnimation()
        fallingElements.clear()
        fallingElementDrawables.clear()
        isFallingEffectEnabled = false

        // Dropping the buffer and canvas releases the bitmap. onDraw recreates both through
        // onBufferDraw before it next blits.
        mBuffer = null
        mCanvas = null
    }

    /**
     * 加载skin4皮肤的资源
     * @param context 上下文
     * @param baseResName 基础资源名
     * @param isPressed 是否是按下状态
     * @param isDark 是否是深色模式
     * @return 加载的drawable
     */
    private fun loadSkin4Resource(
        context: Context,
        baseResName: String,
        isPressed: Boolean,
        isDark: Boolean
    ): Drawable? {
        // 构建资源名称
        var resourceName = baseResName

        // 添加后缀
        if (isPressed && isDark) {
            // Same suffix order as the generic search in getDynamicDrawable: _pressed_dark,
            // _pressed, _dark or nothing. No skin prefix is added to the name.
            resourceName += "_pressed_dark"
        } else if (isPressed && !isDark) {
            resourceName += "_pressed"
        } else if (!isPressed && isDark) {
            resourceName += "_dark"
        }

        // 1. 首先尝试从缓存获取
        val cachedDrawable: Drawable? = OSSImageLoader.getKeyboardResourceSync(resourceName)
        // A cache hit returns at once and starts no load.
        if (cachedDrawable != null) {
            return cachedDrawable
        }

        // 2. 如果缓存中没有，异步加载
        Log.d("TextKeyboard", "开始从OSS异步加载资源: " + resourceName)

        // 尝试查找本地占位图
        var placeholderDrawable: Drawable? = null
        // Holds one name for the current state. The loop below tries it and keeps the drawable if
        // the name resolves.
        val placeholderResNames: MutableList<String?> = ArrayList<String?>()

        if (isPressed && isDark) {
            placeholderResNames.add("key_background_pressed_dark")
        } else if (isPressed && !isDark) {
            placeholderResNames.add("key_background_pressed")
        } else if (!isPressed && isDark) {
            placeholderResNames.add("key_background_dark")
        } else {
            placeholderResNames.add("key_background")
        }


        // 使用占位图
        for (placeholderName in placeholderResNames) {
            try {
                val resId = context.getResources().getIdentifier(
                    placeholderName, "drawable",
                    context.getPackageName()
                )
                if (resId != 0) {
                    placeholderDrawable = ContextCompat.getDrawable(context, resId)
                    break
                }
            } catch (e: Exception) {
                // 忽略错误，继续尝试下一个
            }
        }

        // 启动OSS加载
        OSSImageLoader.loadKeyboardResource(context, resourceName) { loadedDrawable ->
            if (loadedDrawable != null) {
                // The loaded drawable is not kept here. The redraw sets mKeyboardChanged, so the
                // whole bitmap is rebuilt and the next lookup asks the cache again.
                Log.d("TextKeyboard", "OSS资源加载成功: " + resourceName)
                // 触发重绘
                val mainHandler = Handler(Looper.getMainLooper())
                // Posted to the main looper, so the view state changes on the UI thread whatever
                // thread the loader calls back on.
                mainHandler.post(Runnable {
                    mKeyboardChanged = true
                    invalidate()
                })
            } else {
                Log.e("TextKeyboard", "OSS资源加载失败: " + resourceName)
            }
        }

        // Null when no placeholder exists; the key then draws without a background until the load
        // completes.
        return placeholderDrawable
    }

    /**
     * 根据当前皮肤更新键盘背景
     */
    private fun updateKeyboardBackground() {
        val context = context ?: return

        // 获取当前皮肤
        val prefix: String? = AppPrefs.getInstance().internal.activeSkinPrefix.getValue()
        // Uses mActiveTheme's dark flag, so the theme must be set first, as init, setTheme and the
        // listener all do.
        val isDark = mActiveTheme.isDark

        Log.d("TextKeyboard", "更新键盘背景 - 当前皮肤前缀: " + prefix + ", 暗色模式: " + isDark)

        // 对于skin4，使用本地资源作为整体键盘背景
        if (prefix == "skin4_") {
            // 构建本地资源名
            val bgResName = if (isDark) "skin4_keyboard_background_dark" else "skin4_keyboard_background"

            try {
                // 尝试加载本地资源
                val resourceId = context.getResources().getIdentifier(
                    bgResName,
                    "drawable", context.getPackageName()
                )

                Log.d(
                    "TextKeyboard", "尝试加载本地skin4键盘背景: " + bgResName + ", resourceId: " + resourceId
                )

                // A missing or failing resource leaves the field null, so onBufferDraw draws only
                // the key backgrounds.
                if (resourceId != 0) {
                    mKeyboardBackground = ContextCompat.getDrawable(context, resourceId)
                    Log.d(
                        "TextKeyboard", "已从本地加载skin4键盘背景: " + bgResName + ", 是否成功: " + (mKeyboardBackground != null)
                    )
                } else {
                    // 如果本地资源不存在，则不使用整体背景
                    Log.w("TextKeyboard", "未找到本地skin4键盘背景资源: " + bgResName)
                    mKeyboardBackground = null
                }
            } catch (e: Exception) {
                Log.e("TextKeyboard", "加载本地skin4键盘背景失败: " + bgResName, e)
                mKeyboardBackground = null
            }
        } else {
            // 对于其他皮肤，不使用整体键盘背景，每个按键使用独立的背景
            Log.d("TextKeyboard", "当前皮肤不是skin4，不使用整体背景")
            mKeyboardBackground = null
        }
    }

    /**
     * 初始化掉落元素效果
     */
    private fun initFallingElementEffect() {
        // 确定当前是否是skin4皮肤
        val prefix: String? = AppPrefs.getInstance().internal.activeSkinPrefix.getValue()
        // This first value is only the skin check; it is replaced below by whether any image
        // loaded.
        isFallingEffectEnabled = prefix == "skin4_"

        // 清除旧的掉落元素图片资源
        fallingElementDrawables.clear()

        // Other skins keep an empty image list and start no loop.
        if (!isFallingEffectEnabled) return

        var loadedCount = 0
        // One slot per number from 1 to FALLING_ELEMENT_COUNT: the numbered image, otherwise the
        // shared skin4_falling_element image, otherwise null. A sprite's index therefore stays
        // tied to its number.
        for (i in 1..FALLING_ELEMENT_COUNT) {
            try {
                // 尝试加载多个掉落元素图片，如skin4_falling_element_1, skin4_falling_element_2等
                val resourceId = context.getResources().getIdentifier(
                    "skin4_falling_element_" + i,
                    "drawable", context.getPackageName()
                )
                if (resourceId != 0) {
                    val drawable = ContextCompat.getDrawable(context, resourceId)
                    fallingElementDrawables.add(drawable)
                    loadedCount++
                    Log.d("TextKeyboard", "掉落元素图片 " + i + " 加载成功")
                } else {
                    // 如果找不到编号图片，尝试默认图片
                    val defaultResourceId =
                        context.getResources().getIdentifier(
                            "skin4_falling_element", "drawable",
                            context.getPackageName()
                        )
                    if (defaultResourceId != 0) {
                        val drawable = ContextCompat.getDrawable(context, defaultResourceId)
                        fallingElementDrawables.add(drawable)
                        loadedCount++
                        Log.d("TextKeyboard", "掉落元素通用图片作为元素 " + i + " 加载成功")
                    } else {
                        fallingElementDrawables.add(null)
                        Log.e("TextKeyboard", "掉落元素图片 " + i + " 找不到资源")
                    }
                }
            } catch (e: Exception) {
                Log.e("TextKeyboard", "加载掉落元素图片 " + i + " 失败", e)
                fallingElementDrawables.add(null)
            }
        }

        // 只有当至少加载了一张图片时才启用效果
        isFallingEffectEnabled = loadedCount > 0
        if (isFallingEffectEnabled) {
            Log.d("TextKeyboard", "成功加载 " + loadedCount + " 张掉落元素图片")
            // 启动动画循环
            startFallingAnimationTimer()
        } else {
            Log.e("TextKeyboard", "没有加载到任何掉落元素图片，效果已禁用")
        }
    }

    /**
     * 在指定位置触摸时生成掉落元素
     */
    private fun createFallingElementAt(x: Float, y: Float) {
        // Adds one sprite per call, that is, per touch-down. Dropping the oldest one first keeps
        // the list at MAX_FALLING_ELEMENTS or fewer.
        if (!isFallingEffectEnabled || fallingElementDrawables.isEmpty()) return

        // 移除旧的掉落元素以保持在最大数量限制内
        if (fallingElements.size >= MAX_FALLING_ELEMENTS && !fallingElements.isEmpty()) {
            fallingElements.removeAt(0) // 移除最早的元素
        }

        // 生成掉落元素
        for (i in 0..0) {
            // 随机选择一个掉落元素图片
            val validDrawables = ArrayList<Int>()
            // Only non-null slots are eligible, so a failed image is never picked.
            for (j in fallingElementDrawables.indices) {
                if (fallingElementDrawables.get(j) != null) {
                    validDrawables.add(j)
                }
            }
            if (validDrawables.isEmpty()) return

            val randomIndex: Int =
                validDrawables.get(random.nextInt(validDrawables.size))

            // 在触摸位置的小范围内随机偏移，使效果更自然
            val touchVariation = 10f // 随机偏移的总范围
            // Offsets fall in [-5, 5) px around the touch point on each axis.
            val xOffset = random.nextFloat() * touchVariation - touchVariation / 2
            val yOffset = random.nextFloat() * touchVariation - touchVariation / 2

            // 随机大小在指定范围内
            val size = ELEMENT_SIZE_MIN + random.nextFloat() * (ELEMENT_SIZE_MAX - ELEMENT_SIZE_MIN)
            // 添加向上的初始速度，在范围内随机
            val initialVelocity = -(INITIAL_UPWARD_VELOCITY_MIN + random.nextFloat() * (INITIAL_UPWARD_VELOCITY_MAX - INITIAL_UPWARD_VELOCITY_MIN))
            // 随机水平漂移
            val horizontalDrift = -HORIZONTAL_DRIFT_MAX + random.nextFloat() * HORIZONTAL_DRIFT_MAX * 2
            // 随机初始旋转
            val rotation = random.nextFloat() * 360f
            // 随机旋转速度
            val rotationSpeed = -ROTATION_SPEED_MAX + random.nextFloat() * ROTATION_SPEED_MAX * 2

            // 创建新的掉落元素
            val element = FallingElement(
                x + xOffset, y + yOffset, size,
                initialVelocity, horizontalDrift, rotation, rotationSpeed, randomIndex
            )
            // Example: a vertical speed of -8 with gravity 0.6 rises about 49 px over 13 ticks
            // before it falls. A 48 px sprite is removed once y passes the view height plus 48.
            fallingElements.add(element)
        }
    }

    /**
     * 绘制掉落元素
     */
    private fun drawFallingElements(canvas: Canvas) {
        // Sprites are drawn over the buffer and the WebP frame in list order, oldest first.
        if (!isFallingEffectEnabled || fallingElements.isEmpty() || fallingElementDrawables.isEmpty()) {
            return
        }

        for (element in fallingElements) {
            // getOrNull covers indices left over from a replaced image list. A sprite whose slot
            // is missing or null is skipped, not removed.
            val drawable = fallingElementDrawables.getOrNull(element.drawableIndex) ?: continue

            canvas.save()
            // Translating to the sprite centre and using bounds centred on the origin makes rotate
            // spin the image about its own centre.
            canvas.translate(element.x, element.y)
            canvas.rotate(element.rotation)

            val halfSize = element.size / 2
            val bounds =
                Rect(
                    (-halfSize).toInt(), (-halfSize).toInt(), halfSize.toInt(), halfSize.toInt()
                )

            drawable.bounds = bounds
            drawable.draw(canvas)

            canvas.restore()
        }
    }

    /**
     * 更新所有掉落元素的状态
     */
    private fun updateFallingElements() {
        // Advances each sprite one tick and removes those past the bottom. Sprites drifting off
        // the sides stay until they also pass the bottom.
        if (!isFallingEffectEnabled) return

        val iterator = fallingElements.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            element.update()

            // 如果元素已经超出边界，从列表中移除
            if (element.isOutOfBounds) {
                iterator.remove()
            }
        }

        // Invalidates on every tick while the effect is on, even with no sprites, so onDraw runs
        // at the loop rate.
        invalidate() // 请求重绘
    }

    /**
     * 设置自定义掉落元素图片
     * @param resourceIds 图片资源ID列表
     */
    fun setFallingElementResources(resourceIds: List<Int>) {
        // An empty list is ignored, leaving the current images and state unchanged.
        if (resourceIds.isEmpty()) {
            return
        }

        // 清除旧的图片资源
        fallingElementDrawables.clear()

        // 加载新的图片资源
        var loadedCount = 0
        // Zero ids and failed loads still add a null slot, so a position in resourceIds matches
        // drawableIndex.
        for (id in resourceIds) {
            try {
                if (id != 0) {
                    val drawable = ContextCompat.getDrawable(context, id)
                    if (drawable != null) {
                        fallingElementDrawables.add(drawable)
                        loadedCount++
                    } else {
                        fallingElementDrawables.add(null)
                    }
                } else {
                    fallingElementDrawables.add(null)
                }
            } catch (e: Exception) {
                Log.e("TextKeyboard", "设置自定义掉落元素图片失败: resourceId=" + id, e)
                fallingElementDrawables.add(null)
            }
        }

        // This sets the flag only and starts no loop. The loop comes from initFallingElementEffect
        // or setFallingElementEnabled.
        isFallingEffectEnabled = loadedCount > 0
        if (isFallingEffectEnabled) {
            Log.d(
                "TextKeyboard", "自定义掉落元素图片设置成功: 加载了 " + loadedCount + " 张图片"
            )
        } else {
            Log.e("TextKeyboard", "自定义掉落元素图片设置失败: 没有加载到任何有效图片")
        }
    }

    /**
     * inner, so isOutOfBounds reads the view's current height. update changes the fields in place
     * each tick; velocityX and rotationSpeed never change after creation.
     */
    private inner class FallingElement(
        var x: Float,
        var y: Float,
        var size: Float,
        var velocityY: Float,
        var velocityX: Float,
        var rotation: Float,
        var rotationSpeed: Float,
        var drawableIndex: Int
    ) {
        /**
         * 更新元素位置、旋转等状态
         */
        fun update() {
            // 更新垂直速度（重力加速）
            velocityY += GRAVITY
            // Gravity is added before the move, so the first tick already travels the initial
            // speed plus 0.6.
            y += velocityY

            // 更新水平位置
            x += velocityX

            // 更新旋转
            rotation += rotationSpeed
        }

        /**
         * 检查元素是否已超出视图底部
         */
        val isOutOfBounds: Boolean
            get() = y > height + size
    }

    /**
     * Reposts itself every 16 ms on the main looper. It stops once the effect is off (another
     * skin, detach, closing) or a newer loop has started, so only one loop runs.
     */
    private fun startFallingAnimationTimer() {
        // Each call creates its own Handler on the main looper, so an older loop's posts are never
        // removed. Those loops end only through the identity check in run.
        val handler = Handler(Looper.getMainLooper())
        val runnable: Runnable = object : Runnable {
            override fun run() {
                if (fallingAnimationRunnable !== this || !isFallingEffectEnabled) return
                updateFallingElements()
                // 每16毫秒更新一次（约60fps）
                handler.postDelayed(this, 16)
            }
        }
        fallingAnimationRunnable = runnable
        handler.post(runnable)
    }

    /**
     * 设置是否启用掉落元素效果
     */
    fun setFallingElementEnabled(enabled: Boolean) {
        // Enabling requires loaded images. A call that matches the current state does nothing.
        if (enabled && !isFallingEffectEnabled && !fallingElementDrawables.isEmpty()) {
            isFallingEffectEnabled = true
            startFallingAnimationTimer() // 开始动画循环
            Log.d("TextKeyboard", "掉落元素效果已启用")
        } else if (!enabled && isFallingEffectEnabled) {
            isFallingEffectEnabled = false
            // Disabling clears the sprites at once and redraws. The running loop sees the flag and
            // stops on its next tick.
            fallingElements.clear() // 清空当前显示的元素
            invalidate() // 请求重绘
            Log.d("TextKeyboard", "掉落元素效果已禁用")
        }
    }
}
