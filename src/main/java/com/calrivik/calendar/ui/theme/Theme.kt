/*
 * Provides the app's Material colour scheme, light or dark according to the system setting, and
 * the Glance theme that the home-screen widget draws with.
 */
package com.calrivik.calendar.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.glance.GlanceTheme

@Composable
fun CalendarTheme(content: @Composable () -> Unit) {
    // Uses Material's default light and dark schemes. The choice is made on every recomposition,
    // so switching the system theme restyles the app.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)
}

/**
 * The widget's theme: Glance's own colours, which follow the system's day and night.
 */
@Composable
fun CalendarThemeGlance(context: Context, content: @Composable () -> Unit) {
    GlanceTheme(content = content)
}
