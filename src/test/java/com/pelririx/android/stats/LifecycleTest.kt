/*
 * Robolectric tests that drive the process-wide ProcessLifecycleOwner by hand and check which
 * events the SDK stores and which names reach the Firebase listener. The process owner outlives
 * each test, so @Before moves it to CREATED and snapshots its observers, and @After stops it and
 * removes every observer the test added, which keeps one test's observers from recording events in
 * the next. Observers are listed by reflection, and the package's PackageInfo is edited through
 * its Robolectric shadow to set install times and requested permissions. Waiting, stored-event
 * reads and the server come from SdkTestBase.
 */
package com.pelririx.android.stats

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.arch.core.internal.FastSafeIterableMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.engagement.DauLifecycleObserver
import app.referrer.ReferrerFetcher
import app.referrer.ReferrerListener
import app.stats.sync.storeAdvertiserIdTask
import appsession.DauEventObserver
import appsession.PermissionGrantObserver
import appsession.SessionTracker
import appsession.startupInitializer
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LifecycleTest : SdkTestBase() {
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    /**
     * StatsUtils.firstInstallTime reads this mutable PackageInfo, so edits made here change what
     * the SDK sees.
     */
    private val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    private lateinit var observersBefore: List<LifecycleObserver>

    /** The process owner's observers; it has no public way to list them. */
    @Suppress("UNCHECKED_CAST")
    private fun processObservers(): List<LifecycleObserver> {
        // Depends on the private field being named observerMap in the lifecycle library on the
        // classpath.
        val field = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
        return (field.get(process) as FastSafeIterableMap<LifecycleObserver, *>).map { it.key }
    }

    private fun play(vararg events: Lifecycle.Event) = events.forEach { process.handleLifecycleEvent(it) }

    private fun storedNames() = storedEvents().map { it.name }

    @Before
    fun freshInstallInTheBackground() {
        play(Lifecycle.Event.ON_CREATE)
        observersBefore = processObservers()
        // An install time of now makes days since install 0; lastUpdateTime matches it, as on a
        // package that has never been updated.
        packageInfo.firstInstallTime = System.currentTimeMillis()
        packageInfo.lastUpdateTime = packageInfo.firstInstallTime
    }

    @After
    fun dropThisTestsObservers() {
        // Stopping first brings the owner back to CREATED, so the next test's ON_START is a real
        // transition; observers are removed by set difference against the snapshot.
        play(Lifecycle.Event.ON_STOP)
        (processObservers() - observersBefore.toSet()).forEach { process.removeObserver(it) }
    }

    @Test
    fun launcherActivityOnAFreshInstallStoresFirstAppOpenOnceAndStartsTheObservers() {
        initialiseAndSettle()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(Activity::class.java, launcher).create()
        waitFor { "first_app_open" in storedNames() }
        // Each creation of the launcher activity registers four observers, one of each class
        // asserted below.
        waitFor { processObservers().size == observersBefore.size + 4 }
        assertEquals(
            setOf(DauLifecycleObserver::class, SessionTracker::class, DauEventObserver::class, PermissionGrantObserver::class),
            (processObservers() - observersBefore.toSet()).map { it::class }.toSet()
        )

        Robolectric.buildActivity(Activity::class.java, launcher).create()
        waitFor { processObservers().size == observersBefore.size + 8 }
        // Although the observers double, the app-open record and its Firebase event stay at one
        // each.
        assertEquals(1, storedNames().count { it == "first_app_open" })
        assertEquals(1, firebaseNames().count { it == "FIRST_APP_OPEN" })
    }

    @Test
    fun sessionsAndDauAreStoredOncePerSessionAndDay() {
        initialiseAndSettle()
        // An install three days back puts the day-2-to-7 DAU event in the expected list; the last
        // session is set 11 minutes back.
        packageInfo.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
        packageInfo.lastUpdateTime = packageInfo.firstInstallTime
        StatsUtils.prefs(app).setLastAppSessionTimestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11))
        runBlocking { startupInitializer(app) }

        // Two foregrounds with an ON_STOP between them; each expected name appears once, and the
        // lists are compared sorted because store order is not asserted.
        play(Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE)
        play(Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE)
        val expected = listOf("app_session", "app_dau", "app_dau_day_2_to_7", "dau", "app_session_duration", "first_app_session_duration")
        waitFor { storedNames().size >= expected.size }
        waitFor { firebaseNames().contains("FIRST_APP_SESSION_DURATION") }

        assertEquals(expected.sorted(), storedNames().filter { it != "first_app_open" }.sorted())
        assertTrue(storedParams("app_session_duration").getLong("duration") >= 0)
        assertEquals(1, firebaseNames().count { it == "APP_SESSION" })
    }

    @Test
    fun declaredAndGrantedPermissionsAreReportedOncePerDay() {
        initialiseAndSettle()
        // Only CAMERA is both requested and granted: RECORD_AUDIO is requested but not granted,
        // and READ_CONTACTS is granted but not requested, so one event is expected.
        packageInfo.requestedPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)
        PermissionGrantObserver(app)

        // ON_RESUME is played twice, yet a single event is expected.
        play(Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_RESUME)
        waitFor { storedEvents().isNotEmpty() }

        assertEquals(listOf("permission_camera_granted"), storedNames())
        assertEquals(listOf("PERMISSION_CAMERA_GRANTED"), firebaseNames().filter { it.startsWith("PERMISSION") })
    }

    /** Plays the Play Store's referrer service. */
    private class FakeReferrerClient(private val referrer: String) : InstallReferrerClient() {
        var ended = false
        override fun isReady() = true
        override fun startConnection(listener: InstallReferrerStateListener) {}
        override fun endConnection() { ended = true }
        override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
    }

    @Test
    fun referrerAndAdvertisingIdAreStoredWhenHadAndNullWhenNot() {
        PelririxStats.applicationContext = app
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents.add(name to bundle) }
        val handedOn = CopyOnWriteArrayList<String?>()
        val client = FakeReferrerClient("utm_source=store")
        val listener = ReferrerListener(client, app, { handedOn.add(it) }, ReferrerFetcher())

        // OK stores the referrer under "install_referer" and ends the connection; fetchReferrer
        // then hands on that stored value, giving the second "utm_source=store", and each of the
        // two error codes hands on null.
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        assertEquals("utm_source=store", StatsUtils.prefs(app).prefs.getString("install_referer", null))
        assertTrue(client.ended)
        ReferrerFetcher().fetchReferrer(app) { handedOn.add(it) }
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)
        assertEquals(listOf("utm_source=store", "utm_source=store", null, null), handedOn)

        // A disconnect retries once, here with the real client, which finds no Play Store.
        StatsUtils.prefs(app).setInstallReferer(null)
        handedOn.clear()
        // connectCount starts from 0 here; the first disconnect's null arrives asynchronously,
        // hence the waitFor, while the second's is already there when it is asserted.
        ReferrerFetcher.connectCount = 0
        listener.onInstallReferrerServiceDisconnected()
        waitFor { handedOn.size == 1 }
        listener.onInstallReferrerServiceDisconnected()
        assertEquals(listOf(null, null), handedOn)
        assertEquals(2, firebaseNames().count { it == "event_referral_feature_not_supported" })
        assertEquals(listOf("event_referral_service_unavailable", "event_referral_disconnected"), firebaseNames().filter { it in setOf("event_referral_service_unavailable", "event_referral_disconnected") })

        val advertisingIds = CopyOnWriteArrayList<String?>()
        // The first id is null, with no advertising id service under Robolectric; the second comes
        // from storeAdvertiserIdTask, which also saves it as "advertising_id".
        StatsUtils.getAdvertiserId(app) { advertisingIds.add(it) }
        waitFor { advertisingIds.isNotEmpty() }
        runBlocking { storeAdvertiserIdTask(AdvertisingIdClient.Info("adid-1", false), app) { advertisingIds.add(it) } }
        assertEquals(listOf(null, "adid-1"), advertisingIds)
        assertEquals("adid-1", StatsUtils.prefs(app).prefs.getString("advertising_id", null))
    }

    @Test
    fun cdoClientIdIsAwaitedThenTakenAndTheRequestsStart() {
        PelririxStats.applicationContext = app
        // Puts the SDK in the waiting state and clears the listener field, so the waitFor below
        // can tell when getValidCdoClientId has registered its listener.
        PelririxStats.sdkState = PelririxStats.SdkState.WAITING_FOR_CDO_ID
        StatsUtils.cdoSharedPreferenceChangeListener = null
        val cdoPreferences = app.getSharedPreferences(StatsUtils.CDO_PREFERENCES, Context.MODE_PRIVATE)
        val prefs = StatsUtils.prefs(app)
        // ClientIdFetcher runs on Dispatchers.IO and stays suspended until a valid GUID appears.
        CoroutineScope(Dispatchers.IO).launch { ClientIdFetcher(prefs, "test-acid", "test-apid")() }
        waitFor { StatsUtils.cdoSharedPreferenceChangeListener != null }

        cdoPreferences.edit().putString("cfgGuid", "a1-not-yet").commit()
        // Idling the main looper lets the "a1-" change reach the listener; the state stays
        // WAITING_FOR_CDO_ID because the prefix is not "b1-".
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PelririxStats.SdkState.WAITING_FOR_CDO_ID, PelririxStats.sdkState)
        cdoPreferences.edit().putString("cfgGuid", "b1-cdo-guid").commit()
        // A "b1-" GUID ends the wait: the SDK becomes INITIALISED, takes the GUID as its client
        // id, marks it as received and sends it as "clid" in the config command.
        waitFor { PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED }

        assertEquals("b1-cdo-guid", prefs.getOrCreateClientId())
        assertTrue(prefs.prefs.getBoolean("is_cdo_clid_received", false))
        waitFor { server.configCommands.isNotEmpty() }
        assertEquals("b1-cdo-guid", server.configCommands.single().getString("clid"))
    }
}
