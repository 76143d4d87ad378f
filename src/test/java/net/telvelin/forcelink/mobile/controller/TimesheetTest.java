/*
 * Drives the timesheet screens as a logged-in user would and then checks what the server holds.
 * timesheet() logs in, syncs and opens one timesheet's activity list by its code. A test then
 * opens the entry form, picks an activity type through choose(), fills in the notes, and save()
 * clicks the button and waits for the form to close. serverEntry() reads the stored activity back
 * from the server by its notes, so each test gives its activity notes of its own.
 */
package net.telvelin.forcelink.mobile.controller;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.service.rest.model.Timesheet;
import net.telvelin.forcelink.service.rest.model.TimesheetEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Timesheets, reached from the availability screen: a timesheet's activities, a new one and an edited one.
@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {

    @Before
    public void freshDownload() throws Exception {
        // Runs before each test, ahead of the login and sync that every test does through
        // timesheet().
        TestSupport.forgetEarlierDownloads();
    }

    // The new activity starts where the form puts it and ends at the picked time, rounded down to the half hour.
    @Test
    public void newActivityIsSavedOnTheTimesheet() throws Exception {
        TimesheetsEntryController entries = timesheet("TS-CUR");
        shadowOf(entries).clickMenuItem(0); // add activity
        TestSupport.idle();
        TimesheetEntryFormController form = TestSupport.next(entries);
        // The form opened from the add item holds a new entry, with id 0.
        assertEquals(0, form.timesheetEntry.getId());
        long start = form.timesheetEntry.getStartDate();
        choose(form, "Administration");
        // The expected end is the start with only its minute set to 30, the same time the picker
        // is given. For example, a start at 09:10 gives an expected end of 09:30 on the same day.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        TimePicker endPicker = form.findViewById(R.id.timePickerEnd);
        endPicker.setHour(end.get(Calendar.HOUR_OF_DAY));
        endPicker.setMinute(30);
        end.set(Calendar.MINUTE, 30);
        ((EditText) form.findViewById(R.id.editText_new_entry_notes_input)).setText("Paperwork");
        save(form);

        // Read back from the server, not from the form. 1123 is the type id the test expects for
        // Administration.
        TimesheetEntry saved = serverEntry(1, "Paperwork");
        assertEquals(1123, saved.getActivityTypeId());
        assertEquals("Administration", saved.description);
        assertEquals(start, saved.getStartDate());
        assertEquals(end.getTimeInMillis(), saved.endDate);
    }

    @Test
    public void editedActivityTakesTheNewTypeAndKeepsItsTimes() throws Exception {
        TimesheetsEntryController entries = timesheet("TS-CUR");
        TimesheetEntry travel = null;
        // Finds the Travel row by its description, keeps its entry for the comparisons below and
        // opens it. Items that are not Row objects are skipped by the instanceof check.
        for (int i = 0; i < entries.getListObjects().size(); i++) {
            Object row = entries.getListObjects().get(i);
            if (row instanceof TimesheetsEntryController.Row && "Travel to Main St".equals(((TimesheetsEntryController.Row) row).entry.description)) {
                travel = ((TimesheetsEntryController.Row) row).entry;
                entries.onSubmit(i);
            }
        }
        TimesheetEntryFormController form = TestSupport.next(entries);
        // The form opens with the entry's current type already selected.
        assertEquals("Travel", ((Spinner) form.findViewById(R.id.activityType)).getSelectedItem());
        choose(form, "Labour");
        ((EditText) form.findViewById(R.id.editText_new_entry_notes_input)).setText("Stopped for fuel");
        save(form);

        TimesheetEntry saved = serverEntry(1, "Stopped for fuel");
        // An unchanged id shows that the entry was updated rather than added. Its start and end
        // must match the originals, while the type changes to the id the test expects for Labour.
        assertEquals(travel.getId(), saved.getId());
        assertEquals(1121, saved.getActivityTypeId());
        assertEquals(travel.getStartDate(), saved.getStartDate());
        assertEquals(travel.endDate, saved.endDate);
    }

    // The timesheets from the availability screen's menu, then the activities of one of them.
    private static TimesheetsEntryController timesheet(String code) throws Exception {
        TimesheetsController sheets = open(open(TestSupport.loginAndSync("field", "field123"), "availability"), "timesheets");
        // Waits until the first row is a Timesheet, because the loop below casts every row to one.
        TestSupport.waitFor(() -> !sheets.getListObjects().isEmpty() && sheets.getListObjects().get(0) instanceof Timesheet);
        for (int i = 0; i < sheets.getListObjects().size(); i++) {
            if (code.equals(((Timesheet) sheets.getListObjects().get(i)).getCode())) {
                sheets.onSubmit(i);
                TimesheetsEntryController entries = TestSupport.next(sheets);
                // Waits for the first activity row before the caller reads the list.
                TestSupport.waitFor(() -> entries.getListObjects().get(0) instanceof TimesheetsEntryController.Row);
                return entries;
            }
        }
        // Putting the screen's text in the message shows which codes were listed when the wanted
        // one is absent.
        throw new AssertionError(code + " is not listed: " + TestSupport.screenText(sheets));
    }

    private static void choose(TimesheetEntryFormController form, String activity) {
        Spinner spinner = form.findViewById(R.id.activityType);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with the label by equals. idle() after the selection lets the
            // form react to the change before the caller goes on.
            if (activity.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                TestSupport.idle();
                return;
            }
        }
        fail(activity + " is not offered");
    }

    private static void save(TimesheetEntryFormController form) throws Exception {
        form.findViewById(R.id.new_timesheet_entry_button).performClick();
        // Waits for the form to finish, so that the caller's server read comes after the submit.
        TestSupport.waitFor(form::isFinishing);
    }

    private static TimesheetEntry serverEntry(long timesheetId, String notes) throws Exception {
        for (TimesheetEntry e : ApplicationManager.getInstance().getMobileService().getTimesheetEntries(timesheetId).getTimesheetEntries()) {
            // The first entry whose notes match is returned.
            if (notes.equals(e.getNotes())) return e;
        }
        throw new AssertionError("the server holds no activity with notes " + notes);
    }
}
