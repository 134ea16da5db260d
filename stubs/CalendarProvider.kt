/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. Calendars and events live in an in-memory SQLite database; the instances URI
 * (instances/when/<begin>/<end>) answers every occurrence of the visible calendars' events in that
 * range, repeating events expanded from RRULE and DURATION by lib-recur. Register it with
 * Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY).
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract
import java.util.TimeZone
import kotlin.time.Duration
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.recur.RecurrenceRule

class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteOpenHelper
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "events", EVENTS)
        addURI(CalendarContract.AUTHORITY, "events/#", EVENTS)
        addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
    }

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, " +
                    "name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, " +
                    "visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER, ownerAccount TEXT)")
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, " +
                    "description TEXT, eventLocation TEXT, eventColor INTEGER, dtstart INTEGER, dtend INTEGER, duration TEXT, " +
                    "allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, rrule TEXT)")
            }

            override fun onUpgrade(d: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    private fun table(uri: Uri) = when (matcher.match(uri)) {
        CALENDARS -> "calendars"
        EVENTS -> "events"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /**
     * The selection, narrowed to the row whose id ends the URI.
     */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return (if (selection == null) "_id = ?" else "($selection) AND _id = ?") to (args.orEmpty().toList() + id.toString()).toTypedArray()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Only the table schema is checked here. The real provider rejects an event that lacks
        // dtstart, an event time zone, or one of dtend and duration.
        val id = db.writableDatabase.insertOrThrow(table(uri), null, values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.writableDatabase.update(table(uri), values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        val table = table(uri)
        val d = db.writableDatabase
        // A deleted calendar takes its events with it
        if (table == "calendars") d.delete("events", "calendar_id IN (SELECT _id FROM calendars WHERE ${where ?: "1"})", args)
        return d.delete(table, where, args)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // For instances, this stub ignores selection, selectionArgs and sortOrder and always sorts
        // rows by begin. The real provider applies all three.
        if (matcher.match(uri) == INSTANCES) return instances(uri, projection!!)
        val (where, args) = where(uri, selection, selectionArgs)
        return db.readableDatabase.query(table(uri), projection, where, args, null, null, sortOrder)
    }

    /**
     * Each occurrence overlapping [begin, end), sorted by its begin.
     */
    private fun instances(uri: Uri, projection: Array<out String>): Cursor {
        val (begin, end) = uri.pathSegments.takeLast(2).map { it.toLong() }
        val rows = mutableListOf<Map<String, Any?>>()
        db.readableDatabase.rawQuery(
            "SELECT e._id, e.title, coalesce(e.eventColor, c.calendar_color), e.dtstart, e.dtend, e.duration, e.allDay, " +
                "e.eventTimezone, e.rrule FROM events e JOIN calendars c ON c._id = e.calendar_id WHERE c.visible = 1", null
        ).use { c ->
            while (c.moveToNext()) {
                val start = c.getLong(3)
                val length = if (c.isNull(4)) Duration.parseIsoString(c.getString(5)).inWholeMilliseconds else c.getLong(4) - start
                val allDay = c.getInt(6) == 1
                val zone = TimeZone.getTimeZone(if (allDay) "UTC" else c.getString(7) ?: "UTC")
                // A single event is its own one occurrence
                val starts = c.getString(8)?.let { text ->
                    val rule = RecurrenceRule(text, RecurrenceRule.RfcMode.RFC2445_LAX)
                    // A date as UNTIL includes that whole day of the event's zone
                    rule.until?.takeIf { it.isFloating }?.let { rule.until = DateTime(zone, it.year, it.month, it.dayOfMonth, 23, 59, 59) }
                    val occurrences = rule.iterator(DateTime(zone, start))
                    generateSequence { if (occurrences.hasNext()) occurrences.nextMillis() else null }
                } ?: sequenceOf(start)
                starts.takeWhile { it < end }.forEachIndexed { index, occurrence ->
                    // An event with no length still counts at its own instant
                    if (occurrence + maxOf(length, 1) > begin) rows += mapOf(
                        CalendarContract.Instances._ID to c.getLong(0) * 100_000 + index,
                        CalendarContract.Instances.EVENT_ID to c.getLong(0),
                        CalendarContract.Instances.TITLE to c.getString(1),
                        CalendarContract.Instances.DISPLAY_COLOR to c.getInt(2),
                        CalendarContract.Instances.BEGIN to occurrence,
                        CalendarContract.Instances.END to occurrence + length,
                        CalendarContract.Instances.ALL_DAY to c.getInt(6),
                    )
                }
            }
        }
        // Any projected column besides the seven filled in above comes back null, unlike the real
        // provider.
        return MatrixCursor(projection).apply {
            rows.sortedBy { it[CalendarContract.Instances.BEGIN] as Long }.forEach { row -> addRow(projection.map { row[it] }) }
        }
    }

    /**
     * This stub answers null for every URI. The real provider gives MIME types for its calendars,
     * events and instances URIs.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        const val CALENDARS = 1
        const val EVENTS = 2
        const val INSTANCES = 3
    }
}
