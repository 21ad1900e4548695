/*
 * Declares an empty singleton object with no members or state.
 */
package uniffi.solsalix_ffi

object UniffiWithHandle
