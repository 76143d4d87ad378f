/*
 * Runs a list screen's processStatus for one status on a background thread, between the screen's
 * loading and ready states. Only the first status given is used.
 */
package net.telvelin.forcelink.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.controller.AbstractMenuListController;
import net.telvelin.forcelink.mobile.model.MobileStatus;

/**
 * Runs the screen's processStatus for the chosen status off the UI thread (it may load inspection
 * groups or write the model); the screen posts its own dialogs and screen changes.
 */
public class ProcessStatusTask extends AsyncTask<MobileStatus, Void, Void> {

    private static final String TAG = "ProcessStatusTask";

    private final WeakReference<AbstractMenuListController> controller;

    public ProcessStatusTask(AbstractMenuListController controller) {
        this.controller = new WeakReference<>(controller);
    }

    @Override
    protected void onPreExecute() {
        AbstractMenuListController c = controller.get();
        if (c != null && !c.isFinishing()) c.loading();
    }

    @Override
    protected Void doInBackground(MobileStatus... statuses) {
        AbstractMenuListController c = controller.get();
        // With no screen or no status nothing runs, but a screen that is still held is set ready
        // afterwards.
        if (c == null || statuses.length == 0 || statuses[0] == null) return null;
        Log.d(TAG, "processing status " + statuses[0].getId() + " on " + c.getClass().getSimpleName());
        try {
            c.processStatus(statuses[0]);
        } catch (RuntimeException e) {
            Log.e(TAG, "processStatus failed", e);
            c.reportCrashToCrashlytics(e, "Processing status " + statuses[0].getId(), c.getClass());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        AbstractMenuListController c = controller.get();
        // Ready is called even on a finishing screen.
        if (c != null) c.ready();
    }
}
