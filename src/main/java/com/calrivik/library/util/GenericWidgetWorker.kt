/*
 * Background worker that refreshes all placed instances of the widget class named in its input
 * data, and reports the outcome to WorkManager.
 */
package com.calrivik.library.util

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.calrivik.calendar.glance.CalendarGlanceWidget

class GenericWidgetWorker(private val context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // If the class name key is absent, the work ends as failed at once.
        val className = inputData.getString("widget_class_name") ?: return Result.failure()

        return try {
            // Reflectively instantiate the widget class (e.g., CalendarGlanceWidget)
            val clazz = Class.forName(className)
            // Needs a no-arg constructor; an unknown class, a missing constructor or a type that
            // does not cast throws and is returned as failure below.
            val widget = clazz.getDeclaredConstructor().newInstance() as CalendarGlanceWidget

            widget.updateAll(context)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
