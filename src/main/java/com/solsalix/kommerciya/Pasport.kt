/*
 * Keeps an encrypted record of activation numbers and a signed server passport, sealed with an
 * AndroidKeyStore AES-GCM key and bound to an anchor hash of nomer through the associated data.
 * Writes go through polozhit and reads go through prochitat, which re-verifies any stored JWS with
 * proveritPodpis. The rollback floor exists only as keystore aliases named alias-r<N>: planka
 * reads the highest N, prinyat refuses a passport whose redakciya is not above it, and podnyat
 * raises it after a successful write. aktualizirovat fetches a fresh passport with sprositPasport
 * and hands it to prinyat, while pauza and povtoryaem support retries.
 */
package com.solsalix.kommerciya

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

object Pasport {
    const val TIP = "pasport+jws"
    const val VERSIYA = 1
    const val NOMEROV_MAX = 32

    const val ALIAS = "solsalix-brand-pasport"
    const val IMYA = "brand-pasport"

    /**
     * Per-attempt upper bounds for pauza, indexed by attempt number; attempts past the end get no
     * pause.
     */
    val PAUZY: LongArray = longArrayOf(2, 8)

    /**
     * Magic prefix of the stored file, and also the first part of the GCM associated data.
     */
    private val METKA = "EMAPKAP1".toByteArray(Charsets.US_ASCII)
    /**
     * Domain prefix hashed in front of nomer to form the anchor; the trailing NUL separates it
     * from the number bytes.
     */
    private val METKA_YAKORYA = "solsalix ekzemplyar yakor v1\u0000".toByteArray(Charsets.US_ASCII)
    /**
     * prochitat does not read files larger than this.
     */
    private const val FAYL_MAX = 8 * 1024 * 1024
    /**
     * GCM tag length in bits; podnyat also passes it as the key size of the floor keys.
     */
    private const val TEG = 128
    /**
     * GCM nonce length in bytes, stored right after METKA in the file.
     */
    private const val NONCE = 12

    private val KOD: java.util.Base64.Encoder = java.util.Base64.getUrlEncoder().withoutPadding()
    private val RAZBOR: Base64.Decoder = Base64.getUrlDecoder()

    /**
     * Prefix of the floor aliases; each floor key is named with this prefix followed by a decimal
     * revision.
     */
    fun metkaPlanki(alias: String): String = "$alias-r"

    val PLANKA: String = metkaPlanki(ALIAS)

    /**
     * SHA-256 over METKA_YAKORYA followed by the UTF-8 bytes of nomer. The 32-byte result ties the
     * file (through the AAD) and the passport field yakor to one number.
     */
    fun otpechatokYakorya(nomer: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(METKA_YAKORYA + nomer.toByteArray(Charsets.UTF_8))
    }

