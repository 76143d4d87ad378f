/*
 * Sends a support request as one GET to a prepared URL and reports the outcome in a dialog. No
 * controller is held. Both the progress state and the dialog go to whichever controller the
 * application manager reports as current at that moment, so the answer can land on a different
 * screen from the one that started it. doInBackground returns the reference or null, and leaves
 * the reason in failure for onPostExecute.
 */
package net.telvelin.forcelink.mobile.tasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Logs a support request at the support desk URL the caller built (its query carries the request)
 * and shows the ticket reference the desk answers, or the failure, on the current screen in a
 * dialog with the caller's title, whose OK runs the caller's listener.
 */
public class LogSupportRequestTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "LogSupportRequestTask";

    private final String message;
    private final String title;
    private final DialogInterface.OnClickListener positiveListener;
    private final String url;
    /**
     * Set only on the background thread when the result is null, and AsyncTask makes it visible to
     * onPostExecute.
     */
    private String failure;

    public LogSupportRequestTask(String message, String title, DialogInterface.OnClickListener positiveListener, String url) {
        this.message = message;
        this.title = title;
        this.positiveListener = positiveListener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        AbstractController c = ApplicationManager.getInstance().getCurrentController();
        if (c != null && !c.isFinishing()) c.loading("Logging support request");
    }

    @Override
    protected String doInBackground(Void... params) {
        // A blank URL fails at once without any request.
        if (MobileStringUtils.isBlank(url)) {
            failure = "The support request could not be prepared.";
            return null;
        }
        try {
            String reference = (String) ApplicationManager.getInstance().getMobileService().genericJsonGetRequest(url, String.class);
            // The answer is trimmed and its double quotes are removed, so a JSON string body such
            // as "\"A123\"" becomes A123. An empty result counts as a failure.
            reference = reference == null ? "" : reference.trim().replace("\"", "");
            if (reference.isEmpty()) failure = "The support desk returned no ticket reference.";
            return reference.isEmpty() ? null : reference;
        } catch (Exception e) {
            Log.d(TAG, "support request failed", e);
            failure = "The support request could not be logged, please try again later. (" + e.getClass().getSimpleName() + ")";
            return null;
        }
    }

    @Override
    protected void onPostExecute(String reference) {
        AbstractController c = ApplicationManager.getInstance().getCurrentController();
        // Logged before the screen check, so the outcome is recorded even when no dialog can be
        // shown.
        Log.d(TAG, "reference=" + reference + ", failure=" + failure);
        if (c == null || c.isFinishing()) return;
        c.ready();
        String text = reference != null ? "Your ticket reference is <b>" + reference + "</b>" : failure;
        if (!MobileStringUtils.isBlank(message)) text = message + "<br/>" + text;
        c.showAlert(text, title, Labels.get("OK"), positiveListener);
    }
}
