// Stand-in for the maker's logging SDK (com.pelririx.logging.sdk), which no registry serves:
// only the members this SDK calls, writing to android.util.Log.
package com.pelririx.logging.sdk

import android.util.Log

object ALog {
    internal var tag = "ALog"

    fun d(message: () -> String) {
        Log.d(tag, message())
    }

    fun e(message: () -> String) {
        Log.e(tag, message())
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