    private fun hranilishche(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Returns the existing AES key under alias, or creates a 256-bit GCM encrypt/decrypt key there
     * that later calls reuse.
     */
    internal fun klyuch(alias: String): SecretKey {
        val h = hranilishche()
        (h.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    /**
     * Reads the rollback floor as the largest numeric suffix among aliases that start with alias
     * plus -r, or 0 when there are none. For example, alias-r3 and alias-r7 give 7; suffixes that
     * are not numbers are skipped.
     */
    fun planka(alias: String = ALIAS): Long {
        val tekMetka = metkaPlanki(alias)
        var max = 0L
        for (a in hranilishche().aliases().toList()) {
            if (!a.startsWith(tekMetka)) continue
            val n = a.removePrefix(tekMetka).toLongOrNull() ?: continue
            if (n > max) max = n
        }
        return max
    }

    /**
     * Raises the floor to redakciya by creating an encrypt-only key named after it, then deletes
     * the lower floor aliases. Creation comes first, so a failed deletion can only leave extra
     * lower aliases, and planka ignores those because it takes the maximum.
     */
    private fun podnyat(redakciya: Long, alias: String) {
        val tekMetka = metkaPlanki(alias)
        val zval = "$tekMetka$redakciya"
        if (!hranilishche().containsAlias(zval)) {
            val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            gen.init(
                KeyGenParameterSpec.Builder(zval, KeyProperties.PURPOSE_ENCRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(TEG)
                    .build()
            )
            gen.generateKey()
        }
        for (a in hranilishche().aliases().toList()) {
            if (!a.startsWith(tekMetka) || a == zval) continue
            val n = a.removePrefix(tekMetka).toLongOrNull() ?: continue
            if (n < redakciya) runCatching { hranilishche().deleteEntry(a) }
        }
    }

    /**
     * Associated data is METKA followed by the anchor hash, so a file sealed for one nomer fails
     * authentication when it is read for another.
     */
    private fun aad(yakor: ByteArray): ByteArray = METKA + yakor

    private fun fayl(files: File): File = File(files, IMYA)

    /**
     * Returns the stored record, or creates and writes an empty one stamped with teper when none
     * is readable. Exceptions that prochitat throws for a stored passport propagate and do not
     * produce a new record.
     */
    @Synchronized
    fun obespechit(files: File, nomer: String, teper: Long, alias: String = ALIAS): ZapisPasporta =
        prochitat(files, nomer, alias) ?: ZapisPasporta(VERSIYA, teper, 0, 0, emptyList()).also {
            polozhit(files, nomer, it, null, alias)
        }

    @Synchronized
    fun prochitat(files: File, nomer: String, alias: String = ALIAS): ZapisPasporta? {
        val f = fayl(files)
        // Rejects a missing file, a file over FAYL_MAX, and a file no longer than the METKA prefix
        // plus the nonce, so at least one ciphertext byte must follow.
        if (!f.isFile || f.length() > FAYL_MAX || f.length() <= METKA.size + NONCE) return null
        val yakor = otpechatokYakorya(nomer)
        val bajty = runCatching { f.readBytes() }.getOrNull() ?: return null
        // A wrong prefix means the file is not in this format, so it is treated as absent.
        if (!bajty.copyOfRange(0, METKA.size).contentEquals(METKA)) return null
        val nonce = bajty.copyOfRange(METKA.size, METKA.size + NONCE)
        val shifr = bajty.copyOfRange(METKA.size + NONCE, bajty.size)
        // Any decryption failure, including a wrong key or a tag mismatch from another anchor,
        // yields null and not an exception.
        val prozraczny = runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, klyuch(alias), GCMParameterSpec(TEG, nonce))
            c.updateAAD(aad(yakor))
            c.doFinal(shifr)
        }.getOrNull() ?: return null
        val obejkt = runCatching { JSONObject(prozraczny.toString(Charsets.UTF_8)) }.getOrNull() ?: return null
        // A record with another version is treated as absent.
        if (obejkt.optInt("versiya") != VERSIYA) return null
        val mas = obejkt.optJSONArray("nomera")
        // Empty entries are dropped, and a missing array gives an empty list.
        val nomera = (0 until (mas?.length() ?: 0)).mapNotNull { mas?.optString(it)?.takeIf(String::isNotEmpty) }
        val jws = obejkt.optString("jws").takeIf(String::isNotEmpty)
        val kid = obejkt.optString("kid").takeIf(String::isNotEmpty)
        // Сохранённый `jws` проверяется заново: подпись, якорь и откат; при ошибке бросаем исключение.
        val podpis: JSONObject?
        val redakciya: Long
        val aktualno: Long
        if (jws == null) {
            podpis = null
            redakciya = 0L
            aktualno = 0L
        } else {
            val proverka = proveritPodpis(jws, kid)
            val p = proverka.first
            // The payload must name this device's anchor, compared as the base64url text of the
            // hash.
            if (p.optString("yakor") != KOD.encodeToString(yakor)) throw OtkazPasporta("chuzhoy_yakor")
            val rP = p.optLong("redakciya")
            val floorP = planka(alias)
            // A stored passport below the floor throws and is not quietly ignored.
            if (rP < floorP) throw OtkazPasporta("otkat")
            // Here a floor that lags the stored revision is caught up, as happens after a write
            // whose podnyat did not complete.
            if (rP > floorP) podnyat(rP, alias)
            podpis = p
            redakciya = rP
            aktualno = p.optLong("aktualno")
        }
        // rodilsya comes from the stored JSON, while redakciya and aktualno come from the verified
        // payload and not from the stored fields of the same name.
        return ZapisPasporta(VERSIYA, obejkt.optLong("rodilsya"), redakciya, aktualno, nomera, podpis, kid = kid)
    }

    /**
     * Запоминает номер активации в паспорте. Если записи ещё нет — создаёт её.
     * Если номер уже в паспорте — возвращает `false`.
     */
    @Synchronized
    fun zapomnitNomer(
        files: File,
        nomer: String,
        aktivaciya: String,
        teper: Long,
        alias: String = ALIAS
    ): Boolean {
        val s = prochitat(files, nomer, alias) ?: ZapisPasporta(VERSIYA, teper, 0, 0, emptyList())
        if (aktivaciya in s.nomera) return false
        // The list keeps its last NOMEROV_MAX entries, so the oldest drop first. The jws is read
        // back from disk and written again, so adding a number keeps the passport; kid carries
        // over in the copy.
        polozhit(files, nomer, s.copy(nomera = (s.nomera + aktivaciya).takeLast(NOMEROV_MAX)), jwsSDiska(files, nomer, alias), alias)
        return true
    }

    /**
     * Decrypts the file with the anchor AAD and returns only its raw jws string without verifying
     * it, or null on any failure.
     */
    private fun jwsSDiska(files: File, nomer: String, alias: String): String? {
        val f = fayl(files)
        if (!f.isFile) return null
        val bajty = runCatching { f.readBytes() }.getOrNull() ?: return null
        if (bajty.size <= METKA.size + NONCE) return null
        val nonce = bajty.copyOfRange(METKA.size, METKA.size + NONCE)
        val shifr = bajty.copyOfRange(METKA.size + NONCE, bajty.size)
        val prozraczny = runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, klyuch(alias), GCMParameterSpec(TEG, nonce))
            c.updateAAD(aad(otpechatokYakorya(nomer)))
            c.doFinal(shifr)
        }.getOrNull() ?: return null
        val obejkt = runCatching { JSONObject(prozraczny.toString(Charsets.UTF_8)) }.getOrNull() ?: return null
        return obejkt.optString("jws").takeIf { it.isNotEmpty() }
    }

