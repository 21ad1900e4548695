package uniffi.solsalix_ffi

/**
 * The core's side of one call; its storage reference restores it after a restart.
 */
open class ScopedCallHostPort(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_scopedcallhostport(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_scopedcallhostport(h, status) },
) {
    fun `opaqueStorageReference`(): ByteArray = callWithHandle {
        FfiConverterByteArray.lift(uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_scopedcallhostport_opaque_storage_reference(it, status)
        })
    }

    companion object
}
