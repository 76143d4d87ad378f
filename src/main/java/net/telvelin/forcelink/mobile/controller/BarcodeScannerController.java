/*
 * Single-code entry screen. onCreate binds the views and the Enter/Done and button handlers, then
 * initialize sets the header and focus. submit trims the text and rejects blank input with a field
 * error. Otherwise it finishes with RESULT_OK.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Takes one barcode as typed (a hardware scanner types the code and Enter) and returns it as
 * RESULT_OK with the String[] extra barcode_result.
 */
public class BarcodeScannerController extends AbstractController {

    private static final String TAG = "BarcodeScannerController";

    private EditText barcodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        barcodeText = findViewById(R.id.barcodeText);
        barcodeText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the key-down of Enter submits, so one press finishes the screen once.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                submit();
                return true;
            }
            return false;
        });
        findViewById(R.id.submitButton).setOnClickListener(v -> submit());
        initialize(savedInstanceState);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle"));
        // Focus on the field lets a hardware scanner type into it without a tap.
        barcodeText.requestFocus();
    }

    private void submit() {
        String code = barcodeText.getText() == null ? "" : barcodeText.getText().toString().trim();
        // Blank input keeps the screen open so the user can try again.
        if (MobileStringUtils.isBlank(code)) {
            barcodeText.setError(getLabel("blank"));
            return;
        }
        Log.d(TAG, "barcode=" + code);
        Intent data = new Intent();
        // A one-element array under the same extra name the batch screen fills with an empty
        // array, so a caller reads both the same way.
        data.putExtra("barcode_result", new String[]{code});
        setResult(RESULT_OK, data);
        finish();
    }
}
