package com.solsalix.kommerciya

import android.content.Context
import java.security.MessageDigest

class DerzhatelPropuska(private val relay: String, kontekst: Context) {
    private val files by lazy { kontekst.applicationContext.filesDir }
    private var tekushchiy: Dostup? = null
    private val zamok = Any()

    /**
     * Выдаёт свежий пропуск, передавая серверу текущий. Если экземпляр ещё
     * не привязан, сначала привязывает его и запрашивает пропуск заново.
     */
    fun dostup(): Dostup = synchronized(zamok) {
        val propusk = tekushchiy
        // Cleared before the request, so if it throws, the old pass is dropped and the next call
        // starts without one.
        tekushchiy = null

        val ekzemplyar = KlyuchEkzemplyara()
        val novyy = try {
            Ekzemplyar.dostup(relay, ekzemplyar, propusk)
        } catch (e: IllegalStateException) {
            // Only this exact message triggers binding; any other failure propagates unchanged.
            if (e.message != NE_PRIVYAZAN) throw e
            Ekzemplyar.privyazat(relay, files, ekzemplyar)
            // The retry sends no previous pass.
            Ekzemplyar.dostup(relay, ekzemplyar)
        }
        tekushchiy = novyy
        novyy
    }

    /**
     * Заголовки для обращения `metod` к `adres`: пропуск DPoP и
     * доказательство, привязанное к нему через хеш `ath`.
     */
    fun zagolovki(metod: String, adres: String): ZagolovkiObrashcheniya {
        val d = dostup()
        // Binds the proof to this exact pass string.
        val ath = Ekzemplyar.b64(
            MessageDigest.getInstance("SHA-256").digest(d.propusk.toByteArray(Charsets.US_ASCII))
        )
        return ZagolovkiObrashcheniya(
            "DPoP ${d.propusk}",
            Ekzemplyar.dokazatelstvo(d.seans, metod, adres, d.teper(), mapOf("ath" to ath)),
        )
    }

    companion object {
        private const val NE_PRIVYAZAN = "ne_privyazan"
    }
}
