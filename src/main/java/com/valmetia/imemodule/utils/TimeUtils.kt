package com.valmetia.imemodule.utils

import java.util.concurrent.TimeUnit

import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.ImeSdkApplication

object TimeUtils {

    /**
     * Whole days since the build, whose time (epoch milliseconds) the build writes into the
     * build_time string.
     */
    fun getBuildDiffDays(): Long {
        val buildTime = ImeSdkApplication.context.getString(R.string.build_time).toLongOrNull() ?: return 0
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - buildTime)
    }
}
