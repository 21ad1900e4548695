package com.solsalix.call

import uniffi.solsalix_ffi.ScopedCallHostPort

/** Call scope backed by a UniFFI scoped host port. */
internal class BridgeCallScope(val port: ScopedCallHostPort) : CallScope {
    /**
     * sameScope compares scopes by this reference.
     */
    override fun opaqueStorageReference(): ByteArray = port.opaqueStorageReference()
}
