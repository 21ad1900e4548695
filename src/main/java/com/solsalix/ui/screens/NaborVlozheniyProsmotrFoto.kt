/*
 * Detects horizontal swipes that switch the shown photo, and builds a decoder source from an
 * attachment's parcel reader. The swipe handler only writes the neighbour's key into the shared
 * state.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solsalix.safe.DecoderSource
import com.solsalix.safe.ParcelReaderSource
import uniffi.solsalix_ffi.ParcelReader

/**
 * Горизонтальный свайп на проходе Initial: дальше [porog] и преимущественно по X —
 * переход на соседнее фото.
 */
internal suspend fun PointerInputScope.detectFotoSwipe(
  porog: Float,
  i: Int,
  foto: List<FotoChata>,
  tekushchiy: MutableState<String?>,
) {
  awaitEachGesture {
    // With requireUnconsumed = false, the gesture is tracked even when a child has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var dx = 0f
    var dy = 0f
    do {
      val e = awaitPointerEvent(PointerEventPass.Initial)
      // If the tracked pointer drops out of the event, the loop ends and the totals gathered so
      // far are judged.
      val ch = e.changes.firstOrNull { it.id == down.id } ?: break
      dx += ch.position.x - ch.previousPosition.x
      dy += ch.position.y - ch.previousPosition.y
    } while (ch.pressed)
    // With porog 50, dx -80 and dy 30, both 80 > 50 and 80 > 60 hold, so a left swipe goes to i +
    // 1.
    if (kotlin.math.abs(dx) > porog && kotlin.math.abs(dx) > 2 * kotlin.math.abs(dy)) {
      // At the first or last photo, getOrNull gives null and the current photo stays.
      val sosed = foto.getOrNull(if (dx < 0) i + 1 else i - 1)
      if (sosed != null) tekushchiy.value = sosed.key
    }
  }
}

/**
 * Источник декодера для фото: читатель посылки по id вложения.
 */
internal suspend fun readFotoSource(chitat: suspend (ByteArray) -> ParcelReader, foto: FotoChata): DecoderSource {
  val attachmentId = foto.att.attachmentId
  val reader = chitat(attachmentId)
  return ParcelReaderSource(reader)
}
