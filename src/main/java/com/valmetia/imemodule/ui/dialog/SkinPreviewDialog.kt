/*
 * Shows a dialog that previews one skin in a swipeable pager with page dots, then offers an apply
 * button for skins already owned, or for other skins one of three ways to get them plus a trial.
 * onCreate binds the views, fills the pager and then chooses the buttons from the skin's purchase
 * and default flags. Each way of getting a skin first dismisses this dialog, then opens follow-up
 * dialogs that keep using its context. Sharing goes through WeChatManager and records the skin
 * through SkinPurchaseManager, redeeming posts the code through RetrofitClient, and buying hands
 * off to SkinPurchaseDialog. Unlocks update the purchased-skin list, set skins through SkinManager
 * and broadcast SettingsActivity.ACTION_REFRESH_STORE so the store list can reload.
 */
package com.valmetia.imemodule.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.SkinPreviewAdapter
import com.valmetia.imemodule.entity.SkinItem
import com.valmetia.imemodule.manager.SkinManager
import com.valmetia.imemodule.manager.SkinPurchaseManager
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.SkinPurchaseResponse
import com.valmetia.imemodule.network.service.RedeemRequest
import com.valmetia.imemodule.network.service.RedeemResponse
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import com.valmetia.imemodule.utils.WeChatManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * onApplyClick is called only from the apply button shown for owned skins. onPurchaseClick is
 * called only from SkinPurchaseDialog's completion lambda, and when it is null that lambda does
 * nothing.
 */
