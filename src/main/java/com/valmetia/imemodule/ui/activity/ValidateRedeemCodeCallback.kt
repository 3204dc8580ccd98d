package com.valmetia.imemodule.ui.activity

import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.valmetia.imemodule.network.service.RedeemResponse
import com.valmetia.imemodule.manager.SkinPurchaseManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every response or failure dismisses the dialog and reports to callback exactly once, with the
 * success flag and the text to show.
 */
internal class ValidateRedeemCodeCallback(
    private val progressDialog: AlertDialog,
    private val callback: (Boolean, String?) -> Unit,
    private val activity: SettingsActivity
) : Callback<RedeemResponse> {

    override fun onResponse(
        call: Call<RedeemResponse>,
        response: Response<RedeemResponse>
    ) {
        progressDialog.dismiss()

        if (response.isSuccessful) {
            val redeemResponse = response.body()
            if (redeemResponse != null) {
                Log.d("SettingsActivity", "兑换码验证成功 - 响应: success=${redeemResponse.success}, message=${redeemResponse.message}, skinId=${redeemResponse.skinId}")

                if (redeemResponse.success) {
                    var successMessage = redeemResponse.message

                    // 检查是否获得了皮肤
                    if (redeemResponse.skinId != null && redeemResponse.skinName != null) {
                        successMessage += "\n已解锁皮肤: ${redeemResponse.skinName}"

                        // 将新获得的皮肤添加到本地已购买列表
                        val skinKey = when (redeemResponse.skinId) {
                            2 -> "skin1"
                            3 -> "skin2"
                            4 -> "skin3"
                            else -> null
                        }

                        if (skinKey != null) {
                            SkinPurchaseManager.addToPurchasedSkins(skinKey)
                            // Saved locally before the reload, whose result is only logged, so the
                            // unlock is stored even if the reload reports failure.
                            SkinPurchaseManager.saveLocalPurchasedSkins(activity)

                            // 重新加载已购买皮肤列表
                            SkinPurchaseManager.loadPurchasedSkins(activity) { success ->
                                Log.d("SettingsActivity", "兑换码解锁后刷新已购买皮肤列表: $success")
                            }

                            // 触发皮肤商店界面刷新
                            activity.notifyStoreRefresh()
                        }
                    }

                    // 检查是否获得了其他奖励
                    if (redeemResponse.rewardType != null && redeemResponse.rewardAmount != null) {
                        // The reward line is added only when both type and amount are present.
                        successMessage += "\n获得${redeemResponse.rewardType}: ${redeemResponse.rewardAmount}"
                    }

                    callback(true, successMessage)
                } else {
                    callback(false, redeemResponse.message)
                }
            } else {
                callback(false, "验证失败，请稍后再试")
            }
        } else {
            // 处理错误响应
            val errorCode = response.code()
            // string() consumes the error body, so it can be read only once.
            val errorBody = response.errorBody()?.string() ?: "未知错误"
            Log.e("SettingsActivity", "兑换码验证失败 - HTTP状态码: $errorCode")
            Log.e("SettingsActivity", "兑换码验证失败 - 错误响应: $errorBody")

            // Both status and body are logged above, but only the status picks the message.
            // Unlisted codes show the number, for example "网络错误(503)".
            val errorMessage = when (response.code()) {
                400 -> "无效的兑换码格式"
                404 -> "兑换码不存在"
                409 -> "兑换码已被使用"
                500 -> "服务器错误，请稍后再试"
                else -> "网络错误(${response.code()})，请稍后再试"
            }
            callback(false, errorMessage)
        }
    }

    override fun onFailure(call: Call<RedeemResponse>, t: Throwable) {
        progressDialog.dismiss()
        Log.e("SettingsActivity", "兑换码验证网络错误 - URL: ${call.request().url}")
        Log.e("SettingsActivity", "兑换码验证网络错误: ${t.message}")
        Log.e("SettingsActivity", "兑换码验证失败", t)
        callback(false, "网络连接失败，请检查网络后重试")
    }
}
