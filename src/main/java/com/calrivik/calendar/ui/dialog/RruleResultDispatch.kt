package com.calrivik.calendar.ui.dialog

import com.calrivik.calendar.vutil.NavResultRegistry

/**
 * Sends the chosen recurrence rule back to the caller under [resultKey].
 */
suspend fun dispatchRruleResult(
    resultRegistry: NavResultRegistry,
    resultKey: String,
    newRrule: Any?,
) {
    // Passes newRrule as given, including null, under the caller's key.
    resultRegistry.dispatchResult(resultKey, newRrule)
}
