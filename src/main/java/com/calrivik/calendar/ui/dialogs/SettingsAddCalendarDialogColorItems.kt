/*
 * Adds one swatch per color to a lazy list, and all of the swatches share one selected-color
 * state.
 */
package com.calrivik.calendar.ui.dialogs

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState

internal class SettingsAddCalendarDialogColorItems(
    val colors: List<Int>,
    val newColor: MutableIntState,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Colors double as item keys, so the list must not repeat a color.
        scope.items(colors.size, key = { colors[it] }, itemContent = SettingsAddCalendarDialogSwatchItem(colors, newColor))
    }
}
