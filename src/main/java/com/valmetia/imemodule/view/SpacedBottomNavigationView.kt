/*
 * Stretches a Material bottom navigation bar's items to equal widths with side spacing, gives them
 * one icon size and one-line labels, sets vertical padding, and adds a bottom margin equal to the
 * navigation bar inset. The constructor reads the spacing attribute and guesses the navigation bar
 * from a system dimension. It then registers an insets listener and posts a first adjustment pass.
 * adjustItemSpacing and adjustItemLayout always run as a pair: after init, after an insets pass
 * with a bottom inset, and when onLayout reports changed bounds. hasNavigationBar and
 * navigationBarHeight are shared state, written by detection and insets and read by the layout
 * pass.
 */
package com.valmetia.imemodule.view

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmetia.imemodule.R

/**
 * The caller's context is wrapped in R.style.Theme_MaterialComponentsCompat before it reaches the
 * superclass, so the view inflates with that theme whatever the host's theme is.
 */
class SpacedBottomNavigationView @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : BottomNavigationView(
    ContextThemeWrapper(context, R.style.Theme_MaterialComponentsCompat),
    attrs,
    defStyleAttr
) {
    /**
     * Pixel margin on each side of the menu view; adjustItemSpacing subtracts it twice from the
     * width before dividing among items.
     */
    private var navigationSpacing: Int = 0
    /**
     * detectNavigationBar sets this from the resource height, and the insets listener can only set
     * it to true.
     */
    private var hasNavigationBar: Boolean = false
    private var navigationBarHeight: Int = 0

    init {
        try {
            // When attrs is null the typed array holds no values, so the
            // bottom_nav_horizontal_padding fallback applies.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomBottomNavigationView)
            navigationSpacing = typedArray.getDimensionPixelSize(
                R.styleable.CustomBottomNavigationView_navigationSpacing,
                resources.getDimensionPixelSize(R.dimen.bottom_nav_horizontal_padding)
            )
            // Recycled only after the dimension is read; reading afterwards would be invalid.
            typedArray.recycle()

            // Remove shadows/elevation
            this.elevation = 0f
            
            // Try to detect if we have a navigation bar
            detectNavigationBar()
            
            // 设置窗口内边距监听器
            setupWindowInsetsListener()
            
            // 在布局完成后调整项目间距
            post {
                // Posted because width and menu children are not yet set during construction; with
                // width 0 the item widths would come out negative.
                adjustItemSpacing()
                adjustItemLayout()
            }
        } catch (e: Exception) {
            Log.e("SpacedBottomNavView", "Error initializing view", e)
        }
    }
    
    // 尝试检测是否有虚拟按键（导航栏）
    private fun detectNavigationBar() {
        try {
            // This is only a first guess from a system resource; the insets listener overwrites
            // both fields once a real bottom inset arrives.
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId)
                hasNavigationBar = navigationBarHeight > 0
                Log.d("SpacedBottomNavView", "Navigation bar detected, height: $navigationBarHeight")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e("SpacedBottomNavView", "Error detecting navigation bar", e)
        }
    }
    
    // 监听底部导航的窗口内边距变化
    private fun setupWindowInsetsListener() {
        // Bound to this view itself; onAttachedToWindow separately installs a listener on the root
        // view.
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            if (navigationBars.bottom > 0) {
                hasNavigationBar = true
                navigationBarHeight = navigationBars.bottom
                Log.d("SpacedBottomNavView", "Navigation insets detected: $navigationBarHeight")
                
                // 应用额外的底部边距，确保导航栏与底部有足够的间距
                val params = layoutParams as? ViewGroup.MarginLayoutParams
                if (params != null) {
                    // 添加底部边距，与底部导航栏高度相同
                    params.bottomMargin = navigationBarHeight
                    // Reassigning layoutParams requests a new layout, so the margin takes effect.
                    layoutParams = params
                    
                    Log.d("SpacedBottomNavView", "Added bottom margin: $navigationBarHeight")
                }
                
                // 重新调整布局
                post {
                    // Posted so the passes run after the layout that the margin change requested.
                    adjustItemSpacing()
                    adjustItemLayout()
                }
            }
            // Insets are returned unconsumed; with a zero bottom inset the fields keep their
            // earlier values.
            insets
        }
    }
    
    private fun adjustItemSpacing() {
        try {
            // The menu is expected as the first child; otherwise the pass returns silently.
            val menuView = getChildAt(0) as? BottomNavigationMenuView ?: return
            
            val count = menuView.childCount
            // With zero or one item nothing is resized and no edge margins are set.
            if (count <= 1) return
            
            // Calculate total width and desired item width
            val totalWidth = width
            // Example: width 1080, spacing 24 and 4 items give (1080 - 48) / 4 = 258 px each;
            // integer division can leave up to count - 1 pixels unused.
            val itemWidth = (totalWidth - (navigationSpacing * 2)) / count
            
            Log.d("SpacedBottomNavView", 
                "Adjusting items. Total width: $totalWidth, Item count: $count, " +
                "Item width: $itemWidth"
            )
            
            // Adjust each item's width
            for (i in 0 until count) {
                val item = menuView.getChildAt(i)
                val layoutParams = item.layoutParams
                layoutParams.width = itemWidth
                item.layoutParams = layoutParams
            }
            
            // Add margins to the menu view for edge spacing
            val params = menuView.layoutParams as ViewGroup.MarginLayoutParams
            // The margins equal the spacing subtracted above, so items plus margins fill the
            // width. The cast is unchecked, and a ClassCastException falls to the catch below.
            params.setMargins(navigationSpacing, 0, navigationSpacing, 0)
            menuView.layoutParams = params
        } catch (e: Exception) {
            Log.e("SpacedBottomNavView", "Error adjusting item spacing", e)
        }
    }
    
    // 调整导航项目的内边距、图标尺寸和文字样式
    private fun adjustItemLayout() {
        try {
            val menuView = getChildAt(0) as? BottomNavigationMenuView ?: return
            // 读取导航高度、图标尺寸和字体大小（转换为不含密度的数值）
            val desiredHeight = resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
            val iconSize = resources.getDimensionPixelSize(R.dimen.bottom_nav_icon_size)
            // The pixel size is divided by density so that setTextSize with SP reapplies density
            // and the user's font scale.
            val desiredTextSize = resources.getDimension(R.dimen.bottom_nav_text_size) / resources.displayMetrics.density

            // 为有导航栏的设备增加顶部内边距，避免内容紧贴导航栏
            val topPaddingExtra = if (hasNavigationBar) 4.dp else 0

            Log.d("SpacedBottomNavView", 
                "Adjusting layout. Nav height: $desiredHeight, " +
                "Icon size: $iconSize, " +
                "Has nav bar: $hasNavigationBar, " +
                "Top padding: $topPaddingExtra"
            )
            
            // 遍历所有项目
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as? BottomNavigationItemView ?: continue
                
                // 强制调整每个项目的上下内边距
                val layoutMargin = desiredHeight / 10
                val bottomOffset = desiredHeight / 16
                // 增加顶部内边距，避免内容紧贴顶部
                item.setPadding(item.paddingLeft, layoutMargin + topPaddingExtra, item.paddingRight, bottomOffset)
                
                // 查找图标和文本视图
                var iconView: ImageView? = null
                var textView: TextView? = null

                // Only direct children are searched, and the last ImageView or TextView found
                // wins.
                for (j in 0 until item.childCount) {
                    val child = item.getChildAt(j)
                    if (child is ImageView) {
                        iconView = child
                    } else if (child is TextView) {
                        textView = child
                    }
                }
                
                // 强制设置尺寸为正方形，统一图标大小
                if (iconView != null) {
                    val layoutParams = iconView.layoutParams
                    layoutParams.width = iconSize
                    layoutParams.height = iconSize
                    iconView.layoutParams = layoutParams
                    // FIT_CENTER keeps the icon's aspect ratio inside the square.
                    iconView.scaleType = ImageView.ScaleType.FIT_CENTER
                }
                
                // 处理文本标签 - 强制设置字体大小
                if (textView != null) {
                    // 使用sp单位统一字体大小
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredTextSize)
                    
                    // 调整文本与图标的距离
                    val textLayoutParams = textView.layoutParams
                    // The top margin is applied only when the params support margins, but they are
                    // reassigned either way to request layout.
                    if (textLayoutParams is ViewGroup.MarginLayoutParams) {
                        textLayoutParams.topMargin = desiredHeight / 20
                    }
                    textView.layoutParams = textLayoutParams
                    
                    // 文本单行显示，超出部分以省略号结尾
                    textView.maxLines = 1
                    textView.ellipsize = TextUtils.TruncateAt.END
                }
            }
            
            // 强制调整菜单视图的布局参数
            val layoutParams = menuView.layoutParams
            // MATCH_PARENT lets the menu take the bar's full height, which the padding below then
            // divides.
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            menuView.layoutParams = layoutParams
            
            // 有导航栏时减少底部内边距，无导航栏时顶部和底部内边距对称
            val topPadding = if (hasNavigationBar) {
                // Example: with a navigation bar and a 160 px height, top padding is 32 and bottom
                // padding is 16.
                desiredHeight / 5
            } else {
                (desiredHeight - menuView.measuredHeight) / 2
            }
            val bottomPadding = if (hasNavigationBar) {
                topPadding / 2  // 减半底部内边距
            } else {
                topPadding
            }
            // Non-positive results leave the menu's existing padding untouched.
            if (topPadding > 0) {
                menuView.setPadding(menuView.paddingLeft, topPadding, menuView.paddingRight, bottomPadding)
            }
        } catch (e: Exception) {
            Log.e("SpacedBottomNavView", "Error adjusting item layout", e)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        try {
            // super runs first so the menu and items are laid out before they are adjusted.
            super.onLayout(changed, left, top, right, bottom)
            if (changed) {
                // changed is true only when this view's bounds moved, so the relayout these calls
                // request does not re-run them unless the size changes.
                adjustItemSpacing()
                adjustItemLayout()
            }
        } catch (e: Exception) {
            Log.e("SpacedBottomNavView", "Error in onLayout", e)
        }
    }

    // Extension property to convert dp to pixels
    private val Int.dp: Int
        get() = (this * context.resources.displayMetrics.density).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        try {
            // 尝试从根视图获取窗口内边距信息
            val rootView = rootView as? ViewGroup
            if (rootView != null) {
                // This replaces any listener the root view already had; it only sets the margin
                // and does not update the shared fields or rerun the passes.
                ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
                    val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    if (navigationBars.bottom > 0) {
                        Log.d("SpacedBottomNavView", "Root Navigation insets detected: ${navigationBars.bottom}")
                        
                        // 应用额外的底部边距，确保导航栏与底部有足够的间距
                        val params = layoutParams as? ViewGroup.MarginLayoutParams
                        if (params != null) {
                            // 添加底部边距，与底部导航栏高度相同
                            params.bottomMargin = navigationBars.bottom
                            // Reassigning the params requests layout so the root-level inset
                            // margin applies.
                            layoutParams = params
                        }
                    }
                    insets
                }
            }
        } catch (e: Exception) {
            Log.e("SpacedBottomNavView", "Error in onAttachedToWindow", e)
        }
    }
}
