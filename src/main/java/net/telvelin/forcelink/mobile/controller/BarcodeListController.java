/*
 * Keeps an editable, duplicate-free list of codes in scanned, which backs the ListView adapter.
 * initialize seeds it from the saved state after a recreation, or else from the shared barcodes
 * batch. Enter, Done or the add button appends a code, a tap asks to remove one, and submit copies
 * the list into barcodes. onCreate finds the views before calling initialize, which uses them.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Batch scan: codes are typed or scanned one after the other into a list (a tap removes one).
 * Submit makes the list the batch held in AbstractController.barcodes, which the calling form
 * shows in its field and saves one by one; barcode_result is then empty, so no single code is
 * asked for. Back leaves the batch as it was.
 */
public class BarcodeListController extends AbstractController {

    private static final String TAG = "BarcodeListController";

    private EditText barcodeText;
    /**
     * The adapter's backing list; any change must be followed by notifyDataSetChanged to show on
     * screen.
     */
    private final ArrayList<String> scanned = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        barcodeText = findViewById(R.id.barcodeText);
        barcodeText.setOnEditorActionListener((v, actionId, event) -> {
            // Acts on the Done action or the key-down of Enter, so the key-up of the same press
            // does not add again. Returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                addBarcode();
                return true;
            }
            return false;
        });
        findViewById(R.id.addButton).setOnClickListener(v -> addBarcode());
        findViewById(R.id.submitButton).setOnClickListener(v -> submit());
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, scanned);
        ListView list = findViewById(R.id.myListView);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> confirmRemove(position));
        // Called last, once every view it touches has been found.
        initialize(savedInstanceState);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Cleared first so a repeated initialize does not duplicate entries.
        scanned.clear();
        // The saved list takes precedence, so a recreation keeps edits that were not yet
        // submitted.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("scanned") != null) {
            scanned.addAll(savedInstanceState.getStringArrayList("scanned"));
        } else {
            scanned.addAll(barcodes);
        }
        blueBlockTitle.setText(getLabel("title"));
        updateCount();
        barcodeText.requestFocus();
    }

    private void addBarcode() {
        // The field is emptied even when the code turns out blank or duplicate, ready for the next
        // scan.
        String code = barcodeText.getText() == null ? "" : barcodeText.getText().toString().trim();
        barcodeText.setText("");
        if (MobileStringUtils.isBlank(code)) return;
        // The match is exact and case-sensitive: "ab" and "AB" are both kept.
        if (scanned.contains(code)) {
            barcodeText.setError(getLabel("duplicate", code));
            return;
        }
        scanned.add(code);
        adapter.notifyDataSetChanged();
        updateCount();
    }

    private void confirmRemove(int position) {
        // YES removes the row at the tapped position; NO only dismisses the dialog.
        showAlert(getLabel("confirmRemove", scanned.get(position)), getLabel("title"), Labels.get("YES"), (dialog, which) -> {
            scanned.remove(position);
            adapter.notifyDataSetChanged();
            updateCount();
        }, Labels.get("NO"), (dialog, which) -> dialog.dismiss());
    }

    private void updateCount() {
        blueBlockSubtitle.setText(getLabel("subtitle", String.valueOf(scanned.size())));
    }

    private void submit() {
        // Replaces the batch contents in the same list object instead of appending to them.
        barcodes.clear();
        barcodes.addAll(scanned);
        Intent data = new Intent();
        // An empty array, not a missing extra, so the caller receives zero single codes.
        data.putExtra("barcode_result", new String[0]);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by initialize when the screen is recreated.
        outState.putStringArrayList("scanned", scanned);
    }
}
