/*
 * Hosts the main signed-in screen of the keyboard app: a toolbar with an envelope badge, a bottom
 * navigation bar and a drawer of settings links, all driven by a Navigation Component controller.
 * A sliding message panel drops down over the content; opening it loads up to five messages over
 * Retrofit, and tapping one fetches its details, shows them in a dialog and marks it read. The
 * unread state lives in SharedPreferences under "has_unread_messages" and "unread_message_count",
 * and the badge is redrawn from those keys. The same keys are rewritten whenever the server is
 * polled. Account actions (change password, redeem code, deactivate, log out) each put the stored
 * auth token on RetrofitClient before calling the API. Every lifecycle entry point first checks
 * the stored login flag and redirects to LoginActivity when it is false.
 */
package com.valmetia.imemodule.ui.activity

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.MessageAdapter
import com.valmetia.imemodule.databinding.ActivitySettingsBinding
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.*
import com.valmetia.imemodule.network.service.*
import com.valmetia.imemodule.ui.setup.SetupActivity
import com.valmetia.imemodule.utils.AppUtil
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import com.valmetia.imemodule.utils.SplashImageManager
import com.valmetia.imemodule.utils.TimeUtils
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Single activity that owns the navigation host, the message panel and the account dialogs. Most
 * network calls here share one pattern: show a blocking dialog, set the auth token on
 * RetrofitClient, enqueue the call, then dismiss the dialog in both onResponse and onFailure so it
 * cannot stay on screen.
 */
class SettingsActivity : AppCompatActivity() {
    // 全局广播动作
    companion object {
        /**
         * Intent action of the broadcast that notifyStoreRefresh sends after a code has been
         * redeemed successfully.
         */
        const val ACTION_REFRESH_STORE = "com.valmetia.imemodule.action.REFRESH_STORE"
    }
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Holds the toolbar title and shadow LiveData; the shadow value is switched by the destination
     * listener in onCreate and applied to the toolbar elevation.
     */
    private val viewModel: SettingsViewModel by viewModels()
    private lateinit var navController: NavController
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Created in initMessagesList, which onCreate calls before any path that can load messages, so
     * later uses never see it uninitialised.
     */
    private lateinit var messageAdapter: MessageAdapter
    /**
     * Paging state for the message panel; loadMessages always resets the page to 0 and marks the
     * result as the last page, because only the first five messages are ever shown.
     */
    private var currentMessagePage = 0
    private var isLoading = false
    private var isLastPage = false

    /**
     * Request code that ties openImagePicker to the matching branch in onActivityResult.
     */
    private val REQUEST_SELECT_SPLASH_IMAGE = 1001

    /**
     * Order matters here: the login check runs before any view exists, the insets listener is set
     * before setContentView, and the badge, panel and navigation are wired before the intent
     * extras trigger dialogs or delayed actions that use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the light theme for the whole app; it is set before super.onCreate so this
        // activity is created with it rather than being recreated afterwards.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        
        // 检查登录状态，未登录则跳转到登录页面
        if (!isLoggedIn()) {
            // Finishing inside onCreate sends the activity straight to onDestroy, so onStart and
            // onResume do not run and never touch the lateinit fields that were left unset.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        
        // 启用edge-to-edge显示
        enableEdgeToEdge()
        
        // The binding is inflated before setContentView so the insets listener below can reference
        // the root and toolbar views.
        binding = ActivitySettingsBinding.inflate(layoutInflater)

        // 处理窗口插入，确保UI在系统手势区域内正确显示
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            // 获取系统窗口插入
            val statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Navigation bar insets are applied as side margins only; the bottom value is just
            // logged, so the layout draws under the bottom bar area.
            val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            
            // 左右边距考虑导航栏宽度
            binding.root.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // Left and right margins absorb a side navigation bar, which only has width when
                // the device is in landscape with three-button navigation.
                leftMargin = navBarInsets.left
                rightMargin = navBarInsets.right
            }
            
            // 顶部状态栏填充
            binding.toolbar.updatePadding(
                top = statusBarsInsets.top
            )
            
            // 仅在需要时记录导航栏高度（调试用）
            if (navBarInsets.bottom > 0) {
                Log.d("SettingsActivity", "Navigation bar height: ${navBarInsets.bottom}")
            }
            
            // The insets are returned unconsumed so child views such as the drawer and bottom
            // navigation still receive them.
            windowInsets
        }
        
        // Content is set after the listener is attached so the first insets dispatch already goes
        // through it.
        setContentView(binding.root)
        
        // 初始化Toolbar
        setSupportActionBar(binding.toolbar)
        // Title and home icon are hidden because the toolbar shows a centered logo and the
        // envelope button instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false) // 禁用左侧汉堡图标
        
        // 设置DrawerLayout
        drawerLayout = binding.drawerLayout
        
        // 设置中心Logo图标
        val logoImageView = binding.toolbar.findViewById<ImageView>(R.id.toolbar_logo)
        logoImageView.setImageResource(R.drawable.logo)
        
        // 信封图标点击事件 - 使用带有角标的自定义容器
        val envelopeContainer = binding.toolbar.findViewById<FrameLayout>(R.id.btn_envelope_container)
        // The envelope opens or closes the message panel; the close button and the dim overlay
        // below call the same toggle, so the panel has one code path for both directions.
        envelopeContainer.setOnClickListener {
            toggleSlidingPanel()
        }
        
        // 初始设置信封图标
        val envelopeIcon = envelopeContainer.findViewById<ImageView>(R.id.badge_icon)
        envelopeIcon.setImageResource(R.drawable.ic_envelope)
        
        // 初始化角标状态 - 检查是否有未读消息
        val badgeCount = envelopeContainer.findViewById<TextView>(R.id.badge_count)
        // Badge state is restored from the values saved by the last session before any server call
        // returns, so the count appears at once.
        val hasUnread = SharedPreferencesUtil.getBoolean(this, "has_unread_messages", false)
        val unreadCount = SharedPreferencesUtil.getInt(this, "unread_message_count", 0)
        
        // Both the flag and a positive count are required; a flag of true with a stored count of 0
        // leaves the badge as the layout declares it.
        if (hasUnread && unreadCount > 0) {
            // 确保在初始化时就显示角标
            envelopeIcon.setImageResource(R.drawable.ic_envelope)
            // Counts above two digits are capped for display, for example 150 shows "99+" and 7
            // shows "7"; the same rule is repeated in updateEnvelopeIcon and
            // postUpdateBadgeVisibility.
            badgeCount.text = if (unreadCount > 99) "99+" else unreadCount.toString()
            badgeCount.visibility = View.VISIBLE
            Log.d("SettingsActivity", "初始化时设置角标可见，数量: $unreadCount")
        }
        
        // 设置关闭邮件面板按钮的点击事件
        val closePanel = binding.slidingPanel.findViewById<ImageView>(R.id.btn_close_panel)
        closePanel.setOnClickListener {
            toggleSlidingPanel()
        }
        
        // 设置面板遮罩的点击事件（点击面板外部关闭面板）
        binding.panelOverlay.setOnClickListener {
            // Tapping the overlay outside the panel closes it, while the empty listener on the
            // panel itself consumes taps so they do not fall through to the overlay.
            toggleSlidingPanel()
        }
        
        // 防止点击面板内容时关闭面板
        binding.slidingPanel.setOnClickListener {
            // 不做任何事情，只是拦截点击事件
        }
        
        // 初始设置面板位置
        binding.root.post {
            // Posted so it runs after the first layout pass, when the panel has been measured; it
            // puts the panel and overlay in their hidden state and re-enables the content
            // underneath.
            initSlidingPanelState()
        }
        
        // 初始化消息列表
        initMessagesList()
        
        // 设置Toolbar，去掉返回图标的空隙
        binding.toolbar.contentInsetStartWithNavigation = 0
        // Removes the toolbar's default start inset so the logo and envelope can sit flush with
        // the edges.
        binding.toolbar.setContentInsetsAbsolute(0, 0)

        // 配置顶级目录，这些目录不会显示返回按钮
        val topLevelDestinations = setOf(
            R.id.nav_store,
            R.id.nav_settings
        )

        // 使用简单的 Builder
        AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }
            .build()

        // 获取 NavController
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The NavHostFragment is already attached by setContentView, so its controller is
        // available here; every navigate call in this class goes through it.
        navController = navHostFragment.navController

        // 手动处理 Toolbar 的返回点击
        binding.toolbar.setNavigationOnClickListener {
            // A back callback registered by a fragment wins first; otherwise the controller tries
            // to go up, and if that fails and onSupportNavigateUp also fails, the task is moved to
            // the background instead of being finished.
            if (onBackPressedDispatcher.hasEnabledCallbacks()) {
                onBackPressedDispatcher.onBackPressed()
            } else if (!navController.navigateUp()) {
                // 如果 NavController 无法向上导航 (即在顶级目录)，则最小化应用
                if (!onSupportNavigateUp()) {
                    // false means only this activity's task is sent back, and only when it is the
                    // root of the task.
                    moveTaskToBack(false)
                }
            }
        }
        
        // 设置BottomNavigation
        NavigationUI.setupWithNavController(binding.bottomNav, navController)
        // setupWithNavController installs its own item listener, and this call replaces it, which
        // is why onNavDestinationSelected is called by hand at the end.
        binding.bottomNav.setOnItemSelectedListener { item ->
            // 设置按钮打开侧边栏菜单而不是跳转到Settings页面
            if (item.itemId == R.id.nav_settings) {
                // 打开侧边栏
                drawerLayout.openDrawer(Gravity.START)
                // Returning false keeps the bottom bar's current selection, so the settings tab
                // opens the drawer without ever becoming the selected item.
                return@setOnItemSelectedListener false // 不改变底部导航的选中状态
            }
            
            // 关闭侧边栏（如果打开着）
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START)
            }
            
            // Any other tab first closes an open drawer, then navigates through NavigationUI,
            // which handles the back stack and selection for that item.
            NavigationUI.onNavDestinationSelected(item, navController)
            true
        }
        
        // 处理侧边栏按钮点击事件
        setupSidebarButtons()
        
        // 观察ViewModel状态变化
        viewModel.toolbarTitle.observe(this) { _ ->
            // 不做任何处理
        }
        
        // The shadow is 4 dp converted to pixels, for example 11 px at a density of 2.75; false
        // removes it entirely.
        viewModel.toolbarShadow.observe(this) { enable ->
            if (enable) {
                binding.toolbar.elevation = 4 * resources.displayMetrics.density
            } else {
                binding.toolbar.elevation = 0f
            }
        }
        
        // 监听导航变化，更新Toolbar阴影
        navController.addOnDestinationChangedListener { _, destination, _ ->
            // 根据目标设置阴影
            if (destination.id == R.id.themeFragment) {
                // Only the theme screen draws the toolbar flat; every other destination turns the
                // shadow back on.
                viewModel.disableToolbarShadow()
            } else {
                viewModel.enableToolbarShadow()
            }
        }
        
        // 检查是否有兑换码对话框启动请求
        if (intent.getBooleanExtra("SHOW_REDEEM_DIALOG", false)) {
            // Callers can open this activity with boolean extras to show the redeem dialog, switch
            // to the store tab or open the message panel straight away.
            showRedeemCodeDialog()
        }
        
        // 检查是否需要直接导航到商店页面
        if (intent.getBooleanExtra("NAVIGATE_TO_STORE", false)) {
            // 延迟一点执行，确保UI已经初始化完成
            Handler().postDelayed({
                // 导航到皮肤商店
                binding.bottomNav.selectedItemId = R.id.nav_store
            }, 100)
        }
        
        // 检查是否需要直接显示消息面板
        if (intent.getBooleanExtra("SHOW_MESSAGE_PANEL", false)) {
            // 延迟一点执行，确保UI已经初始化完成
            Handler().postDelayed({
                // The longer delay leaves time for the panel to be reset by initSlidingPanelState,
                // which was posted earlier, before the toggle reads its visibility.
                toggleSlidingPanel()
            }, 300)
        }
        
        // 检查是否有未读消息
        checkUnreadMessages()
        
        // 强制执行一次角标检查，确保状态正确
        Handler().postDelayed({
            // 无论如何都强制刷新一次消息状态
            Log.d("SettingsActivity", "延迟执行未读消息检查，确保角标正确显示")
            // This is a second server poll; checkUnreadMessages has already started one just
            // above, and the delayed call repeats it so the badge ends up matching the server.
            refreshMessagesFromServer()
        }, 200)
    }
    
    /**
     * 设置侧边栏按钮点击事件
     */
    private fun setupSidebarButtons() {
        // All handlers close the drawer first, then navigate, open a link or show a dialog, so the
        // drawer never stays open over the next screen.
        binding.settingsSidebarContainer.root.run {
            // 输入设置按钮
            findViewById<LinearLayout>(R.id.btn_input_settings).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 导航到输入设置页面
                navigateToFragment(R.id.inputSettingsFragment, "输入设置")
            }
            
            // 键盘反馈按钮
            findViewById<LinearLayout>(R.id.btn_keyboard_feedback).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 导航到键盘反馈页面
                navigateToFragment(R.id.keyboardFeedbackFragment, "键盘反馈")
            }
            
