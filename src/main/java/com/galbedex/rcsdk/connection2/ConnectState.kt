/*
 * Tracks a connection's lifecycle: idle, connecting, connected or failed.
 */
package com.galbedex.rcsdk.connection2

enum class ConnectState {
    NONE,
    CONNECTING,
    CONNECTED,
    CONNECTFAIL
}
