/*
 * Drives a drill-down screen for a manager work view, where each instance shows one report level
 * loaded from the mobile service for the view id and group-by filter list passed in its intent
 * extras. Tapping a count row starts a new instance of this screen one level deeper and finishes
 * the current one, while tapping a work doc opens its options screen. Back rebuilds the previous
 * level by dropping the last filter. Two menu commands open a search dialog whose results replace
 * the list. The background tasks write viewResponse, and onSubmit later reads it to decide what
 * the tapped row is.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewCount;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewRequest;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewResponse;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;

/**
 * Implements CommandListener so that the two search commands added in initialize reach
 * commandAction.
 */
public class ManagerWorkViewController extends AbstractListController implements CommandListener {

    private static final String TAG = "ManagerWorkViewControll";

    /**
     * Zero marks the top level: back then uses the default behaviour, and a tapped count there
     * adds no filter.
     */
    long viewId = 0;
    /**
     * Holds the descriptions chosen on the way down, in order. It is never null once initialize
     * has run.
     */
    List<String> groupByFilters;

    /**
     * Set by commandAction before the dialog opens. It picks the hint label suffix and is the
     * search kind sent to the service.
     */
    private String searchBy;

    /**
     * Written by both background tasks and read by onSubmit.
     */
    MobileManagerViewResponse viewResponse;

    /**
     * commandAction tells the commands apart by comparing against these two instances.
     */
    private Command searchByWorkRequestCode = new Command(getLabel("searchByWorkRequestCode"), "item", 1);
    private Command searchByWorkOrderCode = new Command(getLabel("searchByWorkOrderCode"), "item", 2);

    @Override
    public void initialize(Bundle b) {

        if (getIntent().getExtras() != null) {

            // A missing key falls back to 0, which is the top level.
            viewId = getIntent().getExtras().getLong("viewId", 0L);
            groupByFilters = getIntent().getExtras().getStringArrayList("groupByFilters");
        }
        else {

            debug("Activity has no intent extras!");
            viewId = 0;
        }

        // getStringArrayList gives null when the key is absent. Replacing it here keeps the later
        // copy and size() calls from failing.
        if (groupByFilters == null)
            groupByFilters = new ArrayList<>();

        addCommand(searchByWorkRequestCode);
        addCommand(searchByWorkOrderCode);

        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle"));

        // Only starts the request. The list is filled later, in onPostExecute.
        new GetManagerWorkView().execute();

        loadingAfterPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSubmit(int position) {

        // Taps made before the first load finishes, or after it failed, are ignored.
        if (viewResponse == null)
            return;

        // The count results are listed whenever they are non-empty, so in this branch the position
        // indexes a MobileManagerViewCount.
        if (!viewResponse.getViewCountResults().isEmpty()) {

            Intent intent;
            // Copies the list so the current level's filters stay unchanged.
            List<String> filters = new ArrayList<>(groupByFilters);

            MobileManagerViewCount count = (MobileManagerViewCount) getListObjects().get(position);

            // Example: at the top level, tapping a count with view id 5 starts view 5 with filters
            // []. In view 5, tapping "North" starts that row's view id with ["North"].
            if (viewId > 0)
                filters.add(count.getDescription());

            intent = new Intent(this, ManagerWorkViewController.class);
            intent.putExtra("viewId", count.getViewId());
            intent.putStringArrayListExtra("groupByFilters", (ArrayList<String>) filters);

            startActivity(intent);
            // Finishing keeps only one instance on the stack, because onBackPressed rebuilds the
            // parent level rather than returning to it.
            finish();
        }
        else if (!viewResponse.getWorkDocs().isEmpty()) {

            Intent intent;

            MobileManagerWorkDoc workDoc = (MobileManagerWorkDoc) getListObjects().get(position);

            intent = new Intent(this, ManagerWorkDocOptionsController.class);
            intent.putExtra("workDoc", workDoc);

            // No finish here, so back returns to this list.
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {

        if (viewId == 0) {

            // USE ORIGINAL BACK BEHAVIOR
            super.onBackPressed();
        }
        else {

            // ELSE RELOAD PREVIOUS REPORT LEVEL
            Intent intent = new Intent(this, getClass());

            // Example: view 5 with ["North","Open"] relaunches view 5 with ["North"]. View 5 with
            // [] relaunches the top level.
            if (groupByFilters.size() == 0) {

                intent.putExtra("viewId", 0);
                intent.putExtra("groupByFilters", new ArrayList<String>());
            }
            else {

                intent.putExtra("viewId", viewId);

                ArrayList<String> newGroupByFilters = new ArrayList<>();

                // Copies every element except the last.
                for (int i = 0; i < groupByFilters.size() - 1; i++) {
                    newGroupByFilters.add(groupByFilters.get(i));
                }

                intent.putExtra("groupByFilters", newGroupByFilters);
            }

            startActivity(intent);
            finish();
        }
    }

    @Override
    public void commandAction(Command c) {

        // The chosen command sets the search kind and titles the dialog with the command's own
        // label.
        if (c.equals(searchByWorkRequestCode)) {

            searchBy = "WorkOrderRequest";
            showSearchScreen(c.getLabel());
        }
        else if (c.equals(searchByWorkOrderCode)) {

            searchBy = "WorkOrder";
            showSearchScreen(c.getLabel());
        }
    }

    /**
     * Builds a dialog with a single text field. It is used both when a search command is picked
     * and to retry after a search finds nothing, with the message as the title.
     */
    private void showSearchScreen(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);

        TextInputLayout inputLayout = new TextInputLayout(this);
        TextInputEditText editText = new TextInputEditText(this);

        // getDimension returns pixels as a float, and the cast truncates it.
        int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);

        inputLayout.setPadding(padding, padding, padding, 0);
        inputLayout.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.alertDialogContentViewWidth));

