package com.solsalix.kommerciya

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import uniffi.solsalix_ffi.PurchaseDoorHandle
import uniffi.solsalix_ffi.PurchaseDoorStatus

/**
 * The purchases door: a PIN-protected store of the buyer's own purchases —
 * service, date, amount, seats and the passwords that came with them.
 */
class Pokupki(private val context: Context) {

    // The door handle, opened once. Its secret is kept in the "device" file,
    // sealed with the keystore key and bound to the phone's anchor.
    private val gate: PurchaseDoorHandle by lazy {
        val nomer = checkNotNull(Yakor.nomer(context.filesDir))
        val vault = File(context.filesDir, DIRECTORY).apply {
            check(isDirectory || mkdir())
        }
        val file = File(vault, "device")
        val ikh = Pasport.klyuch(KEY)
        // Associated data: a fixed label plus the anchor's fingerprint.
        val svyaz = "solsalix purchase door v1\u0000".toByteArray() + Pasport.otpechatokYakorya(nomer)
        val shifr = Cipher.getInstance("AES/GCM/NoPadding")
        val kord = if (file.isFile) {
            // 12-byte IV, 32-byte secret and 16-byte tag.
            check(file.length() == 60L)
            val zapis = file.readBytes()
            // The tag is 128 bits and the IV is the first 12 bytes. A different key or anchor
            // makes doFinal throw, and the lazy value stays unset, so the next access tries again.
            shifr.init(Cipher.DECRYPT_MODE, ikh, GCMParameterSpec(128, zapis, 0, 12))
            shifr.updateAAD(svyaz)
            shifr.doFinal(zapis, 12, zapis.size - 12)
        } else {
            // A fresh secret is made only when no "control" file is present; otherwise opening
            // fails rather than pair a new secret with an existing door.
            check(!File(vault, "control").exists())
            ByteArray(32).also { SecureRandom().nextBytes(it) }
            .also {
                // No IV is given, so the cipher picks one. It is stored ahead of the ciphertext
                // and tag, giving the 60-byte layout read above.
                shifr.init(Cipher.ENCRYPT_MODE, ikh); shifr.updateAAD(svyaz)
                Yakor.zapisatNadyozhno(file, shifr.iv + shifr.doFinal(it))
            }
        }
        // The plain secret is wiped whether or not the handle is built.
        try { PurchaseDoorHandle(vault.absolutePath, nomer, kord) } finally { kord.fill(0) }
    }

    fun status(): PurchaseDoorStatus = gate.status()
    /** Unlocks with the PIN, or — when a confirmation is given — creates the door with it. */
    fun enter(pin: String, confirm: String?): Boolean =
        if (confirm == null) gate.unlock(pin)
        else { gate.create(pin, confirm); true }
    fun close() = gate.lock()
    fun isOpen(): Boolean = gate.isOpen()

    class Password(val number: Int, val state: String, val code: String?)
    class Purchase(val service: String, val date: Long, val cents: Long?,
                   val paid: Int, val capacity: Int, val capacityUsed: Boolean,
                   val passwords: List<Password>)

    /** Reads the purchases from the passport record; only while the door is open. */
    fun view(): List<Purchase> {
        check(isOpen())
        val nomer = checkNotNull(Yakor.nomer(context.filesDir))
        val passport = checkNotNull(Pasport.prochitat(context.filesDir, nomer))
        val pokupki = passport.telo?.optJSONArray("pokupki") ?: JSONArray()
        val rezultat = mutableListOf<Purchase>()
        for (index in 0 until pokupki.length()) {
            // Entries that are not objects are skipped.
            val pokupka = pokupki.optJSONObject(index) ?: continue
            val paroli = pokupka.optJSONArray("paroli") ?: JSONArray()
            val paroliRezultat = mutableListOf<Password>()
            for (parolid in 0 until paroli.length()) {
                val olgotovo = paroli.optJSONObject(parolid) ?: continue
                val sostoyaniye = olgotovo.optString("sostoyanie")
                paroliRezultat += Password(
                    olgotovo.optInt("nomer"), sostoyaniye,
                    if (sostoyaniye == "deystvitelen" && !olgotovo.isNull("kod")) olgotovo.optString("kod") else null)
            }
            rezultat += Purchase(
                pokupka.optString("usluga"), pokupka.optLong("oplachena"),
                if (pokupka.isNull("itog_centov")) null else pokupka.optLong("itog_centov"),
                pokupka.optInt("mest_kupleno"),
                pokupka.optInt("dopolnitelnye_mesta",
                    (pokupka.optInt("vmestimost_gruppy") - 10).coerceAtLeast(0)),
                pokupka.optBoolean("zakreplena_za_gruppoy"), paroliRezultat,
            )
        }
        // Checked again so that a door locked during the read throws instead of returning data.
        check(isOpen())
        return rezultat
    }

    companion object {
        private const val PREFS = "purchases_ui"
        const val DIRECTORY = "brand-purchase-door"
        const val KEY = "solsalix-brand-purchase-door"

        // Whether the purchases entry has been shown on this phone.
        fun shown(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("shown", false)
        fun setShown(context: Context, shown: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("shown", shown).apply()
        }
    }
}
