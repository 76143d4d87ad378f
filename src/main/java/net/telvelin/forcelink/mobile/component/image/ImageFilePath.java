package net.telvelin.forcelink.mobile.component.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The path of a readable file for a picked Uri: a file Uri's own path, a media item's file, or
 * else a copy of the content in the app's cache. Null when the content cannot be read.
 */
public class ImageFilePath {

    private static final String TAG = "ImageFilePath";

    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = column < 0 ? null : cursor.getString(column);
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (Exception e) {
            Log.d(TAG, "no file column for " + uri, e);
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "could not read " + uri, e);
            copy.delete();
            return null;
        }
    }
}
