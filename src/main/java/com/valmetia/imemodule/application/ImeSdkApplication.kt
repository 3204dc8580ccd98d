package com.valmetia.imemodule.application

import android.app.Application
import android.content.Context

import com.valmetia.imemodule.utils.WeChatManager

/**
 * The application every part of the app reads its context from; the WeChat SDK is registered
 * here, once per process start.
 */
open class ImeSdkApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        WeChatManager.getInstance().init(this)
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
