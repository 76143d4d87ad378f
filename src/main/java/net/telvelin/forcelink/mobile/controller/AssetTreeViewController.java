/*
 * Shows one asset's place in its hierarchy as an indented menu. The ancestor chain is drawn at
 * once on the UI thread. LoadChildren then fetches the children in the background and appends them
 * one level deeper than the last chain entry. The asset field is set in initialize and read by the
 * background task, so the task is started only after the null check.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileAsset;

/**
 * The asset of extra id inside its hierarchy: its ancestors from the root down, the asset itself
 * (in bold), then its children, each level indented. A tap opens that asset's options.
 */
public class AssetTreeViewController extends AbstractMenuListController {

    private static final String TAG = "AssetTreeViewController";

    private MobileAsset asset;

    @Override
    public void initialize(Bundle savedInstanceState) {
        asset = MobileAsset.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        if (asset == null) {
            blueBlockSubtitle.setText("");
            showAlert(getLabel("assetNotFound"), null, (dialog, which) -> finish());
            return;
        }
        blueBlockSubtitle.setText(asset.getListText());
        List<MobileAsset> ancestors = asset.getAncestors();
        // Each entry's depth is its index in the list, so the first entry is not indented.
        for (int depth = 0; depth < ancestors.size(); depth++) {
            MobileAsset node = ancestors.get(depth);
            // Bold is chosen by reference identity, so only the entry that is the same object as
            // asset is marked.
            String text = indent(depth) + (node == asset ? "<b>" + node.getListText() + "</b>" : node.getListText());
            addDynamicMenu(node, text, node == asset ? R.drawable.asset_tree : R.drawable.bluerightarrow);
        }
        // Children go one level below the deepest chain entry: a chain of three (depths 0–2) puts
        // children at depth 3.
        new LoadChildren(ancestors.size()).execute();
    }

    /**
     * Four non-breaking spaces per level; depth 3 gives twelve.
     */
    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        return sb.toString();
    }

    @Override
    public void onSubmit(Menu menu) {
        // Only asset rows react to a tap.
        if (menu.getObject() instanceof MobileAsset) {
            startController(AssetOptionsController.class, ((MobileAsset) menu.getObject()).getId());
        }
    }

    /** The children may come from the server (MobileAsset.getChildAssets), so off the UI thread. */
    private class LoadChildren extends AsyncTask<Void, Void, List<MobileAsset>> {
        /**
         * Fixed at construction, so every child row gets the same indent.
         */
        private final int depth;

        LoadChildren(int depth) {
            this.depth = depth;
        }

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected List<MobileAsset> doInBackground(Void... params) {
            // Runs off the UI thread and reads the asset field set in initialize.
            return asset.getChildAssets();
        }

        @Override
        protected void onPostExecute(List<MobileAsset> children) {
            // The loading state is cleared before the rows are appended.
            ready();
            for (MobileAsset child : children) {
                addDynamicMenu(child, indent(depth) + child.getListText(), R.drawable.greenrightarrow);
            }
        }
    }
}
