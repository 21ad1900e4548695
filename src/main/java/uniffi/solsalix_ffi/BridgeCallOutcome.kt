/*
 * Names the four outcomes a finished call line can record.
 */
package uniffi.solsalix_ffi

enum class BridgeCallOutcome {
    
    TALKED,
    MISSED,
    DECLINED,
    CANCELLED;
    companion object
}
