/*
 * Holds one app-wide GATT connection to a thermometer in static state. connect opens it once with
 * autoConnect, and the callbacks then discover the Health Thermometer service and enable
 * indications on its measurement characteristic. Each indication is parsed into Celsius and
 * stored. Other code polls isActive and getCurrent_temperature, while close clears the connection
 * on failure. connect returns early while gatt is set, so one connection exists at a time.
 */
package net.telvelin.forcelink.mobile.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import net.telvelin.forcelink.mobile.util.bluetoothtemperature.BluetoothHandler;

/**
 * The connection to the paired thermometer: subscribes to its Temperature Measurement indications
 * and keeps the latest reading in degrees Celsius. Active while readings arrive.
 */
public class BluetoothTemperatureController extends BluetoothGattCallback {
    private static final String TAG = "BluetoothTemperatureController";

    /**
     * Guarded by the class lock in connect, close and isConnected.
     */
    private static BluetoothGatt gatt;
    /**
     * Volatile because GATT callbacks write these values while other threads read them without
     * taking the lock.
     */
    private static volatile boolean active;
    private static volatile double current_temperature;

    public static boolean isActive() {
        return active;
    }

    public static double getCurrent_temperature() {
        return current_temperature;
    }

    public static synchronized boolean isConnected() {
        return gatt != null;
    }

    public static synchronized void connect(Context context, BluetoothDevice device) {
        // A second call while a connection exists does nothing, even for another device.
        if (gatt != null) return;
        try {
            // When the permission is missing, gatt stays null, so a later connect can try again.
            gatt = device.connectGatt(context, true, new BluetoothTemperatureController());
        } catch (SecurityException e) {
            Log.d(TAG, "connect: no Bluetooth permission", e);
        }
    }

    private static synchronized void close(BluetoothGatt g) {
        active = false;
        try {
            g.close();
        } catch (SecurityException e) {
            Log.d(TAG, "close", e);
        }
        // Cleared only if it is the current connection, so a late callback from an older one
        // cannot drop a newer one.
        if (gatt == g) gatt = null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        Log.d(TAG, "onConnectionStateChange: status=" + status + ", newState=" + newState);
        try {
            // Any failed status closes the connection, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                close(g); // the next screen's checkForInsert tries again
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Subscription continues in onServicesDiscovered once discovery finishes.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                active = false; // autoConnect reconnects when the thermometer comes back
            }
        } catch (SecurityException e) {
            close(g);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(BluetoothHandler.HEALTH_THERMOMETER_SERVICE);
        BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(BluetoothHandler.TEMPERATURE_MEASUREMENT);
        // A device without the service or characteristic is closed, which frees connect for
        // another device.
        if (status != BluetoothGatt.GATT_SUCCESS || measurement == null) {
            Log.d(TAG, "no temperature measurement on " + g.getDevice().getAddress());
            close(g);
            return;
        }
        try {
            // Both steps are needed: the local flag routes changes to this callback, and the
            // descriptor write asks the device to send indications.
            g.setCharacteristicNotification(measurement, true);
            BluetoothGattDescriptor config = measurement.getDescriptor(BluetoothHandler.CLIENT_CHARACTERISTIC_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                g.writeDescriptor(config);
            }
        } catch (SecurityException e) {
            close(g);
        }
    }

    /**
     * Newer Android versions call this overload and older ones the one below; both end in
     * onMeasurement.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        onMeasurement(characteristic, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        onMeasurement(characteristic, characteristic.getValue());
    }

    private void onMeasurement(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Changes from any other characteristic are ignored.
        if (!BluetoothHandler.TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) return;
        Double celsius = parseTemperature(value);
        // A reading that cannot be parsed leaves the last temperature and the active flag as they
        // were.
        if (celsius != null) {
            current_temperature = celsius;
            active = true;
            Log.d(TAG, "temperature=" + celsius);
        }
    }

    // Temperature Measurement: a flags byte (bit 0 set = Fahrenheit), then an IEEE-11073 32-bit FLOAT
    // (24-bit signed mantissa, 8-bit signed exponent, little-endian). Null for a short value or NaN.
    static Double parseTemperature(byte[] value) {
        // One flags byte plus four float bytes are required; any bytes after the fifth are not
        // read.
        if (value == null || value.length < 5) return null;
        // Little-endian: bytes 0x6D, 0x01, 0x00 give mantissa 365.
        int mantissa = (value[1] & 0xff) | (value[2] & 0xff) << 8 | (value[3] & 0xff) << 16;
        // The reserved mantissa that marks NaN.
        if (mantissa == 0x7fffff) return null;
        // Sign extension from 24 bits: 0xFFFFF6 becomes -10.
        if ((mantissa & 0x800000) != 0) mantissa -= 0x1000000;
        // value[4] is a signed byte, so 0xFF is exponent -1: 365 × 0.1 = 36.5.
        double temperature = mantissa * Math.pow(10, value[4]);
        // With the Fahrenheit flag, mantissa 986 and exponent -1 give 98.6, then (98.6 − 32) × 5 /
        // 9 = 37.0.
        return (value[0] & 1) != 0 ? (temperature - 32) * 5 / 9 : temperature;
    }
}
