/*
 * Checks the wire helpers and the event store directly, without the public dispatch API.
 * encryptAndCompress returns Base64 text that decryptAES and then decompressWithGZip turn back
 * into the original bytes, and each of those returns null on input it can't read. The store test
 * sets applicationContext by hand in place of initialise.
 */
package com.pelririx.android.stats

import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsUtilsTest : SdkTestBase() {

    @Test
    fun wireFormatRoundTripsAndRejectsForeignData() {
        // The non-ASCII character checks that the text survives as UTF-8.
        val text = """{"stats":{"events":["é",1]}}"""
        val sent = Base64.decode(StatsUtils.encryptAndCompress(text), Base64.DEFAULT)
        val read = StatsUtils.decryptAES(sent)?.let { StatsUtils.decompressWithGZip(it) }
        assertEquals(text, read?.toString(Charsets.UTF_8))

        assertNull(StatsUtils.decryptAES("not encrypted".toByteArray()))
        assertNull(StatsUtils.decompressWithGZip("not gzip".toByteArray()))
    }

    @Test
    fun eventIsStoredReadBackAndDeletedByEventId() {
        PelririxStats.applicationContext = app
        StatsUtils.prefs(app).setCgid("group-7")
        // A null param value is kept and stored as JSON null.
        val event = StatsUtils.makeEvent("custom_event", mapOf("level" to 3, "mode" to null))

        runBlocking { StatsUtils.insertEvent(app, event) }
        val stored = storedEvents().single()
        assertEquals(event.eventId, stored.eventId)
        assertEquals("custom_event", stored.name)
        assertEquals("group-7", stored.cgid)
        // The store assigns a positive row id.
        assertTrue(stored.id > 0)
        val params = JSONObject(stored.optionalParams!!)
        assertEquals(3, params.getInt("level"))
        assertTrue(params.isNull("mode"))

        // Resetting id to 0 shows that deletion matches on eventId, not on the row id.
        runBlocking { StatsUtils.deleteEvents(app, listOf(stored.copy(id = 0))) }
        assertTrue(storedEvents().isEmpty())
    }
}
