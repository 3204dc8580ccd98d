/*
 * Drives one skin purchase from a confirmation dialog, through Alipay payment, to unlocking the
 * skin locally. show() builds the confirmation view, and confirming calls startAlipayPayment,
 * which finds an Activity, shows a loading dialog and asks the backend for an order. A created
 * order goes to AlipayService, and a paid result posts a purchase notice to the backend before
 * completePurchaseFlow saves the skin locally, shows a receipt, invokes the callback and
 * broadcasts a store refresh. The four AlertDialog fields are the shared state, and each step
 * clears earlier dialogs before showing its own. OkHttp callbacks arrive off the main thread, so
 * their UI work is posted to the main Looper.
 */
package com.valmetia.imemodule.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.valmetia.imemodule.R
import com.valmetia.imemodule.manager.SkinPurchaseManager
import com.valmetia.imemodule.network.ApiClient
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.SkinPurchaseResponse
import com.valmetia.imemodule.payment.AlipayService
import com.valmetia.imemodule.utils.SharedPreferencesUtil

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Holds one skin's identity and price for a single purchase attempt. The String skinId is what
 * gets added to the local purchased list, while skinIntId is the ID sent to the purchase endpoint.
 * The order request sends both IDs. onPurchaseSuccess runs after the skin is saved locally, and
 * that point is reached even when the backend notice fails.
 */
