/*
 * Hosts a stored mobile pet project inside a restricted WebView, or shows a native message screen
 * when it cannot. onCreate reads projectId and projectVersion from the intent and loads the
 * project. It checks the system WebView, then sets up the WebView: pages under /mobile-pet/ are
 * served from the project directory, the PetDockNative bridge is added, and a multiplayer session
 * and task queue are created when the launch conditions call for them. Events reach page scripts
 * through dispatchEvent and dispatchEventWithDetail, which do nothing once webView is null. The
 * lifecycle callbacks pause and resume the motion controller, multiplayer and WebView together,
 * and onDestroy releases them before destroying the WebView.
 */
package com.valmetia.imemodule.mobilepet

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import unnamed.AssetLoader
import unnamed.BackButtonListener
import unnamed.BackPressCallback
import unnamed.BaseActivity
import unnamed.DelayedResumeTask
import unnamed.DownloadBlocker
import unnamed.ImeSetupUtils
import unnamed.LoadedProject
import unnamed.MotionController
import unnamed.MultiplayerSession
import unnamed.NamedHandler
import unnamed.NativeBridge
import unnamed.PathHandlerEntry
import unnamed.PetCallback
import unnamed.PetChromeClient
import unnamed.PetStateReader
import unnamed.PetTaskFactory
import unnamed.PetWebViewClient
import unnamed.ProjectFiles
import unnamed.ProjectLoader
import unnamed.ProjectStorage
import unnamed.ReadyCallback
import unnamed.RoomSession
import unnamed.ScheduledTask
import unnamed.SessionCallback
import unnamed.ShareBridge
import unnamed.TaskRunner
import unnamed.UpdateWebViewListener
import unnamed.UrlHandlerRegistry
import unnamed.WebSettingsHelper
import unnamed.WebViewChecker
import unnamed.WebViewInfo
import unnamed.WebViewOriginPolicy
import unnamed.ActivityHelper

open class MobilePetRuntimeActivity : BaseActivity() {
    /**
     * Set only when onCreate opens a project. It stays null on the failure screen, so later
     * null-checked work such as sendBackgroundState is skipped.
     */
    var project: LoadedProject? = null
    var webView: WebView? = null
    /**
     * Assigned on every onCreate path before showMessage runs, because showMessage and the delayed
     * tasks in onPause and onResume use it.
     */
    lateinit var root: FrameLayout
    var urlHandlers: UrlHandlerRegistry? = null
    var roomSession: RoomSession? = null
    var multiplayer: MultiplayerSession? = null
    var taskQueue: TaskRunner? = null
    var motionController: MotionController? = null
    var webViewInfo: WebViewInfo? = null
    /**
     * True only when the WebView is not restricted and the project has a local directory.
     */
    var cacheEnabled = false
    /**
     * Set once by dispatchReady and never cleared here. It gates the pause event and the delayed
     * resume task.
     */
    var pageLoaded = false
    var paused = false
    var loadFailed = false
    /**
     * Sent as detail.runtime with every event from dispatchEvent.
     */
    val runtime = "activity"
    val enableTouch = true
    val enableGestures = true

