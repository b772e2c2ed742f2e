/*
 * Records a daily-active-user entry each time the app process reaches the started state. Creating
 * an instance registers it with the process lifecycle, so onStart runs on each process start.
 * There it resolves the context and calls StatsUtils.addDausIfMissing. An exception is logged and
 * reported as a Firebase event rather than thrown.
 */
package app.engagement

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import java.lang.ref.WeakReference

class DauLifecycleObserver(context: Context) : DefaultLifecycleObserver {

    /**
     * Keeps the application context, not the one passed in, and holds it weakly; if it has been
     * cleared, onStart only logs.
     */
    private val contextRef = WeakReference(context.applicationContext)

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }


    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        contextRef.get()?.run {
            try {
                StatsUtils.addDausIfMissing(this)
            } catch (e: Exception) {
                ALog.e { describeException(e) }
                PelririxStats.sendFirebaseEvent("event_dau_caught")
            }
        } ?: run {
            ALog.d { "onStart: no context. Can't send DAU" }
        }
    }
    companion object {
        private fun describeException(e: Exception): String {
            return e.message ?: "ApplicationObserver onStart: exception"
        }
    }
}
