/*
 * Wraps a 32-byte device secret with an AES-256-GCM key kept in the Android Keystore, and recovers
 * it later. Each key's alias is built from a 16-byte safe id and a 16-byte binding, both in hex.
 * create makes the key and returns an envelope, and unwrap decrypts that envelope with the same
 * alias and AAD. The retire methods delete keys under a safe's alias prefix in bounded batches.
 * The AAD must match a fixed layout built from the safe id and generation.
 */
package com.solsalix.safe

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SafeDeviceKeys {
    /**
     * Returns a 60-byte envelope: the 12-byte IV the cipher chose, then 48 bytes of ciphertext,
     * which is the 32-byte secret plus a 16-byte GCM tag.
     */
    @Synchronized
    fun create(safe: ByteArray, generation: Long, binding: ByteArray, deviceSecret: ByteArray, aad: ByteArray): ByteArray {
        require(deviceSecret.size == 32)
        validateAad(safe, generation, binding, aad)
        val alias = alias(safe, binding)
        // Refuses to replace an existing key, so an envelope already made for this safe and
        // binding stays decryptable.
        check(!store().containsAlias(alias))
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build(),
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey())
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(deviceSecret)
        check(cipher.iv.size == 12 && ciphertext.size == 48)
        return cipher.iv + ciphertext
    }

    /**
     * Reads the IV from the first 12 bytes and decrypts bytes 12 through 59 with a 128-bit tag; a
     * wrong key, wrong AAD or altered envelope makes doFinal throw.
     */
    @Synchronized
    fun unwrap(safe: ByteArray, generation: Long, binding: ByteArray, envelope: ByteArray, aad: ByteArray): ByteArray {
        require(envelope.size == 60)
        validateAad(safe, generation, binding, aad)
        val key = store().getKey(alias(safe, binding), null) as? SecretKey
            ?: throw IllegalStateException("Safe device binding unavailable")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, envelope, 0, 12))
        cipher.updateAAD(aad)
        return cipher.doFinal(envelope, 12, 48).also {
            if (it.size != 32) {
                // Wipes the recovered bytes before failing, so a wrong-length secret is not handed
                // back.
                it.fill(0)
                error("Invalid Safe device envelope")
            }
        }
    }

    /**
     * Deletes this safe's key aliases other than the selected one, which must exist. It returns
     * false after 512 deletions so the caller can run it again, and throws once more than 4096
     * aliases are listed.
     */
    @Synchronized
    fun retireUnselected(safe: ByteArray, selectedBinding: ByteArray): Boolean {
        val selected = alias(safe, selectedBinding)
        val prefix = "$ALIAS_PREFIX${safe.hex()}-"
        val store = store()
        check(store.containsAlias(selected))
        var scanned = 0;
        var deleted = 0
        for (value in store.aliases()) {
            check(++scanned <= 4096)
            if (value == selected || !value.startsWith(prefix)) continue
            val binding = value.removePrefix(prefix)
            // Only 32 lowercase hex characters, the form alias() gives a 16-byte binding, count as
            // a binding; other aliases with this prefix are kept.
            if (binding.length != 32 || binding.any { it !in "0123456789abcdef" }) continue
            store.deleteEntry(value)
            check(!store.containsAlias(value))
            if (++deleted == 512) return false
        }
        return true
    }

    /**
     * Same batching as retireUnselected, but the selected binding is deleted too.
     */
    @Synchronized
    fun retireAll(safe: ByteArray): Boolean {
        require(safe.size == 16)
        val prefix = "$ALIAS_PREFIX${safe.hex()}-"
        val store = store()
        var scanned = 0;
        var deleted = 0
        for (alias in store.aliases()) {
            check(++scanned <= 4096)
            if (!alias.startsWith(prefix)) continue
            val binding = alias.removePrefix(prefix)
            if (binding.length != 32 || binding.any { it !in "0123456789abcdef" }) continue
            store.deleteEntry(alias)
            check(!store.containsAlias(alias))
            if (++deleted == 512) return false
        }
        return true
    }

    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun alias(safe: ByteArray, binding: ByteArray): String {
        require(safe.size == 16 && binding.size == 16)
        return "$ALIAS_PREFIX${safe.hex()}-${binding.hex()}"
    }

    /**
     * Lowercase with two digits per byte, so 16 bytes give 32 characters.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    /**
     * Accepts aad only if it equals these 66 bytes: the 23-byte ASCII header, the short 1, the
     * byte 8, the 16-byte safe id, the 8-byte generation and 16 zero bytes. A zero generation is
     * rejected.
     */
    private fun validateAad(safe: ByteArray, generation: Long, binding: ByteArray, aad: ByteArray) {
        require(safe.size == 16 && binding.size == 16 && generation != 0L)
        val expected = ByteBuffer.allocate(66)
            .put(header)
            .putShort(1)
            .put(8)
            .put(safe)
            .putLong(generation)
            .put(ByteArray(16))
            .array()
        require(aad.contentEquals(expected))
    }

    private companion object {
        const val ALIAS_PREFIX = "solsalix-safe-"
        val header = "EMAPKA/SAFE/ENVELOPE/v1".toByteArray(Charsets.US_ASCII)
    }
}
