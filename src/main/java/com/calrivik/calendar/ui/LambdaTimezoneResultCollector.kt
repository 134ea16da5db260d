/*
 * Copies a keyed String result into the timezone state and ignores other keys and other value
 * types; collectTimezoneResult uses this collector.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class LambdaTimezoneResultCollector(
    private val key: String,
    private val timezone: MutableState<String>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        if (resultKey == key && resultValue is String) {
            timezone.value = resultValue
        }
    }
}
