package net.telvelin.forcelink.mobile.custom;

import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;

import java.util.List;

/**
 * Base of the per-host custom managers (CustomManager_&lt;host&gt; in this package, built by
 * ApplicationManager.registerCustomClasses with an ApplicationManager). A host's manager overrides
 * the hooks it needs; by default each hook leaves the flow as it is. A hook that throws stops the
 * flow, and the screen shows the exception's message.
 */
public abstract class AbstractCustomManager {
    private static final String TAG = "AbstractCustomManager";

    protected final ApplicationManager applicationManager;

    protected AbstractCustomManager(ApplicationManager applicationManager) {
        this.applicationManager = applicationManager;
    }

    // Called before the new status is written to the work doc.
    public void workDocStatusUpdated(MobileWorkDoc workDoc, MobileStatus newStatus) throws Exception {
        Log.d(TAG, "workDocStatusUpdated: " + workDoc.getCode() + " -> " + (newStatus == null ? null : newStatus.getDescription()));
    }

    // Called on a new work doc's form before its fields are filled, to set host defaults.
    public void onCreateWorkDoc(MobileWorkDoc workDoc, MobileAsset asset, MobileCustomer customer) throws Exception {
        Log.d(TAG, "onCreateWorkDoc: asset=" + asset + ", customer=" + customer);
    }

    // The material whose code is the scanned barcode, or null.
    public MobileMaterial getMaterialFromBarcode(String barcode) {
        List<MobileMaterial> materials = MobileMaterial.findMaterialsByCode(barcode, false, false);
        if (!materials.isEmpty() && materials.get(0).getCode().equalsIgnoreCase(barcode.trim())) {
            return materials.get(0);
        }
        return null;
    }
}
