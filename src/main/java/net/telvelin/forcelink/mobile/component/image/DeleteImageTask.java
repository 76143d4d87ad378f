/*
 * In the background, checks for a connection, calls the server's deleteImage and, on failure,
 * keeps a message. onPostExecute then either passes the id to the callback or shows that message
 * on the current screen.
 */
package net.telvelin.forcelink.mobile.component.image;

import android.os.AsyncTask;
import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.AbstractController;

/**
 * Deletes an image on the server (which also takes it off its owners and sends them back), then
 * tells the caller which image went. A failure is shown on the current screen.
 */
public class DeleteImageTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "DeleteImageTask";

    public interface Callback {
        void onImageDeleted(long imageId);
    }

    private final long imageId;
    /**
     * Invoked on the main thread, and only after a successful delete.
     */
    private final Callback callback;
    /**
     * Set only on the paths that return false, in the background, and read in onPostExecute.
     */
    private String failure;

    public DeleteImageTask(long imageId, Callback callback) {
        this.imageId = imageId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        // When offline, no server call is made.
        if (!applicationManager.isOnline()) {
            failure = "Deleting an image needs a connection to the server.";
            return false;
        }
        try {
            applicationManager.getMobileService().deleteImage(imageId);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "deleting image " + imageId + " failed", e);
            // The message carries only the exception's class name. The full trace goes to the log.
            failure = "The image could not be deleted. (" + e.getClass().getSimpleName() + ")";
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted) {
            callback.onImageDeleted(imageId);
            return;
        }
        AbstractController c = ApplicationManager.getInstance().getCurrentController();
        // Nothing is shown when there is no current screen or it is finishing.
        if (c != null && !c.isFinishing()) {
            c.ready();
            c.showAlert(failure);
        }
    }
}
