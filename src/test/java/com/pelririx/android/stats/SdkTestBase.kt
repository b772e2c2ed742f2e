package com.pelririx.android.stats

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.StatsProtocol
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.StatsServerStandIn
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Gives each test a fresh SDK, as in a new process: not initialised, no Firebase callback, no
 * open database, no request under way, a test WorkManager, and the stats server stand-in.
 */
abstract class SdkTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    val firebaseEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()
    val server = StatsServerStandIn()

    @Before
    fun resetSdk() {
        PelririxStats.sdkState = PelririxStats.SdkState.NOT_INITIALISED
        PelririxStats::class.java.getDeclaredField("firebaseEventCallback").apply { isAccessible = true }.set(null, null)
        (PelririxStats::class.java.getDeclaredField("earlyFirebaseEventsList").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        StatsProtocol.statsInProgress = false
        StatsProtocol.configInProgress = false
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun closeDatabaseAndServer() {
        waitFor { !StatsProtocol.statsInProgress && !StatsProtocol.configInProgress }
        StatsUtils.database?.close()
        StatsUtils.database = null
        server.close()
    }

    fun initialiseWithCallback() {
        PelririxStats.initialise(app, "test-acid", "test-apid")
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents.add(name to bundle) }
    }

    /** Initialises as a host would and waits until the first config request is answered. */
    fun initialiseAndSettle() {
        initialiseWithCallback()
        waitFor { server.configCommands.size == 1 && !StatsProtocol.configInProgress }
    }

    fun storedEvents(): List<Event> = runBlocking { StatsUtils.getEvents(app) }

    fun storedParams(name: String) = JSONObject(storedEvents().single { it.name == name }.optionalParams!!)

    fun firebaseNames() = firebaseEvents.map { it.first }

    fun firebaseBundle(name: String) = firebaseEvents.last { it.first == name }.second!!

    /** Runs the main looper until [check] holds, for up to ten seconds. */
    fun waitFor(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("condition not met in time")
    }
}
