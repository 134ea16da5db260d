/*
 * Connects CalendarGlanceWidget to the platform's app widget broadcasts through
 * GlanceAppWidgetReceiver.
 */
package com.calrivik.calendar.glance

import androidx.glance.appwidget.GlanceAppWidgetReceiver

class CalendarGlanceWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: CalendarGlanceWidget = CalendarGlanceWidget()
}
