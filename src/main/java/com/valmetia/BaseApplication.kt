/*
 * Declares the app's Application class, inheriting all behaviour from ImeSdkApplication.
 */
package com.valmetia

import com.valmetia.imemodule.application.ImeSdkApplication

class BaseApplication : ImeSdkApplication()
