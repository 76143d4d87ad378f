package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javadz.beanutils.PropertyUtils;

// User-visible texts by key, read once from the labels file shipped in the app's assets.
public class Labels {

    private static final String TAG = "Labels";
    static final String FILE = "labels.properties";
    private static Properties labels;

    // The application context, taken from the running process so that labels can be read in
    // field initialisers, before any screen or the ApplicationManager has been initialised.
    private static Context appContext() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

    private static synchronized Properties labels() {
        if (labels != null) return labels;
        Context context;
        try {
            context = appContext();
        } catch (Exception e) {
            context = null;
        }
        Properties p = new Properties();
        if (context == null) return p; // no application yet: read on a later call
        try (Reader in = new InputStreamReader(context.getAssets().open(FILE), StandardCharsets.UTF_8)) {
            p.load(in);
            Log.d(TAG, p.size() + " labels loaded");
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + FILE, e);
        }
        labels = p;
        return p;
    }

    // The label, or "" when the key has none.
    public static String get(String key) {
        String value = labels().getProperty(key);
        return value == null ? "" : value;
    }

    // The label with {0} replaced by value; value itself when the key has no label.
    public static String get(String key, String value) {
        if (isLabelBlank(key)) return value == null ? "" : value;
        return get(key, new String[]{value});
    }

    // The label with {0}, {1}, ... replaced by the values.
    public static String get(String key, String[] values) {
        String label = get(key);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                label = label.replace("{" + i + "}", values[i] == null ? "" : values[i]);
            }
        }
        return label;
    }

    // As get(key, values), then each ${property} is replaced by that property of model.
    public static String get(String key, String[] values, Object model) {
        String label = get(key, values);
        int start;
        while (model != null && (start = label.indexOf("${")) >= 0) {
            int end = label.indexOf('}', start);
            if (end < 0) break;
            Object value = null;
            try {
                value = PropertyUtils.getProperty(model, label.substring(start + 2, end));
            } catch (Exception e) {
                Log.d(TAG, "no property " + label.substring(start + 2, end) + " on " + model.getClass().getSimpleName());
            }
            label = label.substring(0, start) + (value == null ? "" : value) + label.substring(end + 1);
        }
        return label;
    }

    public static boolean isLabelBlank(String key) {
        return MobileStringUtils.isBlank(get(key));
    }
}
