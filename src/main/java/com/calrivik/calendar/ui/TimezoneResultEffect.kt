package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import com.calrivik.calendar.vutil.NavResultRegistry

suspend fun NavResultRegistry.collectTimezoneResult(
    key: String,
    timezone: MutableState<String>,
) {
    // Suspends until the results stream ends or the coroutine is cancelled, and forwards each
    // matching String to timezone.
    results.collect(LambdaTimezoneResultCollector(key, timezone))
}
