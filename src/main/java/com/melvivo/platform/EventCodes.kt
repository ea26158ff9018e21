/*
 * Pairs each constant with a fixed integer code and finds a constant by that code.
 */
package com.melvivo.platform

enum class EventCodes(val code: Int) {
    CONNECTED(1000),
    SUCCES_CONNECTION(1001),
    CONNECTION_FAILED(1002),
    RECCONECTING(1003),
    STOPPED(1004),
    BAD_NETWORK(1005),
    RTMP_TIMEOUT(1006),
    BUFFER_EMPTY(1100),
    BUFFER_BUFFERING(1101),
    BUFFER_FULL(1102),
    STREAM_EOF(1103),
    SCREEN_SIZE(1104);

    companion object {
        /**
         * Scans every constant and returns null for an unmatched code, e.g. 1007.
         */
        fun valueOf(value: Int) = EventCodes.values().find { it.code == value }
    }
}
