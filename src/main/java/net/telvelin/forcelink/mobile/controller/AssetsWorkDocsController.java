/*
 * Extends the asset list to show a server search result. load splits the response into assets and
 * work docs and puts the assets first. A separator and the docs follow, and only the asset count
 * goes to showResults for the subtitle. Without the searchResults extra it falls back to the
 * parent's id-based load. Taps on docs go to openWorkDoc, which makes sure the doc is cached,
 * records it as the application's current doc, then opens its options; all other taps go to the
 * parent.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.service.rest.model.SearchResponse;

/**
 * Asset search results: online the server's SearchResponse (extra searchResults), the assets
 * followed by the open work docs linked to them; offline the cached assets of extra
 * assetIdsArray. A tap opens the asset's or the work doc's options.
 */
public class AssetsWorkDocsController extends AssetsController {

    private static final String TAG = "AssetsWorkDocsControll";

    @Override
    protected void load() {
        // Null when the extra is absent, which selects the id-based path below.
        SearchResponse response = (SearchResponse) getIntent().getSerializableExtra("searchResults");
        if (response == null) {
            super.load();
            return;
        }
        List<Object> rows = new ArrayList<>();
        List<MobileWorkDoc> docs = new ArrayList<>();
        // Results that are neither docs nor assets are dropped; each group keeps the response's
        // order.
        for (AbstractMobileModel model : response.getResults()) {
            if (model instanceof MobileWorkDoc) docs.add((MobileWorkDoc) model);
            else if (model instanceof MobileAsset) rows.add(model);
        }
        // Counted before the separator and docs are added: 3 assets and 2 docs make 6 rows, but
        // the subtitle says 3.
        int assetCount = rows.size();
        // The separator appears only when there is at least one doc.
        if (!docs.isEmpty()) {
            rows.add(new GroupSeparator(getLabel("linkedWorkDocs")));
            rows.addAll(docs);
        }
        showResults(rows, assetCount);
    }

    @Override
    public void onSubmit(int index) {
        Object entry = listObjects.get(index);
        // Separator rows fall through to the parent, which acts only on assets.
        if (entry instanceof MobileWorkDoc) openWorkDoc((MobileWorkDoc) entry);
        else super.onSubmit(index);
    }

    /** Makes the doc the current one (fetching it when it is not on the device) and opens it. */
    private void openWorkDoc(final MobileWorkDoc doc) {
        // Read once so the background lookup and the later current-doc update use the same type.
        final int docType = doc.getDocType();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                loading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Fetches only when the doc is not cached; a failed fetch is logged and not
                // rethrown.
                if (MobileWorkDoc.get(docType, doc.getId()) == null) {
                    try {
                        applicationManager.getMobileService().getWorkDoc(docType, doc.getId());
                    } catch (Exception e) {
                        Log.e(TAG, "getWorkDoc " + doc.getId(), e);
                    }
                }
                // The result comes from a second cache lookup, so success means the doc is now on
                // the device, however it got there.
                return MobileWorkDoc.get(docType, doc.getId()) != null;
            }

            @Override
            protected void onPostExecute(Boolean found) {
                ready();
                if (!found) {
                    showAlert(getLabel("workDocNotFound"));
                    return;
                }
                // Set only on success and before the options screen starts; screens that read
                // applicationManager's current doc, such as the bill-of-materials menu, then see
                // this doc.
                applicationManager.currentDocType = docType;
                applicationManager.currentWorkDocId = doc.getId();
                Intent intent = new Intent(AssetsWorkDocsController.this, WorkDocOptionsController.class);
                intent.putExtra("docTypeId", docType);
                intent.putExtra("workDocId", doc.getId());
                startActivity(intent);
            }
        }.execute();
    }
}
