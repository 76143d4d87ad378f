/*
 * Loads an inspection group off the UI thread and opens its menu screen from the calling
 * controller. The controller is held weakly and is shown as loading until the result arrives. A
 * missing group turns into an alert instead of a screen change.
 */
package net.telvelin.forcelink.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.controller.InspectionListMenuController;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;

/**
 * Loads an inspection group with its whole tree (from the server when it is not held here), then
 * opens its menu, passing the group id and the caller's extra (e.g. "assetTypeId").
 */
public class LoadInspectionListGroupTask extends AsyncTask<Void, Void, MobileInspectionListGroup> {

    private static final String TAG = "LoadInspectionListGroup";

    private final WeakReference<AbstractController> controller;
    private final long inspectionListGroupId;
    private final String extraName;
    private final long extraValue;

    public LoadInspectionListGroupTask(AbstractController controller, long inspectionListGroupId, String extraName, long extraValue) {
        this.controller = new WeakReference<>(controller);
        this.inspectionListGroupId = inspectionListGroupId;
        this.extraName = extraName;
        this.extraValue = extraValue;
    }

    @Override
    protected void onPreExecute() {
        AbstractController c = controller.get();
        if (c != null) c.loading();
    }

    @Override
    protected MobileInspectionListGroup doInBackground(Void... params) {
        AbstractController c = controller.get();
        // Under low memory the held groups are cleared before this one is loaded.
        if (c != null && c.getApplicationManager().isLowOnMemory()) {
            MobileInspectionListGroup.clearCache();
        }
        return MobileInspectionListGroup.loadGroup(inspectionListGroupId);
    }

    @Override
    protected void onPostExecute(MobileInspectionListGroup group) {
        AbstractController c = controller.get();
        // Nothing opens when the screen has gone or is finishing.
        if (c == null || c.isFinishing()) return;
        c.ready();
        if (group == null) {
            c.showAlert("The inspection list could not be loaded. Please try again when online.", "Inspection List");
            return;
        }
        Intent intent = new Intent(c, InspectionListMenuController.class);
        // The id passed on is the loaded group's own id, not the requested one. The caller's extra
        // goes alongside it, as a long, under the caller's name.
        intent.putExtra("id", group.getId());
        intent.putExtra(extraName, extraValue);
        c.startActivity(intent);
    }
}
