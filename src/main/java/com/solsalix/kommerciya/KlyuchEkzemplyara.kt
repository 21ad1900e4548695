/*
 * Keeps a P-256 signing key in Android Keystore under one alias and creates it on first read of
 * the public key. Reading otkrytyy returns the key from the stored certificate, or generates a
 * pair under the alias. podpisat loads the private key by alias and turns the DER signature into
 * raw r||s through vJose, so the key must already exist, made by otkrytyy or rodit. est, rodit and
 * zabyt check, create and delete the entry, and return false on any exception.
 */
package com.solsalix.kommerciya

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Личностный ключ экземпляра в Android Keystore.
 *
 * @property alias Алиас в Android Keystore.
 */
public class KlyuchEkzemplyara(
    private val alias: String = "solsalix-brand-lichnost"
) : KlyuchP256() {

    /**
     * Each access opens and loads the keystore again; load(null) must run before the store can be
     * used.
     */
    private val hranilishche: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override val otkrytyy: ECPublicKey
        get() {
            val sertifikat = hranilishche.getCertificate(alias)
            (sertifikat?.publicKey as? ECPublicKey)?.let { return it }

            // Reached when there is no certificate or its key is not EC; the pair is saved under
            // the alias, so the next read finds it.
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            val parametry = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            generator.initialize(parametry)
            return generator.generateKeyPair().public as ECPublicKey
        }

    override fun podpisat(dannye: ByteArray): ByteArray {
        // A missing key throws IllegalStateException from error.
        val ključ = hranilishche.getKey(alias, null) as? PrivateKey
            ?: error("нет ключа экземпляра")
        val signatura = Signature.getInstance("SHA256withECDSA")
        signatura.initSign(ključ)
        signatura.update(dannye)
        return vJose(signatura.sign())
    }

    /** `true`, если ключ есть в хранилище. */
    public fun est(): Boolean = try {
        hranilishche.containsAlias(alias)
    } catch (e: Exception) {
        false
    }

    /** Рождает ключ (если нет) и возвращает `true`, если он есть в хранилище. */
    public fun rodit(): Boolean = try {
        // The value is unused; reading it creates the key if needed.
        otkrytyy
        est()
    } catch (e: Exception) {
        false
    }

    /** Стирает ключ; вернёт `true`, если ключа больше нет. */
    public fun zabyt(): Boolean = try {
        hranilishche.deleteEntry(alias)
        // Success is judged by checking the alias again.
        !est()
    } catch (e: Exception) {
        false
    }
}
