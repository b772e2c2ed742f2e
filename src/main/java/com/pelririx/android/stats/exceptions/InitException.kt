package com.pelririx.android.stats.exceptions

/**
 * Thrown when the SDK is used before it is initialised or without its acid/apid.
 */
class InitException(message: String) : RuntimeException(message)