    companion object {
        // Only the bundled asset origin is allowed; outside bundle mode the path must be under /mobile-pet/.
        fun isAllowedRequest(activity: MobilePetRuntimeActivity, uri: Uri, loadedProject: LoadedProject): Boolean =
            when {
                originOf(uri) == "https://appassets.androidplatform.net" -> loadedProject.fromBundle || uri.path.orEmpty().contains("/mobile-pet/")
                else -> false
            }

        // Builds scheme://host[:port], leaving out default ports.
        private fun originOf(uri: Uri): String? {
            // A URI with no scheme or no host gives null, which never equals the asset origin, so
            // isAllowedRequest refuses it.
            val scheme = uri.scheme?: return null
            val host = uri.host?: return null
            return "$scheme://$host${when {
                scheme == "http" && uri.port == 80 || scheme == "https" && uri.port == 443 || uri.port == -1 -> ""
                else -> ":${uri.port}"
            }}"
        }

        fun dispatchReady(activity: MobilePetRuntimeActivity) {
            // This guard means the ready sequence runs at most once per activity instance.
            if (activity.pageLoaded) return
            activity.pageLoaded = true
            activity.dispatchEvent("petdock:ready")
            // The background state goes out before the motion and multiplayer events, in this
            // fixed order.
            activity.sendBackgroundState()
            activity.motionController?.motionJson?.let { activity.dispatchEventWithDetail("petdock:motion", it) }
            activity.multiplayer?.let { session ->
                activity.dispatchEventWithDetail("petdock:multiplayer-ready", session.roomState().toJson(false))
                activity.dispatchEventWithDetail("petdock:multiplayer-realtime", session.realtimeSnapshot(null))
                // The revision is parsed back out of the room-state JSON; optLong yields 0 when
                // that JSON has no revision field.
                JSONObject()
                    .put("revision", JSONObject(session.roomState().toJson(false)).optLong("revision"))
                    .put("state", JSONObject(session.stateJson()))
                    .toString()
                    .let { activity.dispatchEventWithDetail("petdock:multiplayer-state", it) }
            }
        }

        /**
         * The body is always the same short plain-text message; only the status code and reason
         * phrase vary.
         */
        fun blockedResponse(statusCode: Int, reasonPhrase: String): WebResourceResponse =
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                statusCode,
                reasonPhrase,
                emptyMap(),
                "Blocked by PetDock Mobile".byteInputStream(),
            )
    }

    fun dispatchEvent(eventName: String) {
        // JSONObject.quote turns each value into a JSON string literal, so it lands in the script
        // as a quoted string.
        val eventJson = JSONObject.quote(eventName)
        // With no project, projectId is sent as an empty string.
        val projectIdJson = JSONObject.quote(project?.manifest?.projectId.orEmpty())
        val runtimeJson = JSONObject.quote(runtime)
        webView?.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent($eventJson, {detail:{projectId:$projectIdJson,runtime:$runtimeJson}}));",
            null,
        )
    }

    /**
     * detail is inserted into the script unquoted, so callers must pass JSON text such as an
     * object literal.
     */
    fun dispatchEventWithDetail(eventName: String, detail: String) {
        val eventJson = JSONObject.quote(eventName)
        webView?.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent($eventJson, {detail:$detail}));",
            null,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, which the isBlank check below rejects.
        val projectId = intent.getStringExtra("projectId").orEmpty()
        val projectVersion = intent.getStringExtra("projectVersion").orEmpty()
        val openedProject = if (projectId.isBlank() || projectVersion.isBlank()) {
            null
        } else {
            // A load result is kept only if its entry file exists. Each path segment is
            // URI-encoded and the slashes are kept, so pets/my pet.html becomes
            // /mobile-pet/pets/my%20pet.html.
            ProjectLoader(this).load(projectId, projectVersion)?.takeIf {
                ProjectFiles.entryFile(it.directory, it.manifest.entryPath).isFile
            }?.let { bundle ->
                LoadedProject(
                    bundle.manifest,
                    "https://appassets.androidplatform.net/mobile-pet/${bundle.manifest.entryPath.split('/').joinToString("/") { Uri.encode(it) }}",
                    bundle.directory,
                    bundle,
                )
            }
        }
        // This path registers no back callback, unlike the WebView failure paths below.
        if (openedProject == null) {
            root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(247, 249, 252)) }
            setContentView(root)
            showMessage("无法打开手机桌宠项目", showUpdate = false)
            return
        }
        project = openedProject
        val loadedProject = openedProject
        val manifest = loadedProject.manifest
        // Any orientation other than "landscape", including null, gives portrait.
        requestedOrientation = if (manifest.orientation == "landscape") {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(247, 249, 252)) }
        setContentView(root)
        val wvInfo = WebViewChecker.inspect(this).also { webViewInfo = it }
        // A missing versionCode counts as 0, so it fails any positive minimum version.
        if (wvInfo.packageName == null || (wvInfo.versionCode ?: 0) < manifest.minWebViewVersion) {
            showMessage(
                if (wvInfo.packageName == null) {
                    "系统 WebView 不可用，请启用或更新 Android System WebView"
                } else {
                    "此桌宠需要 WebView ${manifest.minWebViewVersion} 或更高版本"
                },
                showUpdate = true,
            )
            onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 3))
            return
        }
        cacheEnabled = !wvInfo.restricted && loadedProject.directory != null
        // Creating a WebView can throw, for example while the provider package is being updated;
        // the error is logged and the message screen is shown instead.
        val wv = runCatching { WebView(this) }.getOrElse { error ->
            Log.e("PetDockMobile", "Unable to create the mobile pet WebView", error)
            showMessage("系统 WebView 正在更新或无法启动，请稍后重试", showUpdate = true)
            onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 3))
            return
        }
        webView = wv
        // -1 is MATCH_PARENT, so the WebView fills the root in both directions.
        root.addView(wv, FrameLayout.LayoutParams(-1, -1))
        // The handler registry exists only when the project has a directory; requests under
        // /mobile-pet/ are served from it by AssetLoader.
        loadedProject.directory?.let { projectDirectory ->
            urlHandlers = UrlHandlerRegistry(0).apply {
                handlers = listOf(
                    NamedHandler(
                        "/mobile-pet/",
                        AssetLoader(this@MobilePetRuntimeActivity, projectDirectory),
                    ),
                ).map { (prefix, resolver) -> PathHandlerEntry(prefix, resolver) }
            }
        }
        // JavaScript is on; DOM storage, databases, file and content access, mixed content and
        // popups are all off.
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            databaseEnabled = false
            setAllowFileAccess(false)
            setAllowContentAccess(false)
            setAllowFileAccessFromFileURLs(false)
            setAllowUniversalAccessFromFileURLs(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            // Bundle projects bypass the HTTP cache; other projects use the default cache mode.
            cacheMode = if (loadedProject.fromBundle) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
            // The suffix lets page scripts detect this host through navigator.userAgent.
            userAgentString = "$userAgentString PetDockMobile/1"
            if (Build.VERSION.SDK_INT >= 26) WebSettingsHelper.applySafeBrowsing(this)
        }
        wv.apply {
            // These removals drop interfaces that some WebView versions expose by default.
            removeJavascriptInterface("searchBoxJavaBridge_")
            removeJavascriptInterface("accessibility")
            removeJavascriptInterface("accessibilityTraversal")
        }
        val storage = ProjectStorage(this, manifest.projectId)
        // A room session that fails to decode becomes null. A decoded one is kept only if it is
        // for this project and has a non-blank token.
        roomSession = intent.getStringExtra("roomSession")
            ?.let { raw -> runCatching { ImeSetupUtils.decodeRoomSession(raw, "") }.getOrNull() }
            ?.takeIf { session -> session.projectId == manifest.projectId && session.token.isNotBlank() }
        // The session is started as soon as it is created, before the page loads.
        multiplayer = roomSession?.let { session -> MultiplayerSession(session, SessionCallback(this, 1)).also(MultiplayerSession::start) }
        // A task queue exists only for a project that is not from a bundle and has no room
        // session.
        taskQueue = if (roomSession == null && !loadedProject.fromBundle) PetTaskFactory.create(this, storage, manifest.projectId) else null
        // The motion controller must be created before the bridge, because requireNotNull would
        // throw if it were null.
        motionController = MotionController(this, manifest, PetCallback(2, wv, this))
        wv.addJavascriptInterface(
            NativeBridge(
                this,
                loadedProject.manifest,
                storage,
                multiplayer,
                taskQueue,
                requireNotNull(motionController),
                ShareBridge(this),
            ),
            "PetDockNative",
        )
        // The asset origin is allow-listed only when the WebView reports that it is restricted.
        if (wvInfo.restricted) WebViewOriginPolicy.allowOrigins(wv, setOf("https://appassets.androidplatform.net"))
        wv.webChromeClient = PetChromeClient(this, 1)
        wv.webViewClient = PetWebViewClient(this, openedProject)
        wv.setDownloadListener(DownloadBlocker(0))

        // With a task queue, ReadyCallback runs as a ScheduledTask on the queue's executor;
        // otherwise it runs now, on the main thread.
        val ready = ReadyCallback(wv, this, openedProject, 0)
        val queue = taskQueue
        if (queue != null) {
            queue.executor.execute(ScheduledTask(19, queue, ready))
        } else {
            ready.invoke()
        }

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 3))
    }

    override fun onDestroy() {
        // The helper release runs only when the activity is finishing, not when it is destroyed
        // for a configuration change.
        if (isFinishing) ActivityHelper.release(this)
        multiplayer?.close()
        multiplayer = null
        taskQueue?.shutdown()
        taskQueue = null
        motionController?.stop()
        motionController = null
        // Loading stops first, then the page is blanked and the bridge removed before destroy(),
        // so no page script can reach PetDockNative during teardown.
        webView?.run {
            stopLoading()
            loadUrl("about:blank")
            removeJavascriptInterface("PetDockNative")
            clearHistory()
            destroy()
        }
        webView = null
        super.onDestroy()
    }

    override fun onPause() {
        paused = true
        motionController?.stop()
        // The pause event is sent only after the page is ready, which keeps it from arriving
        // before petdock:ready.
        if (pageLoaded) dispatchEvent("petdock:pause")
        multiplayer?.setActive(false)
        webView?.onPause()
        val loadedProject = project
        val bundle = loadedProject?.bundle
        // Only projects that have a bundle and are not from a bundle schedule this task, 80 ms
        // after pausing.
        if (bundle != null && !loadedProject.fromBundle) root.postDelayed(ScheduledTask(20, this, bundle), 80)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        paused = false
        project?.manifest?.metadata?.let { ActivityHelper.release(this) }
        webView?.onResume()
        motionController?.start()
        multiplayer?.setActive(true)
        // The first onResume after onCreate sees wasResumed as false and skips this. Later resumes
        // post the resume task after 150 ms, but only once the page is ready.
        val shouldDispatchResume = wasResumed && pageLoaded
        if (shouldDispatchResume) root.postDelayed(DelayedResumeTask(this, 0), 150)
        wasResumed = true
    }

    var wasResumed = false

    fun sendBackgroundState() {
        val loadedProject = project ?: return
        val manifest = loadedProject.manifest ?: return
        // Background state is sent only for projects whose manifest has metadata.
        if (manifest.metadata == null) return
        val state = PetStateReader(this, manifest.projectId, manifest.stateKey).read() ?: return
        // If stateJson is not valid JSON, runCatching yields null and no event is sent.
        val detail = runCatching {
            JSONObject().put("state", JSONObject(state.stateJson)).put("updatedAt", state.updatedAt).toString()
        }.getOrNull() ?: return
        dispatchEventWithDetail("petdock:background-state", detail)
    }

    fun showMessage(message: String, showUpdate: Boolean) {
        // The WebView is destroyed and webView cleared, so later dispatch calls do nothing.
        webView?.let { wv ->
            root.removeView(wv)
            wv.destroy()
        }
        webView = null
        root.removeAllViews()
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(28), dp(28), dp(28), dp(28))
                addView(
                    TextView(context).apply {
                        text = "PetDock 手机桌宠"
                        textSize = 22f
                        setTextColor(Color.rgb(35, 42, 52))
                        gravity = Gravity.CENTER
                    },
                )
                addView(
                    TextView(context).apply {
                        text = message
                        textSize = 14f
                        setTextColor(Color.rgb(103, 112, 125))
                        gravity = Gravity.CENTER
                        setPadding(0, dp(12), 0, dp(20))
                    },
                )
                if (showUpdate) {
                    addView(
                        TextView(context).apply {
                            // This shows the WebView details recorded in onCreate, or an empty
                            // line if none were recorded.
                            text = webViewInfo?.describe().orEmpty()
                            textSize = 12f
                            setTextColor(Color.rgb(128, 138, 150))
                            gravity = Gravity.CENTER
                            setPadding(0, 0, 0, dp(12))
                        },
                    )
                    addView(
                        Button(context).apply {
                            text = "更新系统 WebView"
                            setOnClickListener(UpdateWebViewListener(7, this, this@MobilePetRuntimeActivity))
                        },
                    )
                }
                addView(
                    Button(context).apply {
                        text = "返回"
                        setOnClickListener(BackButtonListener(6, this@MobilePetRuntimeActivity))
                    },
                )
            },
            FrameLayout.LayoutParams(-1, -1),
        )
    }

    /**
     * The value is truncated toward zero; for example, 28 dp at density 2.75 gives 77 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