class SkinPurchaseDialog(
    private val context: Context,
    private val skinId: String,
    private val skinIntId: Int,
    private val skinName: String,
    private val skinPrice: Double,
    private val onPurchaseSuccess: () -> Unit
) {
    
    private val TAG = "SkinPurchaseDialog"
    /**
     * The confirmation dialog built by show(). dismissAllDialogs sets it back to null.
     */
    private var dialog: AlertDialog? = null
    /**
     * A non-cancelable wait dialog shown while the order request is pending. dismissLoadingDialog
     * clears it on each handled outcome of that request.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Shown while the backend purchase notice is in flight.
     */
    private var processingDialog: AlertDialog? = null
    /**
     * The receipt dialog. Its OK button nulls it, but closing it with back or an outside tap
     * leaves it set until the next dismissAllDialogs.
     */
    private var successDialog: AlertDialog? = null

    /**
     * Closes anything this instance still shows first, so calling show() twice replaces the
     * confirmation instead of stacking a second one.
     */
    fun show() {
        Log.d(TAG, "显示购买对话框: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId, 价格=$skinPrice")
        dismissAllDialogs()
        
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent because AlertDialog.setView provides the container.
        val dialogView = inflater.inflate(R.layout.dialog_skin_purchase, null)
        
        // 获取视图引用
        val titleText = dialogView.findViewById<TextView>(R.id.text_purchase_title)
        val priceText = dialogView.findViewById<TextView>(R.id.text_skin_price)
        val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radio_group_payment)
        val alipayRadio = dialogView.findViewById<RadioButton>(R.id.radio_alipay)
        val wechatRadio = dialogView.findViewById<RadioButton>(R.id.radio_wechat_pay)
        val cancelButton = dialogView.findViewById<Button>(R.id.button_cancel)
        val confirmButton = dialogView.findViewById<Button>(R.id.button_confirm)
        
        // 设置标题和价格
        titleText.text = String.format(context.getString(R.string.purchase_skin_title), skinName)
        // The price goes to the format as a Double, so the resource placeholder must be a
        // floating-point one. For example, %.2f turns 12.5 into 12.50, while %d would throw.
        priceText.text = String.format(context.getString(R.string.skin_price_format), skinPrice)
        
        // 默认选择支付宝支付
        alipayRadio.isChecked = true
        
        // 隐藏微信支付（只保留支付宝支付）
        wechatRadio.visibility = View.GONE
        
        // 创建对话框
        dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        
        // 设置按钮点击事件
        cancelButton.setOnClickListener {
            Log.d(TAG, "用户取消购买: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId")
            dialog?.dismiss()
        }
        
        // Only Alipay is offered here. The WeChat radio is hidden, and this handler never reads
        // the RadioGroup selection.
        confirmButton.setOnClickListener {
            Log.d(TAG, "用户确认购买: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId, 使用支付宝支付")
            // 关闭当前对话框，启动支付宝支付
            dialog?.dismiss()
            // The skin name becomes the payment subject, and the raw Double price becomes the
            // amount.
            startAlipayPayment(skinName, skinPrice)
        }
        
        dialog?.show()
    }

    /**
     * AlipayService.payWithAlipay takes an Activity, so one has to be found before anything else
     * happens.
     */
    private fun startAlipayPayment(subject: String, amount: Double) {
        Log.d(TAG, "启动支付宝支付: 商品=$subject, 金额=$amount")
        
        // 获取当前Activity上下文
        val activityContext: Activity? = if (context is Activity) {
            context
        } else if (context is ContextThemeWrapper) {
            // 如果不是Activity上下文，尝试沿ContextWrapper链查找
            var currentContext: Context? = context
            var activity: Activity? = null
            var attempts = 0
            
            // 最多尝试10层Context包装
            while (currentContext is ContextWrapper && attempts < 10) {
                if (currentContext is Activity) {
                    activity = currentContext
                    break
                }
                currentContext = currentContext.baseContext
                attempts++
            }
            activity
        } else {
            null
        }

        // Without an Activity the flow stops here, before any loading dialog or network call.
        if (activityContext == null) {
            Toast.makeText(context, "无法启动支付，找不到Activity上下文", Toast.LENGTH_LONG).show()
            Log.e(TAG, "无法获取Activity上下文，无法启动支付宝支付")
            return
        }

        // Through dismissAllDialogs, this also closes the confirmation dialog and any leftover
        // dialogs.
        showLoadingDialog()

        // 从后端获取支付信息
        requestPaymentOrderInfo(activityContext, subject, amount.toString(), "购买${subject}皮肤")
    }
    
    /**
     * Sends the order request asynchronously. The outer catch only covers building and enqueueing
     * the request on the caller's thread; later failures arrive in the Callback instead.
     */
    private fun requestPaymentOrderInfo(activity: Activity, subject: String, totalAmount: String, body: String) {
        try {
            // 构建请求JSON
            val requestJson = JSONObject().apply {
                put("totalAmount", totalAmount)
                put("subject", subject)
                put("body", body)
                put("skinId", skinId)
                // Both the String and the Int skin IDs are sent with the order request.
                put("skinIntId", skinIntId)
            }
            
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = requestJson.toString().toRequestBody(mediaType)
            
            // 获取用户token
            val token = getUserToken()
            
            val request = Request.Builder()
                .url("${RetrofitClient.BASE_URL}/api/payment/alipay/create")
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token")
                .build()
            
            val client = ApiClient.getOkHttpClient()
            // enqueue returns at once, and Callback methods run on an OkHttp worker thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Handler(Looper.getMainLooper()).post {
                        dismissLoadingDialog()
                        Toast.makeText(context, "请求订单失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, "请求订单失败", e)
                    }
                }
                
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        // The body can be read only once, so it is read here once and the string
                        // is reused.
                        val responseBody = response.body?.string()
                        try {
                            val jsonResponse = JSONObject(responseBody)
                            // If the "success" field is missing, the response is treated as a
                            // failure.
                            val success = jsonResponse.optBoolean("success", false)
                            
                            if (success) {
                                // getString throws when "data" or "orderNo" is missing, which
                                // lands in the catch below. data is passed to the Alipay SDK
                                // unchanged, and orderNo becomes the transaction ID used later.
                                val orderInfo = jsonResponse.getString("data")
                                val orderNo = jsonResponse.getString("orderNo")
                                
                                Log.d(TAG, "成功获取订单信息: $orderNo")
                                // The dialog and the Alipay launch must run on the main thread, so
                                // they are posted there.
                                Handler(Looper.getMainLooper()).post {
                                    dismissLoadingDialog()
                                    startAlipayWithOrderInfo(activity, orderInfo, orderNo)
                                }
                            } else {
                                val message = jsonResponse.optString("message", "服务器返回失败状态")
                                Handler(Looper.getMainLooper()).post {
                                    dismissLoadingDialog()
                                    Toast.makeText(context, "订单创建失败: $message", Toast.LENGTH_SHORT).show()
                                    Log.e(TAG, "订单创建失败: $message")
                                }
                            }
                        } catch (e: Exception) {
                            Handler(Looper.getMainLooper()).post {
                                dismissLoadingDialog()
                                Toast.makeText(context, "解析订单信息失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                Log.e(TAG, "解析订单信息失败", e)
                            }
                        }
                    } else {
                        // The raw error body is shown to the user. If there is no body, a fixed
                        // fallback text is shown instead.
                        val errorBody = response.body?.string() ?: "未知错误"
                        Handler(Looper.getMainLooper()).post {
                            dismissLoadingDialog()
                            Toast.makeText(context, "请求订单失败: ${response.code} - $errorBody", Toast.LENGTH_SHORT).show()
                            Log.e(TAG, "请求订单HTTP错误: ${response.code} - $errorBody")
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Reached only when building or enqueueing throws, which happens on the click-handler
            // thread, so the UI is touched here without posting.
            dismissLoadingDialog()
            Toast.makeText(context, "请求订单异常: ${e.message}", Toast.LENGTH_SHORT).show()
            Log.e(TAG, "请求订单异常", e)
        }
    }
    
    /**
     * Only onPaySuccess moves the flow forward. Failure and cancel each show a toast, and the
     * purchase ends there.
     */
    private fun startAlipayWithOrderInfo(activity: Activity, orderInfo: String, orderNo: String) {
        // 保存交易信息
        val transactionId = orderNo
        
        AlipayService.payWithAlipay(activity, orderInfo, object : AlipayService.PayCallback {
            override fun onPaySuccess() {
                // The notice sends the Int ID and formats the price the same way as the order
                // request. onPurchaseSuccess is deferred until completePurchaseFlow.
                Log.d(TAG, "支付成功: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId, 交易ID=$transactionId")
                // 通知后端购买成功
                notifyPurchaseSuccess(
                    activity,
                    skinIntId,
                    totalAmount = skinPrice.toString(),
                    subject = skinName,
                    body = "购买${skinName}皮肤",
                    transactionId = transactionId
                )
                // 不在这里调用 onPurchaseSuccess，等 notifyPurchaseSuccess 完成后再调用
            }

            override fun onPayFailed(errorMsg: String) {
                Log.e(TAG, "支付失败: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId, 错误=$errorMsg")
                // purchase_failed is a format string that receives the SDK's error message.
                Toast.makeText(context, String.format(context.getString(R.string.purchase_failed), errorMsg), Toast.LENGTH_LONG).show()
            }

            override fun onPayCancelled() {
                Log.d(TAG, "支付取消: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId")
                Toast.makeText(context, context.getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show()
            }
        })
    }
    
    /**
     * 获取用户token
     */
    private fun getUserToken(): String {
        // 从SharedPreferences获取token，这里使用字符串常量作为键
        val token = SharedPreferencesUtil.getString(context, "auth_token", "")
        // 如果token为空，返回一个默认的调试token
        if (token.isNullOrEmpty()) {
            // isNullOrEmpty treats a missing value and an empty stored value the same. The
            // timestamp suffix makes each generated token different.
            val debugToken = "debug-mock-token-${System.currentTimeMillis()}"
            Log.d(TAG, "使用调试模拟令牌: $debugToken")
            return debugToken
        }
        return token
    }

    /**
     * Not cancelable, so the user cannot close it while the order request is pending.
     * dismissAllDialogs runs first so dialogs do not stack.
     */
    private fun showLoadingDialog() {
        Log.d(TAG, "显示处理支付中对话框")
        dismissAllDialogs()
        
        loadingDialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.purchase_skin))
            .setMessage(context.getString(R.string.please_wait))
            .setCancelable(false)
            .create()
        
        loadingDialog?.show()
    }
    
    /**
     * Closes only the loading dialog. Nulling the field makes a repeated call do nothing.
     */
    private fun dismissLoadingDialog() {
        Log.d(TAG, "关闭处理支付中对话框")
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Reports a paid order to the backend, then finishes locally on each handled outcome: network
     * failure, a non-2xx code, success, or an exception while building the request. The skinId
     * parameter shadows the String property, so inside this method skinId is the Int that was
     * passed in, skinIntId.
     */
    private fun notifyPurchaseSuccess(
        activity: Activity, 
        skinId: Int, // 使用整数皮肤ID
        paymentMethod: String = "ALIPAY", // 默认支付宝支付
        totalAmount: String, 
        subject: String, 
        body: String, 
        transactionId: String
    ) {
        // Clears any remaining dialogs before the processing dialog appears.
        dismissAllDialogs()
        
        // 显示处理对话框
        processingDialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.purchase_success))
            .setMessage("正在处理购买结果...")
            .setCancelable(false)
            .create()
        processingDialog?.show()
        
        try {
            val jsonBody = JSONObject().apply {
                put("skinId", skinId)
                put("paymentMethod", paymentMethod)
                put("totalAmount", totalAmount)
                put("subject", subject)
                put("body", body)
                put("transactionId", transactionId)
            }
            
            Log.d(TAG, "===== 皮肤购买通知请求开始 =====")
            Log.d(TAG, "请求URL: ${RetrofitClient.BASE_URL}/api/skins/purchase")
            Log.d(TAG, "请求方法: POST")
            Log.d(TAG, "请求体JSON: ${jsonBody.toString(4)}")
            
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = jsonBody.toString().toRequestBody(mediaType)
            
            // 获取用户认证令牌
            val token = getUserToken()
            // The token is masked in the log, unlike the request body, which is logged in full.
            Log.d(TAG, "认证令牌: Bearer ***")
            
            val request = Request.Builder()
                .url("${RetrofitClient.BASE_URL}/api/skins/purchase")
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token")
                .build()
            
            val client = ApiClient.getOkHttpClient()
            Log.d(TAG, "正在发送购买通知请求...")
            
            // The notice is asynchronous as well, and its results are handled on an OkHttp thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "===== 皮肤购买通知请求失败 =====")
                    Log.e(TAG, "请求URL: ${call.request().url}")
                    Log.e(TAG, "失败原因: ${e.message}")
                    Log.e(TAG, "异常堆栈:", e)
                    
                    // Dismissing the dialog and completing the purchase must happen on the main
                    // thread.
                    Handler(Looper.getMainLooper()).post {
                        processingDialog?.dismiss()
                        processingDialog = null
                        
                        Toast.makeText(context, "通知购买结果失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, "通知购买结果失败", e)
                        
                        // 即使后端通知失败，也执行本地购买流程
                        Log.d(TAG, "将继续执行本地购买流程")
                        // 调用完成购买流程
                        this@SkinPurchaseDialog.completePurchaseFlow(activity, transactionId)
                    }
                }
                
                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the OkHttp thread before posting. This keeps the network
                    // read off the main thread and consumes the one-shot body exactly once.
                    val responseBody = response.body?.string() ?: ""
                    Log.d(TAG, "===== 皮肤购买通知响应 =====")
                    Log.d(TAG, "响应码: ${response.code}")
                    Log.d(TAG, "响应体: $responseBody")
                    
                    Handler(Looper.getMainLooper()).post {
                        processingDialog?.dismiss()
                        processingDialog = null
                        
                        // Any 2xx code counts as confirmation. The response body is only logged,
                        // not parsed.
                        if (response.isSuccessful) {
                            Log.d(TAG, "皮肤购买通知成功，服务器已确认购买")
                            // 调用完成购买流程
                            this@SkinPurchaseDialog.completePurchaseFlow(activity, transactionId)
                        } else {
                            // A non-2xx response still completes locally, so the skin is unlocked
                            // on this device even when the server rejects the notice.
                            Log.e(TAG, "皮肤购买通知失败，响应码: ${response.code}")
                            Log.e(TAG, "错误详情: $responseBody")
                            Toast.makeText(context, "通知购买结果失败：${response.code}", Toast.LENGTH_SHORT).show()
                            
                            // 即使后端通知失败，也执行本地购买流程
                            Log.d(TAG, "将继续执行本地购买流程")
                            // 调用完成购买流程
                            this@SkinPurchaseDialog.completePurchaseFlow(activity, transactionId)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "===== 皮肤购买通知请求异常 =====")
            Log.e(TAG, "异常类型: ${e.javaClass.simpleName}")
            Log.e(TAG, "异常消息: ${e.message}")
            Log.e(TAG, "异常堆栈:", e)
            
            // Runs on whichever thread called notifyPurchaseSuccess, without posting to the main
            // Looper.
            processingDialog?.dismiss()
            processingDialog = null
            Toast.makeText(context, "通知购买结果异常: ${e.message}", Toast.LENGTH_SHORT).show()
            
            // 即使后端通知失败，也执行本地购买流程
            Log.d(TAG, "将继续执行本地购买流程")
            // 调用完成购买流程
            this@SkinPurchaseDialog.completePurchaseFlow(activity, transactionId)
        }
    }
    
    /**
     * 完成购买流程
     */
    private fun completePurchaseFlow(activity: Activity, transactionId: String) {
        // Reached on the main thread from the Callback paths, or directly from the catch in
        // notifyPurchaseSuccess.
        Log.d(TAG, "完成购买流程: 皮肤=$skinName, ID=$skinId, 整数ID=$skinIntId")
        // 关闭所有对话框
        dismissAllDialogs()
        
        // These steps share one try block. If saving the purchased list throws, the receipt, the
        // callback and the broadcast are all skipped, and only a toast appears. The response is
        // built locally with the current time; it does not come from the server.
        try {
            // 构造一个成功的购买响应
            val purchaseResponse = SkinPurchaseResponse(
                true,
                "支付成功",
                transactionId,
                System.currentTimeMillis()
            )
            
            // 更新本地缓存的购买列表（使用字符串ID）
            SkinPurchaseManager.addToPurchasedSkins(skinId)
            // Persists the list that now contains the String skinId.
            SkinPurchaseManager.saveLocalPurchasedSkins(context)
            
            // 显示购买成功对话框
            showPurchaseSuccessDialog(purchaseResponse)
            
            // 通知回调
            onPurchaseSuccess()
            
            // 发送广播，通知刷新皮肤列表
            val refreshIntent = Intent("com.valmetia.imemodule.action.REFRESH_STORE")
            // The broadcast carries only the action string, with no extras, so receivers are not
            // told which skin was bought.
            context.sendBroadcast(refreshIntent)
        } catch (e: Exception) {
            Log.e(TAG, "购买流程完成时发生异常", e)
            Toast.makeText(context, "处理购买结果时出错：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * purchasedAt holds epoch milliseconds from currentTimeMillis. It is formatted with the
     * device's default locale and time zone.
     */
    private fun showPurchaseSuccessDialog(response: SkinPurchaseResponse) {
        // 先关闭所有对话框
        dismissAllDialogs()
        
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val purchaseTime = dateFormat.format(Date(response.purchasedAt))
            
            Log.d(TAG, "显示购买成功对话框: 皮肤=$skinName, 交易ID=${response.transactionId}, 时间=$purchaseTime")
            
            // purchase_success_message needs three placeholders, in this order: skin name,
            // transaction ID, time.
            successDialog = AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.purchase_success))
                .setMessage(String.format(
                    context.getString(R.string.purchase_success_message), 
                    skinName, 
                    response.transactionId, 
                    purchaseTime
                ))
                .setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
                    Log.d(TAG, "用户确认购买成功对话框")
                    // Clears the receipt and, if one is still set, the confirmation dialog too.
                    successDialog?.dismiss()
                    successDialog = null
                    dialog?.dismiss() // 也关闭主对话框
                    dialog = null
                }
                .create()
            
            // Cancelable, so back or an outside tap closes it without running the OK handler.
            successDialog?.setCancelable(true)
            successDialog?.show()
        } catch (e: Exception) {
            Log.e(TAG, "显示购买成功对话框时发生异常", e)
            Toast.makeText(context, "显示购买结果时出错：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    // 关闭所有对话框
    private fun dismissAllDialogs() {
        // Null fields are skipped by ?., so this can run at any point, even before show() has
        // built anything. Each field is nulled so later calls do not dismiss stale dialogs.
        Log.d(TAG, "关闭所有对话框")
        dialog?.dismiss()
        dialog = null
        loadingDialog?.dismiss()
        loadingDialog = null
        processingDialog?.dismiss()
        processingDialog = null
        successDialog?.dismiss()
        successDialog = null
    }
}
