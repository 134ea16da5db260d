/*
 * Fills a lazy list with one item per color, each drawn by the swatch content and sharing one
 * selection state.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState

class SettingsAddCalendarDialogItemsLambda(val items: List<Int>, val newColor: MutableIntState) :
    (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
                scope.items(
                    items.size, itemContent = SettingsAddCalendarDialogItemContent(items, newColor)
                )
            }

}
