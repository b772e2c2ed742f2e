package com.pelririx.android.stats

import android.os.Bundle
import androidx.work.WorkManager
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PelririxStatsTest : SdkTestBase() {

    /**
     * Runs each call and requires every one of them to throw IllegalArgumentException; the first
     * call that does not throw fails the test there, and the calls after it are not run.
     */
    private fun assertRejected(vararg calls: () -> Unit) = calls.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }

    /**
     * The ret value is changed only after settling, so the first config answer still carries ret 0
     * and is applied normally.
     */
    private fun initialiseKeepingEvents() {
        initialiseAndSettle()
        // The server refuses every stats payload, so the events stay in the store to be read.
        server.ret = 3
    }

    @Test
    fun initialiseStoresIdsSchedulesWorkersAndSendsConfigOnce() {
        initialiseAndSettle()

        assertEquals(PelririxStats.SdkState.INITIALISED, PelririxStats.sdkState)
        assertEquals("test-acid", StatsUtils.prefs(app).getAcid())
        // The single config command carries the apid passed to initialise.
        assertEquals("test-apid", server.configCommands.single().getString("apid"))
        // With an empty config answer, both periodic workers are registered under their unique
        // names with an eight-hour interval.
        for (name in listOf("quick_stats_dispatch_worker", "quick_config_dispatch_worker")) {
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
            assertEquals(TimeUnit.HOURS.toMillis(8), work.periodicityInfo!!.repeatIntervalMillis)
        }

        // A second initialise changes nothing: the stored acid stays the first one and no second
        // config request goes out.
        PelririxStats.initialise(app, "other-acid", "other-apid")
        assertEquals("test-acid", StatsUtils.prefs(app).getAcid())
        assertEquals(1, server.configCommands.size)
    }

    @Test
    fun initialiseInAnotherProcessLeavesTheSdkUninitialised() {
        // A process name with a suffix after the package name makes initialise leave the state at
        // NOT_INITIALISED, so later dispatch calls fail with InitException.
        ShadowApplication.setProcessName("${app.packageName}:remote")
        PelririxStats.initialise(app, "test-acid", "test-apid")
        assertEquals(PelririxStats.SdkState.NOT_INITIALISED, PelririxStats.sdkState)
        assertThrows(InitException::class.java) { PelririxStats.dispatchAdViewedEvent("banner") }
    }

    @Test
    fun firebaseEventsWaitForACallbackAndRetentionEventsGoOutAtRegistration() {
        // The package's first install time decides which retention events are due; setting it to
        // now makes none due.
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        packageInfo.firstInstallTime = System.currentTimeMillis()
        // Not initialised, so that no request of the SDK's sends a Firebase event meanwhile.
        PelririxStats.applicationContext = app
        // Events sent before any callback is registered are held in order, together with their
        // bundles.
        PelririxStats.sendFirebaseEvent("early_one")
        PelririxStats.sendFirebaseEvent("early_two", Bundle().apply { putInt("n", 2) })
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents.add(name to bundle) }
        // A fresh install has no retention event due, so the early events still wait.
        assertFalse("early_one" in firebaseNames())

        // The first send after a callback exists delivers the held events ahead of the new one,
        // keeping their order and their bundle values.
        PelririxStats.sendFirebaseEvent("next")
        assertEquals(listOf("early_one", "early_two", "next"), firebaseNames().filter { it == "next" || it.startsWith("early") })
        assertEquals(2, firebaseBundle("early_two").getInt("n"))

        // Backdating the install by eight days makes the day 1, 3 and 7 retention events due.
        packageInfo.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)
        // Registering twice checks that each retention event still arrives only once, in ascending
        // day order.
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents.add(name to bundle) }
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents.add(name to bundle) }
        assertEquals(
            listOf("av_stats_retention_day_1", "av_stats_retention_day_3", "av_stats_retention_day_7"),
            firebaseNames().filter { it.startsWith("av_stats_retention") }
        )

        // A null callback and a null event name are both rejected.
        assertRejected({ PelririxStats.listenToFirebaseEvents(null) }, { PelririxStats.sendFirebaseEvent(null) })
    }

    @Test
    fun dispatchEventStoresTheEventThenSendsStatsAndAFirebaseEvent() {
        initialiseAndSettle()
        // The false argument stores the event without a stats request and without a Firebase
        // event.
        PelririxStats.dispatchEvent(app, InternalEventKey.IAS_PAYWALL_SHOWN, mapOf("screen" to "shop"), false)
        waitFor { storedEvents().size == 1 }
        assertTrue(server.statsPayloads.isEmpty())

        // With the default flag, the event is stored and sent to Firebase with its params in the
        // bundle, and the stats request carries every stored event, including the earlier one.
        PelririxStats.dispatchEvent(app, InternalEventKey.FIRST_HOME_SCREEN, mapOf("screen" to "home"))
        waitFor { "FIRST_HOME_SCREEN" in firebaseNames() && server.statsPayloads.isNotEmpty() }
        assertEquals("home", firebaseBundle("FIRST_HOME_SCREEN").getString("screen"))
        assertFalse("IAS_PAYWALL_SHOWN" in firebaseNames())
        val events = server.statsPayloads.single().getJSONArray("events")
        val sent = (0 until events.length()).map { events.getJSONObject(it) }
        // Stats payload names are lower case while Firebase names match the enum key; the params
        // travel under optional-params.
        assertEquals(setOf("ias_paywall_shown", "first_home_screen"), sent.map { it.getString("name") }.toSet())
        assertEquals("shop", sent.single { it.getString("name") == "ias_paywall_shown" }.getJSONObject("optional-params").getString("screen"))
    }

    @Test
    fun dispatchEventRejectsMissingArgumentsAndCallsBeforeInitialise() {
        // These checks run before initialise, so null arguments are rejected ahead of the
        // initialisation check.
        assertRejected({ PelririxStats.dispatchEvent(null, InternalEventKey.DAU) }, { PelririxStats.dispatchEvent(app, null) })
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, InternalEventKey.DAU) }
    }

    @Test
    fun customRevenueEventsAreStoredCountedAndReported() {
        initialiseKeepingEvents()
        // The counter starts at 3, so the two events below take it to 4 and then 5; only 5 emits
        // custom_revenue_occurred_5, which is why exactly one milestone name is asserted.
        StatsUtils.prefs(app).setCustomRevenueOccurrences(3)

        PelririxStats.dispatchCustomRevenueEvent("LEVEL_DONE")
        waitFor { "LEVEL_DONE" in firebaseNames() }
        // The value and currency go into the Firebase bundle, and the stored currency is
        // upper-cased to USD.
        PelririxStats.dispatchCustomRevenueEvent("BOOST_BOUGHT", 1.5, "usd")
        waitFor { "BOOST_BOUGHT" in firebaseNames() && storedEvents().size == 2 }

        // An event sent without a value gets an empty bundle.
        assertTrue(firebaseBundle("LEVEL_DONE").isEmpty)
        assertEquals(1.5, firebaseBundle("BOOST_BOUGHT").getDouble("value"), 0.0)
        assertEquals("usd", firebaseBundle("BOOST_BOUGHT").getString("currency"))
        // Each custom revenue event also sends a plain custom_revenue_occurred event, so two
        // events give a count of 2.
        assertEquals(2, firebaseNames().count { it == "custom_revenue_occurred" })
        assertEquals(listOf("custom_revenue_occurred_5"), firebaseNames().filter { it.startsWith("custom_revenue_occurred_") })
        val params = storedEvents().map { org.json.JSONObject(it.optionalParams!!) }.single { it.getString("name") == "BOOST_BOUGHT" }
        assertEquals("USD", params.getString("currency"))
        // Both events are stored under the single CUSTOM_REVENUE name, and the host's own name is
        // kept inside the params.
        assertEquals(InternalEventKey.CUSTOM_REVENUE.printableName, storedEvents().map { it.name }.distinct().single())
    }

    @Test
    fun customRevenueRejectsBadInput() {
        // A valid call made before initialise fails with InitException.
        assertThrows(InitException::class.java) { PelririxStats.dispatchCustomRevenueEvent("LEVEL_DONE") }
        initialiseAndSettle()
        // Rejected inputs: a null name, a lower-case name, a 256-character name, a blank name, a
        // null currency, the codes US1 and ABC, a null value and NaN.
        assertRejected(
            { PelririxStats.dispatchCustomRevenueEvent(null) },
            { PelririxStats.dispatchCustomRevenueEvent("level_done") },
            { PelririxStats.dispatchCustomRevenueEvent("A".repeat(256)) },
            { PelririxStats.dispatchCustomRevenueEvent(" ", 1.0, "USD") },
            { PelririxStats.dispatchCustomRevenueEvent("BOOST", 1.0, null) },
            { PelririxStats.dispatchCustomRevenueEvent("BOOST", 1.0, "US1") },
            { PelririxStats.dispatchCustomRevenueEvent("BOOST", 1.0, "ABC") },
            { PelririxStats.dispatchCustomRevenueEvent("BOOST", null, "USD") },
            { PelririxStats.dispatchCustomRevenueEvent("BOOST", Double.NaN, "USD") },
        )
    }

    @Test
    fun adViewsAndClicksAreStoredCountedAndReachTheirMilestones() {
        assertThrows(InitException::class.java) { PelririxStats.dispatchAdClickedEvent("banner") }
        initialiseKeepingEvents()
        // Starting from 20 views and 4 clicks, one of each reaches 21 and 5, the milestone names
        // waited for below.
        StatsUtils.prefs(app).setAdViewCount(20)
        StatsUtils.prefs(app).setAdClickCount(4)

        PelririxStats.dispatchAdViewedEvent("banner-1")
        // An empty ad unit is accepted and stored as an empty string.
        PelririxStats.dispatchAdClickedEvent("")
        waitFor { firebaseNames().containsAll(listOf("ad_viewed_21", "ad_clicked_5")) && storedEvents().size == 2 }
        // The dispatches also trigger a stats request; the ret 3 answer keeps both events in the
        // store.
        waitFor { server.statsPayloads.isNotEmpty() }

        assertEquals("banner-1", storedParams("ad_viewed").getString("adunit"))
        assertEquals("", storedParams("ad_clicked").getString("adunit"))
        // The view count is kept as a long under ad_view_count in shared preferences.
        assertEquals(21L, StatsUtils.prefs(app).prefs.getLong("ad_view_count", 0))
    }

    @Test
    fun reportPurchaseStoresThePurchaseWithEmptyDetails() {
        initialiseKeepingEvents()
        // The purchase JSON is stored as parsed under purchase-update, with an empty details
        // array.
        PelririxStats.reportPurchase("""{"orderId":"GPA.1","productId":"coins"}""")
        waitFor { storedEvents().isNotEmpty() }

        val update = storedParams("purchases_updated_listener_event").getJSONObject("purchase-update")
        assertEquals("GPA.1", update.getJSONObject("purchase").getString("orderId"))
        assertEquals(0, update.getJSONArray("details").length())
        // Blank text is rejected as an argument, while malformed JSON surfaces as JSONException
        // from parsing.
        assertRejected({ PelririxStats.reportPurchase(" ") })
        assertThrows(JSONException::class.java) { PelririxStats.reportPurchase("{not json") }
    }

    @Test
    fun billingEventsAreStoredAndValidOnesReported() {
        initialiseKeepingEvents()
        // The price is in micros: 1_990_000 becomes a revenue of 1.99 in the Firebase bundle.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("coins", "GPA.1", 1_990_000, "EUR", "DE", BillingAction.Purchase))
        // An empty currency makes the subscription invalid, so it is stored under an _error name
        // and no in_app_subscription event is sent.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("pro", "GPA.2", 4_990_000, "", action = BillingAction.Subscription))
        waitFor { storedEvents().size == 2 && "in_app_purchase" in firebaseNames() }

        assertEquals("GPA.1", storedParams("av_in_app_purchase").getString("order_id"))
        assertEquals("pro", storedParams("av_in_app_subscription_error").getString("product_id"))
        val bundle = firebaseBundle("in_app_purchase")
        assertEquals(1.99, bundle.getDouble("av_revenue"), 1e-9)
        assertEquals("EUR", bundle.getString("currency"))
        assertFalse("in_app_subscription" in firebaseNames())
        assertRejected({ PelririxStats.dispatchBillingEvent(null) })
    }

    @Test
    fun adImpressionsAreStoredAndValidOnesReported() {
        initialiseKeepingEvents()
        PelririxStats.dispatchAdImpressionEvent(0.02, "USD", "admob")
        // A negative value is stored as av_ad_impression_error and sends no Firebase event, so
        // only one ad_impression arrives.
        PelririxStats.dispatchAdImpressionEvent(-1.0, "USD")
        waitFor { storedEvents().size == 2 && "ad_impression" in firebaseNames() }

        assertEquals("admob", storedParams("av_ad_impression").getString("ad_platform"))
        assertEquals(-1.0, storedParams("av_ad_impression_error").getDouble("value"), 0.0)
        assertEquals(0.02, firebaseBundle("ad_impression").getDouble("value"), 0.0)
        assertEquals(1, firebaseNames().count { it == "ad_impression" })
        // A null value is rejected with or without a currency, and a null currency is rejected
        // even when a platform is given.
        assertRejected(
            { PelririxStats.dispatchAdImpressionEvent(null) },
            { PelririxStats.dispatchAdImpressionEvent(null, "USD") },
            { PelririxStats.dispatchAdImpressionEvent(0.1, null, "admob") },
        )
    }

    @Test
    fun attributionDataIsStoredWithItsProviderAndWithoutNullKeys() {
        initialiseKeepingEvents()
        // The unchecked cast puts a null key into a map typed with non-null keys, so the test can
        // check that the key is dropped.
        @Suppress("UNCHECKED_CAST")
        val data = hashMapOf<String?, Any>(null to "dropped", "campaign" to "spring") as Map<String, Any>
        PelririxStats.dispatchAttributionData(app, PelririxStats.AttributionDataType.APP_OPEN, data)
        waitFor { storedEvents().isNotEmpty() }

        val params = storedParams("av_stats_conversion")
        // APP_OPEN is stored with its provider label, and the attribution map keeps only the
        // non-null key.
        assertEquals("appsflyer_app_open", params.getString("av_stats_attribution_provider"))
        val attribution = params.getJSONObject("av_stats_attribution_data")
        assertEquals(listOf("campaign"), attribution.keys().asSequence().toList())
        assertRejected(
            { PelririxStats.dispatchAttributionData(null, PelririxStats.AttributionDataType.APP_OPEN, data) },
            { PelririxStats.dispatchAttributionData(app, null, data) },
            { PelririxStats.dispatchAttributionData(app, PelririxStats.AttributionDataType.APP_OPEN, null) },
        )
    }
}
