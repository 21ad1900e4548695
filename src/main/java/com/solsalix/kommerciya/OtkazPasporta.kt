package com.solsalix.kommerciya

/**
 * Отказ паспорта.
 *
 * @property kod Код отказа.
 */
public class OtkazPasporta(public val kod: String) : IllegalStateException(kod)
