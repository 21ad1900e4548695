/*
 * Makes a fresh P-256 pair in memory for each instance and signs with it. The DER signature is
 * turned into raw 64-byte r||s by vJose.
 */
package com.solsalix.kommerciya

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Ключ сеанса: неперсистентный EC P-256, живёт в памяти процесса.
 *
 * @property para Держит пару в процессе.
 */
public class KlyuchSeansa : KlyuchP256() {

    /**
     * Made once at construction, so jwk and podpisat on one instance use the same pair.
     */
    private val para: KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    override val otkrytyy: ECPublicKey
        get() = para.public as ECPublicKey

    override fun podpisat(dannye: ByteArray): ByteArray {
        val signatura = Signature.getInstance("SHA256withECDSA")
        signatura.initSign(para.private)
        signatura.update(dannye)
        return vJose(signatura.sign())
    }
}
