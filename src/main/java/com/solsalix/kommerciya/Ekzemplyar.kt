package com.solsalix.kommerciya

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

object Ekzemplyar {

    private val kodirovshchik = Base64.getUrlEncoder().withoutPadding()
    private const val TIMEOUT_MS = 15_000
    private const val TIP = ""

    /** Срок жизни пропуска. */
    const val PROPUSK_SROK = 600L

    const val KEYSTORE = "AndroidKeyStore"
    const val ALIAS = "solsalix-brand-lichnost"

    /** base64url без дополнения. */
    fun b64(bytes: ByteArray): String = kodirovshchik.encodeToString(bytes)

    /** Отпечаток открытого ключа: SHA-256 от канонической записи двух полей JWK. */
    fun otpechatok(jwk: JSONObject): ByteArray {
        val core = "" + jwk.getString("") + "" + jwk.getString("") + "\"}"
        return MessageDigest.getInstance("SHA-256").digest(core.toByteArray(Charsets.UTF_8))
    }

    /**
     * Доказательство в компактной форме: шапка с открытым ключом подписанта, полезная нагрузка
     * со случайным идентификатором, методом, адресом и временем плюс дополнительные поля;
     * подпись через данного подписанта (ключ экземпляра или сессионный).
     */
    fun dokazatelstvo(
        podpisant: Podpisant,
        metod: String,
        htu: String,
        iat: Long,
        dopolnitelno: Map<String, String> = emptyMap(),
    ): String {
        val sluchayno = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val polezno = JSONObject()
            .put("", b64(sluchayno)).put("", metod).put("", htu).put("", iat)
        dopolnitelno.forEach { (k, v) -> polezno.put(k, v) }
        val shapka = JSONObject()
            .put("", TIP).put("", "").put("", podpisant.jwk()).toString()
        val shapkaC = b64(shapka.toByteArray(Charsets.UTF_8))
        val poleznoC = b64(polezno.toString().toByteArray(Charsets.UTF_8))
        val signInput = "$shapkaC.$poleznoC".toByteArray(Charsets.UTF_8)
        return "$shapkaC.$poleznoC.${b64(podpisant.podpisat(signInput))}"
    }

    /** Вызов: одноразовое значение для доказательства и время сервера. */
    fun vzyatVyzov(relay: String): Pair<String, Long> {
        val otvet = sprosit(relay, "/v1/ekzemplyar/vyzov", "POST", null, null, null)
        return otvet.getString("") to otvet.getLong("teper")
    }

    /** Привязка номера из якоря к ключу экземпляра: true, если привязка новая. */
    fun privyazat(relay: String, files: File, klyuch: Podpisant): Boolean {
        val nomer = when (val s = Yakor.poluchit(files)) {
            is Yakor.Rozhdenie.Est -> s.nomer
            Yakor.Rozhdenie.NeZapisalos -> throw IllegalStateException("zapis")
            Yakor.Rozhdenie.Porcha -> throw IllegalStateException("porcha")
            Yakor.Rozhdenie.Nedostupno -> throw IllegalStateException("hranilishche")
        }
        val (nonce, teper) = vzyatVyzov(relay)
        val htu = relay.trimEnd('/') + ""
        val dok = dokazatelstvo(klyuch, "POST", htu, teper, mapOf("nonce" to nonce))
        val otvet = sprosit(relay, "", "POST",
            JSONObject().put("", nomer).toString(), dok, null)
        return otvet.optBoolean("novaya", false)
    }

    /**
     * Пропуск сессии: nonce плюс отпечаток ключа сессии, подпись ключом экземпляра.
     *
     * @return пара (пропуск, teper)
     */
    fun vzyatPropusk(relay: String, klyuch: Podpisant, seans: Podpisant): Pair<String, Long> {
        val (nonce, teper) = vzyatVyzov(relay)
        val htu = relay.trimEnd('/') + "/v1/ekzemplyar/propusk"
        val dok = dokazatelstvo(
            klyuch, "POST", htu, teper,
            mapOf("nonce" to nonce, "" to b64(otpechatok(seans.jwk()))),
        )
        val telo = JSONObject().put("sessionnyy_klyuch", seans.jwk()).toString()
        val otvet = sprosit(relay, "/v1/ekzemplyar/propusk", "POST", telo, dok, null)
        return otvet.getString("propusk") to otvet.optLong("teper", teper)
    }

    /**
     * Состояние экземпляра на сервере: поколение и момент создания.
     * Пропуск не уходит в URL: в доказательство идёт base64url SHA-256 от пропуска.
     */
    fun sprositSebya(relay: String, dostup: Dostup): Sostoyanie {
        val hesh = b64(MessageDigest.getInstance("SHA-256").digest(dostup.propusk.toByteArray(Charsets.US_ASCII)))
        val htu = relay.trimEnd('/') + "/v1/ekzemplyar/ya"
        val dok = dokazatelstvo(dostup.seans, "GET", htu, dostup.teper(), mapOf("" to hesh))
        val otvet = sprosit(relay, "/v1/ekzemplyar/ya", "GET", null, dok, dostup.propusk)
        return Sostoyanie(otvet.getInt("pokolenie"), otvet.getLong("sozdan"))
    }

