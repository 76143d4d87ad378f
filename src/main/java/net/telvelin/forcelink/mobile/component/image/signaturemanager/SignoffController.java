/*
 * Collects a finger-drawn signature, renders it with the typed name onto a white JPEG, stores that
 * file as a MobileImage and returns the image's id to the calling screen. SignaturePad gathers
 * every touch stroke into one Path, and saveSignature redraws that same Path with the same Paint
 * onto a bitmap the size of the pad, so the saved image matches what was on screen. submit refuses
 * an empty pad, writes the file, records its path, date stamp and checksum, and links the image to
 * its owner only when the intent carries no imageType.
 */
package net.telvelin.forcelink.mobile.component.image.signaturemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.security.MD5;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * A signature pad. The signature (with the signatory's name written under it) is saved as a
 * MobileImage and returned as RESULT_OK with signedOff, imageID and NEW_STATUS_ID (the statusId
 * it was given). Callers that pass an imageType (status changes) attach the image themselves;
 * for SignatureManagerController, which passes none, it is attached here to the inspection item
 * or work doc.
 */
public class SignoffController extends AbstractController {

    private static final String TAG = "SignoffController";

    /**
     * saveSignature reads this pad's path and paint fields directly, so the saved drawing uses the
     * on-screen strokes and stroke style.
     */
    private SignaturePad signaturePad;
    private EditText signatoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        // The pad fills the layout's FrameLayout, and that size becomes the size of the saved
        // bitmap.
        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signaturePad)).addView(signaturePad);
        signatoryName = findViewById(R.id.signatoryName);
        findViewById(R.id.clearButton).setOnClickListener(v -> signaturePad.clear());
        findViewById(R.id.submitButton).setOnClickListener(v -> submit());
        // Runs after the header views are found, because initialize writes the title and subtitle
        // into them.
        initialize(savedInstanceState);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle"));
    }

    private void submit() {
        // Only ACTION_MOVE or ACTION_UP clear the empty flag, so a pad that has only been touched
        // down still counts as empty.
        if (signaturePad.isEmpty()) {
            showAlert(getLabel("signatureRequired"));
            return;
        }
        // One millisecond timestamp serves as the temporary file name, the image date stamp and
        // the imageID returned to the caller.
        long imageId = System.currentTimeMillis();
        File file = getApplicationManager().createTemporaryPhotoFile("" + imageId);
        try {
            // Null text becomes "", which saveSignature treats as blank, so no name line is drawn.
            saveSignature(file, signatoryName.getText() == null ? "" : signatoryName.getText().toString().trim());
        } catch (IOException e) {
            reportCrashToCrashlytics(e, "Saving signature", getClass());
            // When the write fails, no image is inserted and the screen stays open, so the user
            // can submit again.
            showAlert(getLabel("notSaved"));
            return;
        }
        MobileImage image = MobileImage.getInstance(LocationService.getCurrentLocation());
        image.setPath(file.getAbsolutePath());
        image.setDateStamp(imageId);
        // checksum reads the written JPEG back, so it must run after saveSignature has closed the
        // file.
        image.setChecksum(checksum(file));
        image.insert();
        Log.d(TAG, "signature saved as image " + imageId);

        if (getIntent().getStringExtra("imageType") == null) attachToOwner(image);

        Intent data = new Intent();
        data.putExtra("signedOff", true);
        data.putExtra("imageID", imageId);
        // statusId defaults to 0, so NEW_STATUS_ID is 0 when the caller passed no status.
        data.putExtra("NEW_STATUS_ID", getIntent().getLongExtra("statusId", 0));
        setResult(RESULT_OK, data);
        finish();
    }

    private void attachToOwner(MobileImage image) {
        // A missing extra reads as 0, which counts as absent; when both ids are positive the
        // inspection item wins and the work doc is ignored.
        long itemId = getIntent().getLongExtra("InspectionListItemId", 0);
        long workDocId = getIntent().getLongExtra("workDocId", 0);
        if (itemId > 0) {
            MobileInspectionListItem item = MobileInspectionListItem.get(itemId);
            // An id that no longer resolves leaves the image stored but linked to nothing.
            if (item != null) {
                item.addSignature(image);
                item.update();
            }
        } else if (workDocId > 0) {
            MobileWorkDoc doc = MobileWorkDoc.get(getIntent().getIntExtra("docTypeId", 0), workDocId);
            if (doc != null) {
                doc.addSignature(image);
                doc.update();
            }
        }
    }

    /** The pad's drawing on white, the name (if any) written under it, as a JPEG. */
    private void saveSignature(File file, String name) throws IOException {
        // Before layout the pad can report 0 by 0, and Bitmap.createBitmap throws on a zero
        // dimension, so each side is clamped to at least 1.
        int w = Math.max(signaturePad.getWidth(), 1), h = Math.max(signaturePad.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG keeps no transparency, so the background is painted white before the strokes go on.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(signaturePad.path, signaturePad.paint);
        if (!MobileStringUtils.isBlank(name)) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.BLACK);
            // The text size follows the height: a 560-pixel pad gives 560/14 = 40, and any pad
            // under 224 pixels falls to the 16-pixel floor.
            text.setTextSize(Math.max(h / 14f, 16f));
            // The baseline is 16 pixels above the bottom edge and 16 in from the left, drawn on
            // top of any strokes in that area.
            canvas.drawText(name, 16, h - 16, text);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Hex MD5 of the file's bytes, read in 1 KB chunks; on a read error it logs the error and
     * returns the digest of the bytes read so far.
     */
    private static String checksum(File file) {
        MD5 md5 = new MD5();
        byte[] buf = new byte[1024];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) md5.Update(buf, 0, n);
        } catch (IOException e) {
            Log.e(TAG, "checksum of " + file, e);
        }
        return MD5.asHex(md5.Final());
    }

    /** Draws the strokes the finger makes. */
    static class SignaturePad extends View {
        /**
         * Every stroke shares this one Path: each touch-down starts a new subpath with moveTo, and
         * clear wipes all strokes with a single reset.
         */
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN must return true as well, or the view would not receive the MOVE and UP
            // events that draw the line.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    empty = false;
                    break;
                // Any other action, such as a cancel, is not consumed and triggers no redraw.
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }
    }
}
