package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import android.os.Bundle
import app.stats.JsonBuilder
import app.stats.sync.AdImpressionJob
import app.stats.sync.BillingStatsJob
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.getRelevantAdClickedEvents
import com.pelririx.android.stats.firebase.getRelevantAdViewedEvents
import com.pelririx.android.stats.firebase.getRelevantCustomRevenueOccurredEvents
import com.pelririx.android.stats.lifecycle.PelririxActivityLifecycleTracker
import com.pelririx.logging.sdk.ALog
import com.pelririx.logging.sdk.AdbLoggingController.ConsumerType
import com.pelririx.logging.sdk.config.ALogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The Main SDK Singleton. This class has the features and functions for dispatching standard
 *  or custom events and also performing specialized actions such as reporting ads or reporting
 *  purchases.
 */
object PelririxStats {

    const val TAG = "PelririxStats"

    /**
     * Stays unset until listenToFirebaseEvents gets a non-null callback, and sendFirebaseEvent
     * checks isInitialized to decide whether to queue.
     */
    private lateinit var firebaseEventCallback: (String, Bundle?) -> Unit

    /**
     * Events sent before a callback exists wait here in arrival order. They are flushed only by a
     * later sendFirebaseEvent call, not by registering the callback itself.
     */
    private val earlyFirebaseEventsList: MutableList<Pair<String, Bundle?>> = mutableListOf()

    /**
     * Use this function to listen to events coming out of the library, particularly useful
     * for collecting statistics in Firebase
     * @param callback provide callback of type (String, Bundle) -> Unit to receive any event that
     * needs to be tracked by that callback.
     */
    fun listenToFirebaseEvents(callback: ((eventName: String, bundle: Bundle?) -> Unit)?) {
        when (callback) {
            null -> throw IllegalArgumentException("Firebase Event Callback is null")
            else -> {
                firebaseEventCallback = callback
                // Reads applicationContext, so initialise must already have run. Otherwise the
                // lateinit access throws. Any retention event sent here also flushes the early
                // queue first.
                dispatchRetentionEventsIfNeeded()
            }
        }
    }

    /**
     * This function is the initializer for the SDK. Call this at the beginning of your code
     * A good place to put this is in your custom application class, at the OnCreate() method.
     *
     * @param application The application that provides context
     * @param acId: (optional) CDO client id, stored in the SDK preferences
     * @param apId: (optional) product id, stored in the SDK preferences
     */
    @Synchronized
    fun initialise(application: Application, acId: String? = null, apId: String? = null) {
        // Set before the process check, so applicationContext is available even in secondary
        // processes that return early.
        applicationContext = application.applicationContext
        ALogConfig.initialize(context = applicationContext, consumerType = ConsumerType.LIBRARY)
        /**
         * Only the main process of the app initialises the SDK.
         */
        val currentProcName = StatsUtils.getProcessName()
        val packageName = StatsUtils.getApplicationId(applicationContext)
        // In a non-main process sdkState stays NOT_INITIALISED, so every dispatch call that checks
        // the state throws InitException there.
        if (currentProcName != packageName) {
            ALog.d { "Not main process, returning" }
            return
        }
        /**
         * Calls after the first initialisation are ignored.
         */
        if (sdkState != SdkState.NOT_INITIALISED)
            return

        val prefs = StatsUtils.prefs(applicationContext)
        acId?.let {
            val editor = prefs.prefs.edit()
            editor.putString("acid", acId)
            editor.apply()
        }
        apId?.let {
            val editor = prefs.prefs.edit()
            editor.putString("apid", apId)
            editor.apply()
        }

        // While the state is WAITING_FOR_CDO_ID, dispatch methods still accept events because they
        // only reject NOT_INITIALISED.
        if (StatsUtils.isCdoPResent() && !prefs.prefs.getBoolean("is_cdo_clid_received", false)) {
            sdkState = SdkState.WAITING_FOR_CDO_ID
            CoroutineScope(Dispatchers.IO).launch {
                ClientIdFetcher(
                    prefs, acId, apId
                )()
            }
        } else {
            ALog.d { "init requested" }
            StatsUtils.initRequests(applicationContext, acId, apId)
            sdkState = SdkState.INITIALISED
        }
        // Registered at most once, because the state check above returns early on any later call.
        application.registerActivityLifecycleCallbacks(PelririxActivityLifecycleTracker())
    }