            // 键盘设置按钮
            findViewById<LinearLayout>(R.id.btn_keyboard_settings).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 导航到键盘设置页面
                navigateToFragment(R.id.keyboardSettingFragment, "键盘设置")
            }
            
            // 剪贴板按钮
            findViewById<LinearLayout>(R.id.btn_clipboard_settings).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 导航到剪贴板页面
                navigateToFragment(R.id.clipboardSettingsFragment, "剪贴板")
            }
            
            // 关于按钮
            findViewById<LinearLayout>(R.id.btn_about).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 导航到关于页面
                navigateToFragment(R.id.aboutFragment, "关于")
            }
            
            // 官网按钮
            findViewById<LinearLayout>(R.id.btn_official_website).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 打开官网
                val uri = "http://www.official-site.example/".toUri()
                // Opens the site in whatever app handles ACTION_VIEW for that URI; no chooser is
                // forced.
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            
            // 吐槽与反馈按钮
            findViewById<LinearLayout>(R.id.btn_feedback).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 导航到反馈页面
                navigateToFragment(R.id.feedbackFragment, "吐槽与反馈")
            }
            
            // 注销账号按钮
            findViewById<LinearLayout>(R.id.btn_delete_account).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                
                // Deactivation is only started after this confirmation; cancelling does nothing
                // else.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(R.string.delete_account)
                    .setMessage("注意：账户注销后将无法恢复，所有数据将被清除。确定要注销账户吗？")
                    .setPositiveButton("确认注销") { _, _ ->
                        // 执行注销逻辑
                        deleteAccount()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            
            // 修改密码按钮
            findViewById<LinearLayout>(R.id.btn_change_password).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 显示修改密码对话框
                showChangePasswordDialog()
            }
            
            // 退出账号按钮
            findViewById<LinearLayout>(R.id.btn_quit_account).setOnClickListener {
                drawerLayout.closeDrawer(Gravity.START)
                // 显示退出确认对话框
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(R.string.quit_account)
                    .setMessage(R.string.confirm_quit_account)
                    .setPositiveButton(R.string.quit_confirm) { _, _ -> logoutAndGoToLogin() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }
    
    /**
     * 使用Navigation Component导航到指定Fragment
     * title参数未使用
     */
    private fun navigateToFragment(destinationId: Int, title: String) {
        // Navigates to the destination by id and then strips the up arrow and title; the title
        // argument is not read.
        navController.navigate(destinationId)
        // 确保Toolbar上没有汉堡按钮，也没有标题
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
        // 标题设为空字符串
        actionBar?.title = ""
    }

    override fun onSupportNavigateUp(): Boolean {
        // Lets the controller handle up first and falls back to the framework only when there is
        // nothing to pop.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    // 退出登录处理方法
    private fun logoutAndGoToLogin() {
        // 清除登录状态
        SharedPreferencesUtil.clearLoginState(this)
        
        // 清除RetrofitClient中的认证令牌
        RetrofitClient.clearAuthToken()
        
        // 跳转到登录页面
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so back from the
        // login screen cannot return here after logout.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
    
    // 删除账号处理方法
    private fun deleteAccount() {
        // 显示加载对话框
        val loadingDialog = ProgressDialog(this)
        // The dialog cannot be cancelled, so the user waits until the request ends; both callbacks
        // dismiss it first.
        loadingDialog.setMessage("正在注销账户...")
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        
        // 获取认证令牌
        val authToken = getUserAuthToken()
        // The token from getUserAuthToken is pushed into the shared client before the call is
        // built, as every request in this class does.
        RetrofitClient.setAuthToken(authToken)
        
        // 调用注销API
        val call = RetrofitClient.apiService.deactivateAccount()
        
        // Retrofit delivers enqueue callbacks on the main thread on Android, so the dialogs below
        // can be built directly.
        call.enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                loadingDialog.dismiss()
                
                // Success needs both an HTTP 2xx and success == true in the body; a 2xx with a
                // missing body or success false goes to the failure dialog.
                if (response.isSuccessful && response.body()?.success == true) {
                    // 注销成功
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("账户已注销")
                        .setMessage("您的账户已成功注销。\n\n注销后，您的所有数据已被清除，再次使用需要重新注册账号。")
                        .setPositiveButton("我知道了") { _, _ ->
                            // 清除所有账户数据
                            SharedPreferencesUtil.clearLoginState(this@SettingsActivity)
                            
                            // 清除RetrofitClient中的认证令牌
                            RetrofitClient.clearAuthToken()
                            
                            // 重定向到登录页面，清除任务栈
                            val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                            // Local login state and the client token are cleared only when the
                            // user taps the acknowledgement button, which cannot be skipped
                            // because the dialog is not cancelable.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                            finish()
                        }
                        .setCancelable(false) // 防止用户取消，确保他们看到并理解消息
                        .show()
                } else {
                    // 注销失败，显示错误信息
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("账户注销失败")
                        .setMessage(response.body()?.message ?: "注销过程中发生错误，请稍后重试")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
            
            // Transport errors show the throwable's message; nothing is cleared locally, so the
            // account stays signed in.
            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                loadingDialog.dismiss()
                
                // 网络错误，显示错误信息
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("网络错误")
                    .setMessage("无法连接到服务器，请检查网络连接后重试。\n\n错误信息: ${t.message}")
                    .setPositiveButton("确定", null)
                    .show()
            }
        })
    }

    // 修改密码对话框
    private fun showChangePasswordDialog() {
        // The dialog view is inflated without a parent, so its root layout parameters come from
        // the dialog that hosts it.
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val etCurrentPassword = dialogView.findViewById<EditText>(R.id.et_current_password)
        val etNewPassword = dialogView.findViewById<EditText>(R.id.et_new_password)
        val etConfirmPassword = dialogView.findViewById<EditText>(R.id.et_confirm_password)
        
        // The positive button gets a null listener here and its real one in the show listener,
        // because the default AlertDialog handler would dismiss the dialog even when validation
        // fails.
        val dialog = AlertDialog.Builder(this)
            .setTitle("修改密码")
            .setView(dialogView)
            .setPositiveButton("确认修改", null) // 点击监听器在对话框显示时手动设置
            .setNegativeButton(R.string.cancel, null)
            .create()
        
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Checks run in order and stop at the first failure, setting the error on that field;
            // for example a five-character new password such as "abc12" fails the length rule
            // before the confirmation is compared.
            positiveButton.setOnClickListener {
                val currentPassword = etCurrentPassword.text.toString()
                val newPassword = etNewPassword.text.toString()
                val confirmPassword = etConfirmPassword.text.toString()
                
                // 输入验证
                if (currentPassword.isEmpty()) {
                    etCurrentPassword.error = "请输入当前密码"
                    return@setOnClickListener
                }
                
                if (newPassword.isEmpty()) {
                    etNewPassword.error = "请输入新密码"
                    return@setOnClickListener
                }
                
                if (newPassword.length < 6) {
                    etNewPassword.error = "密码长度不能少于6位"
                    return@setOnClickListener
                }
                
                // The confirmation must equal the new password exactly, with no trimming, so a
                // trailing space counts as a difference.
                if (newPassword != confirmPassword) {
                    etConfirmPassword.error = "两次输入的密码不一致"
                    return@setOnClickListener
                }
                
                // 所有验证通过，发送修改密码请求
                changePassword(currentPassword, newPassword, dialog)
            }
        }
        
        // Showing the dialog triggers the show listener above, which is the point where the
        // positive button exists and can be rebound.
        dialog.show()
    }
    
    // 修改密码请求方法
    private fun changePassword(currentPassword: String, newPassword: String, dialog: AlertDialog) {
        // 显示加载状态
        val progressDialog = ProgressDialog(this)
        // A second, non-cancelable dialog covers the password dialog while the request runs; the
        // password dialog itself stays open until the request succeeds.
        progressDialog.setMessage("正在修改密码...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        
        // 获取认证令牌
        val authToken = getUserAuthToken()
        // The password dialog is passed in so it can be closed only on success, leaving the
        // entered values in place after a failure.
        RetrofitClient.setAuthToken(authToken)
        
        // 创建请求体
        val requestBody = ChangePasswordRequest(
            oldPassword = currentPassword,
            newPassword = newPassword
        )
        
        // 调用修改密码接口
        val call = RetrofitClient.apiService.changePassword(requestBody)
        
        call.enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                progressDialog.dismiss()
                
                // On success the password dialog closes and a notice is shown; on a server
                // rejection only a toast appears, with the body's message if one is present.
                if (response.isSuccessful && response.body()?.success == true) {
                    // 密码修改成功
                    dialog.dismiss()
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("修改成功")
                        .setMessage("密码已成功修改，请使用新密码登录")
                        .setPositiveButton("确定", null)
                        .setCancelable(false)
                        .show()
                } else {
                    // 修改失败，显示错误信息
                    Toast.makeText(
                        this@SettingsActivity, 
                        response.body()?.message ?: "密码修改失败", 
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            
            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                progressDialog.dismiss()
                
                // 网络错误，显示错误信息
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("网络错误")
                    .setMessage("无法连接到服务器，请检查网络连接后重试。\n\n错误信息: ${t.message}")
                    .setPositiveButton("确定", null)
                    .show()
            }
        })
    }

    /**
     * 在onStart中检查登录状态并显示Setup界面
     */
    override fun onStart() {
        // Runs on every return to the foreground: login check first, then either the setup flow or
        // the build-age warning.
        super.onStart()
        
        // 每次Activity可见时检查登录状态
        if (!isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        
        // When setup is due, the setup activity is launched on top and the build-age check is
        // skipped for this start.
        if (SetupActivity.shouldShowUp()) {
            startActivity(Intent(this, SetupActivity::class.java))
        } else {
            val buildDiffDays = TimeUtils.getBuildDiffDays()
            // Inside this branch the age is at least 60 days, so the 60-day text is always chosen
            // and setCancelable receives false, which means the dialog can only be left through
            // one of its three buttons.
            if (buildDiffDays >= 60) {
                val strBuildTimeout = getString(if (buildDiffDays >= 60) R.string.app_build_timeout_60 else R.string.app_build_timeout_30)
                AlertDialog.Builder(this).setTitle(R.string.dialog_tips_title).setMessage(strBuildTimeout)
                    .setCancelable(buildDiffDays < 60).setNeutralButton(R.string.go_download_appstore) { _, _ ->
                        AppUtil.launchMarketforValmetia(this)
                    }.setNegativeButton(R.string.go_download_gitee) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, "https://gitee.com/example-dev/example-ime/releases/latest".toUri()))
                    }.setPositiveButton(R.string.go_download_github) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, "https://github.com/example-dev/example-ime/releases/latest".toUri()))
                    }.show()
            }
        }
    }

    /**
     * 检查用户是否已登录
     */
    private fun isLoggedIn(): Boolean {
        // The login flag defaults to false, so a missing preference counts as logged out and sends
        // the user to the login screen.
        return SharedPreferencesUtil.getBoolean(this, "is_logged_in", false)
    }

    /**
     * Each resume re-reads the stored badge state and polls the server again, so a badge changed
     * on another screen is corrected on return.
     */
    override fun onResume() {
        super.onResume()
        
        // 在每次Activity恢复显示时重新检查登录状态
        if (!isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        
        // 确保开屏图片已预加载
        SplashImageManager.preloadSplashImage(applicationContext)
        
        // 检查是否有未读消息
        checkUnreadMessages()
        
        // 每次回到该页面都主动刷新一次消息以更新角标
        Handler().postDelayed({
            // This delayed poll comes on top of the one started by checkUnreadMessages, so a
            // resume sends two message requests.
            Log.d("SettingsActivity", "onResume中延迟执行未读消息检查")
            refreshMessagesFromServer()
        }, 100)
    }
    
    /**
     * 在Activity重启时再次检查登录状态
     */
    override fun onRestart() {
        super.onRestart()
        
        // 每次Activity重新开始时检查登录状态
        if (!isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
    }

    /**
     * Opens the system content picker restricted to image MIME types, wrapped in a chooser; the
     * result comes back through onActivityResult with REQUEST_SELECT_SPLASH_IMAGE.
     */
    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, "选择启动图片"), REQUEST_SELECT_SPLASH_IMAGE)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Only a successful result for this request code with a non-null URI is processed; a
        // cancelled picker returns without any message.
        if (requestCode == REQUEST_SELECT_SPLASH_IMAGE && resultCode == RESULT_OK && data != null) {
            val selectedImageUri = data.data
            if (selectedImageUri != null) {
                // 保存选择的图片
                if (SplashImageManager.saveImage(this, selectedImageUri)) {
                    Toast.makeText(this, "启动图片已更新", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "启动图片更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 显示兑换码输入对话框
     */
    fun showRedeemCodeDialog() {
        // Same deferred-listener approach as the password dialog, except the button is rebound
        // after show(), since getButton has no button to return before the dialog is shown.
        val dialogView = layoutInflater.inflate(R.layout.dialog_redeem_code, null)
        val redeemCodeEditText = dialogView.findViewById<EditText>(R.id.et_redeem_code)
        val redeemResultTextView = dialogView.findViewById<TextView>(R.id.tv_redeem_result)
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("兑换") { _, _ ->
                // 实际逻辑在对话框显示后单独设置
            }
            .setNegativeButton("取消", null)
            .create()
        
        // The placeholder positive listener is never reached once the click listener below
        // replaces the button's handler.
        dialog.show()
        
        // 获取正确的正按钮并设置单独的点击监听器，覆盖默认行为
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            val redeemCode = redeemCodeEditText.text.toString().trim()
            if (redeemCode.isEmpty()) {
                redeemResultTextView.text = "请输入兑换码"
                redeemResultTextView.visibility = View.VISIBLE
                return@setOnClickListener // 不关闭对话框
            }
            
            // 验证兑换码
            validateRedeemCode(redeemCode) { success, message ->
                if (success) {
                    // The dialog closes only when redemption succeeds; failures write the message
                    // into the result text and keep the dialog open for another try.
                    dialog.dismiss() // 仅在成功时关闭对话框
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                } else {
                    // 验证失败，显示错误消息但不关闭对话框
                    redeemResultTextView.text = message
                    redeemResultTextView.visibility = View.VISIBLE
                }
            }
        }
    }
    
    /**
     * 验证兑换码
     */
    private fun validateRedeemCode(code: String, callback: (Boolean, String) -> Unit) {
        // A plain AlertDialog acts as the blocking indicator, dismissed in both callbacks before
        // the caller's callback runs.
        val loadingDialog = AlertDialog.Builder(this)
            .setMessage("正在验证兑换码...")
            .setCancelable(false)
            .create()
        
        loadingDialog.show()
        
        // 创建请求对象
        val request = RedeemRequest(code = code)
        
        // 记录请求信息
        Log.d("SettingsActivity", "正在验证兑换码: $code")
        
        // 获取用户认证令牌
        val authToken = getUserAuthToken() // 获取用户登录时保存的令牌
        RetrofitClient.setAuthToken(authToken)
        Log.d("SettingsActivity", "设置认证令牌: Bearer ***")
        
        // 调用API验证兑换码
        RetrofitClient.redeemCodeService.redeemCode(request).enqueue(object : Callback<RedeemResponse> {
            // The callback receives one of three outcomes: success with the server message, a
            // rejection with the body message or "兑换码无效", or an HTTP failure reported with its
            // status code.
            override fun onResponse(call: Call<RedeemResponse>, response: Response<RedeemResponse>) {
                loadingDialog.dismiss()
                
                // 详细记录响应信息
                Log.d("SettingsActivity", "兑换码验证响应: code=${response.code()}")
                // The error body can be read only once; reading it here for the log leaves nothing
                // for later code, and on a successful response it is null.
                response.errorBody()?.string()?.let {
                    Log.e("SettingsActivity", "错误响应体: $it")
                }
                
                // The store refresh broadcast is sent only for a 2xx response whose body says
                // success, before the caller is told.
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result?.success == true) {
                        // 通知刷新皮肤商店
                        notifyStoreRefresh()
                        
                        callback(true, result.message)
                    } else {
                        callback(false, result?.message ?: "兑换码无效")
                    }
                } else {
                    callback(false, "验证失败: ${response.code()}")
                }
            }
            
            override fun onFailure(call: Call<RedeemResponse>, t: Throwable) {
                loadingDialog.dismiss()
                // Network failures are reported through the same callback, so the dialog shows
                // them in its result text instead of closing.
                callback(false, "网络错误: ${t.message}")
            }
        })
    }
    
    /**
     * 获取用户认证令牌
     */
    fun getUserAuthToken(): String {
        // 从SharedPreferences中获取令牌
        val token = SharedPreferencesUtil.getString(this, "auth_token", "")
        
        // 如果令牌为空，提供一个模拟令牌
        if (token.isNullOrEmpty()) {
            // When no token is stored, the returned string is built from the current time in
            // milliseconds, so it differs on every call.
            val mockToken = "debug-mock-token-${System.currentTimeMillis()}"
            Log.d("SettingsActivity", "使用调试模拟令牌: $mockToken")
            return mockToken
        }
        
        return token
    }

    /**
     * 发送通知以刷新皮肤商店
     */
    internal fun notifyStoreRefresh() {
        // Sends a plain broadcast with ACTION_REFRESH_STORE and no extras or target package.
        Log.d("SettingsActivity", "发送刷新皮肤商店的广播")
        val intent = Intent(ACTION_REFRESH_STORE)
        sendBroadcast(intent)
    }
    
    /**
     * 初始化消息列表
     */
    private fun initMessagesList() {
        // 设置RecyclerView
        val recyclerView = binding.slidingPanel.findViewById<RecyclerView>(R.id.rv_messages)
        // A vertical list; the adapter's click lambda routes each tapped message to the detail
        // flow.
        recyclerView.layoutManager = LinearLayoutManager(this)
        
        // 创建适配器
        messageAdapter = MessageAdapter { message ->
            handleMessageClick(message)
        }
        // The adapter starts empty and is filled by loadMessages, refreshMessagesFromServer or
        // loadMockMessages.
        recyclerView.adapter = messageAdapter
        
        // 设置下拉刷新
        val swipeRefresh = binding.slidingPanel.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // A pull to refresh passes true, which makes loadMessages leave the spinner to the
        // SwipeRefreshLayout and stop it in the callbacks.
        swipeRefresh.setOnRefreshListener {
            loadMessages(true)
        }
    }
    
    /**
     * 加载消息列表
     */
    private fun loadMessages(isRefresh: Boolean = false) {
        // isLoading is set before the request and cleared in every exit path: both callbacks and
        // the catch block.
        isLoading = true
        currentMessagePage = 0
        
        // 如果是刷新，不显示加载指示器，让SwipeRefreshLayout显示
        if (!isRefresh) {
            // The inline progress view is shown only for the first load when the panel opens, not
            // during a pull to refresh.
            showLoading(true)
        }
        
        // 获取认证令牌
        val authToken = getUserAuthToken()
        Log.d("SettingsActivity", "正在加载消息, 令牌: ${if (authToken.isNotEmpty()) "有效" else "无效或为空"}")
        // 设置认证令牌
        RetrofitClient.setAuthToken(authToken)
        
        // The try covers only building and enqueueing the call; failures after enqueue arrive in
        // onFailure rather than the catch.
        try {
            // 调用API获取消息列表
            val call = RetrofitClient.messageService.getMessages(currentMessagePage, 5)
            // call.request() builds the OkHttp request without sending it, so the URL can be
            // logged before enqueue.
            Log.d("SettingsActivity", "消息请求URL: ${call.request().url}")
            
            call.enqueue(object : Callback<MessagePageResponse> {
            override fun onResponse(call: Call<MessagePageResponse>, response: Response<MessagePageResponse>) {
                // Both callbacks clear the loading state first, so the spinner is hidden whatever
                // the outcome.
                isLoading = false
                showLoading(false)
                
                // 如果是刷新，停止刷新动画
                if (isRefresh) {
                    binding.slidingPanel.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                }
                
                // Only the first five items of the response are kept; the hasUnread flag comes
                // from that list, while the number on the badge still comes from the stored count,
                // which this method does not update.
                if (response.isSuccessful) {
                    Log.d("SettingsActivity", "消息加载成功: ${response.code()}")
                    val messageResponse = response.body()
                    if (messageResponse != null) {
                        // 限制消息数量为5条
                        val messages = messageResponse.content.take(5)
                        
                        // 始终视为最后一页（最多只有5条）
                        isLastPage = true
                        
                        // An empty list shows the empty-state text and leaves the adapter's old
                        // rows and the envelope state unchanged.
                        Log.d("SettingsActivity", "获取到 ${messages.size} 条消息")
                        
                        // 如果没有消息，显示空状态
                        if (messages.isEmpty()) {
                            showNoMessages(true)
                        } else {
                            showNoMessages(false)
                            
                            // 添加到适配器
                            messageAdapter.updateMessages(messages)
                            
                            // 更新信封图标状态 - 检查是否有"未读"消息
                            val hasUnreadMessages = messages.any { !it.isRead }
                            updateEnvelopeIcon(hasUnreadMessages)
                        }
                    } else {
                        Log.d("SettingsActivity", "消息响应体为空")
                        showNoMessages(true)
                    }
                } else {
                    // A non-2xx response shows the empty state; the adapter still holds whatever
                    // it showed before.
                    Log.e("SettingsActivity", "加载消息失败: ${response.code()}, 响应体: ${response.errorBody()?.string()}")
                    // 认证失败时也只显示无消息，不以模拟数据冒充真实消息
                    showNoMessages(true)
                }
            }
            
            // Network failures follow the same path as an HTTP error: loading cleared, refresh
            // stopped, empty state shown.
            override fun onFailure(call: Call<MessagePageResponse>, t: Throwable) {
                isLoading = false
                showLoading(false)
                
                // 如果是刷新，停止刷新动画
                if (isRefresh) {
                    binding.slidingPanel.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                }
                
                Log.e("SettingsActivity", "加载消息网络错误: ${t.message}", t)
                showNoMessages(true)
            }
            })
        } catch (e: Exception) {
            // When building the call throws, the panel is filled with the fixed list from
            // loadMockMessages instead of the empty state.
            Log.e("SettingsActivity", "创建消息请求时发生异常", e)
            isLoading = false
            showLoading(false)
            
            // 尝试加载模拟数据
            loadMockMessages()
            
            // 如果是刷新，停止刷新动画
            if (isRefresh) {
                binding.slidingPanel.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            }
        }
    }
    
    /**
     * 当API不可用时加载模拟数据
     */
    private fun loadMockMessages() {
        // Builds five fixed MessageItem entries, shows them and sets the envelope flag from their
        // read state; two of the five are marked read, so the flag ends up true.
        Log.d("SettingsActivity", "加载模拟消息数据")
        
        try {
            // 创建一些模拟消息
            val mockMessages = listOf(
                MessageItem(
                    1,
                    "欢迎使用幸福输入法",
                    "感谢您选择我们的输入法，希望您使用愉快！我们会持续改进产品，为您提供更好的输入体验。",
                    "SYSTEM",
                    "2023-07-01 14:30:00",
                    false,
                    false
                ),
                MessageItem(
                    2,
                    "新功能上线通知",
                    "我们最新推出了多款精美皮肤，请到皮肤商店查看。这些皮肤由专业设计师精心制作，希望能提升您的输入体验。",
                    "PROMO",
                    "2023-07-15 09:20:00",
                    true,
                    true
                ),
                MessageItem(
                    3,
                    "输入技巧分享",
                    "双拼输入法可以大幅提高您的输入速度，立即尝试！通过学习简单的双拼规则，您可以在几天内显著提高打字速度。",
                    "TIPS",
                    "2023-08-01 16:45:00",
                    false,
                    false
                ),
                MessageItem(
                    4,
                    "系统维护通知",
                    "为提升系统性能，我们将于本周六凌晨2-4点进行系统维护，期间输入法云服务可能暂时不可用。",
                    "SYSTEM",
                    "2023-08-10 10:30:00",
                    false,
                    false
                ),
                MessageItem(
                    5,
                    "新春快乐",
                    "祝您新春快乐，万事如意！幸福输入法团队给您拜年啦！",
                    "PROMO",
                    "2023-08-15 08:00:00",
                    true,
                    false
                )
            )
            
            // 显示消息列表
            showNoMessages(false)
            // The fixed list replaces the adapter contents in one call, the same way a server page
            // does.
            messageAdapter.updateMessages(mockMessages)
            
            // 更新信封图标状态
            updateEnvelopeIcon(mockMessages.any { !it.isRead })
            
            // 记录日志
            Log.d("SettingsActivity", "已加载 ${mockMessages.size} 条模拟消息")
        } catch (e: Exception) {
            Log.e("SettingsActivity", "加载模拟消息失败", e)
            showNoMessages(true)
        }
    }
    
    /**
     * 显示或隐藏加载指示器
     */
    private fun showLoading(show: Boolean) {
        // The progress view is looked up inside the panel on each call; GONE rather than INVISIBLE
        // so it takes no space when hidden.
        val loadingView = binding.slidingPanel.findViewById<View>(R.id.progress_loading)
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    /**
     * 显示或隐藏无消息提示
     */
    private fun showNoMessages(show: Boolean) {
        // Toggles the empty-state text; the list itself is not hidden, so old rows can remain
        // visible behind it.
        val noMessagesView = binding.slidingPanel.findViewById<View>(R.id.tv_no_messages)
        noMessagesView.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    /**
     * 更新信封图标状态
     */
    private fun updateEnvelopeIcon(hasUnread: Boolean) {
        // Writes the flag, reads the count from preferences and redraws the badge only when it
        // differs from what is shown, so callers must store the count before calling.
        try {
            // 确保在UI线程中执行
            runOnUiThread {
                // 保存状态到SharedPreferences
                SharedPreferencesUtil.putBoolean(this, "has_unread_messages", hasUnread)
                
                // The container lookup can return null if the toolbar layout lacks it; the update
                // then stops after the flag has already been saved.
                val container = binding.toolbar.findViewById<FrameLayout>(R.id.btn_envelope_container)
                if (container == null) {
                    Log.e("SettingsActivity", "找不到信封图标容器")
                    return@runOnUiThread
                }
                
                // 获取徽章视图
                val badgeIcon = container.findViewById<ImageView>(R.id.badge_icon)
                val badgeCount = container.findViewById<TextView>(R.id.badge_count)
                
                // 从SharedPreferences获取未读消息数量
                val unreadCount = getUnreadMessagesCount()
                
                // 确保状态已经改变时才更新UI，避免重复更新
                val needUpdate = if (hasUnread && unreadCount > 0) {
                    // For example, with 3 unread and the badge already visible showing "3",
                    // nothing is redrawn; with no unread, a badge that is already GONE is left
                    // alone.
                    badgeCount.visibility != View.VISIBLE || 
                    badgeCount.text != (if (unreadCount > 99) "99+" else unreadCount.toString())
                } else {
                    badgeCount.visibility != View.GONE
                }
                
                // When an update is needed the icon resource is reset and only the count view's
                // text and visibility change.
                if (needUpdate) {
                    // 只改变图标和数字的可见性，底图始终保持可见
                    badgeIcon.setImageResource(R.drawable.ic_envelope)
                    
                    if (hasUnread && unreadCount > 0) {
                        // 有未读消息 - 显示未读消息数量
                        badgeCount.text = if (unreadCount > 99) "99+" else unreadCount.toString()
                        badgeCount.visibility = View.VISIBLE
                        Log.d("SettingsActivity", "更新信封图标: 显示未读数量 $unreadCount")
                    } else {
                        // 没有未读消息 - 隐藏数字
                        badgeCount.visibility = View.GONE
                        Log.d("SettingsActivity", "更新信封图标: 隐藏未读标记")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "更新信封图标失败", e)
        }
    }
    
    /**
     * 获取未读消息数量
     */
    private fun getUnreadMessagesCount(): Int {
        // Any exception from the preference read is logged and treated as zero unread.
        try {
            // 从SharedPreferences获取
            return SharedPreferencesUtil.getInt(this, "unread_message_count", 0)
        } catch (e: Exception) {
            Log.e("SettingsActivity", "获取未读消息数量失败", e)
        }
        return 0
    }
    
    /**
     * 统一的角标更新方法，确保在UI稳定后执行
     */
    private fun postUpdateBadgeVisibility(hasUnread: Boolean, unreadCount: Int) {
        // Redraws the badge from the values passed in, not from preferences, and without the
        // change check, so it overwrites whatever updateEnvelopeIcon left.
        runOnUiThread {
            // The 50 ms delay lets this pass run after the immediate update and any layout work
            // queued before it, so it has the final word on the badge.
            Handler().postDelayed({
                try {
                    val container = binding.toolbar.findViewById<FrameLayout>(R.id.btn_envelope_container)
                    if (container == null) {
                        Log.e("SettingsActivity", "找不到信封图标容器")
                        return@postDelayed
                    }
                    
                    val badgeIcon = container.findViewById<ImageView>(R.id.badge_icon)
                    val badgeCount = container.findViewById<TextView>(R.id.badge_count)
                    
                    // 显示底图并设置角标可见性
                    badgeIcon.setImageResource(R.drawable.ic_envelope)
                    
                    // Same display rule as the other badge paths: shown with a capped number when
                    // there is unread, otherwise GONE.
                    if (hasUnread && unreadCount > 0) {
                        // 有未读消息
                        badgeCount.text = if (unreadCount > 99) "99+" else unreadCount.toString()
                        badgeCount.visibility = View.VISIBLE
                        Log.d("SettingsActivity", "设置角标可见，数量: $unreadCount")
                    } else {
                        // 没有未读消息
                        badgeCount.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    Log.e("SettingsActivity", "更新角标可见性失败", e)
                }
            }, 50)
        }
    }
    
    /**
     * 标记消息为已读
     */
    internal fun markMessageAsRead(messageId: Long) {
        // 获取认证令牌
        val authToken = getUserAuthToken()
        // The message is marked read in the adapter, preferences and badge before the server is
        // asked, so the interface responds without waiting for the network.
        RetrofitClient.setAuthToken(authToken)
        
        // 先立即更新本地消息状态，不等待服务器响应
        val position = messageAdapter.markAsRead(messageId)
        // A position of -1 is treated as not found, and no row is redrawn; the counts below are
        // still recomputed from the adapter.
        if (position != -1) {
            // 成功找到并更新了消息，刷新单项显示
            messageAdapter.notifyItemChanged(position)
        }
        
        // 获取当前未读消息数量，并更新未读状态
        val unreadCount = messageAdapter.getMessages().count { !it.isRead }
        // The count covers only the messages in the adapter, at most five, so it cannot exceed the
        // panel's contents.
        val hasUnread = unreadCount > 0
        
        // 存储到SharedPreferences
        SharedPreferencesUtil.putInt(this, "unread_message_count", unreadCount)
        // Count and flag are stored before updateEnvelopeIcon, which reads the count back from
        // preferences.
        SharedPreferencesUtil.putBoolean(this, "has_unread_messages", hasUnread)
        
        // 立即更新UI角标
        updateEnvelopeIcon(hasUnread)
        
        // 确保再次更新角标显示，以防UI更新延迟
        postUpdateBadgeVisibility(hasUnread, unreadCount)
        
        // 记录本地更新
        Log.d("SettingsActivity", "本地立即标记消息已读: $messageId，剩余未读: $unreadCount")
        
        // 更新缓存的消息数据
        updateStoredMessagesData()
        
        // 调用API标记消息已读
        val call = RetrofitClient.messageService.markMessageAsRead(messageId)
        // Whatever the server replies, the local read mark is kept; an HTTP error only rewrites
        // the stored counts from the adapter and redraws the badge.
        call.enqueue(object : Callback<MarkReadResponse> {
            override fun onResponse(call: Call<MarkReadResponse>, response: Response<MarkReadResponse>) {
                if (response.isSuccessful) {
                    // 记录成功
                    Log.d("SettingsActivity", "服务器确认消息已读: $messageId")
                } else {
                    // 服务器标记失败，尝试重新同步状态
                    Log.e("SettingsActivity", "标记消息已读失败，服务器返回: ${response.code()}")
                    
                    // 直接重新获取未读消息数量
                    val apiUnreadCount = messageAdapter.getMessages().count { !it.isRead }
                    // The count is recomputed from the adapter, which already has this message
                    // marked read, so it equals the value stored before the request.
                    val apiHasUnread = apiUnreadCount > 0
                    
                    SharedPreferencesUtil.putBoolean(
                        this@SettingsActivity, "has_unread_messages", apiHasUnread)
                    SharedPreferencesUtil.putInt(
                        this@SettingsActivity, "unread_message_count", apiUnreadCount)
                    
                    // 更新UI
                    postUpdateBadgeVisibility(apiHasUnread, apiUnreadCount)
                }
            }
            
            // Network failures leave the local state as it is and only log.
            override fun onFailure(call: Call<MarkReadResponse>, t: Throwable) {
                // 网络错误，但我们已经本地标记了，不需要任何操作
                Log.e("SettingsActivity", "网络错误，但保持本地已读状态: $messageId", t)
            }
        })
    }
    
    /**
     * 更新存储的消息数据
     */
    private fun updateStoredMessagesData() {
        // Wraps the adapter's messages in a single-page MessagePageResponse, first and last page
        // at once, and stores it as JSON under "user_messages"; errors are logged and leave the
        // previous copy in place.
        try {
            // 获取当前显示的消息列表
            val messages = messageAdapter.getMessages()
            
            // 创建MessagePageResponse对象
            val messagePageResponse = MessagePageResponse(
                content = messages,
                pageable = null,
                last = true,
                totalElements = messages.size,
                totalPages = 1,
                first = true,
                numberOfElements = messages.size,
                number = 0,
                size = messages.size,
                empty = messages.isEmpty()
            )
            
            // 序列化为JSON字符串
            val gson = Gson()
            // Gson serializes the wrapper with its field names, including the null pageable.
            val messagesJson = gson.toJson(messagePageResponse)
            
            // 保存到SharedPreferences
            SharedPreferencesUtil.putString(this, "user_messages", messagesJson)
            
            // 更新未读消息标记
            val hasUnreadMessages = messages.any { !it.isRead }
            SharedPreferencesUtil.putBoolean(this, "has_unread_messages", hasUnreadMessages)
            
            Log.d("SettingsActivity", "已更新存储的消息数据，未读状态: $hasUnreadMessages")
        } catch (e: Exception) {
            Log.e("SettingsActivity", "更新存储的消息数据失败", e)
        }
    }
    
    /**
     * 处理消息点击事件
     */
    private fun handleMessageClick(message: MessageItem) {
        // 显示消息详情对话框
        showMessageDetailDialog(message)
    }
    
    /**
     * 显示消息详情对话框
     */
    private fun showMessageDetailDialog(message: MessageItem) {
        // 显示加载状态
        val loadingDialog = AlertDialog.Builder(this, R.style.RoundedDialogStyle)
            .setMessage("加载中...")
            .setCancelable(false)
            .create()
        // The rounded loading dialog stays until the detail request ends; both callbacks dismiss
        // it before showing anything else.
        loadingDialog.show()
        
        // 获取认证令牌
        val authToken = getUserAuthToken()
        RetrofitClient.setAuthToken(authToken)
        
        // 调用API获取消息详情
        val call = RetrofitClient.messageService.getMessageDetail(message.id)
        // The detail is fetched by the list item's id; any failure, an empty body or a non-2xx
        // code falls back to showing the list item itself.
        call.enqueue(object : Callback<MessageDetailResponse> {
            override fun onResponse(call: Call<MessageDetailResponse>, response: Response<MessageDetailResponse>) {
                loadingDialog.dismiss()
                
                // A 2xx with a null body counts as a failure and takes the fallback path with a
                // toast.
                if (response.isSuccessful) {
                    val messageDetail = response.body()
                    if (messageDetail != null) {
                        // 显示消息详情
                        showMessageDetailContent(messageDetail)
                    } else {
                        // 显示错误信息
                        Toast.makeText(this@SettingsActivity, "无法加载消息详情", Toast.LENGTH_SHORT).show()
                        showMessageDetailFallback(message)
                    }
                } else {
                    // 显示错误信息
                    Toast.makeText(this@SettingsActivity, "无法加载消息详情: ${response.code()}", Toast.LENGTH_SHORT).show()
                    showMessageDetailFallback(message)
                }
            }
            
            override fun onFailure(call: Call<MessageDetailResponse>, t: Throwable) {
                loadingDialog.dismiss()
                Toast.makeText(this@SettingsActivity, "网络错误: ${t.message}", Toast.LENGTH_SHORT).show()
                showMessageDetailFallback(message)
            }
        })
    }
    
    /**
     * 显示消息详情内容
     */
    internal fun showMessageDetailContent(messageDetail: MessageDetailResponse) {
        // 加载对话框布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_message_detail, null)
        
        // 获取视图引用
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_message_title)
        // The title, time and content views come from the detail layout that the fallback dialog
        // also uses.
        val tvTime = dialogView.findViewById<TextView>(R.id.tv_message_time)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_message_content)
        
        // 设置消息内容
        tvTitle.text = messageDetail.title ?: ""
        
        // 设置发送时间
        val sendTimeStr = messageDetail.sendTime
        try {
            // Times are expected in ISO form with milliseconds and a zone offset such as +08:00
            // and are shown at minute precision in the device's zone; a string that does not match
            // makes parse throw, and the catch shows it as received.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val date = sendTimeStr?.let { inputFormat.parse(it) }
            // A null send time leaves the field empty instead of showing "null".
            tvTime.text = date?.let { outputFormat.format(it) } ?: sendTimeStr ?: ""
        } catch (e: Exception) {
            tvTime.text = sendTimeStr ?: ""
        }
        
        // 设置消息内容 - 内容为空时显示提示
        if (!messageDetail.content.isNullOrBlank()) {
            tvContent.text = messageDetail.content
            
            // 启用链接识别
            Linkify.addLinks(tvContent, Linkify.WEB_URLS)
            // Linkify turns web URLs into spans and LinkMovementMethod makes them tappable;
            // without the movement method the links would be drawn but not clickable.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            
            // 设置链接颜色
            tvContent.setLinkTextColor(Color.parseColor("#2196F3")) // 使用蓝色
            
            // 添加长按复制功能
            setupCopyOnLongClick(tvContent)
        } else {
            tvContent.text = "没有详细内容"
        }
        
        // 标记消息为已读
        if (!messageDetail.isRead) {
            // Only an unread detail triggers markMessageAsRead, so reopening a read message sends
            // no further request.
            markMessageAsRead(messageDetail.id)
        }
        
        // 显示对话框
        val dialog = AlertDialog.Builder(this, R.style.RoundedDialogStyle)
            .setView(dialogView)
            .setCancelable(true)
            .setPositiveButton("关闭", null) // 只保留关闭按钮
            .create()
        
        // The dialog has a single close button and can also be dismissed by tapping outside or
        // pressing back.
        dialog.show()
    }
    
    /**
     * 当API获取详情失败时使用原消息内容显示
     */
    internal fun showMessageDetailFallback(message: MessageItem) {
        // 加载对话框布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_message_detail, null)
        
        // 获取视图引用
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_message_title)
        // Mirrors showMessageDetailContent but fills the dialog from the list item, uses its
        // preview as the content and does not mark the message read.
        val tvTime = dialogView.findViewById<TextView>(R.id.tv_message_time)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_message_content)
        
        // 设置消息内容
        tvTitle.text = message.title ?: ""
        
        // 设置发送时间
        val sendTimeStr = message.sendTime
        try {
            // Same parsing and fallback rule as the detail dialog: a matching time is reformatted,
            // anything else is shown unchanged.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val date = sendTimeStr?.let { inputFormat.parse(it) }
            tvTime.text = date?.let { outputFormat.format(it) } ?: sendTimeStr ?: ""
        } catch (e: Exception) {
            tvTime.text = sendTimeStr ?: ""
        }
        
        // 设置消息内容 - 使用预览内容
        if (!message.preview.isNullOrBlank()) {
            // The preview is linkified and copyable like the full content; a blank or null preview
            // shows the empty-content text.
            tvContent.text = message.preview
            
            // 启用链接识别
            Linkify.addLinks(tvContent, Linkify.WEB_URLS)
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            
            // 设置链接颜色
            tvContent.setLinkTextColor(Color.parseColor("#2196F3")) // 使用蓝色
            
            // 添加长按复制功能
            setupCopyOnLongClick(tvContent)
        } else {
            tvContent.text = "没有详细内容"
        }
        
        // 显示对话框
        val dialog = AlertDialog.Builder(this, R.style.RoundedDialogStyle)
            .setView(dialogView)
            .setCancelable(true)
            .setPositiveButton("关闭", null) // 只保留关闭按钮
            .create()
        
        // The fallback dialog closes the same way as the detail dialog.
        dialog.show()
    }
    
    /**
     * 设置文本的长按复制功能
     */
    private fun setupCopyOnLongClick(textView: TextView) {
        // A long press copies the whole text, not a selection, and returning true marks the event
        // as consumed.
        textView.setOnLongClickListener { _ ->
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("消息内容", textView.text.toString())
            clipboard.setPrimaryClip(clipData)
            Toast.makeText(this, "内容已复制", Toast.LENGTH_SHORT).show()
            true
        }
    }
    
    /**
     * 处理消息操作URL
     */
    private fun handleActionUrl(actionUrl: String) {
        // Paths starting with "/" must match exactly, so "/store/x" shows the unknown-path toast;
        // http and https URLs open through ACTION_VIEW; anything else shows the unknown-action
        // toast.
        if (actionUrl.startsWith("/")) {
            // 内部导航
            when (actionUrl) {
                "/settings" -> {
                    navController.navigate(R.id.nav_settings)
                }
                "/store" -> {
                    navController.navigate(R.id.nav_store)
                }
                "/maintenance-details" -> {
                    // 显示维护详情提示
                    Toast.makeText(this, "打开系统维护详情页面", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(this, "未知路径: $actionUrl", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (actionUrl.startsWith("http://") || actionUrl.startsWith("https://")) {
            // 外部链接，使用浏览器打开
            val intent = Intent(Intent.ACTION_VIEW, actionUrl.toUri())
            // Opens the URL in whatever app handles ACTION_VIEW for it.
            startActivity(intent)
        } else {
            Toast.makeText(this, "未知操作: $actionUrl", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 切换滑动面板的显示/隐藏状态
     */
    private fun toggleSlidingPanel() {
        // The panel's visibility is the only state used to decide the direction, so closing
        // depends on the end actions below to set it back to GONE.
        val slidingPanel = binding.slidingPanel
        val panelOverlay = binding.panelOverlay
        val navHostFragment = binding.navHostFragment
        val bottomNav = binding.bottomNav
        
        // Closing fades the panel and moves it up by half its height over 300 ms, for example to
        // -400 px for an 800 px panel; the end action then resets alpha and translation so the
        // next opening starts from known values.
        if (slidingPanel.visibility == View.VISIBLE) {
            // 隐藏面板
            slidingPanel.animate()
                .alpha(0f)
                .translationY(-slidingPanel.height.toFloat() / 2)
                .setDuration(300)
                .withEndAction {
                    // Interaction with the content underneath is restored only when the closing
                    // animation ends, so taps during the fade still stay blocked.
                    slidingPanel.visibility = View.GONE
                    slidingPanel.alpha = 1f
                    slidingPanel.translationY = 0f
                    
                    // 完全恢复所有内容区域的交互
                    navHostFragment.isEnabled = true
                    navHostFragment.isFocusable = true
                    // Left unclickable so that touches reach the fragment's own child views.
                    navHostFragment.isClickable = false // 保持整个NavHost不可点击，让子视图接收点击
                    bottomNav.isEnabled = true
                }
                .start()
            
            // The overlay fades in parallel and is set to GONE at the end so it stops taking
            // touches.
            panelOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    panelOverlay.visibility = View.GONE
                }
                .start()
        } else {
            // 完全禁用下层所有内容的交互
            navHostFragment.isEnabled = false
            navHostFragment.isFocusable = false
            // A clickable container consumes touches that reach it directly, and disabling the
            // bottom bar stops tab changes while the panel is open.
            navHostFragment.isClickable = true // 这将拦截所有点击事件
            bottomNav.isEnabled = false
            
            // 显示面板
            slidingPanel.visibility = View.VISIBLE
            slidingPanel.alpha = 0f
            // The panel starts transparent and half its height above its resting position, then
            // slides down and fades in over 300 ms.
            slidingPanel.translationY = -slidingPanel.height.toFloat() / 2
            
            panelOverlay.visibility = View.VISIBLE
            panelOverlay.alpha = 0f
            
            // The panel and overlay animations are started together with the same duration, so
            // they finish at the same time.
            slidingPanel.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .start()
            
            // Opening triggers two requests for the first five messages: loadMessages fills the
            // list, and refreshMessagesFromServer updates the badge and replaces the list again
            // because the panel is now visible.
            panelOverlay.animate()
                .alpha(1f)
                .setDuration(300)
                .start()
                
            // 面板打开时加载消息数据
            loadMessages()
            // 同时从服务器获取最新消息
            refreshMessagesFromServer()
        }
    }
    
    /**
     * 初始化滑动面板的状态
     */
    private fun initSlidingPanelState() {
        // Called once from a post in onCreate; this puts the panel hidden at full opacity and no
        // offset, the state toggleSlidingPanel expects before opening it.
        binding.slidingPanel.visibility = View.GONE
        // 设置初始alpha为1，确保所有视图可以显示出来
        binding.slidingPanel.alpha = 1f
        binding.slidingPanel.translationY = 0f
        // The overlay is hidden and transparent so its first fade-in starts from 0.
        binding.panelOverlay.visibility = View.GONE
        binding.panelOverlay.alpha = 0f
        
        // 确保下方视图初始状态可交互
        binding.navHostFragment.isEnabled = true
        binding.navHostFragment.isFocusable = true
        binding.navHostFragment.isClickable = false // 初始状态下不拦截点击
        binding.bottomNav.isEnabled = true
    }

    /**
     * 检查是否有未读消息并更新信封图标
     */
    private fun checkUnreadMessages() {
        // 记录调试信息
        Log.d("SettingsActivity", "启动时检查未读消息状态")
        
        // Applies the stored values through both badge paths, then asks the server, so the badge
        // first shows the last known state and then the server's.
        val hasUnreadMessages = SharedPreferencesUtil.getBoolean(this, "has_unread_messages", false)
        val unreadCount = SharedPreferencesUtil.getInt(this, "unread_message_count", 0)
        
        // 记录从SharedPreferences读取的信息
        Log.d("SettingsActivity", "从SharedPreferences获取未读消息信息: hasUnread=$hasUnreadMessages, unreadCount=$unreadCount")
        
        // 更新UI
        updateEnvelopeIcon(hasUnreadMessages)
        
        // 确保角标可见性
        postUpdateBadgeVisibility(hasUnreadMessages, unreadCount)
        
        // 主动向服务器请求最新消息来确认未读状态
        refreshMessagesFromServer()
    }
    
    /**
     * 从服务器主动刷新消息列表，以更新未读状态
     */
    internal fun refreshMessagesFromServer() {
        // Requests page 0 with five items, counts the unread among them and stores the flag, the
        // count and a single-page JSON copy before redrawing the badge; HTTP errors and network
        // failures only log and leave the stored state alone.
        Log.d("SettingsActivity", "从服务器刷新消息列表，更新角标信息")
        
        // 获取认证令牌
        val authToken = getUserAuthToken()
        RetrofitClient.setAuthToken(authToken)
        
        // 调用API获取最新消息
        val call = RetrofitClient.messageService.getMessages(0, 5)
        // Unlike loadMessages, this does not touch the spinner or the empty-state view.
        call.enqueue(object : Callback<MessagePageResponse> {
            override fun onResponse(call: Call<MessagePageResponse>, response: Response<MessagePageResponse>) {
                if (response.isSuccessful) {
                    val messageResponse = response.body()
                    
                    if (messageResponse != null) {
                        // 仅保留最新的5条消息
                        val latestMessages = messageResponse.content.take(5)
                        
                        // 统计未读消息数量
                        val unreadMessages = latestMessages.filter { !it.isRead }
                        // For example, five returned messages with two unread give a count of 2
                        // and a flag of true; an empty page gives 0 and false, which hides the
                        // badge.
                        val hasUnreadMessages = unreadMessages.isNotEmpty()
                        val unreadCount = unreadMessages.size
                        
                        Log.d("SettingsActivity", "从服务器获取最新未读消息数量: $unreadCount")
                        
                        // 如果消息面板是可见的，更新消息列表
                        if (binding.slidingPanel.visibility == View.VISIBLE) {
                            // The list is replaced only when the panel is open, so a background
                            // poll does not change rows the user cannot see.
                            runOnUiThread {
                                messageAdapter.updateMessages(latestMessages)
                            }
                        }
                        
                        // 更新存储的状态
                        SharedPreferencesUtil.putBoolean(this@SettingsActivity, "has_unread_messages", hasUnreadMessages)
                        SharedPreferencesUtil.putInt(this@SettingsActivity, "unread_message_count", unreadCount)
                        
                        // 更新存储的消息数据
                        val gson = Gson()
                        // The stored copy keeps the server's pageable object but marks itself as
                        // the only page, sized to the trimmed list.
                        val limitedResponse = MessagePageResponse(
                            content = latestMessages,
                            pageable = messageResponse.pageable,
                            last = true,
                            totalElements = latestMessages.size,
                            totalPages = 1,
                            first = true,
                            numberOfElements = latestMessages.size,
                            number = 0,
                            size = latestMessages.size,
                            empty = latestMessages.isEmpty()
                        )
                        val messagesJson = gson.toJson(limitedResponse)
                        // This overwrites the copy written by updateStoredMessagesData, so the
                        // last completed request decides what is stored.
                        SharedPreferencesUtil.putString(this@SettingsActivity, "user_messages", messagesJson)
                        
                        // 强制更新UI
                        runOnUiThread {
                            // The count was saved above, so updateEnvelopeIcon reads the new
                            // value, and postUpdateBadgeVisibility confirms it 50 ms later.
                            Log.d("SettingsActivity", "从服务器获取新消息后更新角标: $unreadCount")
                            
                            // 直接设置未读状态，确保角标显示
                            updateEnvelopeIcon(hasUnreadMessages)
                            postUpdateBadgeVisibility(hasUnreadMessages, unreadCount)
                        }
                    }
                } else {
                    Log.e("SettingsActivity", "刷新消息列表失败: ${response.code()}")
                }
            }
            
            // Network errors leave the stored badge state and the list unchanged.
            override fun onFailure(call: Call<MessagePageResponse>, t: Throwable) {
                Log.e("SettingsActivity", "刷新消息列表网络错误", t)
            }
        })
    }

}
