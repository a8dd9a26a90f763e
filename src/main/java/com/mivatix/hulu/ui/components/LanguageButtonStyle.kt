/*
 * Groups a language button's paddings, gap, corner radius, icon size and text style; flagSize is a
 * TextUnit, while the other sizes are Dp.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

internal data class LanguageButtonStyle(
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val gap: Dp,
    val cornerRadius: Dp,
    val flagSize: TextUnit,
    val iconSize: Dp,
    val textStyle: TextStyle
)
