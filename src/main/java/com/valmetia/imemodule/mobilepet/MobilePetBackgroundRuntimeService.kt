/*
 * Runs a pet runtime inside a foreground service, with the work done on a dedicated background
 * thread. A start intent builds an ongoing notification with open and stop actions and enters the
 * foreground. It then reads the project id, version and optional room session from its extras and
 * posts the start work to the worker handler. A stop intent posts teardown work to the same
 * handler, which runs tasks one at a time in post order. shutdownService saves state before
 * stopRuntime clears the session, store and room references, then leaves the foreground and stops
 * the service.
 */
package com.valmetia.imemodule.mobilepet

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.valmetia.imemodule.ui.activity.LauncherActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import unnamed.AppDrawables
import unnamed.CheckpointTask
import unnamed.ForegroundCompat
import unnamed.ForegroundStopHelper
import unnamed.ImeSetupUtils
import unnamed.InvalidateRunnable
import unnamed.MultiplayerSession
import unnamed.PetStateReader
import unnamed.ProjectBundle
import unnamed.RoomSession
import unnamed.ScheduledTask
import unnamed.ScriptSession
import unnamed.StartRuntimeTask
import unnamed.WebSettingsHelper

class MobilePetBackgroundRuntimeService : Service() {
    /**
     * Bound to workerThread's looper in onCreate; onDestroy checks isInitialized because it could
     * run without onCreate having set it.
     */
    lateinit var worker: Handler
    var session: ScriptSession? = null
    var projectConfig: ProjectBundle? = null
    var checkpointStore: PetStateReader? = null
    var sharedRuntime: MultiplayerSession? = null
    var multiplayerSession: RoomSession? = null
    var runtimeReady: Boolean = false
    var running: Boolean = false
    var lastUpdateTime: Long = 0L
    var lastCheckpointTime: Long = 0L
    var retryCount = 0
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Starts as an empty JSON object, so JSONObject(stateJson) in saveState parses even before any
     * state has been stored.
     */
    var stateJson: String = "{}"
    lateinit var workerThread: HandlerThread
    val checkpointRunnable = CheckpointTask(this)

    override fun onBind(intent: Intent?): IBinder? { return null }

