package com.pelririx.android.stats.exceptions

/**
 * Raised for a null or empty ad unit id.
 */
class AdUnitException(message: String) : RuntimeException(message)
