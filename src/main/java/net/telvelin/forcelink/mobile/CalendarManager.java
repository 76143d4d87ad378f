/*
 * Mirrors work docs into the device calendar by diffing against this app's own events.
 * syncWorkToCalendar checks permissions, asks findCalendar for a target calendar, then loads every
 * event already tagged with this app's package into a map keyed by its link. Each doc with a start
 * time is matched against that map: an unchanged event is left alone, a changed one is updated,
 * and a missing one is inserted. Matched entries are taken out of the map, so whatever is left at
 * the end is deleted. locationText supplies the location text that is both written and compared.
 */
package net.telvelin.forcelink.mobile;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import net.telvelin.forcelink.mobile.model.MobileAddress;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Keeps the user's open work docs in the device calendar. Each doc with a planned start (or else an
 * ETA) becomes an event in the first writable calendar, marked with this app's package and a
 * forcelink://workdoc/&lt;type&gt;/&lt;id&gt; link; events of docs no longer open are removed. Runs after
 * each completed download; without the calendar permissions or a calendar provider it does nothing.
 */
public class CalendarManager {
    private static final String TAG = "CalendarManager";
    /**
     * One hour, used as the end time when the ETC is not after the start.
     */
    private static final long DEFAULT_DURATION_MS = 60 * 60 * 1000L;
    /**
     * The column order matters: the cursor loop reads these by index, 0 to 5, and stores them in
     * that order.
     */
    private static final String[] EVENT_PROJECTION = {CalendarContract.Events._ID, CalendarContract.Events.CUSTOM_APP_URI,
            CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_LOCATION};

    public void syncWorkToCalendar() {
        Context context = ApplicationManager.getInstance().getContext();
        // Both permissions are needed, because the sync first queries events and then inserts,
        // updates or deletes them.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "no calendar permission");
            return;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            long calendarId = findCalendar(resolver);
            if (calendarId < 0) {
                Log.d(TAG, "no writable calendar");
                return;
            }
            // Events written before, by link: {id, title, start, end, location}.
            Map<String, Object[]> existing = new HashMap<>();
            // Only events tagged with this app's package and not marked deleted are loaded, so
            // updates and deletes only ever reach ids taken from this query.
            try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                    CalendarContract.Events.CUSTOM_APP_PACKAGE + "=? AND " + CalendarContract.Events.DELETED + "=0", new String[]{context.getPackageName()}, null)) {
                // With a null cursor the sync returns before writing anything.
                if (c == null) return;
                while (c.moveToNext()) {
                    // If two rows share a link, the row read later overwrites the earlier map
                    // entry.
                    existing.put(c.getString(1), new Object[]{c.getLong(0), c.getString(2), c.getLong(3), c.getLong(4), c.getString(5)});
                }
            }
            int written = 0;
            // The loop index is also the type number in the link, so reordering modelClassName
            // changes every link and makes old events look stale.
            for (int docType = 0; docType < MobileWorkDoc.modelClassName.length; docType++) {
                for (MobileWorkDoc doc : MobileWorkDoc.getWorkDocs(docType)) {
                    // Example: planned start 0 and ETA 5000 give start 5000. If both are 0 the doc
                    // is skipped, so its old event stays in the map and is deleted at the end.
                    long start = doc.getPlannedStartDate() > 0 ? doc.getPlannedStartDate() : doc.getEtaLong();
                    if (start <= 0) continue;
                    // Example: start 5000 with ETC 4000 gives end 5000 + 3600000 = 3605000.
                    long end = doc.getEtcLong() > start ? doc.getEtcLong() : start + DEFAULT_DURATION_MS;
                    String link = "forcelink://workdoc/" + docType + "/" + doc.getId();
                    String title = doc.getLongTitle() + " " + doc.getCode();
                    String location = locationText(doc.getAddress());
                    // Removing rather than getting the entry is what leaves only stale events in
                    // the map.
                    Object[] event = existing.remove(link);
                    // When title, start, end and location all match, the doc counts as unchanged
                    // and is neither written nor counted. The Long casts rely on the map entries
                    // being built from getLong.
                    if (event != null && Objects.equals(event[1], title) && (Long) event[2] == start
                            && (Long) event[3] == end && Objects.equals(event[4], location)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.TITLE, title);
                    values.put(CalendarContract.Events.DESCRIPTION, doc.getDescription());
                    values.put(CalendarContract.Events.EVENT_LOCATION, location);
                    values.put(CalendarContract.Events.DTSTART, start);
                    values.put(CalendarContract.Events.DTEND, end);
                    // An update changes only these five fields. Calendar, time zone, package and
                    // link stay as they were inserted.
                    if (event != null) {
                        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, (Long) event[0]), values, null, null);
                    } else {
                        // The calendar provider needs a calendar id and an event time zone when an
                        // event is inserted.
                        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                        values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
                        values.put(CalendarContract.Events.CUSTOM_APP_URI, link);
                        resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                    }
                    // Counts both inserts and updates.
                    written++;
                }
            }
            // Left over are events whose doc was not returned this time or had no start time.
            for (Object[] gone : existing.values()) {
                resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, (Long) gone[0]), null, null);
            }
            // After the deletes, the map size is the number of events removed.
            Log.d(TAG, "calendar synced: " + written + " written, " + existing.size() + " removed");
        } catch (RuntimeException e) {
            // A missing or refusing calendar provider must not stop the sync's post-tasks.
            Log.d(TAG, "syncWorkToCalendar failed", e);
        }
    }

    // The primary writable calendar, else the first writable one, else -1.
    private long findCalendar(ContentResolver resolver) {
        long found = -1;
        // An access level of contributor or above means the calendar can be written. No sort order
        // is given, so "first" means the order the provider returns.
        try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            if (c == null) return -1;
            while (c.moveToNext()) {
                // A primary calendar ends the search at once. Otherwise the first writable id is
                // kept, so rows 7 (not primary) then 9 (primary) give 9, and 7 alone gives 7.
                if (c.getInt(1) == 1) return c.getLong(0);
                if (found < 0) found = c.getLong(0);
            }
        }
        return found;
    }

    /**
     * A non-blank description wins and is returned untrimmed. Otherwise the non-blank fields are
     * trimmed and joined, so [" 12 Main Rd", null, "", "Town "] gives "12 Main Rd, Town".
     */
    private static String locationText(MobileAddress address) {
        if (address == null) return null;
        if (address.getDescription() != null && !address.getDescription().trim().isEmpty()) return address.getDescription();
        StringBuilder sb = new StringBuilder();
        if (address.getAddressFields() != null) {
            for (String field : address.getAddressFields()) {
                if (field != null && !field.trim().isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(field.trim());
            }
        }
        // Returns null, not an empty string, when no field had text.
        return sb.length() > 0 ? sb.toString() : null;
    }
}
