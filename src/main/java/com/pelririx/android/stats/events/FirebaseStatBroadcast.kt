/*
 * Holds string names for stat events. They cover config requests and failures, HTTP and parsing
 * errors, install-referral connection problems, values taken from scheduled config and caught
 * daily-active-user events, plus a private action string.
 */
package com.pelririx.android.stats.events

object FirebaseStatBroadcast {

    private const val ACTION = "custom_firebase_event"

    /**
     * The values don't always match the constant names; for example, EVENT_CONFIG_DECRYPT_FAILED
     * is config_decrypt_error. Compare against the values, not the names.
     */
    const val EVENT_HTTP_FAILURE = "event_http_failure"
    const val EVENT_INITIAL_CONFIG_REQUEST_FAILURE = "event_initial_config_request_failure"
    const val EVENT_FIRST_CONFIG_REQUESTED = "first_config_requested"
    const val EVENT_FIRST_CONFIG_RECEIVED = "first_config_received"
    const val EVENT_FAILED_PARSING = "event_failed_parsing"
    const val EVENT_CONFIG_DECRYPT_FAILED = "config_decrypt_error"

    const val EVENT_REFERRAL_DISCONNECTED = "event_referral_disconnected"
    const val EVENT_REFERRAL_SERVICE_UNAVAILABLE = "event_referral_service_unavailable"
    const val EVENT_REFERRAL_FEATURE_NOT_SUPPORTED = "event_referral_feature_not_supported"
    const val EVENT_REFERRAL_DEAD_OBJECT_CAUGHT = "event_referral_dead_object_caught"

    const val EVENT_REFERRAL_FROM_SCHEDULED_CONFIG = "event_referral_from_scheduled_config"
    const val EVENT_AVDID_FROM_SCHEDULED_CONFIG = "event_avdid_from_scheduled_config"
    const val EVENT_DAU_CAUGHT = "event_dau_caught"

}
