/*
 * Describes one billing transaction as a BillingProvider, turning a micro-unit amount into a
 * decimal value and accepting it only when that value is non-negative and java.util.Currency
 * recognises the currency code.
 */
package com.pelririx.android.stats.billing

import java.util.Currency

data class AndroidBillingClientProvider(
    override val productId: String,
    override val orderId: String,
    private val valueMicros: Long,
    override val currency: String,
    override val country: String = "",
    override val action: BillingAction
) : BillingProvider() {

    /**
     * For example, 2990000 micros becomes 2.99.
     */
    override val value: Double = (valueMicros.toDouble() / 1000000)

    override fun isValid(): Boolean {
        if (value < 0) return false
        return try {
            Currency.getInstance(currency)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

}
