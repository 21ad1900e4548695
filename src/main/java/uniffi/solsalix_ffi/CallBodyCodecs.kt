/*
 * Wraps the core's call signal codecs, and every function follows the same path: it lowers its
 * arguments into native form, makes one native call through uniffiRustCall, and lifts the result.
 * Byte arrays cross as a RustBuffer holding an Int length followed by the bytes, and a lifted
 * buffer is freed once it has been read. None of these functions declares an error type, so a
 * status of code 1 or 2 throws InternalException instead of returning.
 */
package uniffi.solsalix_ffi

// The call signal body codecs of the core. A decode gives null for a body it cannot read.

fun `decodeCallAnswerBody`(`body`: ByteArray): String? =
    FfiConverterOptionalString.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_decode_call_answer_body(FfiConverterByteArray.lower(`body`), status)
    })

/**
 * The optional converter turns the returned buffer into either null or a BridgeCallIceBody, the
 * same type that encodeCallIceBody takes.
 */
fun `decodeCallIceBody`(`bytes`: ByteArray): BridgeCallIceBody? =
    FfiConverterOptionalTypeBridgeCallIceBody.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_decode_call_ice_body(FfiConverterByteArray.lower(`bytes`), status)
    })

/**
 * The revision is lowered as a UInt next to the body, matching the revision parameter that
 * encodeCallOfferBody takes.
 */
fun `decodeCallOfferBody`(`body`: ByteArray, `revision`: UInt): BridgeCallOfferBody? =
    FfiConverterOptionalTypeBridgeCallOfferBody.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_decode_call_offer_body(FfiConverterByteArray.lower(`body`), FfiConverterUInt.lower(`revision`), status)
    })

fun `decodeCallPacket`(`bytes`: ByteArray): BridgeCallPacket? =
    FfiConverterOptionalTypeBridgeCallPacket.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_decode_call_packet(FfiConverterByteArray.lower(`bytes`), status)
    })

/**
 * The reason comes back as a UShort, the same type that encodeCallReasonBody takes.
 */
fun `decodeCallReasonBody`(`body`: ByteArray): UShort? =
    FfiConverterOptionalUShort.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_decode_call_reason_body(FfiConverterByteArray.lower(`body`), status)
    })

/**
 * The sdp crosses as raw UTF-8 with no length prefix, because FfiConverterString.lower writes no
 * Int header.
 */
fun `encodeCallAnswerBody`(`sdp`: String): ByteArray =
    FfiConverterByteArray.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_encode_call_answer_body(FfiConverterString.lower(`sdp`), status)
    })

fun `encodeCallIceBody`(`body`: BridgeCallIceBody): ByteArray =
    FfiConverterByteArray.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_encode_call_ice_body(FfiConverterTypeBridgeCallIceBody.lower(`body`), status)
    })

/**
 * The grant bytes, sdp and revision are lowered in parameter order. Lifting the returned bytes
 * throws if any bytes remain after the length-prefixed array.
 */
fun `encodeCallOfferBody`(`grant`: ByteArray, `sdp`: String, `revision`: UInt): ByteArray =
    FfiConverterByteArray.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_encode_call_offer_body(
            FfiConverterByteArray.lower(`grant`), FfiConverterString.lower(`sdp`), FfiConverterUInt.lower(`revision`), status,
        )
    })

fun `encodeCallPacket`(`packet`: BridgeCallPacket): ByteArray =
    FfiConverterByteArray.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_encode_call_packet(FfiConverterTypeBridgeCallPacket.lower(`packet`), status)
    })

fun `encodeCallReasonBody`(`reason`: UShort): ByteArray =
    FfiConverterByteArray.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_encode_call_reason_body(FfiConverterUShort.lower(`reason`), status)
    })

fun `hasCallPacketSignature`(`bytes`: ByteArray): Boolean =
    FfiConverterBoolean.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_has_call_packet_signature(FfiConverterByteArray.lower(`bytes`), status)
    })