    /**
     * Проверяет подпись, якорь и откат; пишет запись только если редакция выше
     * прежней. `kid` запоминается в записи, и следующий `prinyat()` сверяет
     * подпись с ним.
     */
    @Synchronized
    fun prinyat(files: File, nomer: String, jws: String, teper: Long, alias: String = ALIAS): ZapisPasporta {
        val yakor = otpechatokYakorya(nomer)
        // Any failure while reading the old record, including a thrown refusal, counts as no
        // record: no kid is pinned and rodilsya falls back to teper.
        val starayaZapis = runCatching { prochitat(files, nomer, alias) }.getOrNull()
        val (p, kid) = proveritPodpis(jws, starayaZapis?.kid)
        if (p.optString("yakor") != KOD.encodeToString(yakor)) throw OtkazPasporta("chuzhoy_yakor")
        // A missing redakciya defaults to -1, which is never above a floor of 0 or more, so it
        // fails as otkat. Example: a floor of 3 accepts 4 and refuses 3.
        val redakciya = p.optLong("redakciya", -1)
        if (redakciya <= planka(alias)) throw OtkazPasporta("otkat")
        val pokupki = p.optJSONArray("pokupki") ?: JSONArray()
        val novye = (0 until pokupki.length()).mapNotNull {
            pokupki.optJSONObject(it)?.optString("aktivaciya")?.takeIf(String::isNotEmpty)
        }
        val rodnye = starayaZapis?.nomera.orEmpty()
        // Old numbers come first, then new ones; duplicates are removed keeping the first
        // occurrence, and the list is cut to the last NOMEROV_MAX.
        val vse = (rodnye + novye).distinct().takeLast(NOMEROV_MAX)
        val z = ZapisPasporta(
            VERSIYA, starayaZapis?.rodilsya ?: teper,
            redakciya,
            p.optLong("aktualno", teper),
            vse, p, kid
        )
        // The write happens before the floor is raised. If the write throws, the floor stays where
        // it was; if podnyat fails after the write, the next prochitat raises the floor.
        polozhit(files, nomer, z, jws, alias)
        podnyat(redakciya, alias)
        return z
    }

