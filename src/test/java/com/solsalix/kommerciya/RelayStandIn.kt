package com.solsalix.kommerciya

import androidkeystore.AndroidKeyStoreProvider
import com.solsalix.SolsalixApplication

/** The relay stand-in (stubs/relay/relay.py), started once per test JVM, and the device's key store. */
object RelayStandIn {
    val url: String by lazy {
        val p = ProcessBuilder("python3", "stubs/relay/relay.py", "--port", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().substringAfter(" on ").trim()
    }

    /** Points the app at the stand-in, as the start command's relay setting does. */
    fun use() {
        AndroidKeyStoreProvider.install()
        System.setProperty(SolsalixApplication.RELAY_PROPERTY, url)
    }

    /** A PNG of [w]×[h] that the logo checks parse (IHDR, optional tRNS or acTL, IDAT, IEND). */
    fun png(w: Int, h: Int, colourType: Int = 6, extra: String? = null): ByteArray {
        fun chunk(type: String, data: ByteArray) =
            java.nio.ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(0).array()
        val ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(colourType.toByte()).array()
        return byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + chunk("IHDR", ihdr) +
            (extra?.let { chunk(it, ByteArray(8)) } ?: ByteArray(0)) + chunk("IDAT", ByteArray(4)) + chunk("IEND", ByteArray(0))
    }
}
