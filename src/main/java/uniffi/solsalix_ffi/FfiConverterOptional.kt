/*
 * Encodes a nullable value inside a buffer as a one-byte presence tag, followed by the inner
 * converter's bytes when the value is present, so any type with a converter gains an optional form
 * without code of its own. read, write and allocationSize must agree on that layout: write puts
 * the tag before delegating, read consumes the tag before delegating, and allocationSize adds one
 * byte to the inner size. lift and lower are not defined here and are inherited from
 * FfiConverterRustBuffer, which is how callers such as SafePending.take lift a whole optional
 * answer.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

/**
 * A u8 tag, 0 for null or 1 followed by the value. Each named converter below is this shape over
 * one inner converter.
 */
public open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * The tag is consumed first, so the inner read starts right after it; only a tag of 0 means
     * null, and any other tag value reads the inner value.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)

    /**
     * Example: a present Long needs 1 + 8 = 9 bytes, and null needs 1.
     */
    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + inner.allocationSize(value)

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Tag 1 goes before the inner bytes, in the order read expects.
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

/**
 * Each object fixes one inner converter; for example, FfiConverterOptionalString writes 0 for
 * null, or else 1, then an Int byte length and the UTF-8 bytes.
 */
public object FfiConverterOptionalBoolean : FfiConverterOptional<Boolean>(FfiConverterBoolean)
public object FfiConverterOptionalUByte : FfiConverterOptional<UByte>(FfiConverterUByte)
public object FfiConverterOptionalUShort : FfiConverterOptional<UShort>(FfiConverterUShort)
public object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)
public object FfiConverterOptionalLong : FfiConverterOptional<Long>(FfiConverterLong)
public object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)
public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
public object FfiConverterOptionalTypeBridgeCallDeliveryGrant : FfiConverterOptional<BridgeCallDeliveryGrant>(FfiConverterTypeBridgeCallDeliveryGrant)
public object FfiConverterOptionalTypeBridgeCallIceBody : FfiConverterOptional<BridgeCallIceBody>(FfiConverterTypeBridgeCallIceBody)
public object FfiConverterOptionalTypeBridgeCallLine : FfiConverterOptional<BridgeCallLine>(FfiConverterTypeBridgeCallLine)
public object FfiConverterOptionalTypeBridgeCallOfferBody : FfiConverterOptional<BridgeCallOfferBody>(FfiConverterTypeBridgeCallOfferBody)
public object FfiConverterOptionalTypeBridgeCallOwnerEvent : FfiConverterOptional<BridgeCallOwnerEvent>(FfiConverterTypeBridgeCallOwnerEvent)
public object FfiConverterOptionalTypeBridgeCallPacket : FfiConverterOptional<BridgeCallPacket>(FfiConverterTypeBridgeCallPacket)
public object FfiConverterOptionalTypeBridgeDialogSnapshot : FfiConverterOptional<BridgeDialogSnapshot>(FfiConverterTypeBridgeDialogSnapshot)
public object FfiConverterOptionalTypeBridgeEntityList : FfiConverterOptional<BridgeEntityList>(FfiConverterTypeBridgeEntityList)
public object FfiConverterOptionalTypeBridgeError : FfiConverterOptional<BridgeError>(FfiConverterTypeBridgeError)
public object FfiConverterOptionalTypeBridgeOfflineNotice : FfiConverterOptional<BridgeOfflineNotice>(FfiConverterTypeBridgeOfflineNotice)
public object FfiConverterOptionalTypeBridgeOverlay : FfiConverterOptional<BridgeOverlay>(FfiConverterTypeBridgeOverlay)
public object FfiConverterOptionalTypeBridgeTurnCredentials : FfiConverterOptional<BridgeTurnCredentials>(FfiConverterTypeBridgeTurnCredentials)
public object FfiConverterOptionalTypeInviteQrMatrix : FfiConverterOptional<InviteQrMatrix>(FfiConverterTypeInviteQrMatrix)
public object FfiConverterOptionalTypeSafeAnswer : FfiConverterOptional<SafeAnswer>(FfiConverterTypeSafeAnswer)
public object FfiConverterOptionalTypeSafeConnection : FfiConverterOptional<SafeConnection>(FfiConverterTypeSafeConnection)
public object FfiConverterOptionalTypeSafeErasure : FfiConverterOptional<SafeErasure>(FfiConverterTypeSafeErasure)
public object FfiConverterOptionalTypeScopedCallHostPort : FfiConverterOptional<ScopedCallHostPort>(FfiConverterTypeScopedCallHostPort)
