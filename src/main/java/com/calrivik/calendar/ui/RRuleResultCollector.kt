/*
 * Stores a keyed RRule result in rruleObj. A result with another key, or a value of any other
 * type, leaves the state untouched.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import com.calrivik.calendar.RRule
import kotlinx.coroutines.flow.FlowCollector

class RRuleResultCollector(
    private val key: String,
    private val rruleObj: MutableState<RRule>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        if (resultKey == key && resultValue is RRule) {
            rruleObj.value = resultValue
        }
    }
}