    /**
     * Serialises the record to JSON and encrypts it under klyuch with the anchor AAD and a nonce
     * chosen by the cipher. It then writes METKA, the nonce and the ciphertext with its tag
     * through Yakor.zapisatNadyozhno; jws and kid are written only when present.
     */
    private fun polozhit(files: File, nomer: String, z: ZapisPasporta, jws: String?, alias: String = ALIAS) {
        val obejkt = JSONObject()
            .put("versiya", z.versiya)
            .put("rodilsya", z.rodilsya)
            .put("redakciya", z.redakciya)
            .put("aktualno", z.aktualno)
            .put("nomera", JSONArray(z.nomera))
            .apply { jws?.let { put("jws", it) } }
            .apply { z.kid?.let { put("kid", it) } }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, klyuch(alias))
        c.updateAAD(aad(otpechatokYakorya(nomer)))
        val nonce = c.iv
        val shifr = c.doFinal(obejkt.toString().toByteArray(Charsets.UTF_8))
        // Чтение ожидает ровно 12-байтный nonce; иной записывать нельзя.
        if (nonce.size != NONCE) throw OtkazPasporta("sluchaynost")
        Yakor.zapisatNadyozhno(fayl(files), METKA + nonce + shifr)
    }

    /**
     * Deletes the file, the record key and every floor alias, which resets planka to 0. Returns
     * whether the file is now gone, but returns false when the keystore cannot be opened.
     */
    fun zabyt(files: File, alias: String = ALIAS): Boolean {
        val f = fayl(files)
        val udalenFajl = !f.exists() || f.delete()
        // Удаляем ключ записи и все ключи планки; ошибки удаления отдельных ключей игнорируем.
        val zapis = metkaPlanki(alias)
        val balans = runCatching { hranilishche() }.getOrNull() ?: return false  // нет Keystore → не «забыли».
        for (a in runCatching { balans.aliases().toList() }.getOrDefault(emptyList())) {
            if (a == alias || a.startsWith(zapis)) runCatching { balans.deleteEntry(a) }
        }
        return udalenFajl
    }

    /**
     * Проверяет JWS: заголовок, ключ ES256 на P-256, подпись и версию.
     * `kidZakreplyonnyy` — kid из предыдущего паспорта того же якоря (если есть).
     * Если новый JWS подписан другим ключом — бросает `chuzhoy_klyuch`.
     * Возвращает полезную нагрузку и kid ключа подписи.
     */
    fun proveritPodpis(jws: String, kidZakreplyonnyy: String?): Pair<JSONObject, String> {
        // Requires three dot-separated parts. The header must carry type TIP, alg ES256 and an
        // embedded P-256 EC jwk, and the coordinates and signature must decode to exactly 32, 32
        // and 64 bytes.
        val chasti = jws.split(".")
        if (chasti.size != 3) throw OtkazPasporta("podpis")
        val zagolovok = runCatching { JSONObject(RAZBOR.decode(chasti[0]).toString(Charsets.UTF_8)) }.getOrNull() ?: throw OtkazPasporta("podpis")
        if (zagolovok.optString("typ") != TIP || zagolovok.optString("alg") != "ES256") {
            throw OtkazPasporta("podpis")
        }
        val jwk = zagolovok.optJSONObject("jwk") ?: throw OtkazPasporta("podpis")
        if (jwk.optString("kty") != "EC" || jwk.optString("crv") != "P-256") throw OtkazPasporta("podpis")
        // kid is Ekzemplyar.b64 over Ekzemplyar.otpechatok of the jwk, and it is checked against
        // the pinned kid before any signature work.
        val kid = Ekzemplyar.b64(Ekzemplyar.otpechatok(jwk))
        if (kidZakreplyonnyy != null && kidZakreplyonnyy != kid) throw OtkazPasporta("chuzhoy_klyuch")
        val qx = runCatching { java.util.Base64.getUrlDecoder().decode(jwk.getString("x")) }
            .getOrNull() ?: throw OtkazPasporta("podpis")
        val qy = runCatching { java.util.Base64.getUrlDecoder().decode(jwk.getString("y")) }.getOrNull()
            ?: throw OtkazPasporta("podpis")
        if (qx.size != 32 || qy.size != 32) throw OtkazPasporta("podpis")
        val sig = runCatching { java.util.Base64.getUrlDecoder().decode(chasti[2]) }.getOrNull()
            ?: throw OtkazPasporta("podpis")
        if (sig.size != 64) throw OtkazPasporta("podpis")
        val parametry = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        val publicZnachenie = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(BigInteger(1, qx), BigInteger(1, qy)),
                parametry.getParameterSpec(ECParameterSpec::class.java)
            )
        )
        // The signed input is the header and payload segments as received, joined by a dot in
        // ASCII; any exception during verification counts as a failed signature.
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicZnachenie)
                update("${chasti[0]}.${chasti[1]}".toByteArray(Charsets.US_ASCII))
                verify(vDer(sig))
            }
        }.getOrNull()
        if (ok != true) throw OtkazPasporta("podpis")
        val obejkt = runCatching { JSONObject(java.util.Base64.getUrlDecoder().decode(chasti[1]).toString(Charsets.UTF_8)) }
            .getOrNull() ?: throw OtkazPasporta("podpis")
        // The version is checked only after the signature holds.
        if (obejkt.optInt("versiya") != VERSIYA) throw OtkazPasporta("podpis")
        return obejkt to kid
    }

    /** Переводит подпись r||s (2×32 байта) в DER-последовательность для `Signature`. */
    private fun vDer(raw: ByteArray): ByteArray {
        // Encodes one 32-byte big-endian value as a DER INTEGER: leading zeros are stripped with
        // at least one byte kept, and a zero byte is added in front if the top bit is set so the
        // value stays positive. Example: 00 00 7F ... gives 02 1E 7F ...; a value starting 80
        // gives 02 21 00 80 ...
        fun celoe(b: ByteArray): ByteArray {
            var i = 0
            while (i < b.size - 1 && b[i] == 0.toByte()) i++
            var v = b.copyOfRange(i, b.size)
            if ((v[0].toInt() and 0x80) != 0) v = byteArrayOf(0) + v
            return byteArrayOf(2, v.size.toByte()) + v
        }
        val r = celoe(raw.copyOfRange(0, 32))
        val s = celoe(raw.copyOfRange(32, 64))
        // Each INTEGER is at most 35 bytes, so the total fits the one-byte short length form.
        return byteArrayOf(0x30, (r.size + s.size).toByte()) + r + s
    }

    /**
     * Запрашивает у relay свежий паспорт по номерам из сохранённой записи
     * (кроме самого `nomer`) и принимает его через `prinyat()`.
     */
    fun aktualizirovat(relay: String, files: File, nomer: String, teper: Long, vzyatDostup: () -> Dostup): ZapisPasporta {
        // Earlier numbers come from the stored record, and any read failure sends an empty list.
        val aktivacii = runCatching { prochitat(files, nomer)?.nomera }.getOrNull().orEmpty()
        val dostup = vzyatDostup()
        // nomer itself is left out of the request, and the default ALIAS is used both to read and
        // to accept.
        val jws = sprositPasport(relay, dostup, aktivacii.filter { it != nomer })
        return prinyat(files, nomer, jws, teper)
    }

    fun sprositPasport(relay: String, dostup: Dostup, nomera: List<String>): String {
        // ath is the base64 of the SHA-256 of dostup.propusk and goes into the proof that
        // Ekzemplyar.dokazatelstvo builds for a POST to the full passport URL.
        val ath = Ekzemplyar.b64(MessageDigest.getInstance("SHA-256").digest(dostup.propusk.toByteArray(Charsets.US_ASCII)))
        val v = Ekzemplyar.dokazatelstvo(
            dostup.seans, "POST", relay.trimEnd('/') + "/v1/ekzemplyar/pasport", dostup.teper(),
            mapOf("ath" to ath)
        )
        // The body lists the activation numbers and sets s_parolyami to true; the response field
        // pasport holds the JWS string.
        val telo = JSONObject().put("aktivacii", JSONArray(nomera)).put("s_parolyami", true).toString()
        return Ekzemplyar.sprositServer(
            relay, "/v1/ekzemplyar/pasport", "POST", telo, v
            , dostup.propusk
        ).getString("pasport")
    }

    /** Пауза перед попыткой `nomer`; за пределами [PAUZY] — 0. */
    fun pauza(nomer: Int): Long {
        // Example: attempt 0 draws uniformly from 0 to 2 inclusive, and attempt 1 draws from 0 to
        // 8.
        val sek = PAUZY.getOrNull(nomer) ?: return 0
        if (sek <= 0) return 0
        return java.security.SecureRandom().nextInt((sek + 1).toInt()).toLong()
    }

    /** Повторяем только временные отказы. */
    fun povtoryaem(prichina: String): Boolean = prichina in setOf("set", "tesno", "hranilishche", "net_pasporta")

}
