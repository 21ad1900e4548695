/*
 * Describes a JNA structure of four nullable callbacks, with schedule and processing after the
 * shared free and clone slots, in a base form and a by-value form.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * Changing this list changes the byte layout that native code expects for the structure.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "schedule", "processing")
internal open class UniffiVTableCallbackInterfaceWakeAlarmPort(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var schedule: UniffiCallbackInterfaceWakeAlarmPortMethod0? = null,
    @JvmField internal var processing: UniffiCallbackInterfaceWakeAlarmPortMethod1? = null,
) : Structure() {
    /**
     * Overwrites every slot, setting it to null wherever other holds null.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceWakeAlarmPort) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        schedule = other.schedule
        processing = other.processing
    }

    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        schedule: UniffiCallbackInterfaceWakeAlarmPortMethod0? = null,
        processing: UniffiCallbackInterfaceWakeAlarmPortMethod1? = null,
    ) : UniffiVTableCallbackInterfaceWakeAlarmPort(uniffiFree, uniffiClone, schedule, processing,), Structure.ByValue
}
