/*
 * Click action that stores one fixed color in the shared selection state, so that swatch becomes
 * selected.
 */
package com.calrivik.calendar.ui.dialogs

import androidx.compose.runtime.MutableIntState

internal class SettingsAddCalendarSelectAction(
    val color: Int,
    val newColor: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        newColor.intValue = color
    }
}
