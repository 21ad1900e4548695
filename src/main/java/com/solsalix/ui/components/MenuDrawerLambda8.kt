package com.solsalix.ui.components

import androidx.compose.runtime.Composer
import com.solsalix.Brand

/**
 * Holds the drawer's captured callbacks, flags and numbers so the content can be passed on as a
 * composable lambda. The constructor order must match menuDrawerContent's parameters, because
 * swapping two values of the same type still compiles.
 */
class MenuDrawerLambda8(
    private val action0: () -> Any?,
    private val brand: Brand,
    private val action1: () -> Any?,
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val action2: () -> Any?,
    private val flag2: Boolean,
    private val action3: () -> Any?,
    private val action4: () -> Any?,
    private val action5: () -> Any?,
    private val action6: () -> Any?,
    private val action7: (Any?) -> Any?,
    private val action8: () -> Any?,
    private val action9: () -> Any?,
    private val action10: () -> Any?,
    private val action11: () -> Any?,
    private val action12: () -> Any?,
    private val action13: () -> Any?,
    private val action14: () -> Any?,
    private val flag3: Boolean,
    private val number0: Int,
    private val number1: Int,
    private val number2: Int,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val flag6: Boolean,
    private val flag7: Boolean,
    private val flag8: Boolean,
    private val flag9: Boolean,
    private val flag10: Boolean,
    private val flag11: Boolean,
    private val number3: Int,
    private val number4: Int,
    private val number5: Int,
    private val number6: Int,
    private val number7: Int,
) : (Composer, Int) -> Any? {
    /**
     * Forwards every captured value in constructor order, followed by the Composer and the int it
     * was invoked with.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = menuDrawerContent(action0, brand, action1, flag0, flag1, action2, flag2, action3, action4, action5, action6, action7, action8, action9, action10, action11, action12, action13, action14, flag3, number0, number1, number2, flag4, flag5, flag6, flag7, flag8, flag9, flag10, flag11, number3, number4, number5, number6, number7, p1, p2)
}
