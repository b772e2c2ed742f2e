// An example host app: it plays the host's part for the SDK under Robolectric (the Android host
// here) and prints the SDK's own results. Run it with `mvn -B -q test -Pexample`.
package com.pelririx.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.StatsProtocol
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StatsServerStandIn
import java.util.concurrent.CopyOnWriteArrayList

class ExampleApplication : Application() {
    /**
     * A copy-on-write list, because waitFor iterates it while the Firebase callback may be adding
     * to it.
     */
    val firebaseEvents = CopyOnWriteArrayList<String>()

    override fun onCreate() {
        super.onCreate()
        // What the host's merged manifest does on a device: WorkManager is initialised and the
        // process lifecycle is attached.
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        PelririxStats.initialise(this, "example-acid", "example-apid")
        // Each entry is the event name alone for a null or empty bundle, otherwise the name, a
        // space and the bundle's text, which is why run() matches entries by prefix.
        PelririxStats.listenToFirebaseEvents { name, bundle ->
            firebaseEvents.add(if (bundle == null || bundle.isEmpty) name else "$name $bundle")
        }
    }
}

/**
 * An empty activity that run() starts with a MAIN/LAUNCHER intent, playing the host's launcher
 * screen.
 */
class ExampleLauncherActivity : Activity()

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleHostApp {
    private val server = StatsServerStandIn().apply {
        configParams = JSONObject().put("cgid", "example-group").put("stats-request-interval", 4)
    }

    /**
     * Polls up to 500 times, draining the main looper each round so posted callbacks run, and
     * sleeps 20 ms between rounds; after about 500 × 20 ms = 10 s it returns without failing, so
     * the later prints show whatever state was reached.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
    }

    /**
     * Reads through the SDK's own store, so it shows at most one batch of 100 events, each as its
     * name and its params text.
     */
    private fun storedEvents() = runBlocking { StatsUtils.getEvents(PelririxStats.applicationContext) }.map { "${it.name} ${it.optionalParams}" }

    /**
     * Flattens every payload the server received into event names, payload by payload.
     */
    private fun receivedEvents() = server.statsPayloads.flatMap { payload ->
        val events = payload.getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it).getString("name") }
    }

    @Test
    fun run() = server.use {
        val app = PelririxStats.applicationContext as ExampleApplication
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val launcher = Intent(app, ExampleLauncherActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(ExampleLauncherActivity::class.java, launcher).setup()
        waitFor { server.configCommands.isNotEmpty() }

        PelririxStats.dispatchCustomRevenueEvent("LEVEL_DONE", 0.99, "USD")
        PelririxStats.dispatchAdViewedEvent("example-banner")
        PelririxStats.dispatchAdClickedEvent("example-banner")
        PelririxStats.reportPurchase("""{"orderId":"GPA.0001","productId":"coins_100"}""")
        // Values are given in micros: 990_000 becomes 0.99, just as 1_990_000 becomes 1.99 in the
        // unit tests.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("coins_100", "GPA.0001", 990_000, "USD", "US", BillingAction.Purchase))
        PelririxStats.dispatchAdImpressionEvent(0.004, "USD", "example-network")
        // Waits until the callback has seen both the impression and the purchase before the store
        // is printed.
        waitFor { app.firebaseEvents.any { it.startsWith("ad_impression") } && app.firebaseEvents.any { it.startsWith("in_app_purchase") } }
        println("== Events stored, not yet acknowledged:")
        storedEvents().forEach { println("  $it") }

        // Once the request that the dispatches started is answered, the stats worker's period comes
        // round and it sends whatever is still stored.
        waitFor { !StatsProtocol.statsInProgress }
        val statsWork = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quick_stats_dispatch_worker").get().single()
        // The test driver otherwise holds the periodic worker until its initial delay has passed;
        // this lets it run now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(statsWork.id)
        waitFor { storedEvents().isEmpty() && !StatsProtocol.statsInProgress }
        println("== Events the stats server received, in ${server.statsPayloads.size} payload(s):")
        receivedEvents().forEach { println("  $it") }
        println("== Events left after the acknowledgement: ${storedEvents()}")
        // 8 is the fallback when the key is absent, so a printed 4 means the server's config
        // params were applied.
        println("== Config applied: cgid=${StatsUtils.prefs(app).getCgid()}, stats_request_interval=${StatsUtils.prefs(app).prefs.getInt("stats_request_interval", 8)} h")
        println("== Firebase events the callback got:")
        app.firebaseEvents.forEach { println("  $it") }
    }
}
