/*
 * Helpers around Navigation 3: a typed back stack, resetting and popping it, a result channel from
 * dialogs to the screens beneath them, and the NavDisplay that joins them. MainNavigation creates
 * a single NavResultRegistry and provides it through LocalNavResultRegistry. A dialog's
 * dispatchResult and a screen's ResultEffect therefore meet only when both are composed inside it.
 * Results are matched by string key and filtered by type on arrival. The flow has no replay, so a
 * result reaches only the collectors that are active when it is emitted.
 */
package com.calrivik.calendar.vutil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.scene.DialogSceneStrategy
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * A back stack that survives configuration changes; its keys must be @Serializable.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : NavKey> rememberNavBackStack(vararg elements: T): NavBackStack<T> =
    androidx.navigation3.runtime.rememberNavBackStack(*elements) as NavBackStack<T>

/**
 * Clearing first means the stack ends up exactly as passed, for example reset(Home) leaves only
 * Home. Passing nothing leaves it empty.
 */
fun <T : NavKey> NavBackStack<T>.reset(vararg elements: T) {
    clear()
    addAll(elements)
}

/**
 * Removes the top entry; it is called both as backStack.pop() and as pop(backStack).
 */
val pop: NavBackStack<*>.() -> Unit = { removeLastOrNull() }

/**
 * Carries results from a dialog to the screens below it, as (key, value) pairs.
 */
class NavResultRegistry {
    /**
     * With replay 0, emit discards a value when nothing is collecting. The 16 extra slots let emit
     * return without suspending while up to 16 pairs wait for a slow collector.
     */
    private val _results = MutableSharedFlow<Pair<String, Any?>>(extraBufferCapacity = 16)
    val results: SharedFlow<Pair<String, Any?>> = _results

    suspend fun dispatchResult(key: String, value: Any?) {
        _results.emit(key to value)
    }
}

/**
 * The default is used only where no MainNavigation provides a registry, and results sent to it
 * never reach screens under one.
 */
val LocalNavResultRegistry = staticCompositionLocalOf { NavResultRegistry() }

/**
 * Calls onResult with each result dispatched under key that is a T.
 */
@Composable
inline fun <reified T> ResultEffect(key: String, crossinline onResult: (T) -> Unit) {
    val registry = LocalNavResultRegistry.current
    // Only registry and key restart the collector. onResult is not a key, so the collector keeps
    // the callback it started with.
    LaunchedEffect(registry, key) {
        // Under a matching key, a value of another type is skipped without notice. A null value
        // passes the is T check only when T is nullable.
        registry.results.collect { (resultKey, value) -> if (resultKey == key && value is T) onResult(value) }
    }
}

/**
 * Shows the back stack's top entry, with entries whose metadata is DialogSceneStrategy.dialog()
 * as dialogs over the entry below. Back pops, and everything shown shares one NavResultRegistry.
 */
@Composable
fun <T : NavKey> MainNavigation(backStack: NavBackStack<T>, builder: EntryProviderScope<T>.() -> Unit) {
    // remember keeps one registry for as long as MainNavigation stays composed, so results survive
    // recomposition but are shared by every entry it shows.
    val registry = remember { NavResultRegistry() }
    CompositionLocalProvider(LocalNavResultRegistry provides registry) {
        NavDisplay(
            backStack = backStack,
            onBack = { backStack.pop() },
            sceneStrategies = listOf(DialogSceneStrategy()),
            entryProvider = entryProvider(builder = builder),
        )
    }
}
