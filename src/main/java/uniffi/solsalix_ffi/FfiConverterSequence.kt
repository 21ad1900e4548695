/*
 * Encodes a list inside a buffer as its element count followed by each element from the inner
 * converter, which gives every element type a list form. read calls the inner read count times in
 * index order, so elements must sit back to back in list order with nothing between them.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

/**
 * An Int element count followed by the elements in list order. Each named converter below is
 * this shape over one element converter.
 */
public open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * A negative count makes List throw before any element is read.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }

    /**
     * Example: three UInts need 4 + 3 × 4 = 16 bytes; an empty list needs only the 4-byte count.
     */
    override fun allocationSize(value: List<T>): ULong = 4UL + value.sumOf { inner.allocationSize(it) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

public object FfiConverterSequenceBoolean : FfiConverterSequence<Boolean>(FfiConverterBoolean)
public object FfiConverterSequenceUInt : FfiConverterSequence<UInt>(FfiConverterUInt)
public object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
public object FfiConverterSequenceTypeBridgeAttachment : FfiConverterSequence<BridgeAttachment>(FfiConverterTypeBridgeAttachment)
public object FfiConverterSequenceTypeBridgeAvatarRevision : FfiConverterSequence<BridgeAvatarRevision>(FfiConverterTypeBridgeAvatarRevision)
public object FfiConverterSequenceTypeParticipantView : FfiConverterSequence<ParticipantView>(FfiConverterTypeParticipantView)
public object FfiConverterSequenceTypeSafeDocument : FfiConverterSequence<SafeDocument>(FfiConverterTypeSafeDocument)
public object FfiConverterSequenceTypeSafeKnownGroup : FfiConverterSequence<SafeKnownGroup>(FfiConverterTypeSafeKnownGroup)
public object FfiConverterSequenceTypeSafeVersion : FfiConverterSequence<SafeVersion>(FfiConverterTypeSafeVersion)