class SkinPreviewDialog(
    context: Context,
    private val skinItem: SkinItem,
    private val onApplyClick: (SkinItem) -> Unit,
    private val onPurchaseClick: ((SkinItem) -> Unit)? = null
) : Dialog(context) {

    private lateinit var viewPager: ViewPager2

    private lateinit var indicatorsContainer: LinearLayout


    /**
     * Holds the dot views in the same order they are added to indicatorsContainer, so a list index
     * equals a pager position; updateIndicators relies on this match.
     */
    private val indicators = mutableListOf<ImageView>()

    /**
     * These lateinit views are assigned only in onCreate, so any method that reads them before the
     * dialog is created throws UninitializedPropertyAccessException.
     */
    private lateinit var applyButton: ImageButton
    private lateinit var unpurchasedButtonsContainer: LinearLayout
    private lateinit var purchaseButton: ImageButton
    private lateinit var trialButton: ImageButton
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android throws once content has been added to
        // the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 设置对话框内容视图
        setContentView(R.layout.dialog_skin_preview)

        // 设置透明背景
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 初始化视图
        viewPager = findViewById(R.id.viewPager_preview)

        indicatorsContainer = findViewById(R.id.page_indicators)


        applyButton = findViewById(R.id.button_apply)
        unpurchasedButtonsContainer = findViewById(R.id.unpurchased_buttons_container)
        purchaseButton = findViewById(R.id.button_purchase)
        trialButton = findViewById(R.id.button_trial)
        statusText = findViewById(R.id.text_skin_status)
        // Runs only after every findViewById above, because it writes to viewPager and
        // indicatorsContainer.
        setupViewPager()

        // 设置关闭按钮点击事件
        val closeButton: ImageButton = findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            dismiss()
        }

        // 根据皮肤是否已购买设置按钮
        setupButtonsBasedOnPurchaseStatus()
    }

    /**
     * A skin counts as owned when either flag is set. For example, a default skin with isPurchased
     * false still gets the apply button and hides the purchase, redeem and trial group.
     */
    private fun setupButtonsBasedOnPurchaseStatus() {
        // 如果皮肤已购买（包括免费皮肤），显示使用按钮
        val isPurchased = skinItem.isPurchased || skinItem.isDefault

        // 设置状态文本 - 显示使用数量
        val userCount = skinItem.userCount
        // The status line is visible in both branches. Only a count above zero is formatted into
        // skin_user_count, so zero or a negative count shows skin_no_users.
        if (userCount > 0) {
            statusText.visibility = View.VISIBLE
            val usageText = context.getString(R.string.skin_user_count, skinItem.userCount)
            statusText.text = usageText
        } else {
            // 如果用户数为0，显示"暂无用户使用"
            statusText.visibility = View.VISIBLE
            statusText.text = context.getString(R.string.skin_no_users)
        }

        // Exactly one of the two button areas is visible, because each branch shows one and sets
        // the other to GONE.
        if (isPurchased) {
            // 已购买，显示使用按钮，隐藏未购买按钮组
            applyButton.visibility = View.VISIBLE
            applyButton.setImageResource(R.drawable.apply_button) // 确保图片正确
            // The callback runs before dismiss, so the caller receives the skin while this dialog
            // is still on screen.
            applyButton.setOnClickListener {
                onApplyClick(skinItem)
                dismiss()
            }
            unpurchasedButtonsContainer.visibility = View.GONE
        } else {
            // 未购买，隐藏使用按钮，显示未购买按钮组
            applyButton.visibility = View.GONE
            // The unowned path chooses the purchase button's role from skinId: "skin1" shares,
            // "skin2" and "skin4" redeem a code, and every other id buys. The trial button is
            // wired the same way for all three.
            unpurchasedButtonsContainer.visibility = View.VISIBLE

            // 处理皮肤1的特殊情况（分享获取，skinId为skin1）
            if (skinItem.skinId == "skin1") {
                // 设置分享获取按钮
                purchaseButton.setImageResource(R.drawable.custom_share_button_image)
                // This is a literal string, while the other two branches load their descriptions
                // from string resources.
                purchaseButton.contentDescription = "分享获取"

                // 设置按钮固定宽高为设计图尺寸
                val layoutParams = purchaseButton.layoutParams
                // These values are assigned straight to LayoutParams, which measures width and
                // height in pixels, so they are not scaled by screen density.
                val designWidthPx = 310 // 设计图中宽度
                val designHeightPx = 112 // 设计图中高度

                layoutParams.width = designWidthPx
                layoutParams.height = designHeightPx

                // Assigning layoutParams back to the view requests a new layout, so the changed
                // width and height take effect.
                purchaseButton.layoutParams = layoutParams

                purchaseButton.setOnClickListener {
                    shareToGetSkin()
                }
            }
            // 处理兑换码皮肤（skin2 动物派对, skin4 兔子）
            else if (skinItem.skinId == "skin2" || skinItem.skinId == "skin4") {
                // 设置兑换码按钮
                purchaseButton.setImageResource(R.drawable.redeem_button_image)
                purchaseButton.contentDescription = context.getString(R.string.redeem_skin)

                purchaseButton.setOnClickListener {
                    showRedeemCodeDialog(skinItem.skinId) // 传递skinId参数
                }
            } else {
                // 其他皮肤，设置购买按钮
                purchaseButton.setImageResource(R.drawable.buy_button)
                purchaseButton.contentDescription = context.getString(R.string.purchase_skin)

                purchaseButton.setOnClickListener {
                    showPurchaseDialog()
                }
            }
            // The trial is offered for every unowned skin, whichever purchase branch was chosen
            // above.
            trialButton.setOnClickListener {
                startTrialSkin()
            }
        }
    }

    /**
     * 分享获取皮肤
     */
    private fun shareToGetSkin() {
        // 首先关闭当前预览对话框
        dismiss()

        // 显示选择发送对象的对话框
        val options = arrayOf("分享给好友", "分享到朋友圈")

        // The preview is already dismissed, so this chooser is built on the same context. The
        // index `which` follows the order of options (0 for friends, 1 for moments) and is passed
        // on as the share scene.
        AlertDialog.Builder(context)
            .setTitle("选择分享方式")
            .setItems(options) { _, which ->
                // 创建进度对话框
                val progressDialog = AlertDialog.Builder(context)
                    .setMessage("正在准备分享...")
                    .setCancelable(true)
                    .setNegativeButton("取消") { d, _ -> d.dismiss() }
                    .create()

                // The progress dialog can be cancelled by the user. Every later step first checks
                // isShowing before it dismisses the dialog, so closing it twice does no harm.
                progressDialog.show()

                // 创建超时处理
                val timeoutHandler = Handler(Looper.getMainLooper())
                // Acts only while the progress dialog is still showing. A run after the callback
                // or the 10-second runnable has closed that dialog changes nothing, even though
                // both of those also remove it.
                val timeoutRunnable = Runnable {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                        Toast.makeText(context, "分享超时，请重试", Toast.LENGTH_SHORT).show()
                    }
                }

                // 设置15秒超时
                timeoutHandler.postDelayed(timeoutRunnable, 15000)

                // 准备分享数据
                val thumb = BitmapFactory.decodeResource(context.resources, R.drawable.icon_emojibar_smileys)
                val webpageUrl = "http://www.share.example/"
                val title = "幸福输入法"
                val description = "我正在使用幸福输入法的输入法皮肤，超级可爱！快来一起使用吧！"

                // 根据选择设置微信回调的scene值
                // 0: 发送给朋友，1: 分享到朋友圈
                val targetScene = which

                // 使用微信管理器进行分享
                try {
                    // The result lambda cancels the 15-second timeout and closes the progress
                    // dialog. It then either records the skin or shows a toast with the error
                    // message.
                    WeChatManager.getInstance().shareWebpage(
                        webpageUrl,
                        title,
                        description,
                        thumb,
                        targetScene
                    ) { success, errorMessage ->
                        Log.d(
                            "SkinPreviewDialog",
                            "微信回调收到: success=$success, errorMsg=$errorMessage"
                        )
                        // 取消超时
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                        if (progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }

                        // A successful share goes straight to markSkin2AsPurchased, which records
                        // whichever skin this dialog shows, not only skin2.
                        if (success) {
                            markSkin2AsPurchased()
                        } else {
                            Toast.makeText(
                                context,
                                "分享失败或取消: $errorMessage",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // 添加一个额外的超时处理，以防微信回调没有触发
                    timeoutHandler.postDelayed({
                        // This runnable is posted without a kept reference, so nothing removes it.
                        // After 10000 ms it cancels the 15000 ms timeout, closes the progress
                        // dialog, records the skin through markSkin2AsPurchased and shows a
                        // thank-you toast, whatever the share callback reported.
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                        if (progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }

                        // 假设分享成功
                        markSkin2AsPurchased()
                        Toast.makeText(
                            context,
                            "感谢分享！您已获得${skinItem.name}皮肤",
                            Toast.LENGTH_LONG
                        ).show()
                    }, 10000) // 10秒后假设分享成功


                } catch (e: Exception) {
                    // Catches only what is thrown synchronously inside the try block. If
                    // shareWebpage throws, the 10-second runnable is never posted, so only the
                    // 15-second timeout is left to remove.
                    Log.e("SkinPreviewDialog", "分享异常", e)
                    // 取消超时处理
                    timeoutHandler.removeCallbacks(timeoutRunnable)
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    Toast.makeText(context, "分享失败，请检查微信是否安装", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            .show()
    }

    /**
     * 将分享获取的皮肤（对话框所示皮肤）标记为已购买状态
     */
    private fun markSkin2AsPurchased() {
        // The preview is normally already dismissed by the time this runs, and Dialog.dismiss on a
        // dialog that is not showing has no effect.
        dismiss()

        // 定义皮肤标识：对话框所示的皮肤
        val skinIdentifier = skinItem.skinId
        // The string id is turned into the numeric id that purchaseSkin takes alongside it. The
        // transaction id is "share_" followed by the current epoch milliseconds, so two calls in
        // the same millisecond would get the same id.
        val skinIdInt =
            SkinPurchaseManager.skinStringIdToIntIdMap(skinIdentifier)

        // 调用正式的购买记录API，传递正确的参数
        val transactionId = "share_${System.currentTimeMillis()}" // 生成一个基于时间戳的交易ID

        // All three outcomes end with the skin set as active and a congratulation toast. Only
        // onFailure and onError add the skin to the local purchased list and save that list
        // themselves.
        val purchaseCallback = object : SkinPurchaseManager.PurchaseCallback {
            override fun onSuccess(response: SkinPurchaseResponse) {
                Log.d("SkinPreviewDialog", "分享获取皮肤记录成功: $response")

                // 显示成功消息
                Toast.makeText(
                    context,
                    "恭喜您获得${skinItem.name}皮肤！",
                    Toast.LENGTH_LONG
                ).show()

                // 设置为当前使用的皮肤（对话框所示皮肤的前缀）
                SkinManager.setActiveSkin(context, skinItem.skinPrefix)

                // 触发UI刷新，以便在皮肤列表中显示已购买的状态
                refreshStoreUI()

                // 提示皮肤已应用
                Toast.makeText(context, "皮肤已应用，请查看效果", Toast.LENGTH_SHORT).show()

            }

            // When the server rejects the record, the skin is still added to the local list and
            // saved before the store refresh, so the refreshed list already includes it.
            override fun onFailure(errorCode: Int, errorMessage: String) {
                Log.e("SkinPreviewDialog", "分享获取皮肤记录失败: $errorCode, $errorMessage")

                // 即使API失败，也要将皮肤添加到本地列表中，确保用户能使用
                SkinPurchaseManager.addToPurchasedSkins(skinIdentifier)
                SkinPurchaseManager.saveLocalPurchasedSkins(context)

                // 刷新UI以反映更改
                refreshStoreUI()

                // 显示正面消息而不是错误消息
                Toast.makeText(
                    context,
                    "恭喜您获得${skinItem.name}皮肤！",
                    Toast.LENGTH_LONG
                ).show()

                // 设置为当前使用的皮肤（对话框所示皮肤的前缀）
                SkinManager.setActiveSkin(context, skinItem.skinPrefix)

                // 显示消息，提示用户需要返回主界面才能看到效果
                Toast.makeText(context, "皮肤已应用，请返回主界面查看效果", Toast.LENGTH_SHORT).show()
            }

            // A thrown error, such as a network failure, takes the same local add, save and
            // activate path as onFailure.
            override fun onError(throwable: Throwable) {
                Log.e("SkinPreviewDialog", "分享获取皮肤记录异常", throwable)

                // 网络错误时，将皮肤添加到本地列表中，确保用户能够使用
                SkinPurchaseManager.addToPurchasedSkins(skinIdentifier)
                SkinPurchaseManager.saveLocalPurchasedSkins(context)

                // 显示正面消息而不是错误消息
                Toast.makeText(
                    context,
                    "恭喜您获得${skinItem.name}皮肤！",
                    Toast.LENGTH_LONG
                ).show()

                // 设置为当前使用的皮肤（对话框所示皮肤的前缀）
                SkinManager.setActiveSkin(context, skinItem.skinPrefix)

                // 显示消息，提示用户需要返回主界面才能看到效果
                Toast.makeText(context, "皮肤已应用，请返回主界面查看效果", Toast.LENGTH_SHORT).show()
            }
        }

        // 调用正式的API记录分享获取的皮肤
        SkinPurchaseManager.purchaseSkin(
            context,
            skinIdentifier,
            skinIdInt,
            SkinPurchaseManager.PaymentMethod.WECHAT_PAY, // 使用微信支付作为分享获取的支付方式
            transactionId,
            purchaseCallback
        )
    }

    /**
     * 显示兑换码输入对话框
     */
    private fun showRedeemCodeDialog(skinId: String = "skin2") {
        // Closes the preview before inflating the redeem layout. Inflating with a null root means
        // the layout params declared on the layout's root element are not applied.
        dismiss()
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_redeem_code, null)
        val etRedeemCode = dialogView.findViewById<EditText>(R.id.et_redeem_code)
        val tvRedeemResult = dialogView.findViewById<TextView>(R.id.tv_redeem_result)
        // The hint is set per skin: skin4 and skin2 each get their own text, and any other id
        // hides the hint. Since skinId defaults to "skin2", calling the method with no argument
        // shows the skin2 text.
        val tvRedeemHint = dialogView.findViewById<TextView>(R.id.tv_redeem_hint) // 添加对提示文字的引用

        // 根据皮肤ID设置提示文字
        if (skinId == "skin4") {
            // 对于兔子皮肤设置特定的提示文字
            tvRedeemHint.text = "请输入兑换码获取兔子皮肤"
            tvRedeemHint.visibility = View.VISIBLE
        } else if (skinId == "skin2") {
            // 对于动物派对皮肤设置特定的提示文字
            tvRedeemHint.text = "请输入兑换码获取动物派对皮肤"
            tvRedeemHint.visibility = View.VISIBLE
        } else {
            // 对于其他皮肤隐藏提示文字
            tvRedeemHint.visibility = View.GONE
        }

        // The positive button gets an empty listener so that the button is created. Its real
        // handler is attached after show, because getButton returns the button only once the
        // dialog is shown.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton("兑换") { _, _ -> } // 稍后覆盖点击监听器
            .setNegativeButton("取消", null)
            .create()

        dialog.show()

        // 获取positive button并设置点击监听器，点击后不自动关闭对话框
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Setting a listener directly on the button replaces the built-in one that would close the
        // dialog, so the dialog stays open until validateRedeemCode dismisses it on success.
        positiveButton.setOnClickListener {
            val code = etRedeemCode.text.toString().trim()

            // Input is trimmed first, so a code made only of spaces counts as empty and keeps the
            // dialog open with a prompt.
            if (code.isEmpty()) {
                tvRedeemResult.text = "请输入兑换码"
                tvRedeemResult.visibility = View.VISIBLE
                return@setOnClickListener  // 不关闭对话框，等待用户输入
            }

            // 验证兑换码
            validateRedeemCode(code, dialog, tvRedeemResult)
        }

    }

    /**
     * 验证兑换码
     */
    private fun validateRedeemCode(
        code: String,
        dialog: AlertDialog,
        tvRedeemResult: TextView
    ) {
        // 显示加载动画
        val progressDialog = AlertDialog.Builder(context)
            .setMessage("正在验证兑换码...")
            .setCancelable(false)
            .create()
        // The progress dialog cannot be cancelled. It closes only in onResponse or onFailure, so
        // the user waits for the request to finish.
        progressDialog.show()

        // 调用兑换码验证API
        val redeemRequest = RedeemRequest(code)

        // 添加调试日志
        Log.d("SkinPreviewDialog", "正在验证兑换码: $code")

        // 设置认证令牌
        val token = getUserAuthToken()
        // The token is set on the shared RetrofitClient before the call is made, so it applies to
        // this request and to any later ones made through the same client.
        RetrofitClient.setAuthToken(token)

        // 添加调试日志
        Log.d("SkinPreviewDialog", "设置认证令牌")

        // Retrofit on Android runs the enqueue callbacks on the main thread, which is why the
        // dialogs and TextViews below are touched directly.
        RetrofitClient.redeemCodeService.redeemCode(redeemRequest)
            .enqueue(object : Callback<RedeemResponse> {
                override fun onResponse(
                    call: Call<RedeemResponse>,
                    response: Response<RedeemResponse>
                ) {
                    progressDialog.dismiss()

                    // 输出请求URL和是否带有认证头
                    val requestUrl = call.request().url
                    Log.d("SkinPreviewDialog", "兑换码验证请求URL: $requestUrl")
                    Log.d("SkinPreviewDialog", "认证头: ${if (call.request().header("Authorization") != null) "已设置" else "无"}")

                    // Three outcomes follow: a 2xx response with a body (read through its success
                    // flag), a 2xx response with no body, or a non-2xx status mapped to a message.
                    if (response.isSuccessful) {
                        val redeemResponse = response.body()
                        if (redeemResponse != null) {
                            Log.d("SkinPreviewDialog", "兑换码验证成功 - 响应: success=${redeemResponse.success}, message=${redeemResponse.message}, skinId=${redeemResponse.skinId}")
                            if (redeemResponse.success) {
                                // 兑换成功，显示成功消息
                                var successMessage = redeemResponse.message

                                // 如果有皮肤信息，可以展示更多信息
                                if (redeemResponse.skinId != null && redeemResponse.skinName != null) {
                                    // Unlocked skin ids from the server map to local ids: 2 to
                                    // skin1, 3 to skin2, 4 to skin3 and 5 to skin4. Any other id
                                    // only extends the message and leaves the local list
                                    // unchanged.
                                    successMessage += "\n已解锁皮肤: ${redeemResponse.skinName}"

                                    // 如果有关联的皮肤ID，需要更新本地的皮肤状态
                                    val skinIdStr = when (redeemResponse.skinId) {
                                        2 -> "skin1"
                                        3 -> "skin2"
                                        4 -> "skin3"
                                        5 -> "skin4"  // 兔子皮肤ID为5，对应skin4
                                        else -> null
                                    }

                                    // The skin is added and saved before the reload and the
                                    // broadcast, so both read the updated list. The reload result
                                    // is only logged.
                                    if (skinIdStr != null) {
                                        // 将皮肤添加到已购买列表中
                                        SkinPurchaseManager.addToPurchasedSkins(skinIdStr)
                                        SkinPurchaseManager.saveLocalPurchasedSkins(context)

                                        // 刷新皮肤列表，确保UI能够显示新解锁的皮肤
                                        SkinPurchaseManager.loadPurchasedSkins(context) { loaded ->
                                            Log.d("SkinPreviewDialog", "兑换码解锁后刷新已购买皮肤列表: $loaded")
                                        }

                                        // 通知商店刷新UI
                                        notifyStoreRefresh()
                                    }
                                }

                                // 如果有奖励信息，可以显示
                                if (redeemResponse.rewardType != null && redeemResponse.rewardAmount != null) {
                                    // The reward line is added only when both the reward type and
                                    // the amount are present.
                                    successMessage += "\n获得${redeemResponse.rewardType}: ${redeemResponse.rewardAmount}"
                                }

                                // 关闭兑换码对话框
                                dialog.dismiss()

                                // 显示成功消息
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
                            } else {
                                // 兑换失败，显示错误消息
                                tvRedeemResult.text = redeemResponse.message
                                tvRedeemResult.visibility = View.VISIBLE
                            }
                        } else {
                            // 响应体为空，显示通用错误
                            tvRedeemResult.text = "验证失败，请稍后再试"
                            tvRedeemResult.visibility = View.VISIBLE
                        }
                    } else {
                        // 请求失败，处理不同的错误情况
                        // 查看错误响应体
                        val responseCode = response.code()
                        // The error body is read into a string only once, and the text "未知错误"
                        // stands in when there is no body.
                        val errorBody = response.errorBody()?.string() ?: "未知错误"

                        Log.e("SkinPreviewDialog", "兑换码验证失败 - HTTP状态码: $responseCode")
                        Log.e("SkinPreviewDialog", "兑换码验证失败 - 错误响应: $errorBody")

                        // Known HTTP statuses get specific messages, for example 409 means the
                        // code was already used. Any other status, such as 403, shows a generic
                        // message that includes the number.
                        val errorMessage = when (response.code()) {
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

                override fun onFailure(
                    call: Call<RedeemResponse>,
                    t: Throwable
                ) {
                    // A transport failure closes only the progress dialog. The redeem dialog stays
                    // open with an error line, so the user can try again.
                    progressDialog.dismiss()

                    // 添加调试日志
                    Log.e("SkinPreviewDialog", "兑换码验证网络错误: ${t.message}")
                    Log.e("SkinPreviewDialog", "兑换码验证失败", t)

                    tvRedeemResult.text = "网络连接失败，请检查网络后重试"
                    tvRedeemResult.visibility = View.VISIBLE
                }
            })
    }

    /**
     * 获取用户认证令牌
     */
    private fun getUserAuthToken(): String {
        // 从SharedPreferences获取认证令牌
        val token = SharedPreferencesUtil.getString(context, "auth_token", "")

        // 没有令牌时返回一个模拟的token
        if (token.isNullOrEmpty()) {
            // 生成一个测试用的模拟token
            val testToken = "debug-mock-token-${System.currentTimeMillis()}"
            Log.d("SkinPreviewDialog", "使用调试模拟令牌: $testToken")
            return testToken
        }

        // Reached only when a non-empty value is stored under "auth_token". Otherwise the method
        // returns a string ending in the current time, so it never returns an empty token.
        return token
    }

    /**
     * 通知商店刷新UI
     */
    fun notifyStoreRefresh() {
        // 发送广播通知商店刷新已购买的皮肤列表
        Log.d("SkinPreviewDialog", "发送刷新皮肤商店的广播")
        // Sends the same action-only broadcast as refreshStoreUI, but without the try/catch, so a
        // failure in sendBroadcast reaches the caller.
        val intent = Intent(SettingsActivity.ACTION_REFRESH_STORE)
        context.sendBroadcast(intent)
    }

    private fun startTrialSkin() {
        // Starts the trial with the skin's prefix and name, closes the preview, then shows the
        // trial_success toast.
        SkinManager.startTrialSkin(context, skinItem.skinPrefix, skinItem.name)
        dismiss()
        Toast.makeText(context, R.string.trial_success, Toast.LENGTH_SHORT).show()
    }


    /**
     * The preview is closed before SkinPurchaseDialog opens. That dialog receives the api id,
     * local id, name and price, and onPurchaseClick runs only when it calls its completion lambda.
     */
    private fun showPurchaseDialog() {
        // 关闭当前预览对话框
        dismiss()

        // 直接显示皮肤购买对话框
        val purchaseDialog = SkinPurchaseDialog(
            context,
            skinItem.apiSkinId,
            skinItem.id,
            skinItem.name,
            skinItem.price
        ) {
            // 购买成功后的回调，调用原来的购买处理器
            onPurchaseClick?.invoke(skinItem)
        }
        purchaseDialog.show()
    }

    /**
     * A preview id is kept only if getResourceEntryName resolves it; an unknown id throws and is
     * logged and dropped. When no ids are left, the single previewResId is used instead.
     */
    private fun setupViewPager() {
        // 过滤掉无效的资源ID
        val validPreviewResIds = skinItem.previewResIds.filter { resId ->
            try {
                // 尝试获取资源名称，如果成功则说明资源存在
                context.resources.getResourceEntryName(resId)
                true
            } catch (e: Exception) {
                Log.w("SkinPreviewDialog", "Resource not found: $resId for skin ${skinItem.name}")
                false
            }
        }

        // 如果过滤后为空，使用默认预览图
        val finalPreviewResIds = if (validPreviewResIds.isEmpty()) {
            try {
                listOf(skinItem.previewResId)
            } catch (e: Exception) {
                // 如果默认资源也无效，使用系统默认资源
                Toast.makeText(context, "无法加载预览图", Toast.LENGTH_SHORT).show()
                listOf(R.drawable.preview_skin_simple)
            }
        } else {
            validPreviewResIds
        }

        val previewAdapter = SkinPreviewAdapter(finalPreviewResIds)
        viewPager.adapter = previewAdapter

        // 设置页面指示器
        if (finalPreviewResIds.size > 1) {
            // Dots and the page listener are set up only for more than one page. A single preview
            // leaves the container as the layout defines it and registers no callback.
            setupPageIndicators(finalPreviewResIds.size)
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    updateIndicators(position)
                }
            })
        }
    }

    /**
     * Clears both the list and the container first, so calling this again rebuilds the dots
     * instead of adding more.
     */
    private fun setupPageIndicators(count: Int) {
        indicators.clear()
        indicatorsContainer.removeAllViews()

        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Margins are in pixels, giving 8 px on the left and right of each dot.
        params.setMargins(8, 0, 8, 0)

        for (i in 0 until count) {
            // Dot 0 starts active because the pager opens on page 0. All dots share one params
            // object, which is why the margins are the same.
            val indicator = ImageView(context).apply {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        if (i == 0) R.drawable.indicator_active else R.drawable.indicator_inactive
                    )
                )
                layoutParams = params
            }
            indicators.add(indicator)
            indicatorsContainer.addView(indicator)
        }
    }

    /**
     * Marks only the dot at the selected page as active. A position outside the indices leaves
     * every dot inactive.
     */
    private fun updateIndicators(position: Int) {
        for (i in indicators.indices) {
            val resId = if (i == position) R.drawable.indicator_active else R.drawable.indicator_inactive
            indicators[i].setImageDrawable(ContextCompat.getDrawable(context, resId))
        }
    }

    /**
     * 通知商店刷新UI
     */
    private fun refreshStoreUI() {
        // Errors from sendBroadcast are logged here and not thrown, so the purchase callbacks that
        // call this continue to their toasts.
        try {
            // 发送广播通知商店刷新UI（StoreFragment 在全局广播上监听）
            val intent = Intent(SettingsActivity.ACTION_REFRESH_STORE)
            context.sendBroadcast(intent)
            Log.d("SkinPreviewDialog", "已发送刷新商店广播")
        } catch (e: Exception) {
            Log.e("SkinPreviewDialog", "发送刷新广播失败", e)
        }
    }
}
