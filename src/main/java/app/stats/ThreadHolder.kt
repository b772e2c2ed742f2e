package app.stats

import android.os.HandlerThread

/**
 * Hands every request the one started [HandlerThread] that all stats and config calls share.
 */
class ThreadHolder {
    val handlerThread: HandlerThread?
        get() = sharedThread

    private companion object {
        val sharedThread: HandlerThread by lazy {
            HandlerThread("PelririxStatsRequests").apply { start() }
        }
    }
}
