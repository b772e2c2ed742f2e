/*
 * Maps running counters to the analytics keys to report for them, and defines those keys as a
 * sealed hierarchy. Each counter helper returns the base event, plus a milestone key only when the
 * count equals that milestone exactly. A count that jumps past a milestone therefore never yields
 * it. Retention keys are picked by a day window, and subscription renewals return only a milestone
 * or null.
 */
package com.pelririx.android.stats.firebase

/**
 * For example, 50 gives [AdViewed, AdViewed50], while 49 or 51 give only [AdViewed].
 */
fun getRelevantAdViewedEvents(adViewCount: Long): ArrayList<FirebaseKey> {
    val events: ArrayList<FirebaseKey> = arrayListOf()
    events.add(FirebaseKey.AdViewed)
    when (adViewCount) {
        21L -> events.add(FirebaseKey.AdViewed21)
        50L -> events.add(FirebaseKey.AdViewed50)
        200L -> events.add(FirebaseKey.AdViewed200)
    }
    return events
}

fun getRelevantAdClickedEvents(adClickCount: Long): ArrayList<FirebaseKey> {
    val events: ArrayList<FirebaseKey> = arrayListOf()
    events.add(FirebaseKey.AdClicked)

    when (adClickCount) {
        5L -> events.add(FirebaseKey.AdClicked5)
        10L -> events.add(FirebaseKey.AdClicked10)
        25L -> events.add(FirebaseKey.AdClicked25)
        50L -> events.add(FirebaseKey.AdClicked50)
    }
    return events
}

fun getRelevantCustomRevenueOccurredEvents(occurrences: Long): ArrayList<FirebaseKey> {
    val events: ArrayList<FirebaseKey> = arrayListOf()
    events.add(FirebaseKey.CustomRevenueOccurred)

    when (occurrences) {
        5L -> events.add(FirebaseKey.CustomRevenueOccurred5)
        10L -> events.add(FirebaseKey.CustomRevenueOccurred10)
        20L -> events.add(FirebaseKey.CustomRevenueOccurred20)
        50L -> events.add(FirebaseKey.CustomRevenueOccurred50)
    }
    return events
}

/**
 * Keeps the retention days in the range (lastReportedOnDay, daysSinceInstall]. For example, last
 * reported 1 with 7 days since install gives days 3 and 7. A lastReportedOnDay at or past
 * daysSinceInstall gives an empty list.
 */
fun getRelevantAvStatsRetentionEvents(daysSinceInstall: Long, lastReportedOnDay: Int): List<FirebaseKey.AvStatsRetention> =
    FirebaseKey.AdClicked.allAvStatsRetentionEvents.filter {
        val lowerLimitInclusive = lastReportedOnDay + 1 // inclusive
        val upperLimitInclusive = daysSinceInstall // inclusive
        lowerLimitInclusive <= it.triggeredOnDay && it.triggeredOnDay <= upperLimitInclusive
    }

/**
 * Unlike the other helpers, this never includes the base SubRenewed key: 10 gives SubRenewed10,
 * and any other count gives null.
 */
fun getRelevantSubRenewedEventCount(renewCount: Int): FirebaseKey? = when (renewCount) {
    5 -> FirebaseKey.SubRenewed5
    10 -> FirebaseKey.SubRenewed10
    20 -> FirebaseKey.SubRenewed20
    else -> null
}

/**
 * The events reported to the host's Firebase callback; each key is the object's name in snake_case.
 */
sealed class FirebaseKey(val key: String) {
    data object AdViewed : FirebaseKey("ad_viewed")
    data object AdViewed21 : FirebaseKey("ad_viewed_21")
    data object AdViewed50 : FirebaseKey("ad_viewed_50")
    data object AdViewed200 : FirebaseKey("ad_viewed_200")
    data object AdClicked : FirebaseKey("ad_clicked")
    data object AdClicked5 : FirebaseKey("ad_clicked_5")
    data object AdClicked10 : FirebaseKey("ad_clicked_10")
    data object AdClicked25 : FirebaseKey("ad_clicked_25")
    data object AdClicked50 : FirebaseKey("ad_clicked_50")
    data object CustomRevenueOccurred : FirebaseKey("custom_revenue_occurred")
    data object CustomRevenueOccurred5 : FirebaseKey("custom_revenue_occurred_5")
    data object CustomRevenueOccurred10 : FirebaseKey("custom_revenue_occurred_10")
    data object CustomRevenueOccurred20 : FirebaseKey("custom_revenue_occurred_20")
    data object CustomRevenueOccurred50 : FirebaseKey("custom_revenue_occurred_50")
    data object AdImpression : FirebaseKey("ad_impression")
    data object InAppPurchase : FirebaseKey("in_app_purchase")
    data object InAppSubscription : FirebaseKey("in_app_subscription")
    data object SubRenewed : FirebaseKey("sub_renewed")
    data object SubRenewed5 : FirebaseKey("sub_renewed_5")
    data object SubRenewed10 : FirebaseKey("sub_renewed_10")
    data object SubRenewed20 : FirebaseKey("sub_renewed_20")
    data object IapCancelled : FirebaseKey("iap_cancelled")
    data object SubCancelled : FirebaseKey("sub_cancelled")

    /**
     * A plain class rather than a data object, so two instances for the same day are not equal;
     * compare them by triggeredOnDay or key. Day 7 gives the key av_stats_retention_day_7.
     */
    class AvStatsRetention(val triggeredOnDay: Int) : FirebaseKey("av_stats_retention_day_$triggeredOnDay")

    /**
     * Built on each read, so constructing a key never builds the list.
     */
    val allAvStatsRetentionEvents: List<AvStatsRetention>
        get() = listOf(1, 3, 7, 14, 30).map { AvStatsRetention(it) }
}
