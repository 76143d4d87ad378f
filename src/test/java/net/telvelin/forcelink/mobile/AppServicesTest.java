/*
 * Robolectric tests that log in and sync, then act on the system around the app: simulated GPS
 * fixes, a calendar content provider, network, flight-mode, GPS and battery-saver broadcasts, and
 * a bonded Bluetooth device. Before each test, earlier downloads are cleared and the device is
 * given an enabled GPS provider. Helpers wait for and build the LocationService the app starts,
 * feed location fixes spaced a tracking interval apart, switch the active network with a
 * broadcast, and serve fixed rows as calendar cursors.
 */
package net.telvelin.forcelink.mobile;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.controller.AvailabilityController;
import net.telvelin.forcelink.mobile.controller.BluetoothTemperatureController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.controller.TemperatureGaugeController;
import net.telvelin.forcelink.mobile.model.MobilePositionRecord;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.util.bluetoothtemperature.BluetoothHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.open;
import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.pick;
import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app's services: shift tracking, the calendar, the device-change receivers and the thermometer.
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * The application under test, fetched again in each setup.
     */
    private Application app;

    @Before
    public void deviceWithGps() throws Exception {
        TestSupport.forgetEarlierDownloads();
        app = RuntimeEnvironment.getApplication();
        // Both the GPS feature and the enabled provider are set, so code that checks either one
        // sees a device with working GPS.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // With the administrator requiring location, a started shift is tracked: a move beyond the distance
    // threshold is a position to upload, a smaller one is not, and leaving the work order on site asks
    // whether it is completed; the ended shift stops tracking.
    @Test
    public void shiftIsTrackedUntilItEnds() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        // The settings are written before the shift starts, so the tracking begun from the
        // availability screen runs under them.
        MobileSetting.saveSetting("gpsMode", "1");
        MobileSetting.saveSetting("USER_MUST_SPECIFY_VEHICLE", "false");
        MobileSetting.saveSetting("GEOFENCING_COMPLETED_THRESHOLD", "500");
        MobileWorkDoc onSite = MobileWorkDoc.get(0, 1); // WO1001, at -33.9255, 18.4236
        onSite.setStatus(MobileStatus.get(13));
        onSite.update();
        // The user is made unavailable first, so that choosing default times on the availability
        // screen starts a shift.
        MobileUser.getCurrentUser().setNotAvailable();
        MobileUser.getCurrentUser().update();
        AvailabilityController av = open(menu, "availability");
        tap(av, "defaultTimes");
        pick("Springfield depot");
        pick("Day shift");
        // Robolectric records service starts instead of running them, so the helper picks the
        // LocationService intent out of that record and builds the service itself.
        LocationService service = startedLocationService();
        TestSupport.waitFor(LocationService::isTracking);

        // Only the first and third fixes are expected as positions: the 11 m step stays under the
        // distance threshold, while the 650 m step passes it and also exceeds the 500 geofence
        // setting, so leaving WO1001 is notified.
        fix(-33.9255, 18.4236);
        fix(-33.9256, 18.4236); // about 11 m on
        fix(-33.9314, 18.4236); // about 650 m on
        List<Double> latitudes = new ArrayList<>();
        // Positions are read from the model cache and sorted in descending order, so the check
        // ignores cache order: -33.9255 comes before -33.9314.
        for (MobilePositionRecord p : new MobilePositionRecord().getModelData().cache.values()) latitudes.add(p.getLatitude());
        assertEquals(List.of(-33.9255, -33.9314), latitudes.stream().sorted(java.util.Comparator.reverseOrder()).toList());
        assertEquals(-33.9314, LocationService.getCurrentLocation().getLatitude(), 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        // Each notification's content text is gathered, with String.valueOf turning a missing text
        // into "null" rather than failing.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) shown.add(String.valueOf(shadowOf(n).getContentText()));
        assertTrue(shown.toString(), shown.toString().contains("You are no longer near Work Order WO1001"));
        // each work order's notifications open that one: WO1001's ETC missed, WO1002's ETA missed, then offsite
        onSite.setEtcLong(System.currentTimeMillis() + 3600000L);
        ApplicationManager.getInstance().displayETAETCMissedNotification(onSite);
        MobileWorkDoc other = MobileWorkDoc.get(0, 2); // WO1002, en route
        other.setStatus(MobileStatus.get(12));
        other.setEtaLong(System.currentTimeMillis() + 3600000L);
        ApplicationManager.getInstance().displayETAETCMissedNotification(other);
        ApplicationManager.getInstance().displayOffsiteNotification(other, 5L);
        shown.clear();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            String text = String.valueOf(shadowOf(n).getContentText());
            // Only texts naming a WO100x order are checked: those naming WO1002 must carry
            // workDocId 2 in their content intent and the rest 1, with 0 when the extra is absent.
            if (text.contains("WO100")) assertEquals(text, text.contains("WO1002") ? 2L : 1L, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("workDocId", 0));
            shown.add(text);
        }
        assertTrue(shown.toString(), shown.contains("ETC missed for Work Order WO1001, please update") && shown.contains("ETA missed for Work Order WO1002, please update"));

        // Making the user unavailable again and calling checkShiftEnd ends the shift, which must
        // stop tracking and issue a stop for LocationService.
        MobileUser.getCurrentUser().setNotAvailable();
        MobileUser.getCurrentUser().update();
        menu.checkShiftEnd();
        assertFalse(LocationService.isTracking());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service built by Robolectric is not destroyed by the recorded stop request, so
        // onDestroy is called by hand.
        service.onDestroy();
    }

    // After each download the open work docs with a planned start or an ETA go to the first writable
    // calendar, and events of docs no longer open are removed.
    @Test
    public void downloadedWorkGoesToTheCalendar() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The calendar query answers a single calendar with id 5, which every inserted event must
        // name.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, rows(new Object[]{5L, 0}));
        // The events query answers one existing event, id 77, for a work doc the sync does not
        // bring down, so it is the event expected to be deleted.
        resolver.setCursor(CalendarContract.Events.CONTENT_URI, rows(
                new Object[]{77L, "forcelink://workdoc/0/999", "WO0999", 1L, 2L, null}));
        TestSupport.loginAndSync("field", "field123");

        List<String> titles = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            ContentValues v = insert.getContentValues();
            assertEquals(5L, (long) v.getAsLong(CalendarContract.Events.CALENDAR_ID));
            // Each inserted event must belong to calendar 5 and end after it starts.
            assertTrue(v.getAsLong(CalendarContract.Events.DTEND) > v.getAsLong(CalendarContract.Events.DTSTART));
            titles.add(v.getAsString(CalendarContract.Events.TITLE));
        }
        // The titles are sorted because the insert order is not part of the check.
        titles.sort(null);
        assertEquals(List.of("Quotation Q4001", "Work Order WO1001", "Work Order WO1002"), titles);
        // Only the first delete is checked, and it must target event 77's row URI.
        assertEquals(CalendarContract.Events.CONTENT_URI + "/77", resolver.getDeleteStatements().get(0).getUri().toString());
    }

    // Offline, the sync shows offline and keeps the changes; back online, they go up at once, not at the
    // next minute's refresh.
    @Test
    public void backOnlineSendsQueuedChangesAtOnce() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        // The disconnected Wi-Fi state is set and CONNECTIVITY_ACTION is broadcast, so the app
        // hears the change rather than just meeting a changed manager later.
        network(false);
        // Inserting a setting queues a change for upload; the 3 s pause gives a sync the time to
        // start before the checks that none is running and that the queue is still filled.
        new MobileSetting("AuditTest", "offline").insert();
        Thread.sleep(3000);
        assertFalse(DataSynchronisationManager.isSynchronising());
        assertTrue(ApplicationManager.getInstance().getPersistenceManager().getUploadCacheSize() > 0);

        network(true);
        // The cache must empty after the connected broadcast, without waiting for a periodic
        // refresh.
        TestSupport.waitFor(() -> ApplicationManager.getInstance().getPersistenceManager().getUploadCacheSize() == 0);
    }

    // Flight mode switched off with a network up: queued changes go up at once, not at the next minute's refresh.
    @Test
    public void flightModeOffSendsQueuedChangesAtOnce() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        new MobileSetting("AuditTest", "flight mode").insert();
        // The state extra false is what the system sends when flight mode is turned off; the
        // network was never disconnected in this test.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        TestSupport.waitFor(() -> ApplicationManager.getInstance().getPersistenceManager().getUploadCacheSize() == 0);
    }

    // GPS switched back on during a shift takes up tracking at once, even offline (when the sync does not).
    @Test
    public void gpsBackOnDuringAShiftStartsTracking() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        MobileSetting.saveSetting("gpsMode", "1");
        network(false);
        // An availability one hour ahead puts the user on shift.
        MobileUser.getCurrentUser().setAvailableUntil(System.currentTimeMillis() + 3600000L);
        MobileUser.getCurrentUser().update();
        // GPS is turned off and the record of started services is drained, so any LocationService
        // start found later comes from switching GPS back on.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Thread.sleep(3000);
        while (shadowOf(app).getNextStartedService() != null) TestSupport.idle();

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider change is announced by broadcast as the system would do it, and
        // startedLocationService then waits for the resulting start.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        startedLocationService().onDestroy();
    }

    // Unregistering the device-change receivers takes off the ones registered.
    @Test
    public void unregisteredReceiversHearNoMore() {
        ApplicationManager am = (ApplicationManager) app;
        // After registering and then unregistering, none of the four actions listed below may
        // still have a receiver.
        am.registerReceivers();
        am.unregisterReceivers();
        assertFalse(am.areReceiversRegistered());
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_AIRPLANE_MODE_CHANGED, LocationManager.PROVIDERS_CHANGED_ACTION, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED})
            assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
    }

    // Battery saver switched on is audited to the server.
    @Test
    public void powerSaveModeIsAudited() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        // Robolectric's PowerManager is made to report power save on, then the broadcast tells the
        // app about it; the audit setting's value must end in true.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        TestSupport.idle();
        assertTrue(MobileSetting.getSettingValue("AuditPowerSaveMode"), MobileSetting.getSettingValue("AuditPowerSaveMode").endsWith("true"));
    }

    // A paired health thermometer is connected once the Bluetooth permission, asked for with the app's
    // others, is granted. The toolbar's temperature opens the gauge: no reading, then a thermometer's
    // reading in Fahrenheit shown in Celsius.
    @Test
    public void gaugeShowsThePairedThermometersReading() throws Exception {
        // Only the service UUID is set on the device, so finding it relies on the UUID check of
        // the thermometer match.
        BluetoothDevice thermometer = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
        shadowOf(thermometer).setUuids(new ParcelUuid[]{new ParcelUuid(BluetoothHandler.HEALTH_THERMOMETER_SERVICE)});
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(thermometer));
        // Login and sync create screens, and with them run the thermometer check, so the device is
        // connected by the time they return.
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        assertTrue("the paired thermometer is connected", BluetoothTemperatureController.isConnected());

        // The permission is denied after the connection, so that opening the gauge has to request
        // it again.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        menu.findViewById(R.id.userTemperatureValue).performClick();
        // TestSupport.next returns the screen started from the menu, here the temperature gauge.
        TemperatureGaugeController gauge = TestSupport.next(menu);
        assertTrue(java.util.Arrays.asList(shadowOf(gauge).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertTrue(TestSupport.screenText(gauge), TestSupport.screenText(gauge).contains("No thermometer connected"));

        // Built with the same UUID as BluetoothHandler.TEMPERATURE_MEASUREMENT and the indicate
        // property, then fed bytes directly through onCharacteristicChanged.
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                java.util.UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // flags: Fahrenheit; 986 x 10^-1 = 98.6 F
        new BluetoothTemperatureController().onCharacteristicChanged(null, measurement, new byte[]{1, (byte) 0xDA, 0x03, 0x00, (byte) 0xFF});
        // Idling the main looper for a second runs pending main-thread work before the screen text
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // 98.6 F converts to (98.6 − 32) × 5 / 9 = 37.00 C, shown to two decimals.
        assertTrue(TestSupport.screenText(gauge), TestSupport.screenText(gauge).contains("37.00˚C"));
    }

    // The system starts the service the app asked for.
    private LocationService startedLocationService() throws Exception {
        // A one-element array lets the lambda record the match, because captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> {
            // Each poll drains the started-service record and keeps the last LocationService
            // intent seen.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                if (LocationService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            }
            return started[0] != null;
        });
        // The service is created and given one start command with flags 0 and start id 1, as the
        // system would do after the start request.
        return Robolectric.buildService(LocationService.class, started[0]).create().startCommand(0, 1).get();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void fix(double latitude, double longitude) {
        // Under Robolectric, SystemClock.sleep advances the simulated clock, so each fix comes
        // over a minute after the last without any real waiting.
        SystemClock.sleep(61000); // one fix a tracking interval
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed realtime are set, because Android treats a
        // Location missing either as incomplete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        TestSupport.idle();
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes Wi-Fi, marked available, in the connected or disconnected
        // state, and the broadcast then tells registered receivers.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the broadcast's receivers before the caller continues.
        TestSupport.idle();
    }

    // A cursor over the given rows, as a calendar provider answers.
    private static BaseCursor rows(Object[]... rows) {
        // The cursor starts before the first row, and moveToNext advances and reports whether a
        // row exists: with one row it returns true once, then false.
        return new BaseCursor() {
            private int at = -1;

            @Override
            public boolean moveToNext() {
                return ++at < rows.length;
            }

            @Override
            public String getString(int column) {
                // Values are cast as stored: a column holding a Long read through getString throws
                // ClassCastException, and a null reads as null.
                return (String) rows[at][column];
            }

            @Override
            public long getLong(int column) {
                // Any Number can be read as a long or an int, so the 0 stored as an Integer in the
                // calendar row also reads through getLong.
                return ((Number) rows[at][column]).longValue();
            }

            @Override
            public int getInt(int column) {
                return ((Number) rows[at][column]).intValue();
            }

            // Does nothing, since the rows are held in memory.
            @Override
            public void close() {
            }
        };
    }
}
