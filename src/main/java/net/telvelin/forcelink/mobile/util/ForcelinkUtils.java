/*
 * Reads and writes whole files by name in the app's private files directory as UTF-8 text. One
 * shared instance is made on the first getInstance call and kept for the process, so the Context
 * passed on later calls is not used.
 */
package net.telvelin.forcelink.mobile.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Text files kept in the app's private files directory.
public class ForcelinkUtils {

    private static ForcelinkUtils instance;
    private final Context context;

    private ForcelinkUtils(Context context) {
        this.context = context;
    }

    public static synchronized ForcelinkUtils getInstance(Context context) {
        // Keeping the application context means an Activity passed in is not held by the static
        // instance.
        if (instance == null) instance = new ForcelinkUtils(context.getApplicationContext());
        return instance;
    }

    // The file's text, or null when there is no such file.
    public String readFromFile(String filename) throws IOException {
        File file = new File(context.getFilesDir(), filename);
        // A missing file gives null rather than an exception; other read errors still throw
        // IOException.
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public void writeToFile(String data, String filename) throws IOException {
        // Any existing file of that name is truncated and replaced.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }
}
