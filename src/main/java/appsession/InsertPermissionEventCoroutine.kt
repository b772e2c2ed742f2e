/*
 * Suspending wrapper that stores one event via StatsUtils.insertEvent, launched by
 * PermissionGrantObserver on Dispatchers.IO.
 */
package appsession

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

suspend fun insertPermissionEventCoroutine(appContext: Context, event: Event) {
    StatsUtils.insertEvent(appContext, event)
}
