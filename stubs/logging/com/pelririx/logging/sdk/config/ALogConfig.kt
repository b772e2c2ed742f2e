// Stand-in for the maker's logging SDK (com.pelririx.logging.sdk): tags the log with the app's
// package name and the consumer type.
package com.pelririx.logging.sdk.config

import android.content.Context
import com.pelririx.logging.sdk.ALog
import com.pelririx.logging.sdk.AdbLoggingController.ConsumerType

object ALogConfig {
    fun initialize(context: Context, consumerType: ConsumerType) {
        ALog.tag = "${context.packageName}:${consumerType.name}"
    }
}
