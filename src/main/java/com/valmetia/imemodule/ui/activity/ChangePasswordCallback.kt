package com.valmetia.imemodule.ui.activity

import android.app.ProgressDialog
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.ApiResponse
import com.valmetia.imemodule.utils.SharedPreferencesUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both dialogs are dismissed first on every outcome, so nothing stays on screen whether the
 * request succeeds, is rejected or fails.
 */
internal class ChangePasswordCallback(
    private val progressDialog: ProgressDialog,
    private val dialog: AlertDialog,
    private val activity: SettingsActivity
) : Callback<ApiResponse> {

    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        progressDialog.dismiss()
        dialog.dismiss()

        // The null check on body() is what keeps the !! below from throwing.
        if (response.isSuccessful && response.body() != null) {
            val apiResponse = response.body()
            if (apiResponse!!.success) {
                Toast.makeText(activity, apiResponse.message, Toast.LENGTH_LONG).show()

                // 密码修改成功后强制退出登录
                SharedPreferencesUtil.clearLoginState(activity)
                RetrofitClient.clearAuthToken()

                // 跳转到登录页面
                val loginIntent = Intent(activity, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
                // settings after logout.
                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(loginIntent)
                activity.finish()
            } else {
                Toast.makeText(activity, apiResponse.message, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity, "密码修改失败: ${response.code()} ${response.message()}", Toast.LENGTH_LONG).show()
        }
    }
    
    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        progressDialog.dismiss()
        dialog.dismiss()
        Toast.makeText(activity, "密码修改失败: ${t.message}", Toast.LENGTH_LONG).show()
        Log.e("SettingsActivity", "密码修改失败", t)
    }
}
