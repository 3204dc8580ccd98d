/*
 * Shows a two-column grid of skin cards built from a fixed in-memory list, then updates each
 * card's purchased flag and usage count through SkinPurchaseManager and SkinUsageManager. Each of
 * those async results is posted to the main thread before the adapter is redrawn. Pull-to-refresh,
 * triggerRefresh, the store-refresh broadcast (registered in onCreate, unregistered in onDestroy)
 * and a successful redemption all go through refreshSkinData, which chains into
 * fetchAndUpdateUsageCounts, where the spinner is stopped. Tapping a card opens SkinPreviewDialog,
 * where applying a skin stores its prefix and reloads the keyboard. The purchase button routes
 * skin1 and skin2 to a redeem-code dialog backed by a Retrofit call. onCreateView must run before
 * onViewCreated, because setupRecyclerView fills skinItems and storeAdapter, which every later
 * callback reads.
 */
package com.valmetia.imemodule.ui.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.StoreAdapter
import com.valmetia.imemodule.entity.SkinItem
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.manager.SkinManager
import com.valmetia.imemodule.manager.SkinPurchaseManager
import com.valmetia.imemodule.manager.SkinUsageManager
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.service.RedeemRequest
import com.valmetia.imemodule.network.service.RedeemResponse
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.dialog.SkinPreviewDialog
import com.valmetia.imemodule.utils.KeyboardLoaderUtil
import com.valmetia.imemodule.utils.SharedPreferencesUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 商店碎片 - 显示皮肤商品列表
 */
class StoreFragment : Fragment() {
    
    /**
     * Assigned in onCreateView; setupRecyclerView later replaces its layout manager and attaches
     * the adapter.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * The spinner is turned on by the broadcast and triggerRefresh, or by the user's pull. It is
     * turned off only by the refresh chain: on a purchase-load failure, on an early bail-out, or
     * at the end of a usage fetch started with isRefreshing set to true.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Async callbacks check ::storeAdapter.isInitialized before touching the UI, because they can
     * arrive before setupRecyclerView has run.
     */
    private lateinit var storeAdapter: StoreAdapter
    /**
     * The same list reference goes to StoreAdapter and to SkinUsageManager. Refreshes change
     * isPurchased on these items in place, so notifyDataSetChanged is enough to redraw them.
     */
    private lateinit var skinItems: List<SkinItem>
    
