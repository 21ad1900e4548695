/*
 * An Exception subclass that carries only a message, with no cause.
 */
package uniffi.solsalix_ffi

class InternalException(message: String) : Exception(message)
