/*
 * Holds the keyboard's active skin prefix in AppPrefs and switches it either permanently or for a
 * timed trial. setActiveSkin writes the preference, preloads images and forces light mode for
 * "skin4_", broadcasts ACTION_SKIN_CHANGED only on a real change, and records usage.
 * startTrialSkin saves the current prefix, applies the trial skin through setActiveSkin, and posts
 * a warning task and an end task on a main-looper Handler. endTrial restores the saved prefix,
 * broadcasts ACTION_TRIAL_EXPIRED and clears the trial fields through cancelTrial, so the object's
 * mutable fields carry the trial state between these calls.
 */
package com.valmetia.imemodule.manager

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.utils.OSSImageLoader

import java.util.concurrent.TimeUnit

/**
 * 皮肤管理器
 * 负责控制当前激活的皮肤，以及处理皮肤试用逻辑。
 */
object SkinManager {

    /**
     * 15 * 60 * 1000 = 900000 ms; with the one-minute warning below, the warning fires at 840000
     * ms, fourteen minutes into the trial.
     */
    private const val TRIAL_DURATION_MS = 15 * 60 * 1000L // 15分钟
    private const val TRIAL_WARNING_MS = 60 * 1000L      // 1分钟
    private const val TAG = "SkinManager"
    
    // 广播Action常量
    const val ACTION_SKIN_CHANGED = "com.valmetia.imemodule.ACTION_SKIN_CHANGED"

    /**
     * The Handler and both runnables are kept so cancelTrial can remove exactly the tasks that
     * were posted; all three are null when no trial is scheduled.
     */
    private var trialHandler: Handler? = null
    private var warningRunnable: Runnable? = null
    private var trialRunnable: Runnable? = null
    /**
     * Prefix restored when the trial ends; reset to an empty string afterwards.
     */
    private var originalSkinPrefix: String = ""
    private var isInTrialMode = false
    private var trialStartTime = 0L

    /**
     * 设置当前激活的皮肤
     * @param context 上下文
     * @param prefix 皮肤前缀，null视为空字符串
     */
    fun setActiveSkin(context: Context, prefix: String?) {
        val activeSkinPref = AppPrefs.getInstance().internal.activeSkinPrefix
        val targetPrefix = prefix ?: ""
        val oldPrefix = activeSkinPref.value  // 保存旧值用于比较
        
        // 记录调用来源
        val caller = Thread.currentThread().stackTrace.getOrNull(3)?.let { "${it.className}.${it.methodName}" } ?: "unknown"
        Log.i(TAG, "皮肤切换请求: $oldPrefix -> $targetPrefix, 调用来源: $caller")
        
        // 防止重复设置相同的皮肤（除非在试用模式中）
        if (oldPrefix == targetPrefix && !isInTrialMode) {
            Log.d(TAG, "忽略相同的皮肤设置请求: $targetPrefix")
            return
        }
        
        // 先设置 Prefs 值，然后发送广播
        activeSkinPref.value = targetPrefix

        // 如果切换到skin4，提前预加载核心资源
        if (targetPrefix == "skin4_") {
            preloadCloudSkinResources(context)
            
            // 如果当前是深色模式，自动转为浅色模式
            if (ThemeManager.activeTheme.isDark) {
                Log.i(TAG, "切换到skin4时检测到深色模式，自动切换到浅色模式")
                // 关闭深色模式影响
                ThemeManager.disableDarkModeInfluence(ThemeManager.getPrefs().lightModeTheme.value)
                
                // 显示提示
                Toast.makeText(context, "已自动切换到浅色模式，因为当前皮肤不支持深色模式", Toast.LENGTH_SHORT).show()
            }
        }
        
        // 然后发送广播通知皮肤变化
        if (oldPrefix != targetPrefix) {
            try {
                val intent = Intent(ACTION_SKIN_CHANGED)
                LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
                Log.i(TAG, "皮肤切换广播已发送: $oldPrefix -> $targetPrefix")
            } catch (e: Exception) {
                Log.e(TAG, "发送皮肤切换广播失败", e)
            }
        }
        
        // 记录皮肤使用
        try {
            SkinUsageManager.recordSkinUsage(context, targetPrefix)
        } catch (e: Exception) {
            Log.e(TAG, "setActiveSkin: Failed to record skin usage", e)
        }
    }

