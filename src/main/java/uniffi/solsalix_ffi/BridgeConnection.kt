/*
 * Names three connection states: offline, connecting and online.
 */
package uniffi.solsalix_ffi

enum class BridgeConnection {
    OFFLINE,CONNECTING,ONLINE;
    companion object
}
