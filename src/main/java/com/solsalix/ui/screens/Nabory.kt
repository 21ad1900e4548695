package com.solsalix.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Один живой короб вложений на текущий чат и состояние пересылки.
 * [dlya] даёт новый короб при входе в другой диалог.
 */
internal object Nabory {
  /** Текущий короб; [NaborChata.key] — ключ чата. */
  private var tekushchiy: NaborChata? = null

  /** Текущая пересылка; null — нет. */
  var peresylka: Peresylka? by mutableStateOf(null)

  /**
   * Короб для чата [key]: прежний, если ключ совпадает, иначе новый.
   */
  fun dlya(key: String): NaborChata {
    // Only one box lives at a time, so entering another chat drops the previous box with its
    // items.
    tekushchiy?.takeIf { it.key == key }?.let { return it }
    val c = NaborChata(key)
    tekushchiy = c
    return c
  }

  /**
   * Возвращает вложения в короб чата по порядку, пропуская дубликаты и не превышая 10,
   * и раскрывает оверлей, если короб не пуст.
   */
  fun vernut(key: String, items: List<NaborItem>) {
    val c = dlya(key)
    // Items go straight into the list, so otkaz is never raised for items dropped past 10.
    items.forEach { i ->
      if (!c.has(i.id) && c.items.size < 10) c.items.add(i)
    }
    c.overlay = c.items.isNotEmpty()
  }
}
