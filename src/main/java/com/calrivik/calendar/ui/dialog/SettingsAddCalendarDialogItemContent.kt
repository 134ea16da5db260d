/*
 * Draws one round color swatch per list index, and tapping a swatch makes it the current choice by
 * writing its color into shared state that every swatch reads to decide its border.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

/**
 * Holds the candidate colors as ARGB ints and the shared selection, and serves as the per-index
 * item content of a lazy list.
 */
class SettingsAddCalendarDialogItemContent(val items: List<Int>, val newColor: MutableIntState) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                val c = items[index]
                // Selection is plain int equality, so duplicate colors in items highlight
                // together.
                val selected = newColor.intValue == c

                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(c), shape = RectangleShape)
                        .border(
                            width = if (selected) 3.dp else 1.dp,
                            color = if (selected) Color.Black else Color.Black.copy(alpha = 0.12f),
                            shape = CircleShape
                        )
                        .clickable { newColor.intValue = c }
                )
            }

}
