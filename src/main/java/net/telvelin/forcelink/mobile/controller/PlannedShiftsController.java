/*
 * Shows the user's planned shifts, or planned leave when leaveType is set, loaded from the server
 * and sorted by start. In leave mode a menu command opens a dialog form. Picking a type fetches
 * its balance into the form, and submitting builds a whole-day PlannedShift and sends it. On
 * success the list is reloaded with a new GetPlannedShifts that carries the server's message,
 * which is shown once the rows are in place. On failure the message is shown and the list is left
 * alone.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileShiftType;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.DateField;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.service.rest.model.GenericJSONResult;
import net.telvelin.forcelink.service.rest.model.PlannedShift;
import net.telvelin.forcelink.service.rest.model.PlannedShiftsViewResponse;

/**
 * The user's planned shifts, or with "leaveType" the planned leave, from the server. In leave mode
 * the options menu requests leave: a leave type (its balance shown), the first and last day, notes.
 */
public class PlannedShiftsController extends AbstractListController implements CommandListener {

    private static final String TAG = "PlannedShiftsController";

    /**
     * Set from the "leaveType" extra; it picks the endpoint, the labels and whether the request
     * command exists.
     */
    private boolean leaveType;
    private Command requestLeave;

    @Override
    public void initialize(Bundle savedInstanceState) {
        leaveType = getIntent().getBooleanExtra("leaveType", false);
        blueBlockTitle.setText(getLabel(leaveType ? "leaveTitle" : "title"));
        blueBlockSubtitle.setText(getLabel(leaveType ? "leaveSubtitle" : "subtitle"));
        // The null check keeps a repeated initialize from adding a second request command to the
        // menu.
        if (leaveType && requestLeave == null) {
            requestLeave = new Command(getLabel("requestLeave"), "item", 1);
            addCommand(requestLeave);
        }
        isBackgroundTaskBusy = true;
        loadingAfterPause();
        new GetPlannedShifts(null).execute();
    }

    @Override
    public void onSubmit(int index) {
        // The "no results" placeholder is a plain String, so taps on it do nothing.
        if (!(listObjects.get(index) instanceof Row)) return;
        Row row = (Row) listObjects.get(index);
        // The row's code is the title. Notes are HTML-encoded and appended after a line break only
        // when getType is non-null, that is when the notes are not blank.
        showAlert(row.getDescription() + (row.getType() == null ? "" : "<br>" + TextUtils.htmlEncode(row.shift.notes)), row.getCode());
    }

    @Override
    public void commandAction(Command c) {
        // requestLeave is null outside leave mode, so no command matches there.
        if (c != null && c.equals(requestLeave)) {
            showLeaveRequestForm();
        }
    }

