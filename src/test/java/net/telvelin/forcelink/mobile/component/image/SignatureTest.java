/*
 * These tests drive the signature manager and the sign-off pad for inspection item 950, reusing
 * PhotoTest's grid, ids and subtitle helpers. The manager starts the pad for a result. The test
 * builds the pad from that intent, draws on it by dispatching touch events, fills in the name,
 * submits, and hands the pad's result intent back to the manager. The sync then uploads the
 * signatures. Deleting goes through select mode: a signature not yet sent is removed only on the
 * device, while sent ones are also removed on the server.
 */
package net.telvelin.forcelink.mobile.component.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignatureManagerController;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignoffController;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static net.telvelin.forcelink.mobile.component.image.PhotoTest.grid;
import static net.telvelin.forcelink.mobile.component.image.PhotoTest.ids;
import static net.telvelin.forcelink.mobile.component.image.PhotoTest.subtitle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Signatures of an inspection item: drawn on the sign-off pad, kept as MobileImages on the item, uploaded, deleted.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    @Before
    public void freshInstall() throws Exception {
        // Each test starts on the empty database as a fresh install, with the static caches of
        // earlier tests cleared.
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        // The sync thread is ended so it does not carry on into the next test.
        TestSupport.stopSync();
    }

    static void stroke(View pad, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The floats are x, y pairs: the first pair is a DOWN, the last an UP, and any in
            // between are MOVEs. For 20, 20, 60, 50, 120, 30 that gives a DOWN at (20,20), a MOVE
            // to (60,50) and an UP at (120,30).
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each event is timed t plus i milliseconds, so the times rise along the stroke.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
    }

    // Submit on the pad: the alert it shows, or null when it has closed.
    static String submit(SignoffController signoff) {
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        signoff.findViewById(R.id.submitButton).performClick();
        TestSupport.idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // When the latest dialog is still the earlier one, or it is not showing, no new alert
        // appeared and the pad is taken to have closed.
        return alert == before || !alert.isShowing() ? null : TestSupport.viewText(alert.getWindow().getDecorView());
    }

    static com.fasterxml.jackson.databind.JsonNode serverSignatures(long itemId) throws Exception {
        for (com.fasterxml.jackson.databind.JsonNode n : TestSupport.serverRecords("MobileInspectionListItem")) {
            // The first server record whose id matches is used, and its workSignatureIds field is
            // returned.
            if (n.path("id").asLong() == itemId) return n.path("workSignatureIds");
        }
        throw new AssertionError("item " + itemId + " not on the server");
    }

    static long signatureId(long itemId, int i) {
        return MobileInspectionListItem.get(itemId).getWorkSignatureIds()[i];
    }

    // Add, a stroke and a name, Submit: the manager gets the pad's result. Returns the signature's id.
    static long sign(SignatureManagerController signatures) {
        signatures.findViewById(R.id.addButton).performClick();
        // The pad is built from the very intent the manager started, and that same intent is
        // handed back through receiveResult, so the manager can match the result to its request.
        Intent padIntent = shadowOf(signatures).getNextStartedActivityForResult().intent;
        SignoffController signoff = Robolectric.buildActivity(SignoffController.class, padIntent).setup().get();
        TestSupport.idle();
        // The drawing surface is the first child of the signaturePad frame.
        stroke(((FrameLayout) signoff.findViewById(R.id.signaturePad)).getChildAt(0), 20, 20, 60, 50, 120, 30);
        ((EditText) signoff.findViewById(R.id.signatoryName)).setText("Ann Acme");
        assertEquals(null, submit(signoff));
        Intent result = shadowOf(signoff).getResultIntent();
        shadowOf(signatures).receiveResult(padIntent, Activity.RESULT_OK, result);
        TestSupport.idle();
        // This is the id of the new signature's MobileImage, or 0 if the result lacks it.
        return result.getLongExtra("imageID", 0);
    }

    // Select, the boxes at positions, Delete.
    static void selectAndDelete(SignatureManagerController signatures, int... positions) {
        signatures.findViewById(R.id.selectBtn).performClick();
        // The positions are grid child indexes, read after grid has laid the list out.
        for (int i : positions) ((CheckBox) grid(signatures).getChildAt(i).findViewById(R.id.gridCheckBox)).setChecked(true);
        signatures.findViewById(R.id.deleteBtn).performClick();
    }

    @Test
    public void signatureOfAnInspectionItemIsKeptUploadedAndDeleted() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        // as an inspection item's signature button opens the manager
        Intent open = new Intent().putExtra("imageType", "inspectionItemImage").putExtra("imageDocType", 66).putExtra("imageOwnerID", 950L);
        SignatureManagerController signatures = Robolectric.buildActivity(SignatureManagerController.class, open).setup().get();
        TestSupport.idle();
        assertEquals("0 signature(s)", subtitle(signatures));

        signatures.findViewById(R.id.addButton).performClick();
        Intent padIntent = shadowOf(signatures).getNextStartedActivityForResult().intent;
        // The pad receives the owner's id under InspectionListItemId.
        assertEquals(950L, padIntent.getLongExtra("InspectionListItemId", 0));
        SignoffController signoff = Robolectric.buildActivity(SignoffController.class, padIntent).setup().get();
        TestSupport.idle();
        View pad = ((FrameLayout) signoff.findViewById(R.id.signaturePad)).getChildAt(0);

        // nothing drawn, or drawn and cleared: the pad asks for a signature and stays open
        assertTrue(submit(signoff).contains("Please sign in the box"));
        stroke(pad, 20, 20, 60, 50, 120, 30);
        signoff.findViewById(R.id.clearButton).performClick();
        assertTrue(submit(signoff).contains("Please sign in the box"));
        assertFalse(signoff.isFinishing());
        // None of the failed submits attached anything to the item.
        assertEquals(0, MobileInspectionListItem.get(950).getSignatureCount());

        // Four points make a DOWN, two MOVEs and an UP.
        stroke(pad, 20, 20, 60, 50, 120, 30, 160, 60);
        ((EditText) signoff.findViewById(R.id.signatoryName)).setText("Ann Acme");
        assertEquals(null, submit(signoff));
        assertTrue(signoff.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signoff).getResultCode());
        Intent result = shadowOf(signoff).getResultIntent();
        // The result marks that the item was signed off.
        assertTrue(result.getBooleanExtra("signedOff", false));
        long id = result.getLongExtra("imageID", 0);
        // the pad attaches it itself on this path (the manager does not)
        assertEquals(id, signatureId(950, 0));
        File file = new File(MobileImage.getMobileImage("" + id).getPath());
        Bitmap saved = ImageUtils.decodeFile(file);
        // The signature is saved at the pad view's width.
        assertEquals(pad.getWidth(), saved.getWidth());

        // Only after the pad's result reaches it does the manager show the signature in its list.
        shadowOf(signatures).receiveResult(padIntent, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals("1 signature(s)", subtitle(signatures));
        assertEquals(1, grid(signatures).getAdapter().getItemCount());

        // the sync sends the signatures and the item that holds them
        long second = sign(signatures);
        // Both local records are dropped once uploaded, so the wait ends when the two are gone.
        TestSupport.syncUntil(() -> MobileImage.getMobileImage("" + id) == null && MobileImage.getMobileImage("" + second) == null);
        // The server lists the two signatures in the order they were signed.
        assertEquals(List.of(id, second), ids(serverSignatures(950)));

        // one not sent yet is deleted on the device: gone from the grid and the item
        TestSupport.stopSync();
        long unsent = sign(signatures);
        assertEquals("3 signature(s)", subtitle(signatures));
        // Position 2 holds the third signature, the unsent one.
        selectAndDelete(signatures, 2);
        assertEquals("2 signature(s)", subtitle(signatures));
        assertEquals(2, grid(signatures).getAdapter().getItemCount());
        assertArrayEquals(new long[]{id, second}, MobileInspectionListItem.get(950).getWorkSignatureIds());
        // The unsent signature's MobileImage record is deleted along with it.
        assertEquals(null, MobileImage.getMobileImage("" + unsent));

        // the two sent, selected and deleted: gone from the grid, the item and the server
        selectAndDelete(signatures, 0, 1);
        // Deleting signatures the server holds goes through the server, so the test waits for the
        // grid to empty.
        TestSupport.waitFor(() -> grid(signatures).getAdapter().getItemCount() == 0);
        assertEquals("0 signature(s)", subtitle(signatures));
        assertEquals(0, MobileInspectionListItem.get(950).getSignatureCount());
        // The server's item no longer lists any signatures.
        assertTrue(ids(serverSignatures(950)).isEmpty());
        assertEquals("Select", ((TextView) signatures.findViewById(R.id.selectBtn)).getText().toString());
    }
}
