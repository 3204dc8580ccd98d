/*
 * Shows one legal page in a WebView, but only after the launch URL passes the same scheme, host
 * and path check that later gates in-page navigation. onCreate validates the "legal_url" extra,
 * builds the toolbar, configures the WebView and its two clients, and then calls loadPage, which
 * the retry button also calls. The chrome client and the view client share the progress bar, and
 * the main-frame error path swaps the WebView for the error view until a retry. onDestroy tears
 * the WebView down before the activity goes away.
 */
package com.valmetia.imemodule.ui.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import unnamed.BaseActivity
import unnamed.LayoutIds
import unnamed.ViewIds

class LegalWebViewActivity : BaseActivity() {

    /**
     * Set in onCreate only after the URL has been checked, so it is uninitialized if onCreate
     * finished early; the back handler and onDestroy test isInitialized for that reason.
     */
    lateinit var webView: WebView
    lateinit var progress: ProgressBar
    lateinit var errorView: LinearLayout

    /**
     * The validated start URL, reloaded unchanged on every retry.
     */
    lateinit var pageUrl: String

    companion object {
        // 仅放行用户协议与隐私政策页面
        val ALLOWED_PATHS = setOf("/agreement", "/privacy")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageUrl = intent.getStringExtra("legal_url").orEmpty()
        // If parsing fails, the activity finishes before any layout is set.
        val startUri = runCatching { Uri.parse(pageUrl) }.getOrNull() ?: run {
            finish()
            return
        }
        // All three conditions must hold, or the activity closes without showing anything.
        if (startUri.scheme != "https" ||
            startUri.host != "legal.example" ||
            startUri.path !in ALLOWED_PATHS
        ) {
            finish()
            return
        }

        setContentView(LayoutIds.activity_legal_webview)

        val toolbar = findViewById<Toolbar>(ViewIds.legal_toolbar)
        webView = findViewById(ViewIds.legal_webview)
        progress = findViewById(ViewIds.legal_progress)
        errorView = findViewById(ViewIds.legal_error)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = intent.getStringExtra("legal_title") ?: ""
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<View>(ViewIds.legal_retry).setOnClickListener { loadPage() }

        // JavaScript and DOM storage are on for the page, while file and content access, mixed
        // content and extra windows are all turned off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // The bar is hidden at 0 and at 100, so a finished load hides it even before
                // onPageFinished runs.
                progress.isVisible = newProgress in 1..99
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // 仅主框架错误展示错误页，子资源错误忽略
                if (request?.isForMainFrame == true) {
                    webView.visibility = View.GONE
                    errorView.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                }
            }

            // 锁定导航范围：拦截非 https、非本站域名及协议页之外的一切跳转
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true cancels the navigation, so a missing request is blocked.
                val uri = request?.url ?: return true
                if (uri.scheme != "https" || uri.host != "legal.example") return true
                // For example, a link to /agreement on the same https host loads, but /help is
                // cancelled with no message.
                return uri.path !in ALLOWED_PATHS
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Steps back through WebView history first, and closes the activity only when
                // there is nothing left to go back to.
                if (::webView.isInitialized && webView.canGoBack()) webView.goBack()
                else finish()
            }
        })

        loadPage()
    }

    /**
     * Resets the error state before loading, so a retry after a main-frame error shows the WebView
     * and progress bar again.
     */
    fun loadPage() {
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        webView.loadUrl(pageUrl)
    }

    override fun onDestroy() {
        // 释放 WebView 资源
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.webChromeClient = null
            // Replaces the anonymous client, which refers to this activity's views, before destroy
            // is called.
            webView.webViewClient = WebViewClient()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.destroy()
        }
        super.onDestroy()
    }
}
