/*
 * Constructs the tracking objects for their side effects, then calls startupAction.
 */
package appsession

import android.content.Context
import app.engagement.DauLifecycleObserver
import app.stats.sync.startupAction

/**
 * Registers the session-tracking lifecycle observers.
 */
suspend fun startupInitializer(appContext: Context) {
    DauLifecycleObserver(appContext)
    SessionTracker(appContext)
    // No reference is kept, because its init block registers it with ProcessLifecycleOwner.
    DauEventObserver(appContext)
    startupAction(appContext)
}
