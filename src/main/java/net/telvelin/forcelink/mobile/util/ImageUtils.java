/*
 * Prepares photo files: getResizedBitmap decodes a file so that it fits 2048 on its long side and
 * 1536 on its short side, rotateBitmap turns it upright from the EXIF orientation, and
 * saveBitmapToFile writes it back over a file as JPEG. All reading goes through decode, so an
 * unreadable file is logged and gives null, which rotateBitmap passes on and saveBitmapToFile
 * skips.
 */
package net.telvelin.forcelink.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Photo files: scaled down to the largest size the server takes, turned upright, saved as JPEG.
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    static final int MAX_WIDTH = 2048;
    static final int MAX_HEIGHT = 1536;

    // Decoded to fit within 2048x1536 (either orientation), keeping the aspect ratio.
    public static Bitmap getResizedBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // The sample size doubles while the next halving still leaves a side at or above its
        // limit. For 8000x6000, sample 2 gives 4000x3000, but sample 4 would give 2000x1500, which
        // is below both limits, so 2 is used and the exact fit is left to scaling.
        while (longSide / (options.inSampleSize * 2) >= MAX_WIDTH || shortSide / (options.inSampleSize * 2) >= MAX_HEIGHT) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(file, options);
        if (bitmap == null) return null;
        // The smaller of the two fit ratios is used, capped at 1 so a small photo is never
        // enlarged. For 4000x3000 this is min(2048/4000, 1536/3000) = 0.512, giving 2048x1536.
        double scale = Math.min(1.0, Math.min((double) MAX_WIDTH / Math.max(bitmap.getWidth(), bitmap.getHeight()),
                (double) MAX_HEIGHT / Math.min(bitmap.getWidth(), bitmap.getHeight())));
        if (scale >= 1.0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    // Turned as the file's EXIF orientation says.
    public static Bitmap rotateBitmap(Bitmap bitmap, File file) {
        int degrees = 0;
        try {
            // Only the three plain rotations are handled; any other value, including mirrored
            // ones, or EXIF that cannot be read, leaves the bitmap unturned.
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read orientation of " + file, e);
        }
        if (degrees == 0 || bitmap == null) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Overwrites the file with the bitmap as a JPEG.
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        if (bitmap == null) return;
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + file, e);
        }
    }

    public static Bitmap decodeFile(File file) {
        return decode(file, null);
    }

    // Decoded from a stream of the file (the same result as BitmapFactory.decodeFile); null when unreadable.
    public static Bitmap decode(File file, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(file)) {
            // With inJustDecodeBounds set this returns null and only fills the options' size
            // fields, which getResizedBitmap uses to choose the sample size.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
            return null;
        }
    }
}
