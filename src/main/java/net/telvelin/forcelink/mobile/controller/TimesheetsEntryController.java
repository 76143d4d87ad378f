/*
 * Shows the entries of the timesheet passed in the intent, fetched from the server by the
 * GetTimesheetEntries AsyncTask each time initialize runs. The task sorts the entries by start
 * time, keeps them in entries, and shows each as a Row. A placeholder label is shown when there
 * are none. A tapped row, or the add command with a new entry, opens TimesheetEntryFormController
 * with the timesheet and the entry under "newEntry". A new entry's times come from the last
 * fetched entries.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.service.rest.model.Timesheet;
import net.telvelin.forcelink.service.rest.model.TimesheetEntriesViewResponse;
import net.telvelin.forcelink.service.rest.model.TimesheetEntry;

/**
 * The entries (activities) of the timesheet passed as "timesheet", from the server. An entry is
 * edited, and a new one added (options menu), in TimesheetEntryFormController; the list is fetched
 * again on return.
 */
public class TimesheetsEntryController extends AbstractListController implements CommandListener {

    private static final String TAG = "TimesheetsEntryControll";

    private Timesheet timesheet;
    private Command addEntry;
    /**
     * Holds the last fetched entries, sorted by start. newEntry reads them to place a new activity
     * after today's last one.
     */
    private final List<TimesheetEntry> entries = new ArrayList<>();

    @Override
    public void initialize(Bundle savedInstanceState) {
        timesheet = (Timesheet) getIntent().getSerializableExtra("timesheet");
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle", new String[]{timesheet.getCode(), timesheet.getDescription(), (String) timesheet.getStatus()}));
        // The guard stops the add command being added again when initialize runs more than once.
        if (addEntry == null) {
            addEntry = new Command(getLabel("addEntry"), "item", 1);
            addCommand(addEntry);
        }
        isBackgroundTaskBusy = true;
        loadingAfterPause();
        new GetTimesheetEntries().execute();
    }

    @Override
    public void onSubmit(int index) {
        // The placeholder "no results" row is a String, not a Row, so tapping it does nothing.
        if (listObjects.get(index) instanceof Row) {
            editEntry(((Row) listObjects.get(index)).entry);
        }
    }

    @Override
    public void commandAction(Command c) {
        // Any command other than addEntry, including null, is ignored.
        if (c != null && c.equals(addEntry)) {
            editEntry(newEntry());
        }
    }

    private void editEntry(TimesheetEntry entry) {
        Intent intent = new Intent(this, TimesheetEntryFormController.class);
        intent.putExtra("timesheet", timesheet);
        intent.putExtra("newEntry", entry);
        startActivity(intent);
    }

    /**
     * The form keeps the start it is given: the new activity starts where today's last one ended,
     * else now; it ends now (rounded down to the half hour, as the form does), not before the start.
     */
    private TimesheetEntry newEntry() {
        Calendar now = Calendar.getInstance();
        // Rounds down to the half hour: 10:47 becomes 10:30 and 10:12 becomes 10:00.
        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) < 30 ? 0 : 30);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long start = now.getTimeInMillis();
        // Starts at 0, so with no entries it is never on today's date and the start stays at the
        // rounded now.
        long lastEnd = 0;
        for (TimesheetEntry e : entries) {
            lastEnd = Math.max(lastEnd, e.endDate);
        }
        // Example: entries ending at 08:00 and 09:30 today, now 10:47, give a start of 09:30. A
        // latest end after the rounded now, or on an earlier day, leaves the start at the rounded
        // now.
        if (lastEnd < start && sameDay(lastEnd, start)) {
            start = lastEnd;
        }
        TimesheetEntry entry = new TimesheetEntry();
        entry.setTimesheetId(timesheet.getId());
        entry.setStartDate(start);
        // The start is never after the rounded now, so the end is that rounded time.
        entry.setEndDate(Math.max(start, now.getTimeInMillis()));
        return entry;
    }

    private static boolean sameDay(long a, long b) {
        // Compares calendar days by formatting both times as yyyyMMdd in the default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(a).equals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(b));
    }

    /** A list row: the activity, its times and notes. */
    static class Row implements ListDisplayModel {
        final TimesheetEntry entry;

        Row(TimesheetEntry entry) {
            this.entry = entry;
        }

        @Override
        public String getCode() {
            MobileReferenceList type = MobileReferenceList.get(entry.getActivityTypeId());
            // The code column shows the entry's own description. When that is blank and the
            // activity type is known, it shows the type's description instead.
            return !MobileStringUtils.isBlank(entry.description) || type == null ? entry.description : type.getDescription();
        }

        @Override
        public String getDescription() {
            // An entry ending on its start day shows only the end time, e.g. "… - 17:00";
            // otherwise the full end date and time are shown.
            return DateUtils.formatDateTime(entry.getStartDate()) + " - " + (sameDay(entry.getStartDate(), entry.endDate)
                    ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(entry.endDate) : DateUtils.formatDateTime(entry.endDate));
        }

        @Override
        public String getSortCriteria() {
            return "";
        }

        @Override
        public Object getStatus() {
            // Blank notes give a null status, so no status text is shown.
            return MobileStringUtils.isBlank(entry.getNotes()) ? null : entry.getNotes();
        }

        @Override
        public Object getType() {
            MobileReferenceList type = MobileReferenceList.get(entry.getActivityTypeId());
            return type == null ? null : type.getDescription();
        }
    }

    class GetTimesheetEntries extends AsyncTask<Void, Void, TimesheetEntriesViewResponse> {

        @Override
        protected void onPreExecute() {
            loading();
            isBackgroundTaskBusy = true;
        }

        @Override
        protected TimesheetEntriesViewResponse doInBackground(Void... params) {
            try {
                // Any failure is logged and becomes null. onPostExecute then shows an alert and
                // leaves the current list and entries untouched.
                return applicationManager.getMobileService().getTimesheetEntries(timesheet.getId());
            } catch (Exception e) {
                Log.d(TAG, "getTimesheetEntries failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(TimesheetEntriesViewResponse result) {
            ready();
            if (result == null) {
                showAlert("Unable to get results from server");
                return;
            }
            // Replaces the held entries in place, so newEntry always sees the latest fetch.
            entries.clear();
            entries.addAll(result.getTimesheetEntries());
            // Sorts by start time, ascending, so the list reads in time order.
            Collections.sort(entries, (a, b) -> Long.compare(a.getStartDate(), b.getStartDate()));
            List<Object> rows = new ArrayList<>();
            for (TimesheetEntry entry : entries) {
                rows.add(new Row(entry));
            }
            // An empty result still shows one row, the "no results" label.
            if (rows.isEmpty()) {
                rows.add(Labels.get("NO_RESULTS_FOUND"));
            }
            // Old rows are cleared first, so a refetch does not add to the previous list.
            clearAll();
            setListObjects(rows);
        }
    }
}
