package com.valmetia.imemodule.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.valmetia.imemodule.R

/**
 * 协议网页：显示 extra_url 指向的页面，标题为 extra_title
 */
class WebViewActivity : AppCompatActivity() {

    /**
     * Shows one web page. The title comes from extra_title and is empty when that extra is absent.
     * The page comes from extra_url; with no URL the WebView stays blank. The up arrow finishes
     * the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        title = intent.getStringExtra("extra_title").orEmpty()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.webview)
        // 链接在本页面内打开
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("extra_url")?.let { webView.loadUrl(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
