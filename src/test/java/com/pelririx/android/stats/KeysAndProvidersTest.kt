/*
 * Checks that InternalEventKey.fromString finds keys by printable name rather than enum name and
 * maps null to null, and that AndroidBillingClientProvider derives its value from micros,
 * 1_990_000 giving 1.99, and rejects negative micros or an unknown currency such as XYZ.
 */
package com.pelririx.android.stats

import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysAndProvidersTest {

    @Test
    fun eventKeysAreFoundByPrintableNameAndBillingValuesComeFromMicros() {
        assertEquals(InternalEventKey.AD_PURCHASE, InternalEventKey.fromString("av_in_app_purchase"))
        assertNull(InternalEventKey.fromString("AD_PURCHASE"))
        assertNull(InternalEventKey.fromString(null))

        val provider = AndroidBillingClientProvider("coins", "GPA.1", 1_990_000, "USD", action = BillingAction.Purchase)
        assertEquals(1.99, provider.value, 1e-9)
        assertTrue(provider.isValid())
        assertFalse(provider.copy(valueMicros = -1).isValid())
        assertFalse(provider.copy(currency = "XYZ").isValid())
    }
}
