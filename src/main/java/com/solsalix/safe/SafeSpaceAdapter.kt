/*
 * Adapts SafeStorageSpace to the native SafeSpacePort. It turns the three-element volume array
 * into a SafeVolume by position and forwards allocation with a signed limit.
 */
package com.solsalix.safe

import android.content.Context
import uniffi.solsalix_ffi.SafeSpacePort
import uniffi.solsalix_ffi.SafeVolume

class SafeSpaceAdapter(context: Context) : SafeSpacePort {
    private val space = SafeStorageSpace(context)

    override fun volume(): SafeVolume {
        val values = space.volume()
        return SafeVolume(values[0].toULong(), values[1].toULong(), values[2].toULong())
    }

    override fun allocate(descriptor: Int, through: ULong) {
        // Values above Long.MAX_VALUE would become negative after toLong, so they are rejected
        // first.
        require(through <= Long.MAX_VALUE.toULong())
        space.allocate(descriptor, through.toLong())
    }
}