    /**
     * 开始一个皮肤试用
     * @param context 上下文
     * @param skinPrefix 要试用的皮肤前缀
     * @param skinName 皮肤名称，用于提示
     */
    fun startTrialSkin(context: Context, skinPrefix: String, skinName: String) {
        // Removes the previous trial's pending tasks; the prefix saved next is whatever skin is
        // active at this moment.
        if (isInTrialMode) {
            cancelTrial()
        }

        originalSkinPrefix = getActiveSkinPrefix()
        // The flag is set before setActiveSkin so its same-prefix guard cannot drop the request.
        isInTrialMode = true
        trialStartTime = System.currentTimeMillis() // 记录开始时间

        Log.i(TAG, "开始试用皮肤: $skinName ($skinPrefix)，当前时间: $trialStartTime, 预计结束时间: ${trialStartTime + TRIAL_DURATION_MS}")

        // 如果试用皮肤是skin4，提前预加载核心资源
        if (skinPrefix == "skin4_") {
            preloadCloudSkinResources(context)
        }
        
        setActiveSkin(context, skinPrefix)
        Toast.makeText(context, context.getString(R.string.trial_message, skinName), Toast.LENGTH_LONG).show()

        // A main-looper Handler makes the warning and end tasks run on the main thread whatever
        // thread called this method.
        trialHandler = Handler(Looper.getMainLooper())

        // Both runnables capture the context passed to this call and use it later for toasts and
        // for endTrial.
        warningRunnable = Runnable {
            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - trialStartTime
            Log.i(TAG, "试用即将结束警告触发，开始时间: $trialStartTime, 当前时间: $currentTime, 已运行时间: ${elapsedTime/1000}秒")
            // The warning text receives 60, the warning period converted to whole seconds.
            Toast.makeText(context, context.getString(R.string.trial_expire_soon, TimeUnit.MILLISECONDS.toSeconds(TRIAL_WARNING_MS).toInt()), Toast.LENGTH_LONG).show()
        }

        trialRunnable = Runnable {
            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - trialStartTime
            Log.i(TAG, "试用结束定时器触发，开始时间: $trialStartTime, 当前时间: $currentTime, 运行时间: ${elapsedTime/1000}秒")
            endTrial(context)
        }

        // 安排警告和试用结束任务
        trialHandler?.postDelayed(warningRunnable!!, TRIAL_DURATION_MS - TRIAL_WARNING_MS)
        trialHandler?.postDelayed(trialRunnable!!, TRIAL_DURATION_MS)

        Log.i(TAG, "开始试用皮肤: $skinName ($skinPrefix)，时长: ${TRIAL_DURATION_MS / 1000}秒")
    }

    /**
     * 结束当前的皮肤试用
     */
    private fun endTrial(context: Context) {
        // Guard makes a repeated or late call a logged no-op.
        if (!isInTrialMode) {
            Log.w(TAG, "endTrial: 非试用模式，忽略此调用")
            return
        }
        
        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - trialStartTime
        Log.i(TAG, "结束皮肤试用，开始时间: $trialStartTime, 结束时间: $currentTime, 实际持续时间: ${elapsedTime/1000}秒")
        
        // Restoring happens while isInTrialMode is still true, so even an original prefix equal to
        // the trial prefix is applied rather than ignored.
        setActiveSkin(context, originalSkinPrefix)
        Toast.makeText(context, R.string.trial_expired, Toast.LENGTH_SHORT).show()
        
        // 发送试用过期广播
        try {
            val intent = Intent(ACTION_TRIAL_EXPIRED)
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "endTrial: Failed to send trial expired broadcast", e)
        }
        
        // Trial fields are cleared only after restoring and broadcasting; cancelTrial then drops
        // any still-pending task and the Handler.
        originalSkinPrefix = ""
        isInTrialMode = false
        cancelTrial() // 清理Handler
        
        Log.i(TAG, "皮肤试用结束，已恢复原皮肤")
    }

    // 试用过期广播Action
    const val ACTION_TRIAL_EXPIRED = "com.valmetia.imemodule.ACTION_TRIAL_EXPIRED"

    /**
     * 取消当前的试用任务
     */
    private fun cancelTrial() {
        // removeCallbacks only removes tasks still queued; a runnable that is currently executing
        // finishes normally.
        warningRunnable?.let { trialHandler?.removeCallbacks(it) }
        trialRunnable?.let { trialHandler?.removeCallbacks(it) }
        warningRunnable = null
        trialRunnable = null
        trialHandler = null
    }

    /**
     * 是否正在试用皮肤
     */
    fun isTrialActive(): Boolean {
        return isInTrialMode
    }

    /**
     * 获取当前激活的皮肤前缀
     */
    fun getActiveSkinPrefix(): String {
        // Read straight from preferences, so changes made outside this object are reflected too.
        return AppPrefs.getInstance().internal.activeSkinPrefix.value
    }
    
    /**
     * 预加载云端皮肤的核心资源
     */
    private fun preloadCloudSkinResources(context: Context) {
        // Any exception from building the list or starting the preload is only logged, so skin
        // switching never fails because of it.
        try {
            // skin4的核心资源列表
            val coreResources = listOf(
                // 按键背景
                "key_background", "key_background_pressed",
                "key_background_dark", "key_background_pressed_dark",
                // 功能键背景
                "shift_key_background", "shift_key_background_pressed",
                "shift_key_background_dark", "shift_key_background_pressed_dark",
                "delete_key_background", "delete_key_background_pressed",
                "delete_key_background_dark", "delete_key_background_pressed_dark",
                "space_key_background", "space_key_background_pressed",
                "space_key_background_dark", "space_key_background_pressed_dark",
                "return_key_background", "return_key_background_pressed",
                "return_key_background_dark", "return_key_background_pressed_dark",
                // 其他背景
                "side_list_background", "side_list_background_dark",
                "keyboard_background", "keyboard_background_dark",
                // skin4特有资源
                "skin4_rabbit_background", "skin4_rabbit_background2", "skin4_rabbit_background_animation",
                "skin4_rabbit_normal", "skin4_rabbit_running", "skin4_rabbit_crazy_running", "skin4_rabbit_braking"
            )
            
            Log.d(TAG, "开始预加载云端皮肤资源...")
            // Both callbacks only log progress and completion; nothing here waits for the preload
            // to finish.
            OSSImageLoader.preloadKeyboardResources(
                context,
                coreResources,
                { current: Int, total: Int ->
                    Log.d(TAG, "云端皮肤资源预加载进度: $current/$total")
                },
                {
                    Log.d(TAG, "云端皮肤资源预加载完成")
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "预加载云端皮肤资源失败", e)
        }
    }
}
