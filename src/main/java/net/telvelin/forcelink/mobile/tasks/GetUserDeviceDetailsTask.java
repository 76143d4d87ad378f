/*
 * Collects the About details on a background thread and shows them in a dialog on the controller
 * that started it. onPreExecute puts that controller into its loading state. doInBackground builds
 * one HTML line per detail through line, and onPostExecute ends the loading and shows the text.
 * The controller is held weakly, so a screen closed in the meantime gets nothing shown.
 */
package net.telvelin.forcelink.mobile.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.service.rest.model.ServerTime;

/**
 * "About": the app, the device and the user's details, with the server's clock when the server
 * can be reached, shown in a dialog.
 */
public class GetUserDeviceDetailsTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "GetUserDeviceDetailsTask";

    private final WeakReference<AbstractController> controller;

    public GetUserDeviceDetailsTask(AbstractController controller) {
        this.controller = new WeakReference<>(controller);
    }

    @Override
    protected void onPreExecute() {
        AbstractController c = controller.get();
        if (c != null) c.loading();
    }

    @Override
    protected String doInBackground(Void... params) {
        ApplicationManager am = ApplicationManager.getInstance();
        MobileUser user = MobileUser.getCurrentUser();
        StringBuilder b = new StringBuilder();
        line(b, "App version", am.getAppVersion() + " (" + am.getVersionCode() + ")");
        line(b, "Device", Build.MANUFACTURER + " " + Build.MODEL);
        line(b, "Android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        line(b, "Device id", am.getIMEI());
        line(b, "User", user.getUsername());
        line(b, "Subscriber", user.getSubscriberAndHost());
        line(b, "Server", am.getArbitratorTargetHost());
        line(b, "Server version", user.getServerVersion());
        line(b, "Records waiting to upload", String.valueOf(am.getPersistenceManager().getUploadCacheSize()));
        // The server clock is asked for only when the user is cached and the app is online. Any
        // failure is logged and the line is left out, so the dialog still opens.
        if (user.isCachedUser() && am.isOnline()) {
            try {
                ServerTime time = am.getMobileService().getServerTimeString();
                line(b, "Server time", time.getServerTimeString());
            } catch (Exception e) {
                Log.d(TAG, "server time not available", e);
            }
        }
        return b.toString();
    }

    /**
     * Appends one bold label and its value as an HTML line, and a null value shows as empty. For
     * example, line(b, "User", null) adds "<b>User:</b> <br/>".
     */
    private static void line(StringBuilder b, String label, String value) {
        b.append("<b>").append(label).append(":</b> ").append(value == null ? "" : value).append("<br/>");
    }

    @Override
    protected void onPostExecute(String details) {
        AbstractController c = controller.get();
        // A screen that is gone or finishing gets no dialog, and its loading state is not ended
        // here.
        if (c == null || c.isFinishing()) return;
        c.ready();
        c.showAlert(details, "About Forcelink");
    }
}
