/*
 * Shows the current thermometer reading in large subtitle text, or a "no thermometer" label when
 * BluetoothTemperatureController is not active. A Handler on the main looper runs updater, which
 * redraws the reading and reposts itself every UPDATE_INTERVAL_MS. The loop starts in onResume and
 * stops in onPause, so the reading only refreshes while the screen is shown.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;

import net.telvelin.forcelink.mobile.R;

import java.util.Locale;

/**
 * Opened from the toolbar's temperature reading: shows the paired thermometer's current reading,
 * updated each second while the screen is shown, or that no thermometer is connected.
 */
public class TemperatureGaugeController extends AbstractController {
    private static final String TAG = "TemperatureGaugeController";
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            showReading();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header views are looked up before initialize, which writes to both of them.
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        initialize(savedInstanceState);
    }

    @Override
    public void initialize(Bundle bundle) {
        blueBlockTitle.setText(getLabel("title"));
        // The subtitle is set to 48sp so it can show the reading as a large figure.
        blueBlockSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        showReading();
    }

    private void showReading() {
        if (BluetoothTemperatureController.isActive()) {
            // %.2f keeps two decimals in the device locale, so a reading of 21.456 shows as
            // 21.46˚C.
            blueBlockSubtitle.setText(String.format(Locale.getDefault(), "%.2f˚C",
                    round(BluetoothTemperatureController.getCurrent_temperature(), 2)));
        } else {
            blueBlockSubtitle.setText(getLabel("noThermometer"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the first update at once; each run then schedules the next one.
        handler.post(updater);
    }

    @Override
    protected void onPause() {
        // Removing the pending updater ends the repost loop. Without this, it would keep redrawing
        // every second after the screen is paused.
        handler.removeCallbacks(updater);
        super.onPause();
    }
}
