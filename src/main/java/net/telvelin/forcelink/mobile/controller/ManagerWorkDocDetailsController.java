/*
 * Shows the details of a manager work doc. It first draws the copy passed in the intent, and
 * postInit then fetches a fresh copy from the server. If the fetch succeeds, the fresh copy
 * replaces the field, the details are drawn again, and the copy is set as the activity result so
 * the calling screen can use it. Drawing happens in showDetails, which clears and rebuilds all
 * rows each time it is called.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.service.rest.model.MobileManagerResource;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;

/**
 * The details of the manager work doc passed as "workDoc". It is fetched again from the server; the
 * fresh copy is shown and returned as the result's "workDoc", so the options screen shows it too.
 */
public class ManagerWorkDocDetailsController extends AbstractDetailsController {

    private static final String TAG = "ManagerWorkDocDetailsCo";

    /**
     * Starts as the intent's copy and is replaced by the server's copy when that arrives.
     */
    private MobileManagerWorkDoc workDoc;

    @Override
    public void initialize(Bundle savedInstanceState) {
        // An existing copy is kept, so a later initialize does not go back to the older intent
        // copy.
        if (workDoc == null) {
            workDoc = (MobileManagerWorkDoc) getIntent().getSerializableExtra("workDoc");
        }
        showDetails();
    }

    private void showDetails() {
        // Cleared first because showDetails runs again after the fetch, and rows would otherwise
        // be duplicated.
        details.clear();
        String docName = MobileWorkDoc.getLongTitle(workDoc.getDocTypeId());
        blueBlockTitle.setText(getLabel("title", new String[]{docName}));
        blueBlockSubtitle.setText(workDoc.getCode());
        addDetail(getLabel("code"), html(workDoc.getCode()));
        addDetail(getLabel("description"), html(workDoc.getDescription()));
        addDetail(getLabel("type"), html((String) workDoc.getType()));
        addDetail(getLabel("status"), html((String) workDoc.getStatus()));
        StringBuilder resources = new StringBuilder();
        // Each description is HTML-encoded and joined with "<br>", for example "A & B" and "C"
        // give "A &amp; B<br>C"; no resources gives an empty value.
        for (MobileManagerResource resource : workDoc.getAllocatedResources()) {
            resources.append(resources.length() > 0 ? "<br>" : "").append(html(resource.getDescription()));
        }
        addDetail(getLabel("allocatedResources"), resources.toString());
        // Only the number of notes is shown here; their text is shown by the notes screen.
        addDetail(getLabel("notes"), String.valueOf(workDoc.getNotes().size()));
        // Whether the doc is grouped to a work order is shown only for work requests.
        if (workDoc.getDocTypeId() == MobileWorkDoc.DOCTYPE_WORK_REQUEST) {
            addDetail(getLabel("groupedToWorkOrder"), Labels.get(workDoc.isGroupedToWorkOrder() ? "YES" : "NO"));
        }
        notifyDataSetChanged();
    }

    /**
     * Encodes text because detail values are treated as HTML; null becomes an empty string.
     */
    private static String html(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    @Override
    public void postInit() {
        // Runs after the first drawing, so the passed copy is visible while the fetch is in
        // progress.
        new GetManagerWorkDoc(this).execute();
    }

    private static class GetManagerWorkDoc extends AsyncTask<Void, Void, MobileManagerWorkDoc> {
        /**
         * A weak reference, so a pending fetch does not keep a closed screen in memory.
         */
        private final WeakReference<ManagerWorkDocDetailsController> controller;
        private final int docTypeId;
        private final long id;

        GetManagerWorkDoc(ManagerWorkDocDetailsController controller) {
            this.controller = new WeakReference<>(controller);
            // The doc's type and id are read here, on the main thread, before the background work
            // starts.
            docTypeId = controller.workDoc.getDocTypeId();
            id = controller.workDoc.getId();
        }

        @Override
        protected MobileManagerWorkDoc doInBackground(Void... params) {
            ManagerWorkDocDetailsController c = controller.get();
            if (c == null) return null;
            try {
                return c.getApplicationManager().getMobileService().getManagerWorkDoc(docTypeId, id);
            } catch (Exception e) {
                // A failure is only logged, and the null result leaves the screen showing the
                // passed copy.
                Log.d(TAG, "getManagerWorkDoc failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileManagerWorkDoc result) {
            ManagerWorkDocDetailsController c = controller.get();
            // Does nothing if the screen is gone or finishing, or if the fetch failed.
            if (c == null || c.isFinishing() || result == null) return;
            c.workDoc = result;
            c.showDetails();
            // The result is updated only after a successful fetch; otherwise nothing is set here.
            c.setResult(RESULT_OK, new Intent().putExtra("workDoc", result));
        }
    }
}
