package com.solsalix.kommerciya

import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import org.json.JSONObject

/**
 * Общее ядро ключа P-256 в Android.
 *
 * `Signature` возвращает ASN.1 DER, а JWS — сырой `r||s` фиксированной длины.
 */
public abstract class KlyuchP256 : Podpisant {

    /** Публичный ключ — для JWK. */
    protected abstract val otkrytyy: ECPublicKey

    override fun jwk(): JSONObject {
        val v = otkrytyy.w
        return JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", Ekzemplyar.b64(koordinata(v.affineX)))
            .put("y", Ekzemplyar.b64(koordinata(v.affineY)))
    }

    /** Координата — ровно 32 байта big-endian, без знакового байта `BigInteger`. */
    private fun koordinata(v: BigInteger): ByteArray {
        // toByteArray is signed two's complement: a coordinate with its top bit set gives 33 bytes
        // starting with 0x00, and a small value gives fewer than 32.
        var bajty = v.toByteArray()
        if (bajty.size > 32 && bajty[0] == 0.toByte()) {
            bajty = bajty.copyOfRange(bajty.size - 32, bajty.size)
        }
        if (bajty.size == 32) return bajty
        // Короткие координаты добиваем нулями слева.
        require(bajty.size < 32) { "координата P-256 длиннее 32 байт" }
        return ByteArray(32 - bajty.size) + bajty
    }

    /** DER-`SEQUENCE{r,s}` → сырой `r||s` (JWS-формат), по 32 байта. */
    protected fun vJose(der: ByteArray): ByteArray {
        var i = 0
        require(der.size > 8 && der[i++] == 0x30.toByte()) { "подпись не DER" }
        // Long form is 0x81 or 0x82 followed by one or two length bytes; the total must match the
        // array length exactly.
        var dlina = der[i++].toInt() and 0xFF
        if (dlina and 0x80 != 0) {
            val nBajt = dlina and 0x7F
            require(nBajt in 1..2) { "подпись не DER" }
            dlina = 0
            repeat(nBajt) { dlina = (dlina shl 8) or (der[i++].toInt() and 0xFF) }
        }
        require(i + dlina == der.size) { "подпись не DER" }

        fun chislo(): ByteArray {
            require(der[i++] == 0x02.toByte()) { "подпись не DER" }
            val n = der[i++].toInt() and 0xFF
            val body = der.copyOfRange(i, i + n)
            i += n
            // убираем DER-ведущий ноль, затем прижимаем слева до 32 байт
            val sBezNulya = body.dropWhile { it == 0.toByte() }.toByteArray()
            require(sBezNulya.size <= 32) { "число подписи длиннее 32 байт" }
            return ByteArray(32 - sBezNulya.size) + sBezNulya
        }
        // r then s, 64 bytes in all.
        return chislo() + chislo()
    }
}
