package com.pelririx.android.stats.ads

/**
 * The ad impression data a host app hands to PelririxStats.dispatchAdImpressionEvent.
 */
abstract class AdImpressionProvider {
    abstract val adPlatform: String
    abstract val adSource: String
    abstract val adFormat: AdFormat
    abstract val adUnitId: String
    abstract val value: Double
    abstract val precision: String
    abstract val currency: String

    abstract fun isValid(): Boolean
}

/**
 * The format of an impression; its name is what is sent.
 */
enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN, UNKNOWN }
