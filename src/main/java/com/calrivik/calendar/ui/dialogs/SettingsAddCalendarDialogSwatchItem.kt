/*
 * Draws each palette entry as a 40dp circular swatch, which gets a thick primary-colored ring when
 * its color matches the shared selection. Tapping a swatch stores its color in that state, and the
 * change recomposes the swatches so the ring moves.
 */
package com.calrivik.calendar.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

internal fun SettingsAddCalendarDialogSwatchItem(
    colors: List<Int>,
    newColor: MutableIntState,
): @Composable (LazyItemScope.(Int) -> Unit) = { index ->
    val c = colors[index]
    val selected = newColor.intValue == c
    Box(
        Modifier.padding(6.dp).size(40.dp).clip(CircleShape)
            .background(Color(c), RectangleShape)
            .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.outlineVariant, CircleShape)
            .clickable(onClick = remember(c) { SettingsAddCalendarSelectAction(c, newColor) })
    )
}
