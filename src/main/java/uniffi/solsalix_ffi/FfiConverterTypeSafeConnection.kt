/*
 * Serializes a SafeConnection as its executor followed by its handle, each through its own handle
 * converter, so read, allocationSize and write must keep that two-part order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeConnection: FfiConverterRustBuffer<SafeConnection> {
    override fun read(buf: ByteBuffer): SafeConnection {
        return SafeConnection(
            FfiConverterTypeSafeExecutor.read(buf),
            FfiConverterTypeSafeHandle.read(buf),
        )
    }

    /**
     * Both parts are fixed 8-byte handles, so every SafeConnection takes 8 + 8 = 16 bytes.
     */
    override fun allocationSize(value: SafeConnection) = (
            FfiConverterTypeSafeExecutor.allocationSize(value.executor) +
            FfiConverterTypeSafeHandle.allocationSize(value.handle)
    )

    override fun write(value: SafeConnection, buf: ByteBuffer) {
            FfiConverterTypeSafeExecutor.write(value.executor, buf)
            FfiConverterTypeSafeHandle.write(value.handle, buf)
    }
}
