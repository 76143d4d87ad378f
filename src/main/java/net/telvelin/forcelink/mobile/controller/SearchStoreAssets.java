/*
 * Searches for equipment by code in the cached store assets on a background thread. When nothing
 * matches, it asks the server and runs the cached search again; the server call's return value is
 * not used. onPreExecute and onPostExecute show and clear the screen's loading state.
 * onPostExecute then passes a single match to onFound, offers two or more in a picker, or shows an
 * alert.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Labels;

/**
 * Finds equipment by code for the store screens: cached store assets first; when none match, the
 * server's are fetched and searched. One match is handed on, several are offered in a picker.
 */
class SearchStoreAssets extends AsyncTask<String, Void, List<MobileAsset>> {
    private static final String TAG = "SearchStoreAssets";

    private final AbstractController screen;
    private final Consumer<MobileAsset> onFound;
    /**
     * Set to false only when the server call throws; the result list is then still the empty
     * cached one.
     */
    private boolean commsOK = true;

    SearchStoreAssets(AbstractController screen, Consumer<MobileAsset> onFound) {
        this.screen = screen;
        this.onFound = onFound;
    }

    @Override
    protected void onPreExecute() {
        screen.loading();
    }

    @Override
    protected List<MobileAsset> doInBackground(String... code) {
        // The search uses only the first code passed to execute.
        List<MobileAsset> found = MobileAsset.searchStoreAssets(code[0]);
        if (found.isEmpty()) {
            try {
                screen.applicationManager.getMobileService().searchStoreAssetByCode(code[0]);
                found = MobileAsset.searchStoreAssets(code[0]);
            } catch (Exception e) {
                commsOK = false;
                Log.e(TAG, "searchStoreAssetByCode", e);
            }
        }
        return found;
    }

    @Override
    protected void onPostExecute(List<MobileAsset> found) {
        screen.ready();
        // With exactly one match it goes straight to the consumer, with no dialog.
        if (found.size() == 1) {
            onFound.accept(found.get(0));
        } else if (found.size() > 1) {
            final ChoiceGroup<MobileAsset> choice = new ChoiceGroup<>(screen, screen.getLabel("selectAsset"));
            choice.appendAll(found);
            // The dialog is stored on the screen's alert field before it is shown.
            screen.alert = new AlertDialog.Builder(screen)
                    .setTitle(screen.getLabel("multipleFound"))
                    .setView(choice)
                    .setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> onFound.accept(choice.getSelectedItem()))
                    .setNegativeButton(Labels.get("CANCEL"), (dialog, which) -> dialog.dismiss())
                    .create();
            screen.alert.show();
        } else {
            // An empty result is reported as a communications failure if the server call threw, or
            // otherwise as not found in store.
            screen.showAlert(screen.getLabel(commsOK ? "notFoundInStore" : "commsFailure"));
        }
    }
}
