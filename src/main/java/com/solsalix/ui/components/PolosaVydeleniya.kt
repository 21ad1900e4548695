/*
 * Implements Compose's TextToolbar as a floating Android ActionMode. showMenu stores the selection
 * rect and the copy and select-all callbacks, then starts a mode or refreshes the running one. The
 * mode's callback builds the menu from whichever callbacks are set, reports the stored rect as the
 * content area, and routes item clicks. The share item runs copy, then passes the text of the
 * clipboard's first item to otdat. Both hide and the mode's destroy callback clear mode and
 * status, so the next showMenu starts a fresh mode.
 */
package com.solsalix.ui.components

import android.content.ClipboardManager
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * Наш TextToolbar выделения текста — нативное меню ActionMode.
 */
internal class PolosaVydeleniya(
    private val view: View,
    private val kopirovat: String,
    private val podelitsya: String,
    private val vybratVsyo: String,
    private val otdat: (String) -> Unit,
    private val redaktirovat: String? = null,
    private val onRedaktirovat: (() -> Unit)? = null,
) : TextToolbar {

    /**
     * Set only while a floating mode is running; showMenu uses it to choose between starting a
     * mode and refreshing one.
     */
    private var mode: ActionMode? = null
    private var onCopy: (() -> Unit)? = null
    private var onSelectAll: (() -> Unit)? = null
    private var oblast: Rect = Rect.Zero

    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set

    private val callback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(m: ActionMode, menu: Menu): Boolean {
            zapolnit(menu); return true
        }
        override fun onPrepareActionMode(m: ActionMode, menu: Menu): Boolean {
            // The menu still holds the items added in onCreateActionMode, so without clear each
            // invalidate would add them again.
            menu.clear(); zapolnit(menu); return true
        }
        override fun onActionItemClicked(m: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                KOPIROVAT -> onCopy?.invoke()
                PODELITSYA -> {
                    // «Скопировать» кладёт выделение в буфер — берём его оттуда и шлём наружу.
                    onCopy?.invoke()
                    val cb = view.context.getSystemService(ClipboardManager::class.java)
                    val text = cb?.primaryClip?.getItemAt(0)?.coerceToText(view.context)?.toString()
                    if (!text.isNullOrEmpty()) otdat(text)
                }
                VYBRAT_VSYO -> {
                    // Меню остаётся открытым после «Выбрать всё».
                    onSelectAll?.invoke()
                    return true
                }
                REDAKTIROVAT -> onRedaktirovat?.invoke()
            }
            // Every item except select-all closes the menu, and so does any unknown id.
            m.finish(); return true
        }
        override fun onDestroyActionMode(m: ActionMode) {
            mode = null; status = TextToolbarStatus.Hidden
        }
        override fun onGetContentRect(m: ActionMode, v: View, outRect: android.graphics.Rect) {
            // The Compose rect's float edges are truncated to whole pixels for the platform rect.
            outRect.set(oblast.left.toInt(), oblast.top.toInt(), oblast.right.toInt(), oblast.bottom.toInt())
        }
    }

    /**
     * Copy and share appear only together and only when a copy callback exists; the edit item
     * needs both its label and its handler.
     */
    private fun zapolnit(menu: Menu) {
        if (onCopy != null) {
            menu.add(0, KOPIROVAT, 0, kopirovat)
            menu.add(0, PODELITSYA, 1, podelitsya)
        }
        if (onSelectAll != null) menu.add(0, VYBRAT_VSYO, 2, vybratVsyo)
        if (redaktirovat != null && onRedaktirovat != null) menu.add(0, REDAKTIROVAT, 3, redaktirovat)
    }

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        oblast = rect
        onCopy = onCopyRequested
        onSelectAll = onSelectAllRequested
        val m = mode
        if (m == null) {
            mode = view.startActionMode(callback, ActionMode.TYPE_FLOATING)
        } else {
            // invalidate re-runs onPrepareActionMode with the new callbacks, and
            // invalidateContentRect moves the menu to the new rect.
            m.invalidate()
            m.invalidateContentRect()
        }
        status = TextToolbarStatus.Shown
    }

    override fun hide() {
        mode?.finish()
        mode = null
        status = TextToolbarStatus.Hidden
    }

    private companion object {
        const val KOPIROVAT = 1
        const val PODELITSYA = 2
        const val VYBRAT_VSYO = 3
        const val REDAKTIROVAT = 4
    }
}
