package com.pelririx.android.stats

import android.util.Base64
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.scheduling.StatsWorkScheduler
import app.stats.StatsProtocol
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatsSyncTest : SdkTestBase() {

    /**
     * Stores each event without sending it, so that the test decides when the stats request goes
     * out, then waits until all of them are in the store.
     */
    private fun storeEvents(vararg keys: InternalEventKey) {
        keys.forEach { PelririxStats.dispatchEvent(app, it, mapOf("screen" to it.name), false) }
        waitFor { storedEvents().size == keys.size }
    }

    /**
     * Waiting on statsInProgress ensures the answer has been handled before anything is asserted.
     */
    private fun sendStatsAndSettle() {
        StatsUtils.sendStatsRequest(app)
        waitFor { !StatsProtocol.statsInProgress }
    }

    @Test
    fun storedEventsReachTheServerAndAreDeletedOnRetZero() {
        initialiseAndSettle()
        storeEvents(InternalEventKey.FIRST_HOME_SCREEN, InternalEventKey.IAS_PAYWALL_SHOWN)

        sendStatsAndSettle()
        // The store is polled until the events are deleted after the ret 0 answer.
        waitFor { storedEvents().isEmpty() }
        val payload = server.statsPayloads.single()
        val events = payload.getJSONArray("events")
        assertEquals(setOf("first_home_screen", "ias_paywall_shown"), (0 until events.length()).map { events.getJSONObject(it).getString("name") }.toSet())
        assertEquals("test-acid", payload.getString("acid"))
        assertEquals("test-apid", payload.getString("apid"))
        // The last ret value is recorded in preferences; the -1 default shows that a value was
        // written.
        assertEquals(0, StatsUtils.prefs(app).prefs.getInt("last_ret_value_stats", -1))
    }

    @Test
    fun failedStatsAnswersKeepTheEventsAndAreReported() {
        initialiseAndSettle()
        storeEvents(InternalEventKey.FIRST_HOME_SCREEN)

        // A 500 status is reported as event_http_failure, and the event is kept.
        server.status = 500
        sendStatsAndSettle()
        waitFor { "event_http_failure" in firebaseNames() }
        // An error page that is not JSON is reported the same way.
        server.rawStatsAnswer = "<html>Internal Server Error</html>"
        sendStatsAndSettle()
        waitFor { firebaseNames().count { it == "event_http_failure" } == 2 }
        server.rawStatsAnswer = null
        server.status = 200
        // A 200 answer with ret 3 is reported as event_failed_parsing instead.
        server.ret = 3
        sendStatsAndSettle()
        waitFor { "event_failed_parsing" in firebaseNames() }

        // All three attempts carried the same event, and it stays stored after each failure.
        assertEquals(3, server.statsPayloads.size)
        assertEquals(1, storedEvents().size)
    }

    @Test
    fun anEmptyStoreSendsNothing() {
        initialiseAndSettle()
        sendStatsAndSettle()
        // With no stored events, no request reaches the server.
        assertTrue(server.statsPayloads.isEmpty())
    }

    @Test
    fun configAnswerIsAppliedAndItsCgidGoesOutWithTheEvents() {
        // These params are set before initialise, so the first config answer stores the cgid and a
        // 12-hour stats interval.
        server.configParams = JSONObject().put("cgid", "group-42").put("stats-request-interval", 12)
        initialiseAndSettle()
        assertEquals("group-42", StatsUtils.prefs(app).getCgid())

        storeEvents(InternalEventKey.FIRST_HOME_SCREEN)
        sendStatsAndSettle()
        val payload = server.statsPayloads.single()
        assertEquals("group-42", payload.getString("cgid"))
        // The cgid is sent both at payload level and inside each event.
        assertEquals("group-42", payload.getJSONArray("events").getJSONObject(0).getString("cgid"))

        // Rescheduling picks up the stored interval: 12 hours instead of the 8 used without
        // config.
        StatsWorkScheduler.scheduleStatsWork(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quick_stats_dispatch_worker").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(12), work.periodicityInfo!!.repeatIntervalMillis)

        StatsUtils.sendConfigRequest(app)
        waitFor { server.configCommands.size == 2 && !StatsProtocol.configInProgress }
        waitFor { firebaseNames().contains("first_config_received") }
        // A later config answer does not send first_config_received again.
        assertEquals(1, firebaseNames().count { it == "first_config_received" })
    }

    @Test
    fun failingOrUndecryptableConfigChangesNoSettingAndIsReported() {
        server.configParams = JSONObject().put("cgid", "group-42")
        // With ret 5, the first config answer is not applied and is reported as
        // event_failed_parsing.
        server.ret = 5
        initialiseAndSettle()
        waitFor { "event_failed_parsing" in firebaseNames() }

        server.ret = 0
        // Base64 of plain text fails to decrypt and is reported as config_decrypt_error.
        server.rawConfigAnswer = Base64.encodeToString("not encrypted".toByteArray(), Base64.NO_WRAP)
        StatsUtils.sendConfigRequest(app)
        waitFor { server.configCommands.size == 2 && !StatsProtocol.configInProgress }
        waitFor { "config_decrypt_error" in firebaseNames() }

        // A body that is not Base64, and an answer that decrypts to text that is not JSON.
        server.rawConfigAnswer = "not base64"
        StatsUtils.sendConfigRequest(app)
        waitFor { server.configCommands.size == 3 && !StatsProtocol.configInProgress }
        // Encrypted text that is not JSON counts as event_failed_parsing. With the ret 5 answer,
        // that makes two of each error name.
        server.rawConfigAnswer = StatsUtils.encryptAndCompress("not json")
        StatsUtils.sendConfigRequest(app)
        waitFor { server.configCommands.size == 4 && !StatsProtocol.configInProgress }
        assertEquals(2, firebaseNames().count { it == "config_decrypt_error" })
        assertEquals(2, firebaseNames().count { it == "event_failed_parsing" })

        // None of the four answers stored a cgid.
        assertEquals("", StatsUtils.prefs(app).getCgid())
    }

    @Test
    fun workersSendTheirRequestsAndSucceed() {
        initialiseAndSettle()
        storeEvents(InternalEventKey.FIRST_HOME_SCREEN)

        val statsWorker = TestListenableWorkerBuilder<StatsDispatchWorker>(app).build()
        // doWork is called directly, without WorkManager scheduling, and must return success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { statsWorker.doWork() })
        waitFor { server.statsPayloads.size == 1 }

        val configWorker = TestListenableWorkerBuilder<ConfigDispatchWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { configWorker.doWork() })
        waitFor { server.configCommands.size == 2 }
        // Neither the referrer nor the advertising id can be had here, so both are fetched again.
        waitFor { firebaseNames().containsAll(listOf("event_referral_from_scheduled_config", "event_avdid_from_scheduled_config")) }
    }
}
