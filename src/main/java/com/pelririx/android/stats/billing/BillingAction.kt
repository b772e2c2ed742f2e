/*
 * A closed set of billing kinds: a one-off purchase or a subscription.
 */
package com.pelririx.android.stats.billing

sealed class BillingAction {
    data object Purchase : BillingAction()
    data object Subscription : BillingAction()
}
