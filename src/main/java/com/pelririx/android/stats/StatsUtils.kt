/*
 * Gathers the SDK's shared helpers in one object: device and package facts, preference counters,
 * the Room event store, input checks and the stats server's wire encoding. makeEvent builds each
 * event with a fresh UUID, the current time and the config group id read from preferences, and the
 * insert helpers then write it to Room on Dispatchers.IO. sendStatsRequest and sendConfigRequest
 * each run a @Synchronized check-and-set on a StatsProtocol in-progress flag, so neither starts a
 * second request while its flag is up. initRequests sets the start-up order: it schedules both
 * workers, fetches the referrer, then the advertising id, and only then sends the first config
 * request.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.core.content.pm.PackageInfoCompat
import androidx.room.Room
import app.referrer.ReferrerFetcher
import app.scheduling.ConfigWorkScheduler
import app.scheduling.StatsWorkScheduler
import app.stats.HttpResponse
import app.stats.NetworkAvailability
import app.stats.StatsProtocol
import app.stats.StatsRequest
import app.stats.sync.AdvertisingIdFetcher
import app.stats.sync.ConfigGuidListener
import app.stats.sync.ConfigResponseHandler
import app.stats.sync.diffOrderIdsAction
import app.stats.sync.generateStatsRequestTask
import app.stats.sync.sendFirebaseKeyEventTask
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.firebase.getRelevantAvStatsRetentionEvents
import com.pelririx.android.stats.firebase.getRelevantSubRenewedEventCount
import com.pelririx.android.stats.storage.StatsDatabase
import com.pelririx.logging.sdk.ALog
import eventstore.PreferencesStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The SDK's shared helpers: device facts, preferences, the event store, counters, checks and the
 * wire format of the stats server.
 */
internal object StatsUtils {

    const val BILLING_SDK_VERSION = "2.3.1.360"

    /**
     * getEvents reads at most this many rows per call, so a store of 250 events takes three reads
     * to see in full, provided each batch is deleted in between.
     */
    private const val EVENTS_BATCH_SIZE = 100
    private const val DATABASE_NAME = "pelririx_stats.db"
    private const val AES_TRANSFORMATION = "AES/ECB/PKCS5Padding"
    /**
     * Its 16 UTF-8 bytes form an AES-128 key; encryptAndCompress and decryptAES must use the same
     * key and AES_TRANSFORMATION.
     */
    private val AES_KEY = "pelririx-stats-k".toByteArray(Charsets.UTF_8)

    /** A class of the CDO SDK, which a host app may bundle; it loads only when CDO is there. */
    const val CDO_CLASS_NAME = "com.pelririx.cdo.BuildConfig"
    /**
     * Name of the preferences file in which getValidCdoClientId looks for the "cfgGuid" entry and
     * waits for it to change.
     */
    const val CDO_PREFERENCES = "cdo_preferences"

    /**
     * Volatile, so the unlocked first check in getDb sees a database that another thread has fully
     * built and published.
     */
    @Volatile
    internal var database: StatsDatabase? = null

    /** Keeps the CDO listener reachable while it waits; preferences hold listeners weakly. */
    var cdoSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    // --- Device and app ----------------------------------------------------

    fun getProcessName(): String = Application.getProcessName()

    fun getApplicationId(context: Context): String = context.packageName

    val androidModelManufacturer: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    val androidVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Empty when no TelephonyManager is available or it reports no operator, which makes getMcc
     * and getMnc return "".
     */
    private fun networkOperator(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator.orEmpty()

    /** The first three digits of the network operator, "" when unknown. */
    fun getMcc(context: Context): String = networkOperator(context).let { if (it.length > 3) it.substring(0, 3) else "" }

    /**
     * Everything after the first three characters, e.g. "310260" gives "260"; a value of three
     * characters or fewer gives "".
     */
    fun getMnc(context: Context): String = networkOperator(context).let { if (it.length > 3) it.substring(3) else "" }

    /**
     * Fetched afresh on each call, with no flags; getPackageInfo throws when the package can't be
     * found, and getRelevantRetentionEvents catches that.
     */
    private fun packageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun getVersionName(context: Context): String = packageInfo(context).versionName.orEmpty()

    fun getVersionCode(context: Context): Long = PackageInfoCompat.getLongVersionCode(packageInfo(context))

    fun firstInstallTime(context: Context): Long = packageInfo(context).firstInstallTime

    fun lastUpdateTime(context: Context): Long = packageInfo(context).lastUpdateTime

    /** Reads a boolean system property; false when it is unset or can't be read. */
    fun getSystemDebugProperty(key: String): Boolean = try {
        // SystemProperties is hidden from the public SDK, so it is reached by reflection; a
        // missing class or method, or a non-Boolean result, all end in the catch.
        Class.forName("android.os.SystemProperties")
            .getMethod("getBoolean", String::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, key, false) as Boolean
    } catch (e: Exception) {
        false
    }

    // --- Preferences -------------------------------------------------------

    fun prefs(context: Context): PreferencesStore = PreferencesStore(context)

    /**
     * Builds a new PreferencesStore on every read from PelririxStats.applicationContext, so it
     * depends on that context being set.
     */
    val localPrefs: PreferencesStore
        get() = prefs(PelririxStats.applicationContext)

    // --- Events ------------------------------------------------------------

    fun getDb(context: Context): StatsDatabase =
        database ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both missed the first
            // check from building two databases; the application context keeps Room from holding
            // on to an activity.
            database ?: Room.databaseBuilder(context.applicationContext, StatsDatabase::class.java, DATABASE_NAME)
                .build().also { database = it }
        }

