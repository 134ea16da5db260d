/*
 * Deletes one calendar row from the Android calendar provider when run as a click callback. It
 * then reloads every calendar and republishes two things through the view model's state flows: the
 * calendar list and a map from id to visibility. After refreshing app widgets it pops the
 * navigation back stack to close the dialog. The refresh and the pop run even if the delete
 * throws.
 */
package com.calrivik.calendar.ui.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.navigation3.runtime.NavBackStack;

import com.calrivik.calendar.Calendar;
import com.calrivik.calendar.ContactViewModel;
import com.calrivik.calendar.RRuleKt;
import com.calrivik.library.util.NavigationKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.StateFlowImpl;

public final class DeleteCalendarAction implements Function0 {
    public final ContactViewModel model;
    /**
     * Row id of the calendar to delete, matched against the provider's _id column.
     */
    public final long mid;
    public final NavBackStack stack;

    public DeleteCalendarAction(ContactViewModel contactViewModel, long mid, NavBackStack navBackStack) {
        this.model = contactViewModel;
        this.mid = mid;
        this.stack = navBackStack;
    }

    @Override
    public final Object invoke() {
        String[] selectionArgs = new String[1];
        long calendarId = this.mid;
        ContactViewModel contactViewModel = this.model;
        Context application = contactViewModel.application;
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        try {
            ContentResolver contentResolver = application.getContentResolver();
            selectionArgs[0] = String.valueOf(calendarId);
            // The id is bound through the ? placeholder, so only the row with that _id is matched.
            contentResolver.delete(uri, "_id = ?", selectionArgs);
        } catch (Exception e) {
            // a failed delete still refreshes the calendar list below
        }
        ArrayList allCalendars = RRuleKt.getAllCalendars(application);
        StateFlowImpl calendars = contactViewModel._calendars;
        calendars.updateState(null, allCalendars);
        StateFlowImpl calendarVisibility = contactViewModel._calendarVisibility;
        // Capacity comes from the calendar count using Kotlin's load-factor sizing and is never
        // below 16. For example, 30 calendars give (int)(30 / 0.75 + 1) = 41, while 5 calendars
        // give 7, which is raised to 16.
        int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(allCalendars, 10));
        int capacity = mapCapacity < 16 ? 16 : mapCapacity;
        Map visibility = new LinkedHashMap<>(capacity);
        int size = allCalendars.size();
        // Entries keep the provider list's order; if an id repeats, the visibility of its last
        // entry wins.
        for (int index = 0; index < size; index++) {
            Calendar calendar = (Calendar) allCalendars.get(index);
            visibility.put(calendar.id, calendar.visible);
        }
        calendarVisibility.updateState(null, visibility);
        contactViewModel.updateWidgets();
        NavigationKt.pop(this.stack);
        return Unit.INSTANCE;
    }
}
