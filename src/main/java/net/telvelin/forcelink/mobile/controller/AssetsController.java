package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Lists assets by id (extra assetIdsArray, e.g. those linked to a work doc), titled by extra
 * title. Assets not cached on the device are fetched from the server. A tap opens the asset's
 * options, within the work doc of extra currentWorkDocId when there is one.
 */
public class AssetsController extends AbstractListController {

    private static final String TAG = "AssetsController";

    protected long currentWorkDocId;

    @Override
    public void initialize(Bundle savedInstanceState) {
        currentWorkDocId = getIntent().getLongExtra("currentWorkDocId", 0);
        String title = getIntent().getStringExtra("title");
        blueBlockTitle.setText(MobileStringUtils.isBlank(title) ? getLabel("title") : title);
        blueBlockSubtitle.setText("");
        load();
    }

    protected void load() {
        long[] ids = getIntent().getLongArrayExtra("assetIdsArray");
        new LoadAssets().execute(ids == null ? new long[0] : ids);
    }

    /** Shows the rows and the number of assets among them. */
    protected void showResults(List<?> rows, int assetCount) {
        setListObjects(rows);
        blueBlockSubtitle.setText(getLabel("subtitle", "" + assetCount));
    }

    @Override
    public void onSubmit(int index) {
        Object entry = listObjects.get(index);
        if (entry instanceof MobileAsset) openAsset(((MobileAsset) entry).getId());
    }

    /** Opens the asset's options, fetching the asset first when it is not on the device. */
    protected void openAsset(final long assetId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                loading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return cached(assetId) != null;
            }

            @Override
            protected void onPostExecute(Boolean found) {
                ready();
                if (!found) {
                    showAlert(getLabel("assetNotFound"));
                    return;
                }
                Intent intent = new Intent(AssetsController.this, AssetOptionsController.class);
                intent.putExtra("id", assetId);
                intent.putExtra("currentDocTypeId", applicationManager.currentDocType);
                intent.putExtra("currentWorkDocId", currentWorkDocId);
                startActivity(intent);
            }
        }.execute();
    }

    /** The cached asset, else the one the server sends (getAsset stores it); null when neither. */
    MobileAsset cached(long assetId) {
        MobileAsset asset = MobileAsset.get(assetId);
        if (asset == null && applicationManager.isOnline()) {
            try {
                applicationManager.getMobileService().getAsset(assetId);
                asset = MobileAsset.get(assetId);
            } catch (Exception e) {
                Log.e(TAG, "getAsset " + assetId, e);
            }
        }
        return asset;
    }

    private class LoadAssets extends AsyncTask<long[], Void, List<MobileAsset>> {
        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected List<MobileAsset> doInBackground(long[]... ids) {
            List<MobileAsset> assets = new ArrayList<>();
            for (long id : ids[0]) {
                MobileAsset asset = cached(id);
                if (asset != null) assets.add(asset);
            }
            return assets;
        }

        @Override
        protected void onPostExecute(List<MobileAsset> assets) {
            ready();
            showResults(assets, assets.size());
        }
    }
}
