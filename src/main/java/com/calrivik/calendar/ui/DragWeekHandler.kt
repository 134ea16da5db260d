/*
 * Turns horizontal swipes into whole-week steps. Drag deltas accumulate in dragTotal. When the
 * gesture ends, the total decides the step applied to weekOffset and is reset to zero, and a
 * cancelled gesture also resets it without any step.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragWeekHandler(
    private val dragTotal: MutableState<Float>,
    private val weekOffset: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit =
        detectHorizontalDragGestures(
            // A swipe of at least 100px moves one week forward (left) or back (right)
            onDragEnd = {
                if (dragTotal.value <= -100f) weekOffset.value++
                else if (dragTotal.value >= 100f) weekOffset.value--
                dragTotal.value = 0f
            },
            onDragCancel = { dragTotal.value = 0f },
            onHorizontalDrag = { change, dragAmount ->
                dragTotal.value += dragAmount
                change.consume()
            }
        )
}
