/*
 * Starts the app under Robolectric as the phone would: the stand-in calendar provider with the
 * phone's one local calendar, MainActivity launched (ImportActivity on the file given as
 * -Dstart.ics), the calendar permissions granted when the app asks, and a PNG of the screen in
 * target/screenshots. With -Dstart.widget=true it places the widget and draws it instead.
 * Not a test: the README's start command runs it alone.
 */
package start

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetHostView
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrivik.calendar.ImportActivity
import com.calrivik.calendar.MainActivity
import com.calrivik.calendar.glance.CalendarGlanceWidget
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CalendarProvider

/**
 * NATIVE graphics mode makes Canvas drawing and Compose capture produce real pixels, so the PNGs
 * show what was drawn; the qualifiers fix a 411 by 891 dp screen at xxhdpi (3 px per dp), so the
 * app screenshot comes out about 1233 by 2673 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    /**
     * The empty rule launches nothing itself: ActivityScenario below starts the activity, and the
     * rule only waits for idle and finds the root to capture. The get: target puts the annotation
     * on the getter, where JUnit looks for rules.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun start() {
        // This has to run before the insert below and before any activity starts, since both reach
        // the calendar authority through the content resolver.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        // The calendar must have VISIBLE 1, because the instances query joins only visible
        // calendars. toInt turns the Long hex literal into the signed ARGB Int that the column
        // holds.
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, "Phone")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone")
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3F51B5.toInt())
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.VISIBLE, 1)
        })
        // toBoolean gives true only for "true" in any case, so a missing property gives false.
        // This branch returns without launching any activity.
        if (System.getProperty("start.widget").toBoolean()) {
            // compose is a suspend call, so runBlocking waits for the RemoteViews built for a 300
            // by 400 dp widget.
            val remoteViews = runBlocking { CalendarGlanceWidget().compose(app, size = DpSize(300.dp, 400.dp)) }
            val host = AppWidgetHostView(app)
            host.addView(remoteViews.apply(app, host))
            // The host is measured, laid out and drawn into the same 1000 by 1000 px box (about
            // 333 dp at xxhdpi), so the bitmap has room for all of the host.
            val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
            host.measure(spec, spec)
            host.layout(0, 0, 1000, 1000)
            val bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
            host.draw(Canvas(bitmap))
            save(bitmap, "widget.png")
            return
        }
        // With no property this is "", which selects MainActivity and the name app.png.
        val ics = System.getProperty("start.ics").orEmpty()
        val intent = if (ics.isEmpty()) Intent(app, MainActivity::class.java)
            else Intent(Intent.ACTION_VIEW, Uri.fromFile(File(ics).absoluteFile), app, ImportActivity::class.java)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission ?: return@onActivity
                // The grant comes before the callback, so permission checks made inside
                // onRequestPermissionsResult already see the permissions granted. The zero-filled
                // array reports PERMISSION_GRANTED (0) for each one.
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            // A second wait lets the UI recompose after the grant before the capture.
            compose.waitForIdle()
            save(compose.onRoot().captureToImage().asAndroidBitmap(), if (ics.isEmpty()) "app.png" else "import.png")
        }
    }

    private fun save(bitmap: Bitmap, name: String) {
        // -Dscreenshot.dir overrides the folder, and a relative one resolves against the working
        // directory.
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality 100 has no effect. use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
