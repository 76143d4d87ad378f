/*
 * Loads the list and opens a document in two background tasks, each of which shows loading before
 * it runs and ready after. GetDocumentsTask fetches the record's documents and keeps them in
 * documents, whose order matches the displayed names, so an index from onSubmit picks the same
 * entry. OpenDocumentTask streams the chosen document's URL into a local file and hands that file
 * to another app through the content provider. Errors in either task are caught in the background
 * and reported on the UI thread through failed.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileLabelValue;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.service.rest.model.DocumentsViewResponse;

/**
 * The documents attached to a record on the server (extras modelClass, code, id), by file name.
 * Tapping one downloads it into the app's files and opens it in a viewer.
 */
public class DocumentsController extends AbstractListController {

    private static final String TAG = "DocumentsController";

    /**
     * Parallel to the list rows: the label is the shown file name, the value is the download URL,
     * and the id becomes part of the local file name.
     */
    private final List<MobileLabelValue> documents = new ArrayList<>();

    @Override
    public void initialize(Bundle bundle) {
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getIntent().getStringExtra("code"));
        // The id travels as a string because the task takes String parameters; doInBackground
        // parses it back.
        new GetDocumentsTask().execute(getIntent().getStringExtra("modelClass"), "" + getIntent().getLongExtra("id", 0));
    }

    @Override
    public void onSubmit(int index) {
        // The bound check ignores taps on rows beyond the documents, such as the placeholder row
        // of an empty list.
        if (index < documents.size()) new OpenDocumentTask().execute(documents.get(index));
    }

    private void failed(Exception e) {
        Log.e(TAG, "server call failed", e);
        // Shows the label keyed by the exception's simple name, for example
        // SocketTimeoutException, or the generic Exception label when that label is empty.
        String message = Labels.get(e.getClass().getSimpleName());
        showAlert(message.isEmpty() ? Labels.get("Exception") : message);
    }

    class GetDocumentsTask extends AsyncTask<String, Void, DocumentsViewResponse> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected DocumentsViewResponse doInBackground(String... params) {
            try {
                // Any exception is kept in error and null is returned, so onPostExecute reports it
                // on the UI thread.
                return applicationManager.getMobileService().getDocuments(params[0], Long.parseLong(params[1]));
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(DocumentsViewResponse result) {
            ready();
            if (result == null) {
                failed(error);
                return;
            }
            documents.clear();
            documents.addAll(result.getDocuments());
            List<String> names = new ArrayList<>();
            for (MobileLabelValue document : documents) names.add(document.getLabel());
            setListObjects(names); // an empty list keeps the "no results" row
        }
    }

    class OpenDocumentTask extends AsyncTask<MobileLabelValue, Void, File> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected File doInBackground(MobileLabelValue... params) {
            MobileLabelValue document = params[0];
            // Joins the id to the label's last path part, so id 7 and "reports/plan.pdf" give
            // "7_plan.pdf"; downloading the same document again overwrites that file.
            File file = new File(applicationManager.getPersistenceManager().getDataDirectory("documents"),
                    document.getId() + "_" + new File(document.getLabel()).getName());
            try {
                HttpURLConnection connection = applicationManager.getMobileService().getHttpConnection(document.getValue());
                // The stored auth token is sent as the Authorization header of the download
                // request.
                connection.setRequestProperty("Authorization", MobileLocalSetting.getSettingValue("authToken"));
                // Any status other than 200 becomes an IOException, so an error response is never
                // saved as the document.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + document.getValue());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read signals the end; try-with-resources closes
                    // both streams even when a write fails.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                return file;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            ready();
            if (file == null) {
                failed(error);
                return;
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(DocumentsController.this, "net.telvelin.forcelink.mobile.provider", file),
                    type == null ? "*/*" : type);
            // Grants the chosen viewer read access to the provider URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showAlert(getLabel("noViewer", file.getName()));
            }
        }
    }
}
