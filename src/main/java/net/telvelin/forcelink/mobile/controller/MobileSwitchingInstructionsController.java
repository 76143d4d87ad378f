/*
 * Loads the switching instructions for the work order in the intent on a background task and shows
 * them as a checkable list. The confirm command gathers the work-order ids of the checked rows and
 * sends them on a second background task. workOrderId is set in initialize and read later by
 * LoadTask. Both tasks show the loading state, clear it on completion, and report an exception
 * through failed().
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.service.rest.model.GenericJSONResult;
import net.telvelin.forcelink.service.rest.model.MobileSwitchingInstruction;
import net.telvelin.forcelink.service.rest.model.MobileSwitchingInstructions;

/**
 * The switching instructions of an outage work order (extra id), read from the server. The user
 * ticks the ones carried out and confirms them (options menu); the server is sent the work orders
 * of the ticked instructions.
 */
public class MobileSwitchingInstructionsController extends AbstractListController implements CommandListener {

    private static final String TAG = "MobileSwitchingInstruct";

    /**
     * commandAction compares incoming commands against this instance, so it must be the same
     * object that initialize adds to the menu.
     */
    private final Command confirm = new Command(Labels.get("MobileSwitchingInstructions.confirm"), "ok", 0);
    /**
     * Stays 0 when the intent carries no "id" extra; that 0 is then sent to the server as is.
     */
    private long workOrderId;

    @Override
    public void initialize(Bundle bundle) {
        workOrderId = getIntent().getLongExtra("id", 0);
        MobileWorkDoc doc = MobileWorkDoc.get(MobileWorkDoc.DOCTYPE_WORKORDER, workOrderId);
        blueBlockTitle.setText(getLabel("title"));
        // When the work order is not held locally, the subtitle shows the bare id instead of the
        // doc code, for example "4711".
        blueBlockSubtitle.setText(doc == null ? "" + workOrderId : doc.getCode());
        addCommand(confirm);
        new LoadTask().execute();
    }

    @Override
    public void onSubmit(int index) {
        // rows are ticked through their check boxes
    }

    @Override
    public void commandAction(Command c) {
        // Any other command reaches this listener and is ignored.
        if (!confirm.equals(c)) return;
        // A LinkedHashSet sends each work order once, in the order the checked rows are iterated;
        // instructions on orders 7, 7 and 9 give [7, 9].
        Set<Long> workOrderIds = new LinkedHashSet<>();
        for (Object checked : checkedObjects) workOrderIds.add(((MobileSwitchingInstruction) checked).workOrderId);
        if (workOrderIds.isEmpty()) {
            showAlert(getLabel("noneSelected"));
            return;
        }
        // AsyncTask takes the ids as a long[], so the boxed set is unboxed into a primitive array
        // of the same size.
        long[] ids = new long[workOrderIds.size()];
        int i = 0;
        for (Long id : workOrderIds) ids[i++] = id;
        new ConfirmTask().execute(ids);
    }

    /**
     * The alert text is looked up under the exception's simple class name, such as
     * "SocketTimeoutException"; if that label is empty, the generic "Exception" label is shown
     * instead.
     */
    private void failed(Exception e) {
        Log.e(TAG, "server call failed", e);
        String message = Labels.get(e.getClass().getSimpleName());
        showAlert(message.isEmpty() ? Labels.get("Exception") : message);
    }

    /**
     * A null result marks failure; error is written on the background thread and read in
     * onPostExecute, which runs after doInBackground.
     */
    class LoadTask extends AsyncTask<Void, Void, MobileSwitchingInstructions> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected MobileSwitchingInstructions doInBackground(Void... params) {
            try {
                return applicationManager.getMobileService().getSwitchingInstructions(workOrderId);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(MobileSwitchingInstructions result) {
            ready();
            if (result == null) {
                failed(error);
                return;
            }
            // Ticks are cleared before the new rows are set, so ones made on a previous list are
            // not confirmed against the new one.
            checkedObjects.clear();
            setListObjects(result.getInstructions()); // an empty list keeps the "no results" row
        }
    }

    class ConfirmTask extends AsyncTask<long[], Void, GenericJSONResult> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected GenericJSONResult doInBackground(long[]... params) {
            try {
                return applicationManager.getMobileService().confirmSelectedSwitchingInstructions(params[0]);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(GenericJSONResult result) {
            ready();
            if (result == null) {
                failed(error);
                return;
            }
            // The server's message is shown under the screen title; the list is not reloaded and
            // the ticks stay.
            showAlert(result.message, getLabel("title"));
        }
    }
}
