/*
 * Asks for microphone access for a waiting caller and reports the outcome through the one-shot
 * callback held in WebViewChecker.permissionCallback. onCreate returns at once when access already
 * exists. Otherwise the system prompt's answer arrives in onRequestPermissionsResult, which either
 * reports or hands off to a settings dialog whose listeners take over. Every path shown here that
 * reports clears the callback afterwards, then finishes without animation.
 */
package com.valmetia.imemodule.voice

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import unnamed.BaseActivity
import unnamed.PermissionDialogCancelListener
import unnamed.PermissionDialogClickListener
import unnamed.PermissionHelper
import unnamed.PermissionUtils
import unnamed.WebViewChecker

/**
 * 语音输入前的权限请求中间页。
 * 授予后销毁，不留下可见 Activity。
 * 永久拒绝（不再询问）时弹窗引导系统设置。
 * 使用 requestCode=4109。
 */
class VoicePermissionActivity : BaseActivity() {
    /**
     * Set only by the instance that launched the prompt. A recreated instance keeps false, so a
     * denial it receives reports false instead of opening the dialog.
     */
    @JvmField
    var permissionRequested: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PermissionUtils.checkPermission(applicationContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            WebViewChecker.permissionCallback?.get()?.invoke(true)
            // Cleared after invoking so a later launch cannot reach this caller again.
            WebViewChecker.permissionCallback = null
            finish()
            return
        }
        // Skipped after recreation so a restored page does not stack a second prompt.
        if (savedInstanceState == null) {
            permissionRequested = true
            PermissionHelper.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                4109,
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 4109) return
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            WebViewChecker.permissionCallback?.get()?.invoke(true)
            WebViewChecker.permissionCallback = null
            finish()
            return
        }
        // No rationale after this instance asked is read as a permanent denial. The callback stays
        // set for the dialog's listeners to resolve.
        if (!PermissionHelper.shouldShowRationale(this, Manifest.permission.RECORD_AUDIO) &&
            permissionRequested
        ) {
            AlertDialog
                .Builder(this)
                .setTitle("需要麦克风权限")
                .setMessage("幸福输入法使用本地离线语音识别，音频不会上传。请在系统设置中开启麦克风权限后再使用语音输入。")
                .setPositiveButton("去设置", PermissionDialogClickListener(this, 0))
                .setNegativeButton("暂不开启", PermissionDialogClickListener(this, 1))
                .setOnCancelListener(PermissionDialogCancelListener(this))
                .show()
        } else {
            WebViewChecker.permissionCallback?.get()?.invoke(false)
            WebViewChecker.permissionCallback = null
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        // Zero resource ids mean no exit animation is played.
        overridePendingTransition(0, 0)
    }

    companion object {
        @Suppress("unused")
        const val DEFAULT_FLAG = 0
    }
}
