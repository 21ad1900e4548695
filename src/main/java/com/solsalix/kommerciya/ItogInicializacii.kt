package com.solsalix.kommerciya

/**
 * Итог инициализации экземпляра.
 *
 * @property klyuchPrezhnegoSnyat Был ли снят ключ прежнего экземпляра.
 * @property yakor Якорь рождения экземпляра.
 * @property klyuchRozhdyon Был ли ключ экземпляра рождён; `null`, если неизвестно.
 */
data class ItogInicializacii(
    val klyuchPrezhnegoSnyat: Boolean,
    val yakor: Yakor.Rozhdenie,
    val klyuchRozhdyon: Boolean?
)