    private void showLeaveRequestForm() {
        final List<MobileShiftType> types = MobileShiftType.getLeaveTypes();
        if (types.isEmpty()) {
            showAlert(getLabel("noLeaveTypes"));
            return;
        }
        Container form = new Container(this);
        // Items are appended in the order of types, so an item's index doubles as an index into
        // types, which the listener and the submit handler rely on.
        final ChoiceGroup<String> type = new ChoiceGroup<>(this, getLabel("leaveType"));
        for (MobileShiftType t : types) {
            type.append(t.getDescription());
        }
        final StringItem balance = new StringItem(this, getLabel("leaveBalance"), "");
        final DateField from = new DateField(this, getLabel("from"), DateField.DATE);
        final DateField to = new DateField(this, getLabel("to"), DateField.DATE);
        final TextField notes = new TextField(this, getLabel("notes"), "", 255, InputType.TYPE_CLASS_TEXT);
        form.append(type);
        form.append(balance);
        form.append(from);
        form.append(to);
        form.append(notes);
        // Each change of selection starts a new balance fetch for the type at that index.
        type.setItemStateListener((item, index) -> new GetLeaveBalance(balance).execute(types.get(index).getId()));
        // The first type's balance is fetched up front, before any selection is made.
        new GetLeaveBalance(balance).execute(types.get(0).getId());

        new AlertDialog.Builder(this).setTitle(getLabel("requestLeave")).setView(form)
                .setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
                    // Missing dates or an end before the start are rejected; a start and end on
                    // the same day are allowed.
                    if (from.getDate() == null || to.getDate() == null || to.getDate().before(from.getDate())) {
                        showAlert(getLabel("invalidDates"));
                        return;
                    }
                    // Math.max turns an index of -1 (no selection) into 0, the first type.
                    MobileShiftType leave = types.get(Math.max(type.getSelectedIndex(), 0));
                    // whole days: the first day from midnight to the end of the last day
                    PlannedShift request = new PlannedShift(leave.getId(), dayStart(from.getDate().getTime(), 0),
                            dayStart(to.getDate().getTime(), 1) - 1, notes.getString());
                    request.description = leave.getDescription();
                    new SubmitLeaveRequest().execute(request);
                })
                .setNegativeButton(Labels.get("Cancel"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Returns local midnight of the given time's day, in the default time zone, moved by addDays.
     * Calendar.add rolls across month and year ends, so the last day of a month plus 1 gives the
     * 1st of the next.
     */
    private static long dayStart(long time, int addDays) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTimeInMillis();
    }

    /** A list row: the shift (or leave) kind, its period and notes. */
    static class Row implements ListDisplayModel {
        final PlannedShift shift;

        Row(PlannedShift shift) {
            this.shift = shift;
        }

        @Override
        public String getCode() {
            // The shift's own description wins when it is not blank. Otherwise the cached type's
            // description is used, and if the type is unknown the shift description is returned as
            // it is, even if blank.
            MobileShiftType type = MobileShiftType.get(shift.shiftTypeId);
            return !MobileStringUtils.isBlank(shift.description) || type == null ? shift.description : type.getDescription();
        }

        @Override
        public String getDescription() {
            return DateUtils.formatDateTime(shift.startDate) + " - " + DateUtils.formatDateTime(shift.endDate);
        }

        @Override
        public String getSortCriteria() {
            // Every row gives the same empty key; the order comes from the sort in
            // GetPlannedShifts.
            return "";
        }

        @Override
        public Object getStatus() {
            return null;
        }

        @Override
        public Object getType() {
            // A non-null value marks a row that has notes, which is what onSubmit checks.
            return MobileStringUtils.isBlank(shift.notes) ? null : shift.notes;
        }
    }

    /** message: shown once the list is loaded (the outcome of a leave request), or null. */
    class GetPlannedShifts extends AsyncTask<Void, Void, PlannedShiftsViewResponse> {
        private final String message;

        GetPlannedShifts(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            loading();
            // The busy flag is set again here because the reload after a leave request starts
            // outside initialize.
            isBackgroundTaskBusy = true;
        }

        @Override
        protected PlannedShiftsViewResponse doInBackground(Void... params) {
            try {
                return leaveType ? applicationManager.getMobileService().getPlannedLeave()
                        : applicationManager.getMobileService().getPlannedShifts();
            } catch (Exception e) {
                // Failures are only logged; the null result that follows brings up the generic
                // alert.
                Log.d(TAG, "getPlannedShifts failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(PlannedShiftsViewResponse result) {
            ready();
            if (result == null) {
                showAlert("Unable to get results from server");
                return;
            }
            // Sorted as a copy, so the response's own list is left unchanged.
            List<PlannedShift> shifts = new ArrayList<>(result.getPlannedShifts());
            // Ascending by start time; Long.compare cannot overflow the way subtracting the two
            // longs could.
            Collections.sort(shifts, (a, b) -> Long.compare(a.startDate, b.startDate));
            List<Object> rows = new ArrayList<>();
            for (PlannedShift shift : shifts) {
                rows.add(new Row(shift));
            }
            if (rows.isEmpty()) {
                // With no shifts, a single placeholder string row stands in for the list.
                rows.add(Labels.get("NO_RESULTS_FOUND"));
            }
            clearAll();
            setListObjects(rows);
            // The request's outcome is shown only after the list is rebuilt, so it appears over
            // the updated rows.
            if (message != null) {
                showAlert(message, getLabel("requestLeave"));
            }
        }
    }

    /**
     * Runs without the loading state and writes only into the dialog's balance item.
     */
    class GetLeaveBalance extends AsyncTask<Long, Void, Double> {
        private final StringItem balance;

        GetLeaveBalance(StringItem balance) {
            this.balance = balance;
        }

        @Override
        protected Double doInBackground(Long... shiftTypeId) {
            try {
                return applicationManager.getMobileService().getLeaveBalance(shiftTypeId[0]);
            } catch (Exception e) {
                Log.d(TAG, "getLeaveBalance failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Double days) {
            // Whole values drop the decimals, so 12.0 shows as "12" and 2.5 as "2.5"; a failed
            // fetch leaves the balance blank.
            balance.setText(days == null ? "" : getLabel("days", new String[]{days % 1 == 0 ? String.valueOf(days.longValue()) : String.valueOf(days)}));
        }
    }

    class SubmitLeaveRequest extends AsyncTask<PlannedShift, Void, GenericJSONResult> {

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected GenericJSONResult doInBackground(PlannedShift... leave) {
            try {
                return applicationManager.getMobileService().submitLeaveRequest(leave[0]);
            } catch (Exception e) {
                Log.d(TAG, "submitLeaveRequest failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(GenericJSONResult result) {
            ready();
            // A null result means the call threw; a result that arrived but failed is handled
            // below.
            if (result == null) {
                showAlert("Unable to send the leave request");
                return;
            }
            // Only success reloads the list; a refusal shows the server's reason under the request
            // title.
            if (result.success) {
                new GetPlannedShifts(result.message).execute();
            } else {
                showAlert(result.message, getLabel("requestLeave"));
            }
        }
    }
}
