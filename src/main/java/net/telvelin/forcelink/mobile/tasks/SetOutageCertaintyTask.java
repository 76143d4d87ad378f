package net.telvelin.forcelink.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.controller.Refreshable;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.MobileWorkOrder;

/**
 * Sends the outage certainty found in the field for a work order to the server, keeps it on the
 * doc here, and reloads the screen (a confirmed outage opens the doc's status options again).
 */
public class SetOutageCertaintyTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SetOutageCertaintyTask";

    private final WeakReference<AbstractController> controller;
    private final MobileWorkDoc workDoc;
    private final MobileWorkOrder.OutageCertainty certainty;
    private String failure;

    public SetOutageCertaintyTask(AbstractController controller, MobileWorkDoc workDoc, MobileWorkOrder.OutageCertainty certainty) {
        this.controller = new WeakReference<>(controller);
        this.workDoc = workDoc;
        this.certainty = certainty;
    }

    @Override
    protected void onPreExecute() {
        AbstractController c = controller.get();
        if (c != null) c.loading();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AbstractController c = controller.get();
        if (c == null) return false;
        try {
            Long answer = c.getApplicationManager().getMobileService().setOutageCertainty(workDoc.getId(), certainty);
            Log.d(TAG, "work order " + workDoc.getId() + " certainty " + certainty + ", server answered " + answer);
            // a download may have replaced the screen's doc in the cache meanwhile: both get it
            MobileWorkDoc current = MobileWorkDoc.get(workDoc.getDocType(), workDoc.getId());
            workDoc.setOutageCertaintyId(certainty.getId());
            if (current != null) current.setOutageCertaintyId(certainty.getId());
            // queued too: a change still waiting for upload (the arrival on site) holds the doc as it
            // was then and would set the server back
            (current != null ? current : workDoc).update();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "setting the outage certainty failed", e);
            failure = "The outage status could not be sent. (" + e.getClass().getSimpleName() + ")";
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        AbstractController c = controller.get();
        if (c == null || c.isFinishing()) return;
        c.ready();
        if (done) {
            c.refresh(Refreshable.DATA);
        } else {
            c.showAlert(failure);
        }
    }
}
