/*
 * Demonstrates three WeChat actions (login, webpage sharing and a test payment), each started from
 * its own button through the WeChatManager singleton. onCreate binds the views, wires the
 * listeners and checks whether WeChat is installed; if it is not, all three buttons are disabled.
 * Each action shows a blocking progress dialog, calls the manager with a callback, and switches to
 * the UI thread to hide the dialog and show the result in the status text and a Toast. A single
 * progressDialog field is shared by every flow, and showLoading dismisses any earlier dialog
 * before showing a new one.
 */
package com.valmetia.imemodule.ui.activity

import android.app.ProgressDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.valmetia.imemodule.R
import com.valmetia.imemodule.utils.WeChatManager

import java.util.UUID

/**
 * 微信功能 Demo Activity
 * 
 * 功能：
 * 1. 微信登录（获取授权码）
 * 2. 分享网页到好友/朋友圈/收藏
 * 3. 发起微信支付（测试用）
 */
class WeChatDemoActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "WeChatDemoActivity"
    }
    
    // UI组件
    private lateinit var statusTextView: TextView
    private lateinit var loginButton: Button
    private lateinit var shareTextButton: Button
    private lateinit var payButton: Button
    
    /**
     * Nullable so that hideLoading can run when no dialog is showing; at most one dialog is
     * tracked at a time.
     */
    private var progressDialog: ProgressDialog? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_demo)
        
        // Views must be bound first, because the listener setup and the install check both read
        // lateinit fields, which would throw if read before assignment.
        initViews()
        setupClickListeners()
        checkWeChatInstalled()
    }
    
    /**
     * 初始化视图
     */
    private fun initViews() {
        statusTextView = findViewById(R.id.statusTextView)
        loginButton = findViewById(R.id.loginButton)
        shareTextButton = findViewById(R.id.shareTextButton)
        payButton = findViewById(R.id.payButton)
    }
    
    /**
     * 设置点击监听
     */
    private fun setupClickListeners() {
        // 微信登录
        loginButton.setOnClickListener {
            wechatLogin()
        }
        
        // 选择分享方式
        shareTextButton.setOnClickListener {
            showShareOptions()
        }
        
        // 微信支付测试
        payButton.setOnClickListener {
            showPaymentDialog()
        }
    }
    
    /**
     * 检查微信是否安装
     */
    private fun checkWeChatInstalled() {
        val isInstalled = WeChatManager.getInstance().isWeChatInstalled()
        // When WeChat is missing, all three buttons are disabled, so none of the flows below can
        // start.
        if (!isInstalled) {
            statusTextView.text = "微信未安装，部分功能将无法使用"
            loginButton.isEnabled = false
            shareTextButton.isEnabled = false
            payButton.isEnabled = false
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_LONG).show()
        } else {
            statusTextView.text = "微信已安装，可以使用全部功能"
        }
    }
    
    /**
     * 微信登录
     */
    private fun wechatLogin() {
        showLoading("正在请求微信登录...")
        
        // A non-null authCode is treated as success; otherwise the error value is shown, even if
        // it is null.
        WeChatManager.getInstance().login { authCode, error ->
            // The callback may arrive off the main thread, so the dialog, view and Toast updates
            // are all posted to the UI thread.
            runOnUiThread {
                hideLoading()
                if (authCode != null) {
                    statusTextView.text = "微信登录成功，授权码：$authCode"
                    Log.d(TAG, "微信登录成功")
                    
                    Toast.makeText(this, "登录成功，授权码已获取", Toast.LENGTH_SHORT).show()
                } else {
                    statusTextView.text = "微信登录失败：$error"
                    Log.e(TAG, "微信登录失败：$error")
                    Toast.makeText(this, "登录失败：$error", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 显示分享选项
     */
    private fun showShareOptions() {
        val options = arrayOf("分享给好友", "分享到朋友圈", "收藏")
        
        // The tapped row's index (0, 1 or 2, in the order of options) is passed unchanged to
        // shareWebpage as its scene value.
        AlertDialog.Builder(this)
            .setTitle("选择分享方式")
            .setItems(options) { _, which ->
                shareWebpage(which)
            }
            .show()
    }
    
    /**
     * 分享网页
     */
    private fun shareWebpage(scene: Int) {
        showLoading("正在分享...")
        
        // 从资源中加载图标
        val thumbBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_emojibar_smileys)
        
        val url = "http://www.ime-demo.example/"
        val title = "语言输入法"
        val description = "来自语言输入法的分享，欢迎使用我们的输入法！"
        
        WeChatManager.getInstance().shareWebpage(
            url, title, description, thumbBitmap, scene
        ) { success, error ->
            runOnUiThread {
                hideLoading()
                if (success) {
                    // On success only a short fixed label is shown, not the shared URL or title.
                    statusTextView.text = "分享"
                    Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show()
                } else {
                    statusTextView.text = "分享失败：$error"
                    Toast.makeText(this, "分享失败：$error", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 显示支付对话框
     */
    private fun showPaymentDialog() {
        AlertDialog.Builder(this)
            .setTitle("微信支付测试")
            .setMessage("这是一个测试支付，不会真正扣款。要继续吗？")
            .setPositiveButton("确定") { _, _ ->
                mockWeChatPay()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 模拟微信支付流程
     * 
     * 注意：
     * 1. 此方法使用模拟数据，不会真正扣款
     * 2. 生产环境应该从服务器获取真实的支付参数
     * 3. 签名应该由商户服务器生成，客户端不能持有商户密钥
     */
    private fun mockWeChatPay() {
        showLoading("正在请求支付...")
        
        // 模拟数据，仅用于测试UI流程
        val prepayId = "wx" + System.currentTimeMillis()
        val partnerId = "your_merchant_id_here"  // 需要替换为真实商户号
        // A UUID string has 36 characters, 32 once its four hyphens are removed; only the first 16
        // hex characters are kept.
        val nonceStr = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        // Milliseconds are divided down to whole seconds, so 1234567890123 becomes "1234567890".
        val timeStamp = (System.currentTimeMillis() / 1000).toString()
        val sign = "mock_sign_" + System.currentTimeMillis()
        
        // 模拟网络请求延迟
        statusTextView.postDelayed({
            // postDelayed runs this on the main thread, so the dialog is closed here, before pay
            // is called; the pay callback therefore does not hide it again.
            hideLoading()
            
            // 发起支付
            WeChatManager.getInstance().pay(
                prepayId, partnerId, nonceStr, timeStamp, sign
            ) { success, error ->
                runOnUiThread {
                    if (success) {
                        statusTextView.text = "支付成功"
                        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                    } else {
                        statusTextView.text = "支付失败：$error"
                        Toast.makeText(this, "支付失败：$error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, 1500) // 模拟1.5秒的延迟
    }
    
    /**
     * 显示加载对话框
     */
    private fun showLoading(message: String) {
        // Dismisses any dialog that is still open before the field is overwritten, so it is not
        // left on screen with no reference.
        hideLoading()
        progressDialog = ProgressDialog(this).apply {
            setMessage(message)
            // The dialog cannot be cancelled, so it stays until a callback calls hideLoading.
            setCancelable(false)
            show()
        }
    }
    
    /**
     * 隐藏加载对话框
     */
    private fun hideLoading() {
        progressDialog?.dismiss()
        // Clearing the field makes repeated hideLoading calls do nothing.
        progressDialog = null
    }
}
