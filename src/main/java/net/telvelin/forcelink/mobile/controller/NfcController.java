/*
 * Reads one NFC tag's id and finishes with it as the result. onCreate binds the header views and
 * calls initialize, which checks the adapter and reads any tag already in the launching intent.
 * While the screen is resumed, foreground dispatch sends every tag back to this same instance
 * through onNewIntent. onPause turns dispatch off again. Both paths end in readTag, which finishes
 * only once an id is found.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import net.telvelin.forcelink.mobile.R;

/**
 * Waits for an NFC (RFID) tag and returns its id, as upper-case hex, in the String extra
 * nfc_result with RESULT_OK. The tag comes in the NFC intent, given at the start or delivered
 * to this screen while it is in front.
 */
public class NfcController extends AbstractController {

    private static final String TAG = "NfcController";

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header views must be bound here, because initialize writes to them straight away.
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        initialize(savedInstanceState);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        blueBlockTitle.setText(getLabel("title"));
        // A null adapter means the device has no NFC; "nfcDisabled" is also shown when NFC exists
        // but is switched off.
        blueBlockSubtitle.setText(getLabel(nfcAdapter != null && nfcAdapter.isEnabled() ? "subtitle" : "nfcDisabled"));
        readTag(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP makes the tag go to this running instance through onNewIntent instead of
            // starting a new copy.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Null filters and tech lists send tags of every kind here while the screen is in
            // front.
            nfcAdapter.enableForegroundDispatch(this, pending, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch is switched off on every pause, pairing with onResume; Android requires this
        // before the activity leaves the foreground.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readTag(intent);
    }

    private void readTag(Intent intent) {
        // The raw id extra is tried first; the Tag object's id is the fallback.
        byte[] id = intent == null ? null : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null && intent != null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) id = tag.getId();
        }
        // An intent with no tag, such as a plain launch, leaves the screen waiting.
        if (id == null || id.length == 0) return;
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two upper-case hex digits. Negative bytes are formatted unsigned, so
        // the bytes 4 and -95 give "04A1".
        for (byte b : id) hex.append(String.format("%02X", b));
        Log.d(TAG, "tag id=" + hex);
        Intent data = new Intent();
        data.putExtra("nfc_result", hex.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
