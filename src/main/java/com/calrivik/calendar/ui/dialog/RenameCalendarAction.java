/*
 * Renames one calendar in the Android calendar provider using the text held in a Compose mutable
 * state. It then reloads all calendars and republishes the calendar list and an id-to-visibility
 * map on the view model's state flows. Finally it refreshes widgets and pops the back stack to
 * close the dialog. The state is read when invoke runs, so the latest typed text is used.
 */
package com.calrivik.calendar.ui.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.compose.runtime.MutableState;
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

public final class RenameCalendarAction implements Function0 {
    public final ContactViewModel model;
    public final long mid;
    public final NavBackStack stack;
    public final MutableState state;

    public RenameCalendarAction(ContactViewModel contactViewModel, long mid, NavBackStack navBackStack, MutableState mutableState) {
        this.model = contactViewModel;
        this.mid = mid;
        this.stack = navBackStack;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        String value = (String) this.state.getValue();
        ContactViewModel contactViewModel = this.model;
        Context application = contactViewModel.application;
        ContentValues values = new ContentValues();
        // The display name and the name column both receive the same text.
        values.put("calendar_displayName", value);
        values.put("name", value);
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Unlike the delete action there is no catch here. If update throws, the refresh, the
        // widget update and the pop are all skipped, and the exception reaches the caller.
        application.getContentResolver().update(uri, values, "_id = ?", new String[]{String.valueOf(this.mid)});
        ArrayList allCalendars = RRuleKt.getAllCalendars(application);
        StateFlowImpl calendars = contactViewModel._calendars;
        calendars.updateState(null, allCalendars);
        StateFlowImpl calendarVisibility = contactViewModel._calendarVisibility;
        // The map is sized as in the delete path: at least 16, otherwise count / 0.75 + 1. For
        // example, 24 calendars give 33.
        int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(allCalendars, 10));
        int capacity = mapCapacity < 16 ? 16 : mapCapacity;
        Map visibility = new LinkedHashMap<>(capacity);
        int size = allCalendars.size();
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
