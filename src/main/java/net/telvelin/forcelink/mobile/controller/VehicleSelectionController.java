/*
 * Lists the available vehicles, sorted by description and filterable by text. In update mode,
 * tapping a vehicle saves its id to the current user on a worker thread, forces a data refresh and
 * closes the screen. Otherwise it builds two chained location-permission actions, background then
 * fine, and runs the fine one. Granted or tolerated outcomes end in setUserAvailable, which saves
 * the vehicle, end time and shift type, may start tracking, and opens the main menu. Outcomes that
 * block tracking only show a snackbar and do not start the shift.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileResource;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;

/**
 * Picks a vehicle from the available ones. Started from Availability either to finish starting a
 * shift ("time" and "shiftTypeId": the vehicle, end time and shift type are saved together and the
 * main menu follows), or with "updateVehicleForCurrentShift" to change the current shift's vehicle.
 */
public class VehicleSelectionController extends AbstractListController {

    private static final String TAG = "VehicleSelectionControl";

    private boolean updateVehicleForCurrentShift;
    private long time;
    private long shiftTypeId;
    private List<MobileResource> vehicles = new ArrayList<>();

    @Override
    public void initialize(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their defaults: false, 0 and 0.
        if (extras != null) {
            updateVehicleForCurrentShift = extras.getBoolean("updateVehicleForCurrentShift", false);
            time = extras.getLong("time", 0);
            shiftTypeId = extras.getLong("shiftTypeId", 0);
        }
        blueBlockTitle.setText(getLabel("title"));
        MobileResource current = MobileResource.get(MobileUser.getCurrentUser().getVehicleId());
        // The subtitle names the user's current vehicle when there is one.
        blueBlockSubtitle.setText(current == null ? getLabel("subtitle") : getLabel("currentVehicle", new String[]{}, current));
        hasListFilter = true;
        vehicles = MobileResource.getAvailableVehicles();
        // String.valueOf turns a null description into "null", so the comparator never throws and
        // sorts such a vehicle under that text.
        Collections.sort(vehicles, (a, b) -> String.valueOf(a.getDescription()).compareToIgnoreCase(String.valueOf(b.getDescription())));
        setListObjects(vehicles);
    }

    @Override
    protected void filterList(String value) {
        clearAll();
        setListObjects(MobileResource.filterVehicles(vehicles, value));
    }

    @Override
    public void onSubmit(int index) {
        // Every row is a MobileResource, whether from the full list or a filtered one.
        MobileResource vehicle = (MobileResource) listObjects.get(index);
        Log.d(TAG, "vehicle=" + vehicle.getId() + ",updateVehicleForCurrentShift=" + updateVehicleForCurrentShift);
        if (updateVehicleForCurrentShift) {
            loading();
            // The user update and the refresh run off the UI thread; ready and finish are sent
            // back to the UI thread.
            new Thread(() -> {
                MobileUser.getCurrentUser().setVehicleId(vehicle.getId());
                MobileUser.getCurrentUser().update();
                DataSynchronisationManager.forceRefreshNow();
                runOnUiThread(() -> {
                    ready();
                    finish();
                });
            }).start();
        } else {
            startShift(vehicle.getId());
        }
    }

    /** The location permission chain of Availability, which this path replaces. */
    private void startShift(long vehicleId) {
        // Built first because the fine-location grant runs it on Android Q and later. If
        // background access is denied while the admin requires location, the denial is reported,
        // the shift does not start and only the snackbar shows. Otherwise the shift starts without
        // tracking.
        locationTrackingInBackgroundAction = performPermissionBasedAction(
                () -> setUserAvailable(vehicleId, true),
                () -> {
                    if (adminRequiresLocation()) {
                        reportTrackingPermissionDenied();
                        trackingDisabled();
                    } else {
                        setUserAvailable(vehicleId, false);
                    }
                },
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, LOCATION_TRACKING_BACKGROUND_REQUEST, "",
                getString(R.string.location_tracking_message));
        // When fine location is granted: on Q and later, background access is asked next. On
        // earlier versions, GPS off shows only the snackbar and the shift does not start; GPS on
        // starts the shift with tracking.
        startLocationTrackingAction = performPermissionBasedAction(
                () -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        locationTrackingInBackgroundAction.run();
                    } else if (!isGpsOn()) {
                        trackingDisabled();
                    } else {
                        setUserAvailable(vehicleId, true);
                    }
                },
                () -> {
                    // When fine location is denied, the shift still starts without tracking. The
                    // denial is reported only when the admin requires location.
                    if (adminRequiresLocation()) {
                        reportLocationPermissionDenied();
                    }
                    setUserAvailable(vehicleId, false);
                },
                Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_TRACKING_REQUEST, "Shift Tracking Disabled",
                getString(R.string.location_tracking_message));
        startLocationTrackingAction.run();
    }

    private void trackingDisabled() {
        // "See why" explains that GPS is off if it is. Otherwise it names the permission choice
        // for this Android version.
        Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.see_why), view -> {
                    if (!isGpsOn()) {
                        showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title));
                    } else {
                        showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Select \"All the time\"" : "Enable Location"),
                                getString(R.string.location_tracking_denied_title));
                    }
                }).show();
    }

    private void setUserAvailable(long vehicleId, boolean startTracking) {
        loading("Starting Shift...");
        new Thread(() -> {
            // an end time already passed today means the same time tomorrow
            long availableUntil = time < System.currentTimeMillis() ? time + 24 * 60 * 60 * 1000 : time;
            MobileUser user = MobileUser.getCurrentUser();
            user.setVehicleId(vehicleId);
            user.setAvailableUntil(availableUntil);
            user.setShiftTypeId(shiftTypeId);
            user.update();
            DataSynchronisationManager.forceRefreshNow();
            if (startTracking) {
                // Tracking starts on the worker thread, after the user update and refresh have
                // run.
                startLocationTracking();
            }
            runOnUiThread(() -> {
                ready();
                // the main menu replaces Availability and this screen
                Intent intent = new Intent(this, MainMenuController.class);
                // CLEAR_TOP removes the screens above an existing main menu, so back does not
                // return to shift start.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }).start();
    }
}
