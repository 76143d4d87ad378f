/*
 * Looks through the adapter's bonded devices for one that reports the health-thermometer device
 * class or lists HEALTH_THERMOMETER_SERVICE among its service UUIDs, and hands the first match to
 * BluetoothTemperatureController.connect. checkForInsert does nothing when the controller already
 * reports a connection, when there is no Bluetooth manager or adapter, when the adapter is
 * switched off, or, from Android 12, when BLUETOOTH_CONNECT has not been granted.
 */
package net.telvelin.forcelink.mobile.util.bluetoothtemperature;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.UUID;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.BluetoothTemperatureController;

// Finds a paired Bluetooth health thermometer (GATT Health Thermometer service) and has
// BluetoothTemperatureController connect to it.
public class BluetoothHandler {

    private static final String TAG = "BluetoothHandler";
    public static final UUID HEALTH_THERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Called as each screen is created: connects a paired thermometer unless one is connected.
    public static void checkForInsert() {
        // Checked first so that repeated calls, one per screen, leave an existing connection
        // alone.
        if (BluetoothTemperatureController.isConnected()) return;
        Context context = ApplicationManager.getInstance().getContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing manager or adapter, or a switched-off adapter, ends the check without trying
        // to connect.
        if (adapter == null || !adapter.isEnabled()) return;
        // From API S, reading bonded devices needs the BLUETOOTH_CONNECT runtime permission;
        // returning here avoids the SecurityException the call would otherwise raise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only the first matching device is connected, so when several match, the order of the
        // bonded set decides which one.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (isThermometer(device)) {
                Log.d(TAG, "thermometer " + device.getAddress());
                BluetoothTemperatureController.connect(context, device);
                return;
            }
        }
    }

    /**
     * True when the device class is HEALTH_THERMOMETER, otherwise when any cached service UUID
     * equals HEALTH_THERMOMETER_SERVICE; a null class or a null UUID array just skips that test.
     */
    private static boolean isThermometer(BluetoothDevice device) {
        BluetoothClass type = device.getBluetoothClass();
        if (type != null && type.getDeviceClass() == BluetoothClass.Device.HEALTH_THERMOMETER) return true;
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (HEALTH_THERMOMETER_SERVICE.equals(uuid.getUuid())) return true;
            }
        }
        return false;
    }
}