    override fun onCreate() {
        super.onCreate()
        val thread = HandlerThread("PetDockBackgroundJs")
        thread.start()
        workerThread = thread
        worker = Handler(workerThread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestedAction = intent?.action
        when {
            requestedAction == "com.valmetia.imemodule.mobilepet.action.START_BACKGROUND_RUNTIME" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later the channel is registered before the notification that uses
                    // it is built and posted.
                    val notificationManager = getSystemService(NotificationManager::class.java)
                    WebSettingsHelper.prepareChannel()
                    val channel = WebSettingsHelper.newChannel()
                    WebSettingsHelper.applyDescription(channel)
                    WebSettingsHelper.applyBadge(channel)
                    WebSettingsHelper.applySound(channel)
                    WebSettingsHelper.applyVibration(channel)
                    notificationManager.createNotificationChannel(channel)
                }
                val openIntent = Intent(this, LauncherActivity::class.java).addFlags(335544320)
                val openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, 67108864 or 134217728)
                val stopIntent = Intent(this, MobilePetBackgroundRuntimeService::class.java).setAction("com.valmetia.imemodule.mobilepet.action.STOP_BACKGROUND_RUNTIME")
                // Request code 1 keeps this service PendingIntent apart from the activity one that
                // uses code 0; tapping it re-enters onStartCommand through the stop branch.
                val stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, 67108864 or 134217728)
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebSettingsHelper.newNotificationBuilder(this) else Notification.Builder(this)
                val notification = builder.setSmallIcon(AppDrawables.ic_sdk_launcher).setContentTitle("PetDock 桌宠运行中").setContentText("正在后台更新桌宠状态").setContentIntent(openPendingIntent).setOngoing(true).setOnlyAlertOnce(true).setCategory("service").addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "停止", stopPendingIntent).build()).build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ForegroundCompat.startForeground(this, notification)
                } else {
                    startForeground(7302, notification)
                }

                // The `!!` cannot fail here, because the action matched a non-null string, which
                // means the intent itself was non-null. A missing id or version becomes an empty
                // string.
                val projectId = intent!!.getStringExtra("projectId").orEmpty()
                val projectVersion = intent.getStringExtra("projectVersion").orEmpty()
                val sessionJson = intent.getStringExtra("roomSession")
                // A room session that fails to parse turns into null, so the runtime still starts,
                // only without a room.
                val sessionData = sessionJson?.let {
                    runCatching {
                        ImeSetupUtils.parseRoomSession(
                            it,
                            ""
                        )
                    }.getOrNull()
                }

                worker.post(StartRuntimeTask(4, this, projectId, projectVersion, sessionData))
                // NOT_STICKY means the service is not recreated with a null intent after a kill;
                // if it were, the else branch would stop it anyway.
                return Service.START_NOT_STICKY
            }
            requestedAction == "com.valmetia.imemodule.mobilepet.action.STOP_BACKGROUND_RUNTIME" -> {
                worker.post(InvalidateRunnable(20, this))
                return Service.START_NOT_STICKY
            }
            else -> {
                // A null intent or an unknown action ends the service without starting any
                // runtime.
                stopSelf()
                return Service.START_NOT_STICKY
            }
        }
    }

    override fun onDestroy() {
        if (::worker.isInitialized) {
            // Pending work is dropped first, so the cleanup task runs next instead of waiting
            // behind queued start or checkpoint work.
            worker.removeCallbacksAndMessages(null)
            val latch = CountDownLatch(1)
            worker.post(ScheduledTask(17, this, latch))
            // Give the worker a short time to finish its cleanup before the thread is quit
            runCatching { latch.await(2000, TimeUnit.MILLISECONDS) }
        }
        // Released only after the worker has had its chance to finish cleanup.
        if (wakeLock?.isHeld == true) { wakeLock?.release() }
        wakeLock = null
        if (::workerThread.isInitialized) workerThread.quitSafely()
        super.onDestroy()
    }

    fun stopRuntime() {
        // Cleared first, and the checkpoint callback removed, before the runtime objects are
        // released and nulled.
        running = false
        if (::worker.isInitialized) worker.removeCallbacks(checkpointRunnable)
        sharedRuntime?.release()
        sharedRuntime = null
        runtimeReady = false
        // A failing close is swallowed so the references below are still cleared.
        runCatching { session?.close() }
        session = null
        projectConfig = null
        checkpointStore = null
        multiplayerSession = null
    }

    fun shutdownService() {
        // Must come before stopRuntime, because saveState needs checkpointStore, sharedRuntime,
        // multiplayerSession and runtimeReady, which stopRuntime nulls or resets.
        saveState(flush = true)
        stopRuntime()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { ForegroundStopHelper.stopForeground(this) } else { stopForeground(true) }
        stopSelf()
    }

    // Stores the state locally and, when flushing with a ready room, shares it with the other players
    fun saveState(flush: Boolean) {
        runCatching { checkpointStore?.checkpoint(stateJson) }.onFailure { Log.e("PetDockBackground", "Unable to checkpoint background state", it) }
        if (!flush || multiplayerSession == null || !runtimeReady) return
        // Invalid stateJson makes the JSONObject constructor throw, which is caught here and
        // logged; a failed checkpoint above does not block this publish.
        runCatching { sharedRuntime?.publish("runtime.background", JSONObject(stateJson)) }.onFailure { Log.w("PetDockBackground", "Unable to publish background shared state", it) }
    }

    // Partial wake lock, held for at most ten minutes per acquisition
    fun acquireWakeLock() {
        // Created once and cached in wakeLock, so later calls reuse the same lock.
        val lock = wakeLock ?: (getSystemService("power") as PowerManager).newWakeLock(1, "$packageName:PetDockBackgroundRuntime").apply {
            // With reference counting off, one release frees the lock no matter how often it was
            // acquired.
            setReferenceCounted(false)
            wakeLock = this
        }
        // A lock that is already held is left alone, so its timeout is not restarted; once it
        // expires, the next call acquires it for another full period.
        if (!lock.isHeld) { lock.acquire(600000) }
    }

    fun buildStatusJson(): String {
        // With no project loaded and no room, this yields
        // {"platform":"android","runtime":"background","projectId":"","projectVersion":"","now":<millis>,"multiplayerActive":false}.
        return JSONObject().put("platform", "android").put("runtime", "background").put("projectId", projectConfig?.manifest?.id.orEmpty()).put("projectVersion", projectConfig?.manifest?.version.orEmpty()).put("now", System.currentTimeMillis()).put("multiplayerActive", multiplayerSession != null).toString()
    }
}