    /**
     * This function is the dispatcher of events
     *
     * @param context The context passed on to the event dispatch.
     *
     * @param eventName The library event key whose printable name becomes the event name.
     *
     * @param optionalParams A map of optional params that are sent along with the event.
     *
     * @param shouldDispatchImmediately a boolean that will be read before the event is dispatched.
     * Default value is true.
     */
    fun dispatchEvent(context: Context?, eventName: InternalEventKey?, optionalParams: Map<String, Any>? = null, shouldDispatchImmediately: Boolean? = true) {
        context?.let {
            eventName?.let {
                // The null checks on context and eventName run first, so a null argument reports
                // IllegalArgumentException even before initialisation.
                if (sdkState == SdkState.NOT_INITIALISED)
                    throw InitException("Please call initialise() before calling dispatchEvent()")
                val event = StatsUtils.makeEvent(eventName.printableName, optionalParams)
                // Each call launches in a fresh scope that nothing keeps a handle to, so the send
                // is never cancelled with any lifecycle.
                CoroutineScope(Dispatchers.IO).launch { SendEventCoroutine(context, event, shouldDispatchImmediately, eventName, optionalParams)() }
            } ?: throw IllegalArgumentException("EventName is null")
        } ?: throw IllegalArgumentException("Context is null")
    }

    /**
     * Use this function to dispatch your own events (custom event). The event name is
     * upper-cased before it is dispatched.
     *
     * #Note
     *  - <h4>1. Maximum 255 Characters length</h4>
     *  - <h4>2.Event Name should only contain upper case letters, digits and underscores(_).</h4>
     *
     * @param eventName your custom event name has to be String maximum 255 characters length and
     * contain only uppercase letters, digits (0-9), and underscores (_)."
     */
    fun dispatchCustomRevenueEvent(eventName: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchEvent()")

        eventName ?: throw IllegalArgumentException("EventName is null")
        require(StatsUtils.isValidForm(eventName)) { "Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)" }
        require(StatsUtils.isWithin255CharLength(eventName)) { "Event name should not be longer then 256 chars" }

        // Upper-casing happens after validation. The sender still receives eventName exactly as it
        // was passed.
        val finalEventName = eventName.uppercase(Locale.ROOT)
        val customEvent = StatsUtils.makeCustomRevenueEvent(eventName = finalEventName)
        CoroutineScope(Dispatchers.IO).launch { DefaultRevenueSender(customEvent, eventName)() }
    }

    fun dispatchCustomRevenueEvent(eventName: String?, eventValue: Double?, eventCurrency: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchEvent()")

        require(!eventName.isNullOrBlank()) { "Event name should not be null or blank" }
        require(StatsUtils.isValidForm(eventName)) { "Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)" }
        require(StatsUtils.isWithin255CharLength(eventName)) { "Event name should not be longer then 256 chars" }
        require(!eventCurrency.isNullOrBlank()) { "Event currency should is null or blank" }
        require(StatsUtils.isThreeLetters(eventCurrency)) { "Event currency should be 3 letters!" }
        require(StatsUtils.isValidCurrency(eventCurrency)) { "Unknown currency, please use a valid currency!" }
        requireNotNull(eventValue) { "Event value is null or not a number" }
        require(!eventValue.isNaN()) { "Event value is null or not a number" }

        val finalEventName = eventName.uppercase(Locale.ROOT)
        // Only the event gets the upper-cased currency. CustomRevenueSender receives eventCurrency
        // unchanged, for example "usd" in the event becomes "USD" but the sender still sees "usd".
        val customEvent = StatsUtils.makeCustomRevenueEvent(eventName = finalEventName, eventValue = eventValue, eventCurrency = eventCurrency.uppercase(Locale.ROOT))
        CoroutineScope(Dispatchers.IO).launch { CustomRevenueSender(customEvent, eventName, eventValue, eventCurrency)() }
    }

    /**
     * Dispatches an ad viewed event for the given ad unit.
     * @param adUnitId string ad unit id of viewed ad unit
     */
    fun dispatchAdViewedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchAdViewedEvent()")
        // an empty ad unit is only logged, the event is still dispatched
        try {
            // The exception is thrown and caught locally just to log it. A null or empty id still
            // reaches the event map as the "adunit" value.
            if (adUnitId.isNullOrEmpty()) throw AdUnitException("Ad unit string cannot be null or empty")
        } catch (e: AdUnitException) {
            ALog.e { e.message ?: "dispatchAdViewedEvent: AdUnitException" }
        }
        val event = StatsUtils.makeEvent(InternalEventKey.AD_VIEWED.printableName, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch { AdViewedEventJob(event).run() }
    }