    /**
     * Stamps the event with a random UUID as its id, the current time and the cgid stored at that
     * moment; params become JSON text, e.g. mapOf("name" to "LEVEL_DONE") gives
     * {"name":"LEVEL_DONE"}, and null params stay null.
     */
    fun makeEvent(name: String, params: Map<String, Any?>?): Event =
        Event(name, UUID.randomUUID().toString(), System.currentTimeMillis(), localPrefs.getCgid(), params?.let { JSONObject(it).toString() })

    /**
     * Stored under CUSTOM_REVENUE's printable name; the host's own event name travels inside the
     * params as "name".
     */
    fun makeCustomRevenueEvent(eventName: String, eventValue: Double? = null, eventCurrency: String? = null): Event =
        makeEvent(InternalEventKey.CUSTOM_REVENUE.printableName, mapOf("name" to eventName, "value" to eventValue, "currency" to eventCurrency))

    // EventDao blocks, so its calls move off the caller's thread.
    suspend fun insertEvent(context: Context, event: Event) =
        withContext(Dispatchers.IO) { getDb(context).eventDao().insert(event) }

    suspend fun insertEvents(context: Context, events: List<Event>) =
        withContext(Dispatchers.IO) { getDb(context).eventDao().insert(*events.toTypedArray()) }

    suspend fun getEvents(context: Context): List<Event> =
        withContext(Dispatchers.IO) { getDb(context).eventDao().queryLimit(EVENTS_BATCH_SIZE) }

    /**
     * Deletes by eventId only, so passing back the list that getEvents returned removes exactly
     * those rows, even if newer events were stored in the meantime.
     */
    suspend fun deleteEvents(context: Context, events: List<Event>) =
        withContext(Dispatchers.IO) { getDb(context).eventDao().deleteByEventIds(events.map { it.eventId }) }

    /**
     * Unlike the event calls above, these DAO calls switch no dispatcher and run in the caller's
     * coroutine context.
     */
    suspend fun getAllIapEvents(context: Context): List<IapEvent> = getDb(context).iapEventDao().getAll()

    suspend fun getAllSubEvents(context: Context): List<SubEvent> = getDb(context).subEventDao().getAll()

    suspend fun getSubEvent(context: Context, orderId: String): SubEvent? = getDb(context).subEventDao().findByOrderId(orderId)

    suspend fun insertSubEvent(context: Context, subEvent: SubEvent) = getDb(context).subEventDao().insert(subEvent)

    suspend fun updateSubEvent(context: Context, orderId: String, renewCount: Int) =
        getDb(context).subEventDao().updateRenewCount(orderId, renewCount)

    suspend fun deleteIapEvent(context: Context, orderId: String) = getDb(context).iapEventDao().deleteByOrderId(orderId)

    suspend fun deleteSubEvent(context: Context, orderId: String) = getDb(context).subEventDao().deleteByOrderId(orderId)

    suspend fun extractCanceledPurchasesOrderIdSets(context: Context, purchaseOrderIds: List<String>, subOrderIds: List<String>) =
        diffOrderIdsAction(context, purchaseOrderIds, subOrderIds)

    suspend fun sendSubEventToFirebase(renewCount: Int) = sendFirebaseKeyEventTask(getRelevantSubRenewedEventCount(renewCount))

