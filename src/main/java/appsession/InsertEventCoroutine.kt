/*
 * Suspending wrapper that passes one event straight to StatsUtils.insertEvent.
 */
package appsession

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

suspend fun insertEventCoroutine(appContext: Context, event: Event) {
    StatsUtils.insertEvent(appContext, event)
}