    /**
     * Dispatches an ad clicked event for the given ad unit.
     * @param adUnitId string ad unit id of clicked ad unit
     */
    fun dispatchAdClickedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")
        // an empty ad unit is only logged, the event is still dispatched
        try {
            if (adUnitId.isNullOrEmpty()) throw AdUnitException("Ad unit string cannot be null or empty")
        } catch (e: AdUnitException) {
            ALog.e { e.message ?: "dispatchAdViewedEvent: AdUnitException" }
        }
        val event = StatsUtils.makeEvent(InternalEventKey.AD_CLICKED.printableName, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch { AdClickedEventJob(event).run() }
    }

    /**
     * Use this function to report a purchase. It is not checked whether the purchase is valid,
     * only that the json can be parsed.
     * @param originalJson(String) the json of the purchase. It is sent in the following form:
     * <pre>
     * {
     *          "purchase": { ...originalJson... },
     *          "details": []
     *      }</pre>
     */
    fun reportPurchase(originalJson: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")

        require(!originalJson.isNullOrBlank()) { "The originalJson should not be null or blank" }

        // Parsing runs on the caller's thread, so malformed JSON throws JSONException to the
        // caller before anything is launched.
        val purchase = JSONObject(originalJson)
        val purchaseJson = JsonBuilder {
            put("purchase", purchase)
            put("details", JSONArray())
        }
        CoroutineScope(Dispatchers.IO).launch { PurchaseEventJob(purchaseJson).run() }
    }

    /**
     * This function dispatches user billing event.
     * @param billingProvider provider of the billing data to dispatch
     */
    fun dispatchBillingEvent(billingProvider: BillingProvider?) {
        // Unlike the event methods, this does not check sdkState and can run before initialise.
        billingProvider ?: throw IllegalArgumentException("Billing Provider is null")

        CoroutineScope(Dispatchers.IO).launch { BillingStatsJob(billingProvider).run() }
    }

    /**
     * This function dispatches ad impression revenue event.
     * @param adImpressionProvider provider of the ad impression data to dispatch
     */
    fun dispatchAdImpressionEvent(adImpressionProvider: AdImpressionProvider?) {
        adImpressionProvider ?: throw IllegalArgumentException("Ad Impression Provider is null")

        CoroutineScope(Dispatchers.IO).launch { AdImpressionJob(adImpressionProvider).run() }
    }

    /**
     * This function dispatches ad impression revenue event.
     * @param value revenue of the impression
     * @param currency currency of the revenue
     * @param adPlatform ad platform of the impression, empty if null
     */
    fun dispatchAdImpressionEvent(value: Double?, currency: String?, adPlatform: String? = "") {
        val revenue = value ?: throw IllegalArgumentException("Value argument is null")
        val curr = currency ?: throw IllegalArgumentException("Currency argument is null")
        // A null adPlatform becomes an empty string rather than being rejected.
        val adPlatform = adPlatform ?: ""
        dispatchAdImpressionEvent(CustomImpressionProvider(revenue = revenue, currency = curr, adPlatform = adPlatform))
    }

    /**
     * This function dispatches ad impression revenue event.
     * @param value revenue of the impression
     * @param currency currency of the revenue
     */
    fun dispatchAdImpressionEvent(value: Double?, currency: String?) {
        val revenue = value ?: throw IllegalArgumentException("Value argument is null")
        val curr = currency ?: throw IllegalArgumentException("Currency argument is null")
        dispatchAdImpressionEvent(CustomImpressionProvider(revenue = revenue, currency = curr))
    }

    /**
     * Volatile so a state written inside synchronized initialise is seen by dispatch calls on
     * other threads, which read it without the lock.
     */
    @Volatile
    var sdkState = SdkState.NOT_INITIALISED

