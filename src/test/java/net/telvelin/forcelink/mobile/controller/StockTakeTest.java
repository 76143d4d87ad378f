/*
 * Drives stock takes and the capture of new stock under Robolectric, from the main menu through
 * scanning, counting and sign-off, and checks both the local stock take and the server's records.
 * Each test starts with TestSupport.restart and ends with stopSync; screen helpers such as row,
 * next, press and dialog come from InspectionTest. A child screen is handled one way throughout:
 * its start intent is peeked, the screen is built, driven and submitted, and its result is handed
 * back to the caller with receiveResult before the caller goes on.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignoffController;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeFoundItem;
import net.telvelin.forcelink.mobile.util.BarcodeField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static net.telvelin.forcelink.mobile.controller.InspectionTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockTakeTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    // Scans the code with the scanner the options screen opened (or opens it from the menu).
    static void scan(StockTakeOptionsController options, String code) throws Exception {
        // A scan can leave the scanner already started again by the options screen, so the menu
        // row is only used when nothing is waiting; peeking leaves the intent queued for next to
        // build.
        if (shadowOf(options).peekNextStartedActivity() == null) options.onSubmit(row(options, "Scan barcodes"));
        Intent request = shadowOf(options).peekNextStartedActivity();
        BarcodeScannerController scanner = next(options);
        EditText text = scanner.findViewById(R.id.barcodeText);
        text.setText(code);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The scanner's result is handed back to the options screen by hand, then idle lets it act
        // on the code.
        shadowOf(options).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        TestSupport.idle();
    }

    static void enterQuantity(String quantity) {
        AlertDialog d = dialog();
        views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(quantity);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static String found(MobileStockTake st) {
        StringBuilder sb = new StringBuilder();
        // Each item becomes code, "x", then the formatted quantity, joined by spaces: 480 found
        // shows as "CBL-16x480" and 490.5 as "CBL-16x490.5".
        for (MobileStockTakeFoundItem f : st.getFoundItems()) sb.append(f.getCode()).append('x').append(StockTakesController.quantity(f.getQuantity())).append(' ');
        return sb.toString().trim();
    }

    static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
        // Returns the ActivityController rather than the activity, so a caller can pause or resume
        // it; the unchecked cast trusts the caller's type.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        TestSupport.idle();
        return c;
    }

    // The rows of a list screen of the options: code, status and type, or only the codes.
    static String list(StockTakeOptionsController options, String entry, boolean codesOnly) throws Exception {
        options.onSubmit(row(options, entry));
        AbstractListController screen = next(options);
        StringBuilder sb = new StringBuilder();
        for (Object o : screen.listObjects) {
            StockTakesController.Row r = (StockTakesController.Row) o;
            sb.append(r.getCode());
            // Status and type are left out when null, so "MTR-2002 Single-phase meter" has no
            // status while "MTR-2001 Found Single-phase meter" has one.
            if (!codesOnly) sb.append(r.getStatus() == null ? "" : " " + r.getStatus()).append(r.getType() == null ? "" : " " + r.getType());
            sb.append("; ");
        }
        return sb.toString();
    }

    @Test
    public void countAStoreAndFinishTheStockTake() throws Exception {
        MainMenuController main = TestSupport.loginAndSync("field", "field123");
        main.onSubmit(row(main, "Assets and stock"));
        AssetSubMenuController assets = next(main);
        assets.onSubmit(row(assets, "Stock takes"));
        StockTakesController stockTakes = next(assets);
        tap(stockTakes, "ST-001");
        StockTakeOptionsController options = next(stockTakes);
        // st is fetched once and read after each step below, so the checks see what the screens
        // recorded on it.
        MobileStockTake st = MobileStockTake.get(1401);

        // an expected serialised asset is found at once and the scanner reopens
        scan(options, "MTR-2001");
        assertEquals("MTR-2001x1", found(st));
        // an expected consumable asks for its quantity
        scan(options, "CBL-16");
        assertTrue(dialogText(), dialogText().contains("Cable 16mm"));
        enterQuantity("480");
        // a code scanned twice only warns
        scan(options, "MTR-2001");
        assertTrue(dialogText(), dialogText().contains("already been scanned"));
        press(AlertDialog.BUTTON_POSITIVE);
        // an asset of another store is looked up on the server and recorded with a warning
        scan(options, "MTR-2003");
        // Recording waits on that lookup, so the test waits for the found item before reading the
        // dialog.
        TestSupport.waitFor(() -> st.getFoundItem("MTR-2003") != null);
        assertTrue(dialogText(), dialogText().contains("(it is in Van 1 store)"));
        press(AlertDialog.BUTTON_POSITIVE);
        // a material code asks for a quantity of that material
        scan(options, "FUSE-60");
        TestSupport.waitFor(() -> dialogShows("Fuse 60A"));
        enterQuantity("3");
        assertEquals(605, st.getFoundItem("FUSE-60").getMaterialId());
        // an unknown code may be captured as a new serialised asset of the store
        scan(options, "XYZ-999");
        TestSupport.waitFor(() -> dialogShows("Unknown barcode"));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent form = shadowOf(options).peekNextStartedActivity();
        AssetFormController asset = next(options);
        // The asset form is submitted as it opens, and its result is handed back so the options
        // screen can record the new code.
        asset.findViewById(R.id.submitButton).performClick();
        TestSupport.idle();
        shadowOf(options).receiveResult(form, shadowOf(asset).getResultCode(), shadowOf(asset).getResultIntent());
        assertEquals(3001, MobileAsset.getByCode("XYZ-999").getParentAssetId());
        // Found items keep scan order; the duplicate MTR-2001 is not added again, and the unknown
        // code joins last with a count of 1 once the form returns.
        assertEquals("MTR-2001x1 CBL-16x480 MTR-2003x1 FUSE-60x3 XYZ-999x1", found(st));

        // consumable quantities typed into their rows are saved when the screen is left
        options.onSubmit(row(options, "Capture quantities"));
        ActivityController<StockTakeCaptureConsumableQuantitiesController> capture = open(options);
        // Of the first two consumable rows, row 0 holds the CBL-16 count of 480 entered above and
        // row 1, whose 118 later shows as LUG-16, starts empty.
        ListView lv = capture.get().findViewById(R.id.myListView);
        for (int i = 0; i < 2; i++) {
            // Rows are built straight from the adapter, not attached to the list, yet text typed
            // into them reaches the screen's quantities at once, as the check of row 1 shows.
            View rowView = lv.getAdapter().getView(i, null, lv);
            EditText qty = rowView.findViewById(R.id.foundQuantity);
            assertEquals(i == 0 ? "480.0" : "", qty.getText().toString());
            qty.setText(i == 0 ? "490.5" : "118");
            if (i == 1) { // a count cleared is none found, not the count before
                qty.setText("");
                assertEquals(0, capture.get().quantities.get(1).getQuantityFound(), 0);
                qty.setText("118");
            }
        }
        // Pausing the capture screen saves the counts: CBL-16 becomes 490.5 and LUG-16 joins the
        // found items with 118.
        capture.pause();
        assertEquals("MTR-2001x1 CBL-16x490.5 MTR-2003x1 FUSE-60x3 XYZ-999x1 LUG-16x118", found(st));

        assertEquals("MTR-SP Expected: 2 Meters and transformers; TRF500 Expected: 1 Meters and transformers; "
                + "CBL-16 Expected: 500 Cables; LUG-16 Expected: 120 Fittings; ", list(options, "Expected quantities", false));
        assertEquals("MTR-2001 Found Single-phase meter; MTR-2002 Single-phase meter; TRF-002 Transformer 500kVA; ",
                list(options, "Expected serialised items", false));
        // Missing items are the expected serialised ones not found: of MTR-2001, MTR-2002 and
        // TRF-002 only MTR-2001 was scanned.
        assertEquals("MTR-2002; TRF-002; ", list(options, "Missing serialised items", true));
        assertEquals("MTR-2001; CBL-16; MTR-2003; FUSE-60; XYZ-999; LUG-16; ", list(options, "Found items", true));
        // Found items not expected drop the codes in the expected lists, leaving MTR-2003, FUSE-60
        // and XYZ-999 of the six found.
        assertEquals("MTR-2003; FUSE-60; XYZ-999; ", list(options, "Found items not expected", true));

        // finishing the count needs a sign-off, then asks, then moves the stock take on; the server gets it all.
        // A try signed off but not confirmed leaves the next try to sign off again.
        long signature = 0;
        for (int tries = 0; tries < 2; tries++) {
            options.onSubmit(row(options, "Finish count"));
            TestSupport.waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
            Intent request = shadowOf(options).peekNextStartedActivity();
            SignoffController signoff = next(options);
            View pad = ((ViewGroup) signoff.findViewById(R.id.signaturePad)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            // Down, move and up at (20,20), (60,35) and (100,50) draw one short stroke on the
            // pad's first child view before submitting.
            for (int i = 0; i < 3; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20 + 40 * i, 20 + 15 * i, 0));
            signoff.findViewById(R.id.submitButton).performClick();
            shadowOf(options).receiveResult(request, shadowOf(signoff).getResultCode(), shadowOf(signoff).getResultIntent());
            // The signature's id comes back as the imageID extra (0 if missing), and each try's id
            // lands at its own index in the stock take's signature ids.
            signature = shadowOf(signoff).getResultIntent().getLongExtra("imageID", 0);
            assertEquals(signature, st.getSignatureIds()[tries]);
            TestSupport.waitFor(() -> dialogShows("Are you sure you want to Finish count"));
            // The first try cancels at the question and the second confirms, and only then does
            // the options screen finish.
            press(tries == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        }
        TestSupport.waitFor(options::isFinishing);
        assertEquals(52, st.getStatusId());
        JsonNode server = server("MobileStockTake", 1401);
        assertEquals(52, server.path("statusId").asLong());
        // The server keeps both tries' signatures; index 1 is the one signed on the confirmed try.
        assertEquals(signature, server.path("signatureIds").get(1).asLong());
        StringBuilder codes = new StringBuilder();
        // The server's found items are rebuilt in found()'s format, so both sides must list the
        // same codes, counts and order.
        for (JsonNode f : server.path("foundItems")) codes.append(f.path("code").asText()).append('x').append(StockTakesController.quantity(f.path("quantity").asDouble())).append(' ');
        assertEquals("MTR-2001x1 CBL-16x490.5 MTR-2003x1 FUSE-60x3 XYZ-999x1 LUG-16x118", codes.toString().trim());
        // onRestart is called directly to reload the list, after which the finished stock take is
        // gone from it.
        stockTakes.onRestart();
        assertTrue(rows(stockTakes), !rows(stockTakes).contains("ST-001"));
    }

    @Test
    public void batchScanCapturesNewStock() throws Exception {
        MainMenuController main = TestSupport.loginAndSync("field", "field123");
        main.onSubmit(row(main, "Assets and stock"));
        AssetSubMenuController assets = next(main);
        assets.onSubmit(row(assets, "Capture new stock"));
        // Built with open so the form can be paused while the batch screen runs and resumed when
        // its result is back.
        ActivityController<AssetFormController> form = open(assets);
        BarcodeField code = views(form.get(), BarcodeField.class).get(0);
        // The barcode field's first ImageButton opens a choice dialog; item 1 starts the batch
        // scanner, whose intent is peeked for the result later.
        views(code, ImageButton.class, new ArrayList<>()).get(0).performClick();
        dialog().getListView().performItemClick(null, 1, 0);
        Intent request = shadowOf(form.get()).peekNextStartedActivity();
        BarcodeListController batch = next(form.get());
        form.pause();
        EditText text = batch.findViewById(R.id.barcodeText);
        for (String c : new String[]{"MTR-3101", "MTR-3102", "MTR-3101"}) {
            text.setText(c);
            // The third code repeats the first, so the batch keeps two codes and sets an error on
            // the text field instead.
            text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals("MTR-3101 has already been scanned", String.valueOf(text.getError()));
        batch.findViewById(R.id.submitButton).performClick();
        shadowOf(form.get()).receiveResult(request, shadowOf(batch).getResultCode(), shadowOf(batch).getResultIntent());
        form.resume();
        assertEquals("[MTR-3101, MTR-3102]", code.getString());
        form.get().findViewById(R.id.submitButton).performClick();
        TestSupport.idle();
        // Submitting the form creates one asset per code, each on the server with parentAssetId
        // 3001, as the asset captured during the stock take has.
        assertEquals(3001, server("MobileAsset", MobileAsset.getByCode("MTR-3101").getId()).path("parentAssetId").asLong());
        assertEquals(3001, server("MobileAsset", MobileAsset.getByCode("MTR-3102").getId()).path("parentAssetId").asLong());
    }
}