        editText.setHighlightColor(ContextCompat.getColor(this, R.color.primary_color));
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.primary_color));
        editText.setHint(getLabel("searchString" + searchBy));

        inputLayout.addView(editText);

        builder.setView(inputLayout);
        builder.setCancelable(true);
        builder.setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {

            String searchString = editText.getText().toString();
            dialog.dismiss();

            // Submitting starts the search with whatever text was typed, including an empty
            // string.
            new SearchWOTask().execute(searchString);
        });
        builder.setNegativeButton(Labels.get("CANCEL"), (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Loads the level described by viewId and groupByFilters, then fills the list from the
     * response.
     */
    class GetManagerWorkView extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            MobileManagerViewRequest viewRequest = new MobileManagerViewRequest();
            // The request is built from the activity fields as they are when the background step
            // runs.
            viewRequest.setViewId(viewId);

            if (groupByFilters != null)
                viewRequest.setGroupByFilters(groupByFilters);

            try {

                debug("viewRequest=" + viewRequest);
                // On failure viewResponse keeps its previous value, null on first load, and
                // ready() still runs; with none, the failure is shown.
                viewResponse = applicationManager.getMobileService().requestManagerWorkView(viewRequest);
            }
            catch(Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            loading();
            // Flags a running task on the shared busy indicator.
            isBackgroundTaskBusy = true;
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (viewResponse != null) {

                debug("displaying viewResponse=" + viewResponse);

                if (!viewResponse.getViewCountResults().isEmpty()) {

                    // Sorts the count results in place by their natural order before they are
                    // shown.
                    Collections.sort(viewResponse.getViewCountResults());
                    setListObjects(viewResponse.getViewCountResults());
                }
                else {

                    setListObjects(viewResponse.getWorkDocs());
                }

                // Only levels below the top replace the title with the view name; the top level
                // keeps its label.
                if (viewResponse.getViewId() > 0) {

                    blueBlockTitle.setText(viewResponse.getViewName());
                }
            }

            // ready() runs before any alert, so the loading state is cleared on both success and
            // failure.
            ready();

            if (viewResponse == null)
                showAlert("Unable to load the view");
        }
    }

    /**
     * Runs a work order search of kind searchBy for the typed text and shows any work docs that
     * match.
     */
    class SearchWOTask extends AsyncTask<String, Void, Void> {

        private String searchString;
        private MobileManagerViewResponse searchResponse;

        @Override
        protected void onPreExecute() {

            isBackgroundTaskBusy = true;
            loading();
        }

        @Override
        protected Void doInBackground(String... searchStrings) {

            // Only the first argument is used.
            searchString = searchStrings[0];

            MobileManagerViewRequest viewRequest = new MobileManagerViewRequest();
            viewRequest.setViewId(viewId);

            if (groupByFilters != null)
                viewRequest.setGroupByFilters(groupByFilters);

            try {

                debug("viewRequest=" + viewRequest);
                // A search result that lists work docs replaces viewResponse, so later taps act on
                // the search results.
                searchResponse = applicationManager.getMobileService().managerWorkOrderSearch(searchBy, searchString);
            }
            catch(Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            ready();

            if (searchResponse != null) {

                debug("displaying searchResponse=" + searchResponse);

                // An empty result reopens the dialog with an apology as its title, leaving the
                // list and viewResponse as they were.
                if (searchResponse.getWorkDocs().isEmpty()) {

                    showSearchScreen("Sorry, there were no " + Labels.get("WorkOrder") + "s matching '" + searchString + "'");
                }
                else {

                    viewResponse = searchResponse;
                    setListObjects(viewResponse.getWorkDocs());
                }
            }
            else {

                // searchResponse stays null when the service call threw, since the exception is
                // only printed.
                showAlert("Unable to search for '" + searchString + "'");
            }
        }
    }
}
