package com.pelririx.android.stats.ads

import com.pelririx.android.stats.StatsUtils

/**
 * An impression known only by its revenue, currency and, optionally, its ad platform.
 */
class CustomImpressionProvider(
    revenue: Double,
    override val currency: String,
    override val adPlatform: String = ""
) : AdImpressionProvider() {
    override val adSource: String = ""
    override val adFormat: AdFormat = AdFormat.UNKNOWN
    override val adUnitId: String = ""
    override val value: Double = revenue
    override val precision: String = ""

    /**
     * Valid for a non-negative value in a known currency.
     */
    override fun isValid(): Boolean = value >= 0 && StatsUtils.isValidCurrency(currency)
}
