package com.valmetia.imemodule.ui.activity

import android.app.ProgressDialog
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.ApiResponse
import com.valmetia.imemodule.utils.SharedPreferencesUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Same flow as changing the password, but only the progress dialog is dismissed.
 */
internal class DeleteAccountCallback(
    private val progressDialog: ProgressDialog,
    private val activity: SettingsActivity
) : Callback<ApiResponse> {

    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        progressDialog.dismiss()

        if (response.isSuccessful && response.body() != null) {
            val apiResponse = response.body()
            if (apiResponse!!.success) {
                // 清除所有本地数据
                SharedPreferencesUtil.clearLoginState(activity)
                // Clears all stored preferences, not only the login state cleared on the line
                // before.
                SharedPreferencesUtil.clear(activity)
                RetrofitClient.clearAuthToken()

                Toast.makeText(activity, apiResponse.message, Toast.LENGTH_LONG).show()

                // 跳转到登录页面
                val loginIntent = Intent(activity, LoginActivity::class.java)
                // Clearing the task leaves only the login screen, so nothing from the deleted
                // account stays reachable.
                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(loginIntent)
                activity.finish()
            } else {
                Toast.makeText(activity, apiResponse.message, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity, "注销账户失败: ${response.code()} ${response.message()}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        progressDialog.dismiss()
        Toast.makeText(activity, "注销账户失败: ${t.message}", Toast.LENGTH_LONG).show()
        Log.e("SettingsActivity", "注销账户失败", t)
    }
}
