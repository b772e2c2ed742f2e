/*
 * Suspending wrapper that stores one event via StatsUtils.insertEvent, launched by
 * DauEventObserver on Dispatchers.IO.
 */
package appsession

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

suspend fun insertDauEventCoroutine(appContext: Context, event: Event) {
    StatsUtils.insertEvent(appContext, event)
}
