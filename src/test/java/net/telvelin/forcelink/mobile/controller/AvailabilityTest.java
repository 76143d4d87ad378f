/*
 * Robolectric tests that drive the availability screen the way a field user would, by tapping menu
 * entries by name and picking dialog rows by text, and then check the MobileUser record the test
 * server received. Each test starts from availability(onShift), which logs in and syncs, denies
 * location, puts the user on or off shift with no vehicle and opens the screen from the main menu.
 * A test waits for the screen to start its next activity before reading the server record.
 * refuseLocation, tap, pick and open are static and reused by other tests.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileShiftType;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.DateField;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.mobile.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static net.telvelin.forcelink.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Availability of the field user: starting a shift (default times, with a vehicle), ending it, planned
// shifts and leave.
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {

    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), used to move a time to the next day or to date
     * leave some days ahead.
     */
    private static final long DAY = 86400000L;

    /**
     * Runs before each test, so every test logs in and syncs its data again.
     */
    @Before
    public void freshDownload() throws Exception {
        TestSupport.forgetEarlierDownloads();
    }

    @Test
    public void defaultTimesStartAShiftInTheChosenOrgUnit() throws Exception {
        // Off shift, the screen reads "Not available" and offers exactly these five entries, in
        // this order.
        AvailabilityController av = availability(false);
        assertTrue(TestSupport.screenText(av), TestSupport.screenText(av).contains("Not available"));
        assertEquals(List.of("defaultTimes", "customTime", "viewPlannedShifts", "viewPlannedLeave", "timesheets"), names(av));

        tap(av, "defaultTimes");
        pick("Springfield depot"); // two org units: the shift's unit is asked first
        pick("Day shift");
        // With location refused, the shift starts without tracking.
        refuseLocation(av);
        // The screen starts the main menu once the shift is set, and only then is the server
        // record read.
        TestSupport.waitFor(() -> shadowOf(av).peekNextStartedActivity() != null);
        assertEquals(MainMenuController.class.getName(), shadowOf(av).getNextStartedActivity().getComponent().getClassName());

        // Expected end is 17:00; if that has already passed today it moves to tomorrow, e.g. at
        // 18:10 today's 17:00 is in the past, so DAY is added.
        long until = TimeUtils.getTimeFromHoursMinutes("17:00");
        until = until < System.currentTimeMillis() ? until + DAY : until;
        JsonNode user = serverUser();
        assertEquals(until, user.path("availableUntil").asLong());
        // The server holds the ids of the shift type and org unit picked above.
        assertEquals(1201, user.path("shiftTypeId").asLong());
        assertEquals(1502, user.path("shiftOrgUnitId").asLong());
    }

    @Test
    public void endingAShiftRecordsTheChosenReason() throws Exception {
        // On shift: a day shift ending an hour from now.
        AvailabilityController av = availability(true);
        assertTrue(TestSupport.screenText(av), TestSupport.screenText(av).contains("Day shift until"));
        // containsAll because the on-shift menu offers other entries too, in an order not checked
        // here.
        assertTrue(names(av).toString(), names(av).containsAll(List.of("setNotAvailable", "changeVehicle")));

        tap(av, "setNotAvailable");
        pick("Training");
        TestSupport.waitFor(() -> shadowOf(av).peekNextStartedActivity() != null);
        JsonNode user = serverUser();
        // An availableUntil of 0 is what the server holds once the shift is ended.
        assertEquals(0, user.path("availableUntil").asLong());
        assertEquals(1102, user.path("unavailableReasonId").asLong());
    }

    // The administrator makes the user pick a vehicle; ending that shift asks the ending mileage.
    @Test
    public void requiredVehicleIsPickedToStartAndMileageAskedToEnd() throws Exception {
        AvailabilityController av = availability(false);
        // Saved after the screen opens but before the tap, overriding the false that
        // availability() saved, so starting the shift now demands a vehicle.
        MobileSetting.saveSetting("USER_MUST_SPECIFY_VEHICLE", "true");
        tap(av, "defaultTimes");
        pick("Springfield depot");
        pick("Night standby");
        // With a vehicle required, picking the shift opens vehicle selection, and the location
        // prompt comes from that screen.
        VehicleSelectionController vehicles = TestSupport.next(av);
        List<String> shown = new ArrayList<>();
        for (Object v : vehicles.getListObjects()) shown.add(String.valueOf(v));
        assertTrue(shown.toString(), shown.toString().contains("Van 02"));
        // Submits the index of the row naming Van 02.
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).contains("Van 02")) vehicles.onSubmit(i);
        refuseLocation(vehicles);
        TestSupport.waitFor(() -> shadowOf(vehicles).peekNextStartedActivity() != null);
        JsonNode user = serverUser();
        assertEquals(132, user.path("vehicleId").asLong());
        assertEquals(1202, user.path("shiftTypeId").asLong());
        assertTrue(user.path("availableUntil").asLong() > System.currentTimeMillis());

        // A new login and sync brings back the user on shift with the vehicle, so returnVehicle is
        // now offered.
        AvailabilityController again = open(TestSupport.loginAndSync("field", "field123"), "availability");
        assertTrue(names(again).toString(), names(again).contains("returnVehicle"));
        tap(again, "setNotAvailable");
        // Ending a shift with a vehicle first asks the ending mileage, before any reason.
        AlertDialog mileage = (AlertDialog) ShadowDialog.getLatestDialog();
        views(mileage.getWindow().getDecorView(), TextField.class).get(0).setString("12345");
        mileage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the reason list appear after the mileage is accepted.
        TestSupport.idle();
        pick("Sick");
        TestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        user = serverUser();
        assertEquals(0, user.path("availableUntil").asLong());
        // Delta 0: the typed 12345 must arrive exactly.
        assertEquals(12345.0, user.path("explicitEndingMileage").asDouble(), 0);
        assertEquals(1101, user.path("unavailableReasonId").asLong());
    }

    // With no reasons set up, the ending mileage alone ends the shift.
    @Test
    public void mileageAloneEndsTheShiftWithNoReasonsSetUp() throws Exception {
        AvailabilityController av = availability(true);
        // Deactivates every entry of the reference list for field 212, so ending the shift has no
        // reason to offer.
        for (MobileReferenceList reason : MobileReferenceList.getReferenceListForFieldId(212)) reason.setActive(false);
        // A vehicle on the current user makes ending the shift ask the mileage.
        MobileUser.getCurrentUser().setVehicleId(131);
        tap(av, "setNotAvailable");
        AlertDialog mileage = (AlertDialog) ShadowDialog.getLatestDialog();
        views(mileage.getWindow().getDecorView(), TextField.class).get(0).setString("2000");
        // No reason pick follows: confirming the mileage ends the shift by itself.
        mileage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(av).peekNextStartedActivity() != null);
        assertEquals(0, serverUser().path("availableUntil").asLong());
        assertEquals(2000.0, serverUser().path("explicitEndingMileage").asDouble(), 0);
    }

    // A custom end time takes the shift it falls in, also after an overnight shift listed before the
    // others. The clock reads 19:xx here; the end time is 21:30 the same day.
    @Test
    public void customTimeTakesTheShiftItFallsIn() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Sets the default zone to a whole-hour offset that makes the local hour 19: offset =
        // floorMod(19 − utcHour + 12, 24) − 12, in −12..+11. E.g. UTC 08:xx gives 23 − 12 = +11
        // and 19:xx; UTC 22:xx gives 9 − 12 = −3 and 19:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(19 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
        // An evening shift from 22:00 to 02:00, built outside the try so the finally block can
        // reach the shared cache through it.
        MobileShiftType evening = new MobileShiftType("1205|EVE|Evening|0||22:00|02:00|||true");
        try {
            AvailabilityController av = availability(false);
            evening.addToCache();
            // A late shift from 18:00 to 21:00 ends before 21:30, so it must not be taken.
            new MobileShiftType("1206|LATE|Late|0|1~2~3~4~5~6~7|18:00|21:00|||true").addToCache();
            tap(av, "customTime");
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 21:30 the same day is the custom end time.
            picker.updateTime(21, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            // Only the org unit is asked; the shift type comes from the end time.
            pick("Springfield depot");
            refuseLocation(av);
            TestSupport.waitFor(() -> shadowOf(av).peekNextStartedActivity() != null);
            assertEquals(1202, serverUser().path("shiftTypeId").asLong()); // the night standby, not the late shift
        } finally {
            // Restores the zone and drops both added shift types from the cache, so later tests
            // see the shift types as synced.
            TimeZone.setDefault(zone);
            evening.getModelData().cache.keySet().removeAll(List.of("1205", "1206"));
        }
    }

    // The depot notification opens availability (without extras) to return the vehicle; the mileage is a number.
    @Test
    public void depotNotificationReturnsTheVehicleWithItsMileage() throws Exception {
        // Opened and closed only to log in and set up the on-shift user.
        availability(true).finish();
        MobileUser.getCurrentUser().setVehicleId(131);
        // Stores vehicle 131 on the user, which the notification then offers to return.
        MobileUser.getCurrentUser().update();
        ApplicationManager.getInstance().displayReturnVehicleNotification(131);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = null;
        // Takes the intent that tapping the notification about returning the vehicle would send;
        // if none matches, tapped stays null.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(shadowOf(n).getContentText()).contains("return your vehicle")) tapped = shadowOf(n.contentIntent).getSavedIntent();
        }
        // Starts availability from that intent, as tapping the notification would.
        AvailabilityController av = Robolectric.buildActivity(AvailabilityController.class, tapped).setup().get();
        TestSupport.idle();

        // An empty mileage is not accepted: the user keeps vehicle 131.
        returnVehicle(av, "");
        assertEquals(131, MobileUser.getCurrentUser().getVehicleId());
        returnVehicle(av, "4321");
        TestSupport.waitFor(() -> shadowOf(av).peekNextStartedActivity() != null);
        JsonNode user = serverUser();
        // A vehicleId of 0 on the server means the vehicle was returned.
        assertEquals(0, user.path("vehicleId").asLong());
        assertEquals(4321.0, user.path("explicitEndingMileage").asDouble(), 0);
    }

    /**
     * Taps returnVehicle, checks the dialog names VAN-01, types the mileage (possibly empty) and
     * confirms.
     */
    private static void returnVehicle(AvailabilityController av, String mileage) {
        tap(av, "returnVehicle");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alertText(), alertText().contains("Return vehicle VAN-01"));
        views(dialog.getWindow().getDecorView(), TextField.class).get(0).setString(mileage);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    // When the shift has ended the app asks to set the availability; yes opens the default times at once.
    @Test
    public void endedShiftPromptOpensTheDefaultTimes() throws Exception {
        // Not available and with keepShowingAvailabilityPopUp set, checkShiftEnd prompts to set
        // the availability.
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        MobileUser.getCurrentUser().setNotAvailable();
        DataSynchronisationManager.keepShowingAvailabilityPopUp = true;
        menu.checkShiftEnd();
        TestSupport.idle();
        assertTrue(alertText(), alertText().contains("Your shift has ended"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Yes opens the availability screen, which at once asks the org unit and then the default
        // times.
        TestSupport.<AvailabilityController>next(menu);
        assertTrue(alertText(), alertText().contains("Select the org unit"));
        pick("North region");
        assertTrue(alertText(), alertText().contains("Default times"));
        pick("Night standby");
    }

    @Test
    public void plannedShiftsLeaveOutLeave() throws Exception {
        AvailabilityController av = availability(false);
        // Planned shifts list shift entries only; leave entries in the same data are left out.
        tap(av, "viewPlannedShifts");
        PlannedShiftsController shifts = TestSupport.next(av);
        TestSupport.waitFor(() -> TestSupport.screenText(shifts).contains("Day shift"));
        String text = TestSupport.screenText(shifts);
        assertTrue(text, text.contains("Day shift") && text.contains("Night shift") && !text.contains("Annual leave"));
    }

    // A leave request is checked (dates, balance) and, once the server takes it, listed with its outcome.
    @Test
    public void leaveRequestWithinTheBalanceIsListed() throws Exception {
        AvailabilityController av = availability(false);
        tap(av, "viewPlannedLeave");
        PlannedShiftsController leave = TestSupport.next(av);
        TestSupport.waitFor(() -> TestSupport.screenText(leave).contains("Annual leave"));
        // How many entries were listed before any request, so only the accepted request may add
        // one.
        int before = leave.getListObjects().size();

        // An end date a day before the start is refused in the form itself.
        requestLeave(leave, 20, 19);
        assertTrue(alertText(), alertText().contains("may not be before"));
        // Forty-one days is over the balance; the refusal arrives later, so the test waits for it,
        // and nothing is listed.
        requestLeave(leave, 20, 60);
        TestSupport.waitFor(() -> alertText().contains("balance too low"));
        assertEquals(before, leave.getListObjects().size());

        // Days 20 and 21 count both ends, so the request is for 2 days and appears as one more
        // entry.
        requestLeave(leave, 20, 21);
        TestSupport.waitFor(() -> alertText().contains("Leave requested: 2 day(s)"));
        assertEquals(before + 1, leave.getListObjects().size());
    }

    /**
     * Opens the request form from the leave screen's first menu item, picks the Annual type, waits
     * for its balance, sets both dates relative to now and submits.
     */
    private static void requestLeave(PlannedShiftsController leave, int fromDays, int toDays) throws Exception {
        shadowOf(leave).clickMenuItem(0);
        TestSupport.idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = form.getWindow().getDecorView();
        ChoiceGroup<?> type = views(root, ChoiceGroup.class).get(0);
        // Selects each row whose label contains Annual; if several did, the last would stay
        // selected.
        for (int i = 0; i < type.size(); i++) if (type.getString(i).contains("Annual")) type.setSelectedIndex(i);
        StringItem balance = views(root, StringItem.class).get(0);
        // The balance is filled in after the type is chosen, so the dates are set only once it
        // shows days.
        TestSupport.waitFor(() -> balance.getText().contains("day(s)"));
        List<DateField> dates = views(root, DateField.class);
        // int × long gives a long, so the day count cannot overflow.
        dates.get(0).setDate(new Date(System.currentTimeMillis() + fromDays * DAY));
        dates.get(1).setDate(new Date(System.currentTimeMillis() + toDays * DAY));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    // ---------------------------------------------------------------- as a user

    // The user refuses location tracking when the shift starts (the tracked start needs Play services).
    static void refuseLocation(Activity screen) throws Exception {
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the rationale
        TestSupport.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Fine location must be the first permission asked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Hands the denial straight to the screen's result callback, as the system would after the
        // user refuses.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
    }

    // The availability screen from the main menu, the user on shift (a day shift) or not.
    private static AvailabilityController availability(boolean onShift) throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        // Location permissions are denied up front, so the app has to ask for them when a shift
        // starts.
        shadowOf(menu.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MobileUser user = MobileUser.getCurrentUser();
        if (onShift) {
            // On shift for one more hour, as a day shift.
            user.setAvailableUntil(System.currentTimeMillis() + 3600000L);
            user.setShiftTypeId(1201);
        } else {
            user.setNotAvailable();
        }
        // Every test starts with no vehicle and none required; tests needing a vehicle set it
        // afterwards.
        user.setVehicleId(0);
        user.update();
        MobileSetting.saveSetting("USER_MUST_SPECIFY_VEHICLE", "false");
        return open(menu, "availability");
    }

    static List<String> names(AbstractMenuListController screen) {
        List<String> l = new ArrayList<>();
        // Names of the entries that carry a menu enum, in display order; entries without one are
        // skipped.
        for (AbstractMenuListController.Menu m : screen.menus) if (m.getMenuEnum() != null) l.add(m.getMenuEnum().getName());
        return l;
    }

    /**
     * Taps the named entry and returns the activity it started, typed as the caller expects.
     */
    public static <T extends Activity> T open(AbstractMenuListController screen, String name) throws Exception {
        tap(screen, name);
        return TestSupport.next(screen);
    }

    /**
     * Submits the first entry with that name and lets the app settle; the test fails, listing the
     * names offered, if none matches.
     */
    public static void tap(AbstractMenuListController screen, String name) {
        for (AbstractMenuListController.Menu m : screen.menus) {
            if (m.getMenuEnum() != null && name.equals(m.getMenuEnum().getName())) {
                screen.onSubmit(m);
                TestSupport.idle();
                return;
            }
        }
        fail(name + " is not offered: " + names(screen));
    }

    // Picks the row showing the text in the list of the dialog on top.
    public static void pick(String text) {
        // Uses the first ListView in the topmost dialog and clicks the first row whose text
        // contains the given text; otherwise the test fails, listing every row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
            if (rows.get(i).contains(text)) {
                list.performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        fail(text + " is not listed: " + rows);
    }

    static String alertText() {
        return TestSupport.text(ShadowDialog.getLatestDialog());
    }

    static JsonNode serverUser() throws Exception {
        // Takes the first MobileUser record the server holds.
        return TestSupport.serverRecords("MobileUser").get(0);
    }
}
