// Stand-in for the maker's logging SDK (com.pelririx.logging.sdk): the consumer types it knows.
package com.pelririx.logging.sdk

object AdbLoggingController {
    enum class ConsumerType { LIBRARY }
}