    /**
     * Shares the object's monitor with initialise. This keeps queueing and flushing of the early
     * list from interleaving across threads.
     */
    @Synchronized
    fun sendFirebaseEvent(eventName: String?, bundle: Bundle? = Bundle()) {
        // A null bundle becomes an empty one, so queued entries always carry a non-null Bundle.
        val aBundle = bundle ?: Bundle()
        eventName ?: throw IllegalArgumentException("Event Name is null")
        if (!::firebaseEventCallback.isInitialized) {
            // kept until a callback is registered
            earlyFirebaseEventsList.add(Pair(eventName, aBundle))
        } else {
            // Queued events are delivered before the current one to keep their original order.
            processEarlyFirebaseEvents()
            firebaseEventCallback(eventName, aBundle)
            if (aBundle.isEmpty) ALog.d { "firebase event: $eventName" }
            else ALog.d { "firebase event: $eventName with bundle: $aBundle" }
        }
    }

    enum class SdkState {
        NOT_INITIALISED, WAITING_FOR_CDO_ID, INITIALISED,
    }

    lateinit var applicationContext: Context

    enum class AttributionDataType { DEFERRED_DEEP_LINK, APP_OPEN }


    // Sends the attribution data as an AV_STATS_CONVERSION event, tagged with the
    // attribution type it came from.
    fun dispatchAttributionData(context: Context?, type: AttributionDataType?, dataMap: Map<String, Any>?) {
        if (context == null) throw IllegalArgumentException("Context is null")
        type ?: throw IllegalArgumentException("Attribution type is null")
        dataMap ?: throw IllegalArgumentException("Attribution data map is null")

        val finalMap = hashMapOf<String, Any>()
        finalMap.put(
            "av_stats_attribution_provider", when (type) {
                AttributionDataType.DEFERRED_DEEP_LINK -> "appsflyer_deferred_deep_linking"
                AttributionDataType.APP_OPEN -> "appsflyer_app_open"
            }
        )
        // Entries with null keys are removed before the map is attached under
        // "av_stats_attribution_data".
        finalMap.put("av_stats_attribution_data", StatsUtils.removeNullKeyEntriesFromMap(dataMap))

        val event = StatsUtils.makeEvent(InternalEventKey.AV_STATS_CONVERSION.printableName, finalMap)
        CoroutineScope(Dispatchers.IO).launch { AttributionEventJob(context, event).run() }
    }

    private fun dispatchRetentionEventsIfNeeded() {
        val relevantEvents = StatsUtils.getRelevantRetentionEvents(applicationContext)
        // Each key is sent with the default empty Bundle.
        for (event in relevantEvents) sendFirebaseEvent(event.key)
    }

    internal fun onAdViewed() {
        val relevantEvents = getRelevantAdViewedEvents(StatsUtils.onAdViewed(applicationContext))
        for (event in relevantEvents) sendFirebaseEvent(event.key)
    }

    internal fun onAdClicked() {
        val relevantEvents = getRelevantAdClickedEvents(StatsUtils.onAdClicked(applicationContext))
        for (event in relevantEvents) sendFirebaseEvent(event.key)
    }

    internal fun onCustomRevenueOccurred(eventName: String, eventValue: Double? = 0.0, eventCurrency: String? = "") {
        val relevantEvents = getRelevantCustomRevenueOccurredEvents(StatsUtils.onCustomRevenueOccurred(applicationContext))
        for (event in relevantEvents) sendFirebaseEvent(event.key)
        // A zero value or an empty currency sends the bare event name. For example ("X", 0.0,
        // "USD") sends only "X", while ("X", 1.5, "USD") sends "X" with a bundle.
        if (eventValue == null || eventValue == 0.0 || eventCurrency == null || eventCurrency.isEmpty()) sendFirebaseEvent(eventName)
        else sendFirebaseEvent(eventName, Bundle().apply {
            this.putDouble("value", eventValue)
            this.putString("currency", eventCurrency)
            // The same amount and currency go out under both the plain and the av_-prefixed keys.
            this.putDouble("av_revenue", eventValue)
            this.putString("av_currency", eventCurrency)
        })
    }

    private fun processEarlyFirebaseEvents() {
        if (earlyFirebaseEventsList.isNotEmpty()) {
            for (item in earlyFirebaseEventsList) {
                // The fallback only matters for a null entry. sendFirebaseEvent never queues a
                // null bundle.
                firebaseEventCallback(item.first, item.second ?: Bundle())
                if (item.second?.isEmpty != false) ALog.d { "firebase event (early): ${item.first}" }
                else ALog.d { "firebase event (early): ${item.first} with bundle: ${item.second}" }
            }
            // Cleared after delivery, so each queued event is passed to the callback once.
            earlyFirebaseEventsList.clear()
        }
    }
}