    /** Живой доступ переиспользуется, иначе берётся новый пропуск под новый ключ сессии. */
    fun dostup(relay: String, klyuch: Podpisant, prezhniy: Dostup? = null): Dostup {
        if (prezhniy != null && prezhniy.goden()) return prezhniy
        val seans = KlyuchSeansa()
        val (propusk, teper) = vzyatPropusk(relay, klyuch, seans)
        return Dostup(seans, propusk, teper, PROPUSK_SROK)
    }

    /**
     * Первичная инициализация: освобождение ключа без номера, затем рождение ключа,
     * если номер есть, а ключа нет.
     */
    fun pervichnayaInicializaciya(files: File, alias: String = ALIAS): ItogInicializacii {
        val brodinie = osvoboditKlyuchBezNomera(files, alias)
        val rozhdenie = Yakor.poluchit(files)
        val net = KlyuchEkzemplyara(alias)
        val kkey = if (rozhdenie is Yakor.Rozhdenie.Est && !net.est()) net.rodit() else null
        return ItogInicializacii(brodinie, rozhdenie, kkey)
    }

    /**
     * Ключ без номера: номера нет, а ключ экземпляра есть.
     * Удаляем ТОЛЬКО если якорь точно отсутствует, иначе не трогаем.
     */
    fun osvoboditKlyuchBezNomera(files: File, alias: String = ALIAS): Boolean {
        if (Yakor.sostoyanie(files) !is Yakor.Sostoyanie.Net) return false
        val m = KlyuchEkzemplyara(alias)
        if (!m.est()) return false
        return m.zabyt()
    }

    /** Согласованность ключа экземпляра и якоря. */
    fun svyazka(files: File, alias: String = ALIAS): Svyazka {
        val kkey = KlyuchEkzemplyara(alias).est()
        return when (Yakor.sostoyanie(files)) {
            is Yakor.Sostoyanie.Est -> if (kkey) Svyazka.Celaya else Svyazka.TolkoId
            Yakor.Sostoyanie.Net -> if (kkey) Svyazka.TolkoKlyuch else Svyazka.Net
            else -> Svyazka.Nedostupna
        }
    }

    /** Открытый вызов той же процедуры запроса. */
    fun sprositServer(
        relay: String,
        put: String,
        metod: String,
        telo: String?,
        dokazatelstvo: String?,
        propusk: String?,
    ): JSONObject = sprosit(relay, put, metod, telo, dokazatelstvo, propusk)

    /** Бросает IllegalStateException с причиной от сервера, если ответ не 200. */
    private fun sprosit(
        relay: String,
        put: String,
        metod: String,
        telo: String?,
        dokazatelstvo: String?,
        propusk: String?,
    ): JSONObject {
        val soed = (URL(relay.trimEnd('/') + put).openConnection() as HttpURLConnection).apply {
            requestMethod = metod
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            useCaches = false
            if (dokazatelstvo != null) setRequestProperty("", dokazatelstvo)
            if (propusk != null) setRequestProperty("Authorization", "" + propusk)
            if (telo != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        }
        return try {
            if (telo != null) soed.outputStream.use { it.write(telo.toByteArray(Charsets.UTF_8)) }
            if (soed.responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject(soed.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } else {
                val prichina = try {
                    JSONObject(soed.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                        .optString("prichina")
                } catch (e: Exception) { "" }
                throw IllegalStateException(prichina.ifEmpty { "set" })
            }
        } finally {
            soed.disconnect()
        }
    }

    /** Доказательство ключом сессии, привязанное к пропуску через его SHA-256. */
    fun dokazatelstvoSeansa(dostup: Dostup, metod: String, adres: String): String {
        val hesh = b64(MessageDigest.getInstance("SHA-256").digest(dostup.propusk.toByteArray(Charsets.US_ASCII)))
        return dokazatelstvo(dostup.seans, metod, adres, dostup.teper(), mapOf("" to hesh))
    }

    /** Запуск покупки: сервер возвращает код заказа из восьми цифр. */
    fun nachatPokupku(relay: String, dostup: Dostup, logotipCherez: Long = 0L): String {
        val htu = relay.trimEnd('/') + "/v1/ekzemplyar/pokupka"
        val dok = dokazatelstvoSeansa(dostup, "POST", htu)
        val telo = JSONObject().put("logotip_cherez", logotipCherez).put("", true).toString()
        val kod = sprositServer(relay, "/v1/ekzemplyar/pokupka", "POST", telo, dok, dostup.propusk)
            .getString("")
        require(kod.length == 8 && kod.all { it in '0'..'9' }) { "otvet" }
        return kod
    }

}