    /**
     * Stores one dau event on the first call of each UTC day.
     */
    fun addDausIfMissing(context: Context) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        val dayMillis = TimeUnit.DAYS.toMillis(1)
        // Days are whole multiples of 86,400,000 ms since the epoch, so a new day starts at UTC
        // midnight; a missing timestamp reads as 0, which is day 0 and never matches today.
        if (prefs.prefs.getLong("latest_dau_timestamp", 0L) / dayMillis == now / dayMillis) return
        // The timestamp is written before the insert is launched, so a second call right after
        // this one skips even while that insert is still pending.
        prefs.setLatestDauTimestamp(now)
        val event = makeEvent(InternalEventKey.DAU.printableName, null)
        // The caller returns without waiting for the insert.
        CoroutineScope(Dispatchers.IO).launch { insertEvent(context, event) }
    }

    // --- Counters ----------------------------------------------------------

    /** Adds one to the count stored under [key], stores it with [store] and returns it. */
    private fun countOneMore(context: Context, key: String, store: PreferencesStore.(Long) -> Unit): Long {
        val prefs = prefs(context)
        // A missing key counts from 0, so the first call returns and stores 1, and a stored 4
        // becomes 5; the setter passed in has to write the same key read here, or every call would
        // return 1 again.
        return (prefs.prefs.getLong(key, 0L) + 1).also { prefs.store(it) }
    }

    fun onAdViewed(context: Context): Long = countOneMore(context, "ad_view_count", PreferencesStore::setAdViewCount)

    fun onAdClicked(context: Context): Long = countOneMore(context, "ad_click_count", PreferencesStore::setAdClickCount)

    fun onCustomRevenueOccurred(context: Context): Long =
        countOneMore(context, "custom_revenue_occurences", PreferencesStore::setCustomRevenueOccurrences)

    fun getRelevantAdImpressionEvents(): List<FirebaseKey> = listOf(FirebaseKey.AdImpression)

    /**
     * The retention events due since the last reported day; the newest one becomes the last
     * reported day.
     */
    fun getRelevantRetentionEvents(context: Context): List<FirebaseKey.AvStatsRetention> {
        val prefs = prefs(context)
        val daysSinceInstall = try {
            // Counts whole days, rounded down: an install 3.5 days ago gives 3.
            TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstInstallTime(context))
        } catch (e: Exception) {
            ALog.e { e.message ?: "getRelevantRetentionEvents: exception" }
            // Without an install time nothing is reported, and the last reported day stays as it
            // was.
            return emptyList()
        }
        val events = getRelevantAvStatsRetentionEvents(daysSinceInstall, prefs.prefs.getInt("last_retention_day", 0))
        // Only the list's last entry is stored, and an empty list leaves the stored day unchanged;
        // 0 is used while none has been stored yet.
        events.lastOrNull()?.let { prefs.putSetting("last_retention_day", it.triggeredOnDay) }
        return events
    }

    // --- Checks ------------------------------------------------------------

    fun isValidForm(text: String): Boolean = text.matches(Regex("[A-Z0-9_]+"))

    fun isWithin255CharLength(text: String): Boolean = text.length <= 255

    /**
     * isLetter accepts any Unicode letter in either case, so "usd" passes as well as "USD".
     */
    fun isThreeLetters(text: String): Boolean = text.length == 3 && text.all { it.isLetter() }

    fun isValidCurrency(currency: String): Boolean = try {
        // Upper-casing with Locale.ROOT lets "usd" pass without locale-specific case rules; an
        // unknown code such as "XYZ" throws IllegalArgumentException and gives false.
        Currency.getInstance(currency.uppercase(Locale.ROOT))
        true
    } catch (e: IllegalArgumentException) {
        false
    }

    fun removeNullKeyEntriesFromMap(map: Map<*, *>): Map<*, *> = map.filterKeys { it != null }

    // --- Wire --------------------------------------------------------------

    /** GZip, then AES with the SDK's key, then Base64. */
    fun encryptAndCompress(text: String): String {
        // use closes the GZIP stream, which writes its trailer, before toByteArray runs; reading
        // the buffer inside the block would miss the trailer.
        val compressed = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY, "AES"))
        return Base64.encodeToString(cipher.doFinal(compressed), Base64.NO_WRAP)
    }

    /**
     * Undoes only the AES step: reversing encryptAndCompress takes Base64 decoding, then this,
     * then decompressWithGZip. Any failure, such as bad padding, is logged and gives null.
     */
    fun decryptAES(bytes: ByteArray): ByteArray? = try {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(AES_KEY, "AES"))
        cipher.doFinal(bytes)
    } catch (e: Exception) {
        ALog.e { e.message ?: "decryptAES: exception" }
        null
    }

    /**
     * Input that is not GZIP data, or is cut short, is logged and gives null instead of throwing.
     */
    fun decompressWithGZip(bytes: ByteArray): ByteArray? = try {
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
    } catch (e: Exception) {
        ALog.e { e.message ?: "decompressWithGZip: exception" }
        null
    }

    /**
     * Starts sending the stored events unless the network is down or a stats request is already
     * under way.
     */
    @Synchronized
    fun sendStatsRequest(context: Context) {
        // @Synchronized makes this check and the flag set below one step for all callers, so two
        // racing calls start only one request; while the flag stays up, later calls return at
        // once.
        if (!NetworkAvailability.isNetworkAvailable(context) || StatsProtocol.statsInProgress) return
        StatsProtocol.statsInProgress = true
        CoroutineScope(Dispatchers.IO).launch { generateStatsRequestTask(context) }
    }

    @Synchronized
    fun sendConfigRequest(context: Context, referral: String? = null, advid: String? = null, acid: String? = null, apid: String? = null) {
        // Uses the same check-and-set guard as the stats request; here the flag is cleared only
        // when building or sending throws, so a request that is under way keeps it up.
        if (StatsProtocol.configInProgress) return
        StatsProtocol.configInProgress = true
        try {
            val command = StatsProtocol.createConfigCommand(context, referral, advid, acid, apid)
            ALog.d { "config request: $command" }
            val request = StatsRequest()
            request.headers["Content-Encoding"] = "gzip"
            request.headers["Pelririx-Stats-Version"] = "stats-apk-2.3.1.360".replace("-SNAPSHOT", "")
            request
                .setBody(encryptAndCompress(command.toString()))
                .send(ConfigResponseHandler(context))
        } catch (e: Exception) {
            StatsProtocol.configInProgress = false
            ALog.e { e.message ?: "generateConfigRequest: exception" }
        }
    }

    /**
     * A status of 200 reports EVENT_CONFIG_DECRYPT_FAILED, while 404 or 503 reports
     * EVENT_HTTP_FAILURE; both carry the status code, the message and type "config".
     */
    fun sendConfigBadResponseFirebaseEvents(response: HttpResponse) {
        val params = Bundle()
        params.putInt("code", response.status)
        params.putString("message", response.message)
        params.putString("type", "config")
        // A 2xx answer only reaches here when it could not be decoded or decrypted.
        val eventName = if (response.status in 200..299) FirebaseStatBroadcast.EVENT_CONFIG_DECRYPT_FAILED else FirebaseStatBroadcast.EVENT_HTTP_FAILURE
        PelririxStats.sendFirebaseEvent(eventName, params)
    }

    /**
     * Carries only the exception's message, which may be null, and type "config"; there is no
     * status code to report.
     */
    fun sendConfigOnFaileFirebaseEvents(exception: Exception) {
        val params = Bundle()
        params.putString("message", exception.message)
        params.putString("type", "config")
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_INITIAL_CONFIG_REQUEST_FAILURE, params)
    }

    /**
     * Schedules both workers, then fetches the install referrer and the advertising id and sends
     * the first config request with them.
     */
    fun initRequests(context: Context, acid: String?, apid: String?) {
        // The workers are scheduled before the lookups, so they exist however long the referrer
        // and advertising id callbacks take; the config request waits for both callbacks, and
        // either can hand on null.
        StatsWorkScheduler.scheduleStatsWork(context)
        ConfigWorkScheduler.scheduleConfigWork(context)
        ReferrerFetcher().fetchReferrer(context) { referral ->
            getAdvertiserId(context) { advid ->
                sendConfigRequest(context, referral, advid, acid, apid)
            }
        }
    }

    fun getAdvertiserId(context: Context, callback: (String?) -> Unit) {
        // The fetcher runs on Dispatchers.IO and hands the callback the id or null; the tests get
        // null where no advertising id service is available.
        CoroutineScope(Dispatchers.IO).launch { AdvertisingIdFetcher(context, callback).run() }
    }

    // --- CDO ---------------------------------------------------------------

    fun isCdoPResent(): Boolean = try {
        // This only checks that the class can be loaded through this class's loader; loading it
        // also initialises it.
        Class.forName(CDO_CLASS_NAME)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    fun getCdoVersion(context: Context): String = try {
        // Loads the class without initialising it, through the context's class loader, and reads
        // its static VERSION_NAME; a missing class or field, or a non-String value, gives "".
        Class.forName(CDO_CLASS_NAME, false, context.classLoader).getField("VERSION_NAME").get(null) as String
    } catch (e: Exception) {
        ""
    }

    /**
     * Suspends until CDO's preferences hold a config GUID starting with "b1-", and returns it.
     */
    suspend fun getValidCdoClientId(context: Context): String = suspendCoroutine { continuation ->
        val preferences = context.getSharedPreferences(CDO_PREFERENCES, Context.MODE_PRIVATE)
        // A stored GUID without the "b1-" prefix, such as "a1-not-yet", does not count, so the
        // coroutine stays suspended until the listener sees a valid one.
        val stored = preferences.getString("cfgGuid", null)
        if (stored != null && stored.startsWith("b1-")) {
            continuation.resume(stored)
        } else {
            val listener = ConfigGuidListener(preferences, continuation)
            // Each call replaces this field, so only the latest waiting listener is held strongly
            // here.
            cdoSharedPreferenceChangeListener = listener
            preferences.registerOnSharedPreferenceChangeListener(listener)
        }
    }
}
