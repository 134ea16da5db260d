/*
 * Writes a keyed String result into the timezone state, exactly as LambdaTimezoneResultCollector
 * does; the string is not checked as a zone id here.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class TimezoneResultCollector(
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
