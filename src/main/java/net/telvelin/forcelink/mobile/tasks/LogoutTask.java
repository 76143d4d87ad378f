/*
 * Ends the user's session in three steps. onPreExecute stops the sync loop and the login screen's
 * automatic login on the UI thread. doInBackground stops the background services, tells the server
 * when online and clears the stored token. onPostExecute then leaves for the login screen or
 * closes the app. The local logout happens whether or not the server was reached, and the returned
 * flag is only logged.
 */
package net.telvelin.forcelink.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.controller.LoginController;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;

/**
 * Logs the user out: stops synchronisation and tracking, ends the session on the server, forgets
 * the session token, then returns to the login screen (or, with exitApp, closes the app). The
 * login screen then does not log the user straight back in.
 */
public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "LogoutTask";

    private final WeakReference<AbstractController> controller;
    private final boolean exitApp;

    /** controller may be null (no screen to show progress on). */
    public LogoutTask(AbstractController controller, boolean exitApp) {
        this.controller = new WeakReference<>(controller);
        this.exitApp = exitApp;
    }

    @Override
    protected void onPreExecute() {
        AbstractController c = controller.get();
        if (c != null && !c.isFinishing()) c.loading("Logging out");
        // Cleared on the UI thread at once, so the login screen that follows asks for credentials.
        LoginController.checkAlreadyAuthenticated = false;
        DataSynchronisationManager.setKeepThreadAlive(false);
        DataSynchronisationManager.setKillApp(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        applicationManager.stopDataSyncService();
        applicationManager.stopLocationService();
        boolean loggedOutOnServer = false;
        // When offline, or when the server call throws, the session ends on this device only.
        if (applicationManager.isOnline()) {
            try {
                applicationManager.getMobileService().logout();
                loggedOutOnServer = true;
            } catch (Exception e) {
                Log.d(TAG, "server logout failed, the session ends locally", e);
            }
        }
        // The token is blanked in every case.
        MobileLocalSetting.saveSetting("authToken", "");
        return loggedOutOnServer;
    }

    @Override
    protected void onPostExecute(Boolean loggedOutOnServer) {
        Log.d(TAG, "logged out, server told=" + loggedOutOnServer);
        AbstractController c = controller.get();
        if (c != null) c.ready();
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        if (exitApp) {
            // With no controller left, nothing is closed here.
            if (c != null) c.finishAffinity();
            return;
        }
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        // FLAG_ACTIVITY_CLEAR_TASK removes the existing task's screens, so Back cannot return to
        // them.
        Intent intent = new Intent(applicationManager.getContext(), LoginController.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        applicationManager.getContext().startActivity(intent);
    }
}
