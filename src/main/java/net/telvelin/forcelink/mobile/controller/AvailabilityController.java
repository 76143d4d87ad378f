/*
 * Drives the availability screen, where a user starts or ends a shift and takes or returns a
 * vehicle. initialize builds a subtitle from the current user's available-until time and adds only
 * the menu entries that suit the user's state, and postInit refreshes the available vehicles in
 * the background. The planned shift, default times list and custom time all lead to
 * setAvailableUntil, which first settles the shift's org unit and then either opens vehicle
 * selection or runs the location permission chain before setUserAvailable saves the user. Ending a
 * shift goes through setNotAvailable, then optional mileage and reason dialogs, then
 * setUserUnavailable. Starting and ending a shift both save the user on a worker thread, force a
 * data refresh and return to the main menu.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileOrgStructure;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileResource;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileShiftType;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.mobile.util.TimeUtils;

import org.apache.commons.lang3.StringUtils;

public class AvailabilityController extends AbstractMenuListController {

    /**
     * Boolean intent extra; when true, postInit opens the default times list as soon as the screen
     * is ready.
     */
    public static final String INTENT_GO_TO_DEFAULT_TIMES = "goToDefaultTimes";

    private static final String TAG = "AvailabilityController";

    /**
     * Menu entries this screen may add; onSubmit tells which one was picked by comparing the
     * selection's MenuEnum with these using equals.
     */
    final static private MenuEnum confirmPlannedShift = new MenuEnum(0,"confirmPlannedShift", R.drawable.defaulttimes);
    final static private MenuEnum defaultTimes = new MenuEnum(1,"defaultTimes", R.drawable.defaulttimes);
    final static private MenuEnum customTime = new MenuEnum(2,"customTime", R.drawable.customtime);
    final static private MenuEnum setNotAvailable = new MenuEnum(3,"setNotAvailable", R.drawable.setnotavailable);
    final static private MenuEnum changeVehicle = new MenuEnum(4,"changeVehicle", R.drawable.car);
    final static private MenuEnum viewPlannedShifts = new MenuEnum(5,"viewPlannedShifts", R.drawable.planned_shifts);
    final static private MenuEnum viewPlannedLeave = new MenuEnum(6,"viewPlannedLeave", R.drawable.request_shifts);
    final static private MenuEnum timesheets = new MenuEnum(7,"timesheets", R.drawable.inspectionlist);
    final static private MenuEnum returnVehicle = new MenuEnum(8,"returnVehicle", R.drawable.car);

    /**
     * Copied from the intent in initialize and read once in postInit.
     */
    private boolean goToDefaultTimes = false;

    /**
     * Org units the user is authorised for. Its size decides whether the user must pick one before
     * a shift starts, and the org unit dialogs reload it so that a clicked position indexes the
     * same list the dialog shows.
     */
    private List<MobileOrgStructure> orgUnits;

    /**
     * Description of the user's shift org unit, appended in brackets to the subtitle; it stays
     * null when no org unit is set.
     */
    String selectedOrgUnit;

    /**
     * Loaded by setNotAvailable and read later by the mileage dialog and promptUnavailableReason,
     * so it must be set before either runs.
     */
    List<MobileReferenceList> unavailableReasons;

    /**
     * Background refresh of the vehicles the user may choose; the weak reference keeps the pending
     * task from holding a closed screen in memory.
     */
    private static class UpdateAvailableVehicles extends AsyncTask<Void, Void, Void> {

        private WeakReference<AvailabilityController> controller;

        public UpdateAvailableVehicles(AvailabilityController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading state until onPostExecute calls ready.
            controller.get().loading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("AvailabilityController", "Updating available vehicles");
            try {
                // The service is asked only when the device is online; offline, the task finishes
                // without fetching anything.
                if (controller.get().getApplicationManager().isOnline()) {
                    controller.get().getApplicationManager().getMobileService().updateAvailableVehicles();
                }
            } catch (Exception e) {
                // Errors are only logged, so a failed fetch still reaches onPostExecute and clears
                // the loading state.
                Log.d("AvailabilityController", "Error getting available vehicles", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Log.d("AvailabilityController", "Got available vehicles");
            // The screen may have been closed and collected while the update ran.
            AvailabilityController c = controller.get();
            if (c != null) c.ready();
        }
    }

    @Override
    public void initialize(Bundle parameter) {

        setShowDisabledAsGrey();

        // Defaults to false when the extra is absent.
        goToDefaultTimes = getIntent().getBooleanExtra(INTENT_GO_TO_DEFAULT_TIMES, false);

        orgUnits = MobileOrgStructure.getAllAuthorisedOrgUnits();
        debug("orgUnits=" + orgUnits);

        // Build string concatenated with shift description and available until time.
        String availability = "";
        // Zero or any past time means the user is not on shift; the subtitle and several menu
        // entries depend on this value.
        long availableUntil = MobileUser.getCurrentUser().getAvailableUntil();
        if (availableUntil < System.currentTimeMillis()) {
            availability += getLabel("notAvailable");
        }
        else {
            // The shift type may not be found for the stored id; the description then stays empty
            // and the subtitle reads just " until <time>".
            MobileShiftType currentShiftType =
                    MobileShiftType.get(MobileUser.getCurrentUser().getShiftTypeId());
            String currentShiftDescription = "";
            Log.d(TAG, "shiftTypeId=" + MobileUser.getCurrentUser().getShiftTypeId() + ",shiftType="
                    + currentShiftType);


            if (currentShiftType != null) {
                currentShiftDescription = currentShiftType.getDescription();
            }

            // Set to 23:59:59 today, so any available-until time after it falls on a later day and
            // needs the date in the text.
            Calendar endToday = new GregorianCalendar();
            endToday.setTime(new Date());
            endToday.set(Calendar.HOUR_OF_DAY, 23);
            endToday.set(Calendar.MINUTE, 59);
            endToday.set(Calendar.SECOND, 59);
            Calendar availableUntilTime = new GregorianCalendar();
            availableUntilTime.setTime(new Date(availableUntil));
            // A later day shows day/month and time, a time today shows only the time, with minutes
            // padded to two digits; for example, 14:05 on 3 March seen on 2 March gives "3/3
            // 14:05", and seen on 3 March gives "14:05".
            String timeText = availableUntilTime.getTime().after(endToday.getTime())
                    ? (availableUntilTime.get(Calendar.DAY_OF_MONTH) + "/"
                            + (availableUntilTime.get(Calendar.MONTH) + 1) + " "
                            + availableUntilTime.get(Calendar.HOUR_OF_DAY) + ":"
                            + StringUtils.leftPad(availableUntilTime.get(Calendar.MINUTE) + "", 2,
                                    '0'))
                    : availableUntilTime.get(Calendar.HOUR_OF_DAY) + ":"
                            + StringUtils.leftPad(availableUntilTime.get(Calendar.MINUTE) + "", 2,
                                    '0');

            availability += currentShiftDescription + " until " + timeText;
        }
        Log.d(TAG, "availability=" + availability);
        try {
            // An org unit id of 0 means none is set. If no org unit is found for the id, the null
            // pointer is caught and reported, and the subtitle shows no org unit.
            if (MobileUser.getCurrentUser().getShiftOrgUnitId() != 0) {
                selectedOrgUnit = MobileOrgStructure
                        .get(MobileUser.getCurrentUser().getShiftOrgUnitId()).getDescription();
            }

        } catch (NullPointerException e) {
            reportCrashToCrashlytics(e, "Could not retrieve selectedOrgUnit, " + "User shiftOrgUnitId is " + MobileUser.getCurrentUser().getShiftOrgUnitId(), this.getClass());
        }
        blueBlockTitle.setText(getLabel("title"));

        blueBlockSubtitle.setText(getLabel("subtitle", availability)
                + (selectedOrgUnit != null ? "(" + selectedOrgUnit + ")" : ""));

        // Offered only when a planned shift exists and the user is not currently available.
        if (MobileUser.getCurrentUser().getCurrentPlannedShiftTypeId() > 0
                && availableUntil < System.currentTimeMillis()) {
            String plannedShiftDescription = MobileShiftType
                    .get(MobileUser.getCurrentUser().getCurrentPlannedShiftTypeId())
                    .getDescription();
            addMenu(confirmPlannedShift, new String[] {plannedShiftDescription});
        }
        // Only a positive available-until, past or future, adds the end-shift entry; a user who
        // has never been available does not see it.
        if (availableUntil > 0) {
            addMenu(setNotAvailable, new String[] {getLabel("setNotAvailableDescription")}, 90);
        }
        addMenu(defaultTimes, new String[] {getLabel("defaultTimesDescription")}, 89);
        addMenu(customTime, new String[] {getLabel("customTimeDescription")}, 89);

        // The change vehicle entry shows the current vehicle, or the "none" label when the user
        // holds no vehicle.
        if (availableUntil > 0) {
            String currentVehicle = getLabel("currentVehicleNone");
            if (MobileUser.getCurrentUser().getVehicleId() > 0) {
                MobileResource choosenVehicle = MobileResource
                        .get(MobileUser.getCurrentUser().getVehicleId());
                currentVehicle = getLabel("currentVehicle", new String[] {}, choosenVehicle);
            }
            Log.d(TAG, "currentVehicle(1)=" + currentVehicle);
            addMenu(changeVehicle, new String[] {currentVehicle});
        }
        Log.d(TAG,
                "MobileUser.getCurrentUser().getVehicleId()=" + MobileUser.getCurrentUser().getVehicleId());
        // Returning a vehicle is offered whenever one is held, even when the user is not on shift.
        if (MobileUser.getCurrentUser().getVehicleId() > 0) {
            MobileResource vehicle = MobileResource.get(MobileUser.getCurrentUser().getVehicleId());
            String currentVehicle = getLabel("currentVehicle", new String[] {}, vehicle);
            Log.d(TAG, "vehicle=" + vehicle + ",currentVehicle=" + currentVehicle);
            addMenu(returnVehicle, new String[] {currentVehicle});
        }
        // Planned shifts, planned leave and timesheets need a server at least at the given
        // version; both versions are turned into numbers by versionToLong before comparing.
        if (applicationManager.versionToLong(MobileUser.getCurrentUser().getServerVersion()) >= applicationManager.versionToLong("2.26.0")) {
            addMenu(viewPlannedShifts);
            addMenu(viewPlannedLeave);
            addMenu(timesheets);
        }
    }

    @Override
    public void postInit() {
        // Runs on every display of the screen, before any optional jump to the default times list.
        new UpdateAvailableVehicles(this).execute();
        if (goToDefaultTimes) {
            showDefaultTimesList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logScreenViewEvent();
    }

    private void showCustomTimeForm() {
        // The custom time path goes straight to the time picker.
        submitCustomTime();
    }

    private void submitCustomTime() {
        // Starts at the current time, so the picker opens at now and the chosen hour and minute
        // are set onto today's date.
        final Calendar endTime = new GregorianCalendar();

        TimePickerDialog.OnTimeSetListener timeListerner =
                (view, hourOfDay, minute) -> {
                    endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    endTime.set(Calendar.MINUTE, minute);
                    // A time already passed today moves to tomorrow; for example, choosing 06:30
                    // at 22:00 gives 06:30 the next day.
                    if (endTime.getTime().before(new Date())) {
                        endTime.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    autoShiftTypeSelect(endTime);

                };

        // Show TimePicker
        new TimePickerDialog(this, timeListerner, endTime.get(Calendar.HOUR_OF_DAY),
                endTime.get(Calendar.MINUTE), true).show();

    }

    /**
     * Shared by autoShiftTypeSelect and showDefaultTimesList; the default times click handler
     * reads whatever list was last assigned here.
     */
    List<MobileShiftType> shiftTypes = null;

    /**
     * Picks the shift type whose window today contains the chosen end time and whose days include
     * its weekday, then starts the shift with it. indexFound counts the loop's passes, so after a
     * break it is the match's index; with no match it is reset to 0, and the first shift type is
     * used.
     */
    private void autoShiftTypeSelect(Calendar endTime) {
        boolean matchFound = false;
        int indexFound = 0;

        shiftTypes = MobileShiftType.getAllShiftTypesForToday();

        Calendar calStart = new GregorianCalendar();
        Calendar calEnd = new GregorianCalendar();

        // Calendar.DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting 1 gives Monday=1 to
        // Saturday=6. Sunday gives 0, which is then treated as 7, as the shift types' days count.
        int dateNow = endTime.get(Calendar.DAY_OF_WEEK) - 1;
        if (dateNow == 0) {
            dateNow = 7;
        }

        for (MobileShiftType mobileShiftType : shiftTypes) {

            // Builds the shift type's days as a space-separated string, for example " 1 3 5",
            // which the weekday is later searched in.
            StringBuilder sb = new StringBuilder();
            int[] dates = mobileShiftType.getDays();
            if (mobileShiftType.getDays() != null) {
                sb = new StringBuilder();

                for (int i = 0; i < mobileShiftType.getDays().length; i++) {
                    sb.append(" ").append(dates[i]);
                }
            }
            // Start and end times are read as "HH:mm" text, split on the colon.
            String scheduledStartHours = mobileShiftType.getStartTime().split(":")[0];
            String scheduledStartMinutes = mobileShiftType.getStartTime().split(":")[1];
            String scheduledEndHours = mobileShiftType.getEndTime().split(":")[0];
            String scheduledEndMinutes = mobileShiftType.getEndTime().split(":")[1];
            // Each window is laid on the end time's date, afresh for each shift type.
            calStart.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
            calEnd.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
            // A today-specific hour or minute of zero or more replaces the scheduled value; a
            // negative one falls back to the parsed schedule.
            calStart.set(Calendar.HOUR_OF_DAY, (mobileShiftType.getStartHoursToday() >= 0) ? mobileShiftType.getStartHoursToday() : Integer.parseInt(scheduledStartHours));
            calStart.set(Calendar.MINUTE, (mobileShiftType.getStartMinsToday() >= 0) ? mobileShiftType.getStartMinsToday() : Integer.parseInt(scheduledStartMinutes));
            calEnd.set(Calendar.HOUR_OF_DAY, (mobileShiftType.getEndHoursToday() >= 0) ? mobileShiftType.getEndHoursToday() : Integer.parseInt(scheduledEndHours));
            calEnd.set(Calendar.MINUTE, (mobileShiftType.getEndMinsToday() >= 0) ? mobileShiftType.getEndMinsToday() : Integer.parseInt(scheduledEndMinutes));
            // A start later than the end means the shift crosses midnight. For example, for
            // 22:00-06:00 an end time of 05:00 falls in the shift that started at 22:00 the day
            // before, and one of 23:00 in the shift that ends at 06:00 the next day.
            if (calStart.getTime().getTime() > calEnd.getTime().getTime()) {
                // If the end time is before the end boundary, the start moves back a day;
                // otherwise the end moves forward a day.
                if (endTime.getTime().before(calEnd.getTime())) {
                    calStart.add(Calendar.DAY_OF_MONTH, -1);
                } else {
                    calEnd.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            // For example, when the end time is on a Wednesday, dateNow is 3, and a days string of
            // " 1 3 5" contains "3", so the time window is checked.
            if (sb.toString().contains(dateNow + "")) {
                // Both bounds are strict, so an end time exactly at a window's start or end does
                // not match.
                if(calStart.getTime().before(endTime.getTime()) & endTime.getTime().before(calEnd.getTime())) {
                    matchFound = true;
                    break;
                }
            }
            indexFound++;
        }

        if (!matchFound) {
            indexFound = 0;
        }

        MobileShiftType shiftType = shiftTypes.get(indexFound);
        Log.e(TAG, shiftType.getDescription() + "");
        // Uses the end time as adjusted by the picker listener, so it may fall on tomorrow.
        setAvailableUntil(endTime.getTime().getTime(), shiftType);
    }

    /**
     * Common entry point for starting a shift. If several org units are authorised and none is
     * set, the org unit dialog takes over and calls this again after a choice; a single org unit
     * is set without asking; with no org units it goes on with id 0.
     */
    private void setAvailableUntil(final long time, final MobileShiftType shiftType) {

        if (orgUnits.size() > 1 && MobileUser.getCurrentUser().getShiftOrgUnitId() == 0) {
            selectOrgUnitForShift(time, shiftType);
            return;
        } else if (orgUnits.size() == 1 && MobileUser.getCurrentUser().getShiftOrgUnitId() == 0) {
            MobileUser.getCurrentUser().setShiftOrgUnitId(orgUnits.get(0).getId());
        }

        List<MobileResource> vehicles = MobileResource.getAvailableVehicles();

        // When the setting requires a vehicle, the shift is completed from the vehicle selection
        // screen, which receives the time and shift type id; without any vehicle the only way out
        // is to exit the application.
        if (MobileSetting.getBooleanValue("USER_MUST_SPECIFY_VEHICLE")) {

            if (vehicles.size() > 0) {
                showVehicleForm(time, shiftType);
            } else {
                AlertDialog.Builder noVehiclesAlert = new AlertDialog.Builder(this);
                noVehiclesAlert
                        .setMessage("Your administrator has specified that you must choose a vehicle, but no vehicles are available. " +
                                "Please contact your administrator or Forcelink support.");
                noVehiclesAlert.setPositiveButton(Labels.get("Exit"), (dialog, which) -> ApplicationManager.getInstance(this).exit());
                noVehiclesAlert.show();
            }
        } else {
            // Must be built before startLocationTrackingAction, whose first callback runs it on
            // Android 10 and later. Its first callback starts the shift with tracking; its second,
            // used on refusal, ends in a snackbar without starting the shift when the
            // administrator requires location, and otherwise starts the shift without tracking.
            locationTrackingInBackgroundAction = performPermissionBasedAction(
                    () -> setUserAvailable(time, shiftType.getId(), true),
                    () -> {
                        if(adminRequiresLocation()) {
                            reportTrackingPermissionDenied();
                            if (!isGpsOn()) {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG);
                                snackbar.setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title)));
                                snackbar.show();
                            } else {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG);
                                // The explanation text names the setting to choose, which differs
                                // on Android 10 and later.
                                snackbar.setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Select \"All the time\"" : "Enable Location"), getString(R.string.location_tracking_denied_title)));
                                snackbar.show();
                            }
                         } else {
                            setUserAvailable(time, shiftType.getId(),false);
                        }
                    },
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    LOCATION_TRACKING_BACKGROUND_REQUEST,
                    "",
                    getString(R.string.location_tracking_message)
            );
            // Asks for fine location first. On Android 10 and later the background location step
            // follows; on earlier versions the shift starts with tracking unless GPS is off, in
            // which case only a snackbar is shown. On refusal, the denial is reported if the
            // administrator requires location, and the shift starts without tracking either way.
            startLocationTrackingAction = performPermissionBasedAction(
                    () -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            locationTrackingInBackgroundAction.run();
                        } else if (!isGpsOn()) {
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG);
                            snackbar.setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title)));
                            snackbar.show();
                        }
                        else {
                            setUserAvailable(time, shiftType.getId(),true);
                        }
                    },
                    () -> {
                        if(adminRequiresLocation()) {
                            reportLocationPermissionDenied();
                        }
                        setUserAvailable(time, shiftType.getId(),false);
                    },
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    LOCATION_TRACKING_REQUEST,
                    "Shift Tracking Disabled",
                    getString(R.string.location_tracking_message)
            );
            // Starts the chain; the shift itself is saved later, from whichever callback is
            // reached.
            startLocationTrackingAction.run();
        }
    }

    /**
     * Saves the shift off the UI thread, then returns to the main menu on the UI thread;
     * startTracking decides whether location tracking is started first.
     */
    private void setUserAvailable(long time, long shiftTypeId, boolean startTracking) {
        loading("Starting Shift...");
        new Thread(() -> {

            // A time already passed today means the same time tomorrow
            long availableUntil = time < System.currentTimeMillis() ? time + 24 * 60 * 60 * 1000 : time;
            MobileUser.getCurrentUser().setAvailableUntil(availableUntil);
            MobileUser.getCurrentUser().setShiftTypeId(shiftTypeId);
            MobileUser.getCurrentUser().update();
            // Pushes the updated user out at once instead of waiting for the next scheduled
            // synchronisation.
            DataSynchronisationManager.forceRefreshNow();

            if(startTracking) {
                startLocationTracking();
            }
            runOnUiThread(() -> {
                ready();
                finish();
                startController(MainMenuController.class);
            });
        }).start();
    }

    /**
     * Tells the org unit dialog which flow to resume once an org unit is chosen.
     */
    private enum SelectOrgUnitCallback {
        DefaultTimes, PlannedShift
    }

    /**
     * Lets the user choose the shift's org unit, then re-enters showDefaultTimesList or
     * confirmPlannedShift, which now find a non-zero org unit id and carry on.
     */
    private void selectOrgUnitForShift(final SelectOrgUnitCallback callback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(getLabel("selectOrgUnitForShift"));
        dialogBuilder.setCancelable(true);
        ListView listView = new ListView(this);
        dialogBuilder.setView(listView);

        alert = dialogBuilder.create();
        try {
            // The window may be null, in which case the dialog shows without the custom animation.
            alert.getWindow().getAttributes().windowAnimations =
                    R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException ex) {
            Log.e(TAG, "showAlert: ", ex);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        // Reloaded so the positions in the click handler index the same list the adapter was
        // filled from.
        orgUnits = MobileOrgStructure.getAllAuthorisedOrgUnits();
        for (MobileOrgStructure unit : orgUnits) {
            adapter.add(unit.getDescription());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MobileOrgStructure unit = orgUnits.get(position);
            MobileUser.getCurrentUser().setShiftOrgUnitId(unit.getId());

            if (alert != null) {
                alert.hide();
            }

            if (callback == SelectOrgUnitCallback.DefaultTimes) {
                showDefaultTimesList();
            } else if (callback == SelectOrgUnitCallback.PlannedShift) {
                confirmPlannedShift();
            }

        });
        alert.show();
    }

    /**
     * Same dialog as the callback version, but a choice re-enters setAvailableUntil with the
     * pending time and shift type.
     */
    private void selectOrgUnitForShift(final long time, final MobileShiftType shiftType) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(getLabel("selectOrgUnitForShift"));
        dialogBuilder.setCancelable(true);
        ListView listView = new ListView(this);
        dialogBuilder.setView(listView);

        alert = dialogBuilder.create();
        try {
            alert.getWindow().getAttributes().windowAnimations =
                    R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException ex) {
            Log.e(TAG, "showAlert: ", ex);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        orgUnits = MobileOrgStructure.getAllAuthorisedOrgUnits();
        for (MobileOrgStructure unit : orgUnits) {
            adapter.add(unit.getDescription());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MobileOrgStructure unit = orgUnits.get(position);
            MobileUser.getCurrentUser().setShiftOrgUnitId(unit.getId());

            alert.hide();

            setAvailableUntil(time, shiftType);
        });
        alert.show();
    }

    /**
     * Lists shift types for the user's org unit, or all of today's when no org unit is set, and
     * starts the shift with the end time of the one tapped.
     */
    private void showDefaultTimesList() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getLabel("defaultTimes"));
        dialogBuilder.setCancelable(true);
        ListView listView = new ListView(this);
        dialogBuilder.setView(listView);

        alert = dialogBuilder.create();
        try {
            alert.getWindow().getAttributes().windowAnimations =
                    R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException ex) {
            Log.e(TAG, "showAlert: ", ex);
        }

        // When the org unit must be chosen first, the dialog built above is never shown; the org
        // unit dialog calls this method again after the choice.
        if (orgUnits.size() > 1 && MobileUser.getCurrentUser().getShiftOrgUnitId() == 0) {
            selectOrgUnitForShift(SelectOrgUnitCallback.DefaultTimes);
            return;
        } else if (orgUnits.size() == 1 && MobileUser.getCurrentUser().getShiftOrgUnitId() == 0) {
            MobileUser.getCurrentUser().setShiftOrgUnitId(orgUnits.get(0).getId());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.alert_dialog_item);
        shiftTypes = MobileUser.getCurrentUser().getShiftOrgUnitId() == 0 ? MobileShiftType.getAllShiftTypesForToday() : MobileShiftType.getAllShiftTypesForOrgUnitId(MobileUser.getCurrentUser().getShiftOrgUnitId());
        debug("shiftTypes.size()=" + shiftTypes.size());

        for (MobileShiftType sType : shiftTypes) {
            adapter.add(sType.toString());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MobileShiftType shiftType = shiftTypes.get(position);
            int endHoursToday = shiftType.getEndHoursToday();
            int endMinsToday = shiftType.getEndMinsToday();

            String dateText = shiftType.getEndTime();
            // A today-specific end replaces the scheduled one only when both hour and minute are
            // zero or more; for example, 7 and 5 give "07:05".
            if (endHoursToday >= 0 && endMinsToday >= 0) {
                dateText = StringUtils.leftPad("" + endHoursToday, 2, '0') + ":" + StringUtils.leftPad("" + endMinsToday, 2, '0');
            }
            // Turns the "HH:mm" text into the time passed on as the shift's end.
            long endTime = TimeUtils.getTimeFromHoursMinutes(dateText);
            alert.dismiss();
            setAvailableUntil(endTime, shiftType);
        });
        alert.show();
    }

    /**
     * Hands the shift over to vehicle selection, passing the end time and shift type id as extras.
     */
    private void showVehicleForm(final long time, final MobileShiftType shiftType) {
        Intent intent = new Intent(this, VehicleSelectionController.class);
        intent.putExtra("time", time);
        intent.putExtra("shiftTypeId", shiftType.getId());
        startActivity(intent);

    }

    @Override
    public void onSubmit(Menu selection) {

        if (selection.getMenuEnum().equals(setNotAvailable)) {
            setNotAvailable();
        } else if (selection.getMenuEnum().equals(confirmPlannedShift)) {
            confirmPlannedShift();
        } else if (selection.getMenuEnum().equals(defaultTimes)) {
            showDefaultTimesList();
        } else if (selection.getMenuEnum().equals(customTime)) {
            showCustomTimeForm();
        } else if (selection.getMenuEnum().equals(changeVehicle)) {
            Intent intent = new Intent(this, VehicleSelectionController.class);
            intent.putExtra("updateVehicleForCurrentShift", true);
            startActivity(intent);
        } else if (selection.getMenuEnum().equals(returnVehicle)) {
            // With a blank ending mileage label, the vehicle is returned at once with no mileage
            // and the screen stays open.
            if (isLabelBlank("endingMileage")) {
                MobileUser.getCurrentUser().setVehicleId(0);
                MobileUser.getCurrentUser().update();
                DataSynchronisationManager.forceRefreshNow();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                Container container = new Container(this);

                MobileResource choosenVehicle = MobileResource
                        .get(MobileUser.getCurrentUser().getVehicleId());
                String title = getLabel("returnVehicle",
                        getLabel("currentVehicle", new String[] {}, choosenVehicle));

                dialog.setTitle(title).setView(container);

                final TextField endingMileage = new TextField(this, getLabel("endingMileage"), "",
                        10, InputType.TYPE_CLASS_NUMBER);
                container.append(endingMileage);

                dialog.setPositiveButton(Labels.get("Ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                double mileage;
                                try {
                                    // The text is parsed as an integer and stored as a double; a
                                    // non-numeric entry returns early, so the vehicle is kept.
                                    mileage = Integer.parseInt(endingMileage.getString());
                                } catch (NumberFormatException ex) {
                                    return; // non-numeric mileage: the vehicle is not returned
                                }
                                MobileUser.getCurrentUser().setVehicleId(0);
                                MobileUser.getCurrentUser().setExplicitEndingMileage(mileage);
                                MobileUser.getCurrentUser().update();
                                DataSynchronisationManager.forceRefreshNow();

                                // Leaves this screen for the main menu after the return is saved.
                                runOnUiThread(() -> {
                                    ready();
                                    finish();
                                    startController(MainMenuController.class);
                                });
                                dialog.dismiss();
                            }
                        }).setNegativeButton(Labels.get("Cancel"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = dialog.create();
                alert.show();
            }

        } else if (selection.getMenuEnum().equals(viewPlannedShifts)) {
            Intent intent = new Intent(this, PlannedShiftsController.class);
            // The same screen shows planned shifts when the extra is false and planned leave when
            // it is true.
            intent.putExtra("leaveType", false);
            startActivity(intent);
        } else if (selection.getMenuEnum().equals(viewPlannedLeave)) {
            Intent intent = new Intent(this, PlannedShiftsController.class);
            intent.putExtra("leaveType", true);
            startActivity(intent);
        } else if (selection.getMenuEnum().equals(timesheets)) {
            startController(TimesheetsController.class);
        }
    }

    /**
     * Ends the shift along one of three paths. With no reasons and no mileage needed, it ends at
     * once with no reason and zero mileage; with a vehicle and a non-blank mileage label, the
     * mileage dialog comes first; otherwise the reason list opens with zero mileage.
     */
    private void setNotAvailable() {

        unavailableReasons = MobileReferenceList.getReferenceListForFieldId(MobileReferenceList.FIELD_UNAVAILABLE_REASON);
        if (!unavailableReasons.isEmpty()
                || (!isLabelBlank("endingMileage") && MobileUser.getCurrentUser().getVehicleId() != 0)) {
            // A driver with a vehicle is asked for ending mileage first, then the reason list if
            // there are reasons.
            if (!isLabelBlank("endingMileage") && MobileUser.getCurrentUser().getVehicleId() > 0) {
                // Prompt driver for their ending mileage
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                dialog.setTitle(getLabel("endingMileage"));
                dialog.setCancelable(true);

                Container container = new Container(this);
                dialog.setView(container);


                final TextField endingMileage = new TextField(this, getLabel("endingMileage"), "",
                        10, InputType.TYPE_CLASS_NUMBER);
                container.append(endingMileage);

                dialog.setCancelable(true);
                dialog.setPositiveButton(Labels.get("SUBMIT"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A non-numeric entry throws here, so neither the reason list nor the
                            // shift end follows.
                            int mileage = Integer.parseInt(endingMileage.getString());
                            // With no reasons to choose from, the shift ends with no reason.
                            if (unavailableReasons.isEmpty()) {
                                setUserUnavailable(null, mileage);
                            } else {
                                promptUnavailableReason(mileage);
                            }
                        } catch (NumberFormatException ex) {
                            // Non-numeric mileage: nothing is submitted
                        }
                    }
                });

                // Stored in the shared alert field, which the reason dialog later replaces.
                alert = dialog.create();
                try {
                    alert.getWindow().getAttributes().windowAnimations =
                            R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
                } catch (NullPointerException ex) {
                    Log.e(TAG, "showAlert: ", ex);
                }

                alert.show();
            } else {
                promptUnavailableReason(0);
            }
        } else {
            setUserUnavailable(null, 0);
        }
    }

    /**
     * Shows the unavailable reasons loaded by setNotAvailable; tapping one ends the shift with
     * that reason and the given mileage.
     */
    private void promptUnavailableReason(final double mileage) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(getLabel("unavailableReason"));
        dialogBuilder.setCancelable(true);
        ListView listView = new ListView(this);
        dialogBuilder.setView(listView);

        alert = dialogBuilder.create();
        try {
            alert.getWindow().getAttributes().windowAnimations =
                    R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException ex) {
            Log.e(TAG, "showAlert: ", ex);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.alert_dialog_item);
        for (MobileReferenceList reason : unavailableReasons) {
            adapter.add(reason.getDescription());
        }
        listView.setAdapter(adapter);
        // A tap ends the shift straight away, with no separate confirmation step.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MobileReferenceList reason = unavailableReasons.get(position);
            setUserUnavailable(reason, mileage);
        });
        alert.show();
    }

    /**
     * Mirrors setUserAvailable: the user is marked not available, with its reason and ending
     * mileage, on a worker thread, then the screen returns to the main menu on the UI thread.
     */
    private void setUserUnavailable(final MobileReferenceList reason, final double mileage) {

        loading("Ending Shift...");
        new Thread(() -> {
            // The reason and mileage are set in the same update, so one refresh sends them
            // together.
            MobileUser.getCurrentUser().setNotAvailable();
            MobileUser.getCurrentUser().setUnavailableReason(reason);
            MobileUser.getCurrentUser().setExplicitEndingMileage(mileage);
            MobileUser.getCurrentUser().update();
            DataSynchronisationManager.forceRefreshNow();

            runOnUiThread(() -> {
                ready();
                finish();
                startController(MainMenuController.class);
            });
        }).start();
    }

    /**
     * Starts the user's planned shift. It ends at the planned shift type's today-specific end time
     * when both parts are zero or more, and otherwise at its scheduled end time.
     */
    private void confirmPlannedShift() {

        // Looked up before the org unit check, so a redirect to the org unit dialog repeats the
        // lookup when this method runs again.
        MobileShiftType shiftType = MobileShiftType.get(MobileUser.getCurrentUser().getCurrentPlannedShiftTypeId());

        if (orgUnits.size() > 1 && MobileUser.getCurrentUser().getShiftOrgUnitId() == 0) {
            selectOrgUnitForShift(SelectOrgUnitCallback.PlannedShift);
            return;
        } else if (orgUnits.size() == 1 && MobileUser.getCurrentUser().getShiftOrgUnitId() == 0) {
            MobileUser.getCurrentUser().setShiftOrgUnitId(orgUnits.get(0).getId());
        }

        int endHoursToday = shiftType.getEndHoursToday();
        int endMinsToday = shiftType.getEndMinsToday();

        String dateText = shiftType.getEndTime();
        if (endHoursToday >= 0 && endMinsToday >= 0) {
            dateText = StringUtils.leftPad("" + endHoursToday, 2, '0') + ":" + StringUtils.leftPad("" + endMinsToday, 2, '0');
        }

        // Goes through the same org unit, vehicle and permission steps as every other way of
        // starting a shift.
        setAvailableUntil(TimeUtils.getTimeFromHoursMinutes(dateText), shiftType);
    }
}
