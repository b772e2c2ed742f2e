/*
 * Constructs a PermissionGrantObserver for the context and keeps no reference to it.
 */
package app.stats.sync

import android.content.Context
import appsession.PermissionGrantObserver

internal suspend fun startupAction(context: Context) {
    PermissionGrantObserver(context)
}
