/*
 * Robolectric tests of inspection answers: one captures an answer in each field type of a
 * condition survey, the other scans a barcode and then an RFID tag into a serial-number field.
 * Items are opened from the edit list, answered through their controls and saved with
 * InspectionTest's helpers, and the saved answers are read back from MobileInspectionListItem and
 * the server. Each test starts from TestSupport.restart and stops syncing afterwards; the scan
 * results are handed back to the item screen with receiveResult.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.MultipleChoiceGroup;
import net.telvelin.forcelink.mobile.util.TreeListField;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import static net.telvelin.forcelink.mobile.controller.InspectionTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Answers of the inspection field types: each type's control, and a scan (barcode or RFID) into a BarcodeField.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspectionFieldsTest {

    /**
     * Runs before each test.
     */
    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    /**
     * Runs after each test, so syncing started by one test does not run into the next.
     */
    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    @Test
    public void scanIntoABarcodeItem() throws Exception {
        // the device has NFC, switched off for now
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The adapter exists but stays off until the RFID half of the test switches it on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        InspectionListMenuController menu = assetInspectionMenu();
        menu.onSubmit(row(menu, "Edit inspection items"));
        EditInspectionListController list = next(menu);
        tap(list, "Serial number");
        InspectionListItemController it = next(list);
        BarcodeField field = views(it, BarcodeField.class).get(0);

        // with NFC off the scanner opens at once; the scanned code comes back into the field
        for (ImageButton b : views(it, ImageButton.class)) if ("Scan barcode".contentEquals(b.getContentDescription())) b.performClick();
        // Peeked before next() consumes it, so the scanner's result can be handed back to that
        // same request.
        Intent scanIntent = shadowOf(it).peekNextStartedActivity();
        BarcodeScannerController scanner = next(it);
        EditText code = scanner.findViewById(R.id.barcodeText);
        code.setText("TX5001");
        // Finishing with DONE closes the scanner and returns the typed code as its result.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result to the item screen as the system would on return.
        shadowOf(it).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("TX5001", field.getString());

        // with NFC on, the user picks RFID and the tag id comes back
        shadowOf(NfcAdapter.getDefaultAdapter(it)).setEnabled(true);
        for (ImageButton b : views(it, ImageButton.class)) if ("Scan barcode".contentEquals(b.getContentDescription())) b.performClick();
        AlertDialog mode = dialog();
        // With NFC on, the scan button offers a choice of two modes; row 1 is RFID.
        assertEquals(2, mode.getListView().getCount());
        mode.getListView().performItemClick(null, 1, 0);
        Intent nfcIntent = shadowOf(it).getNextStartedActivity();
        ActivityController<NfcController> nfc = Robolectric.buildActivity(NfcController.class, nfcIntent).setup();
        // The tag id bytes 04, A2, 3F come back as the upper-case hex text "04A23F".
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA2, 0x3F}));
        assertTrue(nfc.get().isFinishing());
        shadowOf(it).receiveResult(nfcIntent, shadowOf(nfc.get()).getResultCode(), shadowOf(nfc.get()).getResultIntent());
        assertEquals("04A23F", field.getString());

        submitItem(it);
        assertTrue(it.isFinishing());
        // Item 965 holds the serial number once the item is saved.
        assertEquals("04A23F", MobileInspectionListItem.get(965).getValueString());
    }

    /**
     * Taps the named item in the list and returns the item screen it opens.
     */
    static InspectionListItemController open(EditInspectionListController list, String item) throws Exception {
        tap(list, item);
        return next(list);
    }

    /**
     * The stored answer text of the item with this id.
     */
    static String value(long id) {
        return MobileInspectionListItem.get(id).getValueString();
    }

    @Test
    public void captureAnAnswerOfEachFieldType() throws Exception {
        InspectionListMenuController menu = assetInspectionMenu();
        menu.onSubmit(row(menu, "Edit inspection items"));
        EditInspectionListController top = next(menu);
        tap(top, "Condition survey");
        EditInspectionListController list = next(top);

        // Items still unanswered before the eight answers below; the count should drop by eight.
        int outstanding = outstanding(list);
        InspectionListItemController it = open(list, "Load (A)");
        views(it, EditText.class).get(0).setText("120");
        submitItem(it);
        // an item opened from the list is saved alone
        assertTrue(it.isFinishing() && shadowOf(it).peekNextStartedActivity() == null);
        // a calculation shows and keeps its result over the item it names
        it = open(list, "Load %");
        // The calculation shows 30.0, derived from the 120 just saved.
        assertTrue(TestSupport.screenText(it), TestSupport.screenText(it).contains("30.0"));
        submitItem(it);
        // a position comes from the device's fix
        it = open(list, "Location");
        // A simulated GPS fix that the Location item stores as "-33.92,18.42".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.92);
        fix.setLongitude(18.42);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) it.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestSupport.idle();
        submitItem(it);
        it = open(list, "Inspected on");
        // Saved with no input, the date item still gets a value id and a text.
        submitItem(it);
        assertTrue(MobileInspectionListItem.get(969).getValueId() > 0 && value(969).length() > 0);
        it = open(list, "Defects");
        click(it, "Rust");
        click(it, "Noise");
        submitItem(it);
        // quantities: each must be a number
        it = open(list, "Spares used");
        List<EditText> quantities = views(it, EditText.class);
        quantities.get(0).setText("2");
        // "some" is not a number, so saving shows an alert, which is dismissed before the value is
        // corrected.
        quantities.get(1).setText("some");
        submitItem(it);
        assertTrue(dialogText(), dialogText().contains("'some' is not a valid number"));
        press(AlertDialog.BUTTON_POSITIVE);
        quantities.get(1).setText("3.5");
        submitItem(it);
        // a tree choice is walked down to a leaf
        it = open(list, "Fault location");
        // The tree opens at two choices: the first one leads down, and its second child is the
        // leaf saved as "Bottom".
        views(it, TreeListField.class).get(0).performClick();
        assertEquals(2, dialog().getListView().getCount());
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 1, 0);
        submitItem(it);
        it = open(list, "Repair cost");
        views(it, EditText.class).get(0).setText("1500");
        // Spinner position 1 is stored with value id 4, checked below.
        views(it, Spinner.class).get(0).setSelection(1);
        submitItem(it);

        // Saved texts of the seven items that store one, in list order; the date's text varies, so
        // it is checked apart.
        assertEquals("120 30.0 -33.92,18.42 Rust, Noise 2xBolt, 3.5xNut Bottom 1500", value(966) + " " + value(967) + " "
                + value(968) + " " + value(971) + " " + value(972) + " " + value(973) + " " + value(974));
        assertEquals(4, MobileInspectionListItem.get(974).getValueId());
        // onRestart recounts the outstanding items.
        list.onRestart();
        assertEquals(outstanding - 8, outstanding(list));
        // answers given are shown again
        it = open(list, "Spares used");
        assertEquals("[2, 3.5]", String.valueOf(views(it, EditText.class).stream().map(e -> e.getText().toString()).collect(Collectors.toList())));
        it = open(list, "Defects");
        assertEquals("Rust, Noise", views(it, MultipleChoiceGroup.class).get(0).getString());
        // The server holds the same quantity text as the device.
        assertEquals("2xBolt, 3.5xNut", server("MobileInspectionListItem", 972).path("valueString").asText());
        // an item whose custom field is not held here shows no control, and is saved as it is
        MobileInspectionListItem bare = MobileInspectionListItem.get(966);
        // With no custom field and cleared answers, the item is unanswered and shows no control.
        bare.setCustomFieldId(0);
        bare.reset();
        bare.setChecked(false);
        it = open(list, "Load (A)");
        submitItem(it);
        // Saving it with nothing entered still marks it checked.
        assertTrue(it.isFinishing() && bare.isChecked());
    }
}
