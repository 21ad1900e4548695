/*
 * Converts booleans and fixed-width integers in two ways: to the primitive passed across the
 * native boundary (lift and lower) and to bytes inside a ByteBuffer (read, write, allocationSize).
 * The Boolean and unsigned reads go through lift, so both paths share one conversion.
 * allocationSize equals what write puts: 1 byte for Boolean and UByte, 2 for UShort, 4 for Int and
 * UInt, and 8 for Long and ULong.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

/**
 * Fixed-size scalars: passed by value at top level, big-endian inside buffers. Unsigned types
 * cross as the signed type of the same width.
 */
public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte lifts to true, while lower only ever produces 0 or 1.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

public object FfiConverterUByte : FfiConverter<UByte, Byte> {
    /**
     * Pure bit reinterpretation: byte -1 lifts to 255, and 255 lowers back to -1.
     */
    override fun lift(value: Byte): UByte = value.toUByte()
    override fun lower(value: UByte): Byte = value.toByte()
    override fun read(buf: ByteBuffer): UByte = lift(buf.get())
    override fun allocationSize(value: UByte) = 1UL
    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}

public object FfiConverterUShort : FfiConverter<UShort, Short> {
    /**
     * Same at 16 bits: 65535 crosses as -1.
     */
    override fun lift(value: Short): UShort = value.toUShort()
    override fun lower(value: UShort): Short = value.toShort()
    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())
    override fun allocationSize(value: UShort) = 2UL
    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}

/**
 * Int needs no conversion, so lift and lower return the value as it is.
 */
public object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int): Int = value
    override fun lower(value: Int): Int = value
    override fun read(buf: ByteBuffer): Int = buf.getInt()
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    /**
     * Values above Int.MAX_VALUE cross as negative Ints; for example, 4294967295 becomes -1 and
     * lifts back unchanged.
     */
    override fun lift(value: Int): UInt = value.toUInt()
    override fun lower(value: UInt): Int = value.toInt()
    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())
    override fun allocationSize(value: UInt) = 4UL
    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value
    override fun lower(value: Long): Long = value
    override fun read(buf: ByteBuffer): Long = buf.getLong()
    override fun allocationSize(value: Long) = 8UL
    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

public object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * Same at 64 bits: ULong.MAX_VALUE crosses as -1L.
     */
    override fun lift(value: Long): ULong = value.toULong()
    override fun lower(value: ULong): Long = value.toLong()
    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())
    override fun allocationSize(value: ULong) = 8UL
    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
