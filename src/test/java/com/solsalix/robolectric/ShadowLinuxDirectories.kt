package com.solsalix.robolectric

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric opens files through RandomAccessFile, which cannot open a directory, so `Os.open(dir,
 * O_RDONLY)` fails with EIO where a phone gives a descriptor (the app opens its folders to fsync a
 * rename into them). A directory gets a descriptor here; fsync and close on it do nothing, as
 * Robolectric's other native calls do. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxDirectories : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