    // 刷新广播接收器
    private val refreshReceiver = object : BroadcastReceiver() {
        // Relies on swipeRefreshLayout having been assigned by onCreateView. The spinner is
        // switched on by hand because a refresh started from code does not show it the way a pull
        // gesture does.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == SettingsActivity.ACTION_REFRESH_STORE) {
                Log.d("StoreFragment", "收到刷新请求广播")
                // 显示刷新动画并刷新数据
                swipeRefreshLayout.isRefreshing = true
                refreshSkinData()
            }
        }
    }
    
    /**
     * The receiver is registered on the host context here and released in onDestroy, so it stays
     * active for the fragment's whole lifetime, not just while the view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册广播接收器
        val filter = IntentFilter(SettingsActivity.ACTION_REFRESH_STORE)
        // The API 33+ overload takes an export flag. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Before API 33 the two-argument overload has no export flag, so the flag is simply
            // left out there.
            @Suppress("DEPRECATION")
            requireContext().registerReceiver(refreshReceiver, filter)
        }
    }
    
    /**
     * Pairs with the registration in onCreate, using the same requireContext() host.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 取消注册广播接收器
        try {
            // unregisterReceiver throws if the receiver is not registered. The catch logs that
            // case instead of letting it crash teardown.
            requireContext().unregisterReceiver(refreshReceiver)
        } catch (e: Exception) {
            Log.e("StoreFragment", "注销广播接收器失败", e)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 在 onResume 中重新设置标题栏
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.title_store)
    }
    
    /**
     * The view tree is built in code, not from XML: a padded vertical LinearLayout holds a
     * SwipeRefreshLayout, which holds the RecyclerView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 创建布局
        val rootView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // 添加边距
            val padding = (12 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        
        // 添加下拉刷新容器
        swipeRefreshLayout = SwipeRefreshLayout(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // 设置刷新圆圈样式
            setColorSchemeResources(
                R.color.red_400, R.color.red_400, 
                android.R.color.holo_blue_dark, 
                android.R.color.holo_green_dark
            )
        }
        
        // 添加列表视图到下拉刷新容器
        recyclerView = RecyclerView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            clipToPadding = false
            // Two spans means two cards per row. setupRecyclerView later installs another two-span
            // manager, which replaces this one.
            layoutManager = GridLayoutManager(requireContext(), 2) // 每行2个
        }
        
        // The RecyclerView must be the SwipeRefreshLayout's direct child. The pull gesture only
        // starts once that child is scrolled to its top.
        swipeRefreshLayout.addView(recyclerView)
        rootView.addView(swipeRefreshLayout)
        
        return rootView
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 获取屏幕尺寸
        printScreenDimensions()
        
        // Must come before loadPurchasedSkins, which logs and loops over skinItems. Reading that
        // lateinit list before it is assigned would throw.
        setupRecyclerView()
        setupSwipeRefresh()
        
        // 加载已购买的皮肤
        loadPurchasedSkins()
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // 创建示例皮肤数据
        skinItems = listOf(
            SkinItem(
                1,
                getString(R.string.skin_simple),
                listOf(R.drawable.preview_skin_simple, R.drawable.preview_skin_simple_2),
                cardCoverResId = R.drawable.cover_skin_simple,
                skinPrefix = "",
                skinId = "classic01",
                price = 0.0
            ),
            SkinItem(
                2,
                getString(R.string.skin_bee),
                listOf(R.drawable.preview_skin_bee, R.drawable.preview_skin_bee_2),
                cardCoverResId = R.drawable.cover_skin_bee,
                skinPrefix = "skin1_",
                skinId = "skin1",
                price = 9.99,
            ),
            SkinItem(
                3,
                getString(R.string.skin_animal),
                listOf(R.drawable.preview_skin_animal, R.drawable.preview_skin_animal_2),
                cardCoverResId = R.drawable.cover_skin_animal,
                skinPrefix = "skin2_",
                skinId = "skin2",
                price = 12.99,
            ),
            SkinItem(
                4,
                getString(R.string.skin_cat),
                listOf(R.drawable.preview_skin_cat, R.drawable.preview_skin_cat_2),
                cardCoverResId = R.drawable.cover_skin_cat,
                skinPrefix = "skin3_",
                skinId = "skin3",
                price = 2.0,
            ),
            SkinItem(
                5,
                "幸福糖果世界",
                listOf(R.drawable.preview_skin_rabbit, R.drawable.preview_skin_rabbit_2),
                cardCoverResId = R.drawable.cover_skin_rabbit,
                skinPrefix = "skin4_",
                skinId = "skin4",
                price = 19.99,
            ),
        )
        
        // 配置适配器
        storeAdapter = StoreAdapter(skinItems)
        
        // 设置皮肤项点击事件
        storeAdapter.setOnItemClickListener(object : StoreAdapter.OnItemClickListener {
            // Both branches open SkinPreviewDialog with an apply callback. Only unpurchased,
            // non-default items also get onPurchaseClick, which calls purchaseSkin directly. That
            // path skips the confirmation dialog and the redeem-code routing used by the card's
            // purchase button.
            override fun onItemClick(skinItem: SkinItem, position: Int) {
                if (skinItem.isPurchased || skinItem.isDefault) { // 检查是否已购买或者是默认皮肤
                    // 已购买时显示预览对话框
                    SkinPreviewDialog(
                        requireContext(), 
                        skinItem,
                        onApplyClick = { selectedSkin -> applySkin(selectedSkin) }
                    ).show()
                } else {
                    // 未购买时显示购买对话框 - 使用特殊的购买对话框
                    SkinPreviewDialog(
                        requireContext(),
                        skinItem,
                        onApplyClick = { selectedSkin -> applySkin(selectedSkin) },
                        onPurchaseClick = { skinToPurchase -> purchaseSkin(skinToPurchase, position) }
                    ).show()
                }
            }
        })
        
        // 设置购买按钮点击事件
        storeAdapter.setOnPurchaseClickListener(object : StoreAdapter.OnPurchaseClickListener {
            // Routes by skinId string. For example, the cat card ("skin3", price 2.0) gets the
            // confirmation dialog, while the bee card ("skin1") gets the redeem dialog. The redeem
            // dialog does not receive the tapped item: which skin it unlocks is decided later by
            // the skinId in the server's response.
            override fun onPurchaseClick(skinItem: SkinItem, position: Int) {
                // 检查是否需要使用兑换码（皮肤id为skin1或skin2的需要兑换码）
                if (skinItem.skinId == "skin1" || skinItem.skinId == "skin2") {
                    // 显示兑换码输入对话框
                    showRedeemCodeDialog()
                } else {
                    // 其他皮肤直接购买
                    showPurchaseConfirmationDialog(skinItem, position)
                }
            }
        })
        
        // 设置列表
        recyclerView.apply {
            // 设置每行显示两个商品
            layoutManager = GridLayoutManager(context, 2)
            // Attaching the adapter here and then starting the usage fetch means this fetch and
            // the purchase load started from onViewCreated run at the same time. Each one calls
            // notifyDataSetChanged on its own when it finishes.
            adapter = storeAdapter
        }
        
        // 首先获取使用人数
        fetchAndUpdateUsageCounts()
    }
    
    /**
     * 设置下拉刷新功能
     */
    private fun setupSwipeRefresh() {
        // A pull gesture already shows the spinner, so the listener only needs to start the
        // refresh.
        swipeRefreshLayout.setOnRefreshListener {
            Log.d("StoreFragment", "下拉刷新触发，正在刷新皮肤数据...")
            refreshSkinData()
        }
    }
    
    /**
     * 刷新皮肤数据
     */
    private fun refreshSkinData() {
        // 加载已购买皮肤
        SkinPurchaseManager.loadPurchasedSkins(requireContext()) { success ->
            // 安全检查
            if (!isAdded || !::storeAdapter.isInitialized) {
                // Clears the spinner even when bailing out, so a refresh that cannot update the UI
                // does not leave it spinning forever.
                swipeRefreshLayout.isRefreshing = false
                return@loadPurchasedSkins
            }
            
            // 回到UI线程更新界面
            Handler(Looper.getMainLooper()).post {
                // This branch does not notify the adapter itself. The changed purchase flags are
                // redrawn by fetchAndUpdateUsageCounts, which calls notifyDataSetChanged only when
                // the usage fetch succeeds.
                if (success) {
                    Log.d("StoreFragment", "刷新：已购买皮肤加载成功")
                    // 打印加载的皮肤列表详情
                    val purchasedSkins = SkinPurchaseManager.getPurchasedSkins()
                    Log.d("StoreFragment", "刷新：服务器返回的已购买皮肤: ${purchasedSkins.joinToString { "${it.skinId}(ID=${it.id})" }}")
                    
                    // 对每个皮肤项检查购买状态（使用前缀进行比较）
                    for (item in skinItems) {
                        val oldStatus = item.isPurchased
                        // Ownership is matched by the item's skinPrefix, not by its skinId. For
                        // example, the bee card is checked with "skin1_", not "skin1".
                        item.isPurchased = SkinPurchaseManager.isSkinPurchased(item.skinPrefix)
                        
                        // 打印状态变化
                        if (oldStatus != item.isPurchased) {
                            val oldStatusText = if (oldStatus) "已购买" else "未购买"
                            val newStatusText = if (item.isPurchased) "已购买" else "未购买"
                            Log.d("StoreFragment", "刷新：皮肤 ${item.name} 购买状态变化: $oldStatusText -> $newStatusText")
                        }
                    }
                    
                    // 获取皮肤使用人数
                    fetchAndUpdateUsageCounts(isRefreshing = true)
                } else {
                    Log.e("StoreFragment", "刷新：获取已购买皮肤失败")
                    Toast.makeText(requireContext(), 
                        getString(R.string.refresh_skin_status_failed), 
                        Toast.LENGTH_SHORT).show()
                    
                    // 停止刷新动画
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }
    }
    
    /**
     * 加载已购买的皮肤
     */
    private fun loadPurchasedSkins() {
        // This is the startup load: no spinner and no toast. Unlike refreshSkinData, it notifies
        // the adapter directly on success.
        Log.d("StoreFragment", "开始加载已购买皮肤列表...")
        
        // 记录初始状态
        skinItems.forEach { item ->
            Log.d("StoreFragment", "当前状态 - 皮肤: ${item.name}, ID: ${item.id}, API ID: ${item.skinId}, 前缀: ${item.skinPrefix}, 已购买: ${item.isPurchased}")
        }
        
        // 尝试加载已购买皮肤
        SkinPurchaseManager.loadPurchasedSkins(requireContext()) { success ->
            // 安全检查
            if (!isAdded || !::storeAdapter.isInitialized) return@loadPurchasedSkins
            
            // 回到UI线程更新界面
            Handler(Looper.getMainLooper()).post {
                // Runs on the main thread through the posted Runnable, so changing items and
                // calling notifyDataSetChanged here is in step with the RecyclerView.
                if (success) {
                    Log.d("StoreFragment", "已购买皮肤加载成功，更新UI状态...")
                    // 打印加载的皮肤列表详情
                    val purchasedSkins = SkinPurchaseManager.getPurchasedSkins()
                    Log.d("StoreFragment", "服务器返回的已购买皮肤: ${purchasedSkins.joinToString { "${it.skinId}(ID=${it.id})" }}")
                    
                    // 对每个皮肤项检查购买状态（使用前缀进行比较）
                    for (item in skinItems) {
                        val oldStatus = item.isPurchased
                        item.isPurchased = SkinPurchaseManager.isSkinPurchased(item.skinPrefix)
                        
                        // 打印每个皮肤的装配信息和购买状态
                        Log.d("StoreFragment", "皮肤 ${item.name} (ID=${item.id}, API ID=${item.skinId}, 前缀=${item.skinPrefix}) 购买状态: ${if(oldStatus) "已购买" else "未购买"} -> ${if(item.isPurchased) "已购买" else "未购买"}")
                    }
                    
                    // 打印最终的状态
                    Log.d("StoreFragment", "所有皮肤最终状态: ${skinItems.joinToString { "${it.name}(ID=${it.id}, API ID=${it.skinId}, 前缀=${it.skinPrefix}): ${if(it.isPurchased) "已购买" else "未购买"}" }}")
                    
                    // 通知适配器更新UI
                    storeAdapter.notifyDataSetChanged()
                    
                    Log.d("StoreFragment", "已购买皮肤状态已更新并通知适配器")
                } else {
                    // On failure the items keep whatever isPurchased values they already had, and
                    // the user is not told.
                    Log.e("StoreFragment", "获取已购买皮肤失败")
                }
            }
        }
    }
    
    /**
     * 获取并更新皮肤使用人数
     */
    private fun fetchAndUpdateUsageCounts(isRefreshing: Boolean = false) {
        // The whole item list is passed in; the callback reports only one success flag for the
        // batch. The default of isRefreshing = false keeps the startup and applySkin calls silent.
        SkinUsageManager.fetchSkinUsageCounts(skinItems) { success ->
            // 安全检查
            if (!isAdded || !::storeAdapter.isInitialized) {
                // Returns without posting. For a detached fragment, no toast is shown and no
                // redraw happens.
                return@fetchSkinUsageCounts
            }
            
            // 通知适配器更新UI
            Handler(Looper.getMainLooper()).post {
                if (success) {
                    storeAdapter.notifyDataSetChanged()
                    Log.d("StoreFragment", "皮肤使用人数已更新")
                    // A toast appears only for calls chained from refreshSkinData, so background
                    // refreshes after startup or applySkin never show one.
                    if (isRefreshing) {
                        Toast.makeText(requireContext(), getString(R.string.refresh_success), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.e("StoreFragment", "获取皮肤使用人数失败")
                    if (isRefreshing) {
                        Toast.makeText(requireContext(), getString(R.string.refresh_skin_usage_failed), Toast.LENGTH_SHORT).show()
                    }
                }
                
                // 停止刷新动画
                if (isRefreshing) {
                    // The spinner stops whether the fetch succeeded or failed, but only for calls
                    // that belong to a refresh.
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }
    }
    
    /**
     * 显示购买确认对话框
     */
    private fun showPurchaseConfirmationDialog(skinItem: SkinItem, position: Int) {
        // The item's name and its Double price are passed as format arguments to
        // purchase_confirmation. The null negative listener just dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.purchase_skin)
            .setMessage(getString(R.string.purchase_confirmation, skinItem.name, skinItem.price))
            .setPositiveButton(R.string.purchase_confirm) { _, _ ->
                purchaseSkin(skinItem, position)
            }
            .setNegativeButton(R.string.purchase_cancel, null)
            .show()
    }
    
    /**
     * 执行皮肤购买
     */
    private fun purchaseSkin(skinItem: SkinItem, position: Int) {
        // 获取 API 所需的皮肤 ID
        val skinId = skinItem.apiSkinId // 使用 apiSkinId 而不是 id
        // apiSkinId is a separate SkinItem property from both the numeric id and skinId. When it
        // is empty, the method logs, shows purchase_error and returns.
        if (skinId.isEmpty()) {
            Log.e("StoreFragment", "无法获取皮肤ID: ${skinItem.name}")
            Toast.makeText(requireContext(), R.string.purchase_error, Toast.LENGTH_SHORT).show()
            return
        }
    }
    
    /**
     * 应用皮肤
     */
    private fun applySkin(skinItem: SkinItem) {
        // 保存用户选择的皮肤，供键盘加载使用
        SkinManager.setActiveSkin(requireContext(), skinItem.skinPrefix)
        
        // 如果键盘已初始化，可以尝试直接刷新皮肤
        try {
            // setActiveSkin has already stored the prefix by this point. Both caches are cleared
            // before switchKeyboard, so the reload starts from emptied maps. When the keyboard is
            // not initialized, only the stored prefix is changed.
            if (KeyboardManager.getInstance().isInitialized) {
                // 清除旧皮肤
                KeyboardLoaderUtil.getInstance().clearKeyboardMap()
                // 清除键盘缓存
                KeyboardManager.getInstance().clearKeyboard()
                // 重新加载键盘
                KeyboardManager.getInstance().switchKeyboard()
            } else {
                // 如果键盘还未初始化，提示用户下次打开键盘时生效
                Log.d("StoreFragment", "键盘未初始化，皮肤将在下次启动键盘时生效")
            }
        } catch (e: Exception) {
            // Any exception from the reload is logged and swallowed. The stored prefix stays set,
            // and the toast and usage refresh below still run.
            Log.e("StoreFragment", "应用皮肤时出错", e)
        }
        
        // 显示提示信息
        Toast.makeText(
            context,
            getString(R.string.skin_applied, skinItem.name),
            Toast.LENGTH_SHORT
        ).show()
        
        // 应用皮肤后也刷新一次使用人数统计
        fetchAndUpdateUsageCounts(isRefreshing = false)
    }

    /**
     * 手动触发刷新
     */
    fun triggerRefresh() {
        // This is a public entry point. Before onCreateView has assigned swipeRefreshLayout the
        // call does nothing, so it cannot hit an uninitialized lateinit.
        if (::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.isRefreshing = true
            refreshSkinData()
        }
    }

    /**
     * 计算屏幕尺寸
     */
    @Suppress("DEPRECATION")
    private fun printScreenDimensions() {
        // 获取屏幕尺寸
        val displayMetrics = DisplayMetrics()
        // The deprecated defaultDisplay and getMetrics calls explain the suppression. With no
        // attached activity the metrics stay zero, and the divisions below give NaN, which toInt
        // turns into 0.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val density = displayMetrics.density
        
        // 转换为dp单位
        val screenWidthDp = (screenWidth / density).toInt()
        val screenHeightDp = (screenHeight / density).toInt()
    }

    /**
     * 显示兑换码输入对话框
     */
    private fun showRedeemCodeDialog() {
        // 创建对话框布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_redeem_code, null)
        // Both views come from the dialog_redeem_code layout, inflated without a parent so that
        // the AlertDialog can host it.
        val etRedeemCode = dialogView.findViewById<EditText>(R.id.et_redeem_code)
        val tvRedeemResult = dialogView.findViewById<TextView>(R.id.tv_redeem_result)
        
        // 创建对话框
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setPositiveButton("兑换") { _, _ ->
                // 实际处理在对话框显示后设置的点击监听器中进行
            }
            .setNegativeButton("取消", null)
            .create()
        
        // 设置确认按钮点击事件
        dialog.show()
        // The default positive handler always dismisses the dialog, so the button is given a new
        // listener after show(). getButton returns null before show(). With this listener the
        // dialog stays open to show errors inline.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val code = etRedeemCode.text.toString().trim()
            // A blank or whitespace-only code shows a message inline and makes no network call.
            if (code.isEmpty()) {
                tvRedeemResult.text = "请输入兑换码"
                tvRedeemResult.visibility = View.VISIBLE
                return@setOnClickListener
            }
            
            // 验证兑换码
            validateRedeemCode(code, dialog, tvRedeemResult)
        }
    }
    
    /**
     * 验证兑换码
     */
    private fun validateRedeemCode(code: String, dialog: AlertDialog, tvRedeemResult: TextView) {
        // 显示加载中提示
        val progressDialog = AlertDialog.Builder(requireContext())
            .setMessage("正在验证兑换码...")
            .setCancelable(false)
            .create()
        // The progress dialog cannot be cancelled. Both onResponse and onFailure dismiss it, so
        // every outcome of the call closes it.
        progressDialog.show()
        
        // 创建兑换码请求对象
        val request = RedeemRequest(code)
        
        // 打印日志
        Log.d("StoreFragment", "正在验证兑换码: $code")
        
        // 获取认证令牌并更新RetrofitClient
        val authToken = getUserAuthToken()
        // The token is set on the shared RetrofitClient before redeemCodeService is read.
        RetrofitClient.setAuthToken(authToken)
        
        // 使用RetrofitClient创建服务实例
        val redeemCodeService = RetrofitClient.redeemCodeService
        
        // enqueue runs the request in the background. On Android, Retrofit delivers onResponse and
        // onFailure on the main thread, which is why both can touch dialogs and views directly.
        redeemCodeService.redeemCode(request).enqueue(object : Callback<RedeemResponse> {
            override fun onResponse(call: Call<RedeemResponse>, response: Response<RedeemResponse>) {
                progressDialog.dismiss()
                // There are three outcomes: a 2xx with a body is parsed, a 2xx with a null body
                // shows a generic message, and any other status is mapped to a message by code.
                if (response.isSuccessful) {
                    val redeemResponse = response.body()
                    if (redeemResponse != null) {
                        Log.d("StoreFragment", "兑换码验证成功 - 响应: success=${redeemResponse.success}, message=${redeemResponse.message}, skinId=${redeemResponse.skinId}")
                        // A skin is unlocked only when the server sends both skinId and skinName.
                        // Reward details are appended separately, and the success toast is shown
                        // either way.
                        if (redeemResponse.success) {
                            // 兑换成功，根据返回的皮肤ID更新购买状态
                            var successMessage = redeemResponse.message
                            
                            // 如果响应包含皮肤ID，将其添加到已购买皮肤列表
                            if (redeemResponse.skinId != null && redeemResponse.skinName != null) {
                                // The unlocked skin is named in the success toast, after the
                                // server's own message.
                                successMessage += "\n已解锁皮肤: ${redeemResponse.skinName}"
                                
                                // 将对应皮肤设为已购买状态
                                // 根据返回的皮肤ID确定需要更新哪个皮肤
                                when (redeemResponse.skinId) {
                                    // The server ids match the local SkinItem numbers. For
                                    // example, id 3 is the animal card, so "skin2" is added. Each
                                    // branch adds to memory, saves locally, reloads (result only
                                    // logged), then calls refreshSkinData, which loads again and
                                    // clears the spinner. Any other id unlocks nothing here.
                                    2 -> {
                                        // 兑换了蜜蜂皮肤 (id=2)
                                        SkinPurchaseManager.addToPurchasedSkins("skin1")
                                        SkinPurchaseManager.saveLocalPurchasedSkins(requireContext()) // 保存到本地缓存
                                        SkinPurchaseManager.loadPurchasedSkins(requireContext()) { success ->
                                            Log.d("StoreFragment", "兑换码解锁后刷新已购买皮肤列表: $success")
                                        }
                                        // 刷新UI以显示新解锁的皮肤状态
                                        refreshSkinData()
                                    }
                                    3 -> {
                                        // 兑换了动物皮肤 (id=3)
                                        SkinPurchaseManager.addToPurchasedSkins("skin2")
                                        SkinPurchaseManager.saveLocalPurchasedSkins(requireContext()) // 保存到本地缓存
                                        SkinPurchaseManager.loadPurchasedSkins(requireContext()) { success ->
                                            Log.d("StoreFragment", "兑换码解锁后刷新已购买皮肤列表: $success")
                                        }
                                        // 刷新UI以显示新解锁的皮肤状态
                                        refreshSkinData()
                                    }
                                    4 -> {
                                        // 兑换了猫咪皮肤 (id=4)
                                        SkinPurchaseManager.addToPurchasedSkins("skin3")
                                        SkinPurchaseManager.saveLocalPurchasedSkins(requireContext()) // 保存到本地缓存
                                        SkinPurchaseManager.loadPurchasedSkins(requireContext()) { success ->
                                            Log.d("StoreFragment", "兑换码解锁后刷新已购买皮肤列表: $success")
                                        }
                                        // 刷新UI以显示新解锁的皮肤状态
                                        refreshSkinData()
                                    }
                                }
                            }
                            
                            // 显示额外的成功信息
                            if (redeemResponse.rewardType != null && redeemResponse.rewardAmount != null) {
                                // Reward type and amount are appended only when both are present.
                                successMessage += "\n获得" + redeemResponse.rewardType + ": " + redeemResponse.rewardAmount
                            }
                            
                            // Only the success path closes the redeem dialog. Every failure path
                            // leaves it open, with text in tvRedeemResult, so the user can try
                            // again.
                            dialog.dismiss()
                            Toast.makeText(
                                requireContext(),
                                successMessage,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // 显示API返回的错误消息
                            tvRedeemResult.text = redeemResponse.message
                            // The server's own failure message is shown as is, inside the
                            // still-open dialog.
                            tvRedeemResult.visibility = View.VISIBLE
                        }
                    } else {
                        // A successful status with an empty body is treated as a failure.
                        tvRedeemResult.text = "验证失败，请稍后再试"
                        tvRedeemResult.visibility = View.VISIBLE
                    }
                } else {
                    // 尝试获取错误详情
                    val errorCode = response.code()
                    // The error body can be read only once. Here it is used for logging; the
                    // message the user sees comes from the status code alone.
                    val errorBody = response.errorBody()?.string() ?: "未知错误"
                    Log.e("StoreFragment", "兑换码验证失败 - HTTP状态码: $errorCode")
                    Log.e("StoreFragment", "兑换码验证失败 - 错误响应: $errorBody")
                    
                    // 处理错误响应
                    val errorMessage = when(response.code()) {
                        // For example, 409 shows "code already used", while an unlisted status
                        // such as 403 falls through to the generic text that includes the code.
                        400 -> "无效的兑换码格式"
                        404 -> "兑换码不存在"
                        409 -> "兑换码已被使用"
                        500 -> "服务器错误，请稍后再试"
                        else -> "网络错误(${response.code()})，请稍后再试"
                    }
                    tvRedeemResult.text = errorMessage
                    tvRedeemResult.visibility = View.VISIBLE
                }
            }
            
            override fun onFailure(call: Call<RedeemResponse>, t: Throwable) {
                // onFailure means no HTTP response arrived at all, such as a connection or parsing
                // error, so one fixed network message is shown.
                progressDialog.dismiss()
                
                // 更详细的错误日志
                Log.e("StoreFragment", "兑换码验证网络错误: ${t.message}")
                Log.e("StoreFragment", "兑换码验证失败", t)
                
                // 显示更详细的错误消息给用户
                val errorMessage = "网络连接失败，请检查网络后重试"
                tvRedeemResult.text = errorMessage
                tvRedeemResult.visibility = View.VISIBLE
            }
        })
    }
    
    /**
     * 获取用户认证令牌
     */
    private fun getUserAuthToken(): String {
        // 尝试从用户首选项中获取认证令牌
        val authToken = SharedPreferencesUtil.getString(
            requireContext(), "auth_token", "")
        
        // 如果没有令牌，生成一个模拟令牌用于调试
        if (authToken.isNullOrEmpty()) {
            // 生成一个简单的模拟令牌用于调试
            val mockToken = "debug-mock-token-${System.currentTimeMillis()}"
            // With no stored auth_token, a new string based on the current milliseconds is
            // generated. It is different on every call and is never saved.
            Log.d("StoreFragment", "使用调试模拟令牌: $mockToken")
            return mockToken
        }
        
        // The stored token is returned as is whenever it is non-null and non-empty.
        return authToken
    }
}
