// Stand-in for the device's "AndroidKeyStore" JCA provider (KeyStore, KeyGenerator, KeyPairGenerator),
// which Robolectric does not have: keys made from a KeyGenParameterSpec are kept by alias in this
// process's memory (the launcher keeps them in its data folder, as a phone keeps them across
// restarts); ciphers and signatures then run on the JDK's own providers. The launcher and the
// tests install it, as a phone has it from the start.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
    init {
        putService(Svc(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(Svc(this, "KeyGenerator", "AES") { AesGenerator() })
        putService(Svc(this, "KeyPairGenerator", "EC") { EcGenerator() })
    }

    private class Svc(p: Provider, type: String, algorithm: String, val make: () -> Any) :
        Service(p, type, algorithm, "androidkeystore.$type.$algorithm", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** A public key as a certificate, so that `getCertificate(alias).publicKey` works. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Gives the encoded public key, not a certificate; Android's AndroidKeyStore returns a
         * real self-signed X.509 certificate for a generated pair, whose encoding and verify both
         * work.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyPair -> e.private
            else -> e as Key?
        }
        // Entries need no password on a phone either.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val e = entries[alias]) {
                is KeyPair -> KeyStore.PrivateKeyEntry(e.private, arrayOf(KeyCertificate(e.public)))
                is SecretKey -> KeyStore.SecretKeyEntry(e)
                else -> null
            }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { KeyCertificate(it.public) }
        /**
         * The date is the time of the call here, unlike Android, which returns the date the entry
         * was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is PrivateKey) KeyPair(chain!![0].publicKey, key) else key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * Certificate entries are refused here, while Android's AndroidKeyStore can store a
         * trusted certificate under an alias.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            val bits = if (s.keySize > 0) s.keySize else 256
            // The key material is held as a plain SecretKeySpec in this process's memory, so
            // getEncoded returns the raw bytes; on Android, keystore keys are not exportable and
            // getEncoded gives null.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[s.keystoreAlias] = key
            return key
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec)
            val pair = KeyPairGenerator.getInstance("EC", "SunEC").run {
                initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            entries[s.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** alias -> SecretKey, or KeyPair for an EC key. */
        private val entries = ConcurrentHashMap<String, Any>()

        /** Registers the provider once per class loader (a Robolectric sandbox has its own). */
        @JvmStatic
        fun install() {
            synchronized(Security::class.java) {
                val present = Security.getProvider(NAME)
                if (present != null && present.javaClass.classLoader === AndroidKeyStoreProvider::class.java.classLoader) return
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }

        /** Reads back the keys that [save] wrote to [file], if any. */
        @JvmStatic
        fun load(file: File) {
            @Suppress("UNCHECKED_CAST")
            if (file.isFile) ObjectInputStream(file.inputStream()).use { entries.putAll(it.readObject() as Map<String, Any>) }
        }

        @JvmStatic
        fun save(file: File) = ObjectOutputStream(file.outputStream()).use { it.writeObject(HashMap(entries)) }
    }
}
