package com.pelririx.android.stats.firebase

/**
 * Always starts with AdViewed. A milestone key is added only when the count equals exactly 21, 50
 * or 200, so a count that jumps past a milestone never emits it.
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

/**
 * Same rule as for views: AdClicked always, plus a milestone only at exactly 5, 10, 25 or 50
 * clicks.
 */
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
 * Keeps retention events with triggeredOnDay in lastReportedOnDay+1..daysSinceInstall. For
 * example, last reported on day 3 with 7 days since install gives days 4 to 7. The result is empty
 * when daysSinceInstall <= lastReportedOnDay.
 */
fun getRelevantAvStatsRetentionEvents(daysSinceInstall: Long, lastReportedOnDay: Int): List<FirebaseKey.AvStatsRetention> =
    FirebaseKey.AdClicked.allAvStatsRetentionEvents.filter {
        val lowerLimitInclusive = lastReportedOnDay + 1 // inclusive
        val upperLimitInclusive = daysSinceInstall // inclusive
        lowerLimitInclusive <= it.triggeredOnDay && it.triggeredOnDay <= upperLimitInclusive
    }

/**
 * Returns null for any count other than exactly 5, 10 or 20.
 */
fun getRelevantSubRenewedEventCount(renewCount: Int): FirebaseKey? = when (renewCount) {
    5 -> FirebaseKey.SubRenewed5
    10 -> FirebaseKey.SubRenewed10
    20 -> FirebaseKey.SubRenewed20
    else -> null
}
