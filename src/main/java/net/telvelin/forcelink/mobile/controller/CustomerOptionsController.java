/*
 * Builds a menu from fixed MenuEnum entries, and onSubmit dispatches the chosen one by comparing
 * it with those constants. The linked-asset entry appears only when the customer's linked id is
 * positive and that asset exists. Linking works through static fields on AssetOptionsController
 * that are set before the asset search opens. They tell the asset screens to link the customer and
 * where to return afterwards. With no current customer, no entries are added.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MenuEnum;

/**
 * Options for applicationManager.currentCustomer: its details, editing it, its linked asset,
 * linking it to an asset (picked through the asset search, then "link customer" on the asset's
 * options), and new work for it.
 */
public class CustomerOptionsController extends AbstractMenuListController {

    private static final String TAG = "CustomerOptionsControll";

    /**
     * Static entries shared by all instances; onSubmit matches the chosen menu against them with
     * equals.
     */
    private static final MenuEnum
            viewDetails = new MenuEnum(0, "viewDetails", R.drawable.customerdetails),
            editCustomer = new MenuEnum(1, "editCustomer", R.drawable.edit),
            viewLinkedAsset = new MenuEnum(2, "viewLinkedAsset", R.drawable.viewassettree),
            linkToAsset = new MenuEnum(3, "linkToAsset", R.drawable.link),
            createWorkOrder = new MenuEnum(4, "createWorkOrder", R.drawable.createworkorder),
            createWorkRequest = new MenuEnum(5, "createWorkRequest", R.drawable.createworkrequest);

    private MobileCustomer customer;

    @Override
    public void initialize(Bundle bundle) {
        customer = applicationManager.currentCustomer;
        blueBlockTitle.setText(getLabel("title"));
        if (customer == null) {
            blueBlockSubtitle.setText(getLabel("noCustomer"));
            return;
        }
        blueBlockSubtitle.setText(customer.getListText());
        addMenu(viewDetails);
        addMenu(editCustomer);
        MobileAsset linked = customer.getLinkedAssetId() > 0 ? MobileAsset.get(customer.getLinkedAssetId()) : null;
        // The linked asset's code fills in the entry's label.
        if (linked != null) addMenu(viewLinkedAsset, new String[]{linked.getCode()});
        addMenu(linkToAsset);
        // The long document titles fill in the labels of the two new-work entries.
        addMenu(createWorkOrder, new String[]{MobileWorkDoc.getLongTitle(MobileWorkDoc.DOCTYPE_WORKORDER)}, 13);
        addMenu(createWorkRequest, new String[]{MobileWorkDoc.getLongTitle(MobileWorkDoc.DOCTYPE_WORK_REQUEST)}, 14);
    }

    @Override
    public void onSubmit(Menu menu) {
        MenuEnum selected = menu.getMenuEnum();
        if (selected.equals(viewDetails)) {
            startController(CustomerDetailsController.class);
        } else if (selected.equals(editCustomer)) {
            // The form is started with an explicit id and createNew false, so it edits this
            // customer instead of falling back to creating one.
            Intent intent = new Intent(this, CustomerFormController.class);
            intent.putExtra("createNew", false);
            intent.putExtra("id", customer.getId());
            startActivity(intent);
        } else if (selected.equals(viewLinkedAsset)) {
            startController(AssetOptionsController.class, customer.getLinkedAssetId());
        } else if (selected.equals(linkToAsset)) {
            // Both static fields must be set before the search starts, because they carry the link
            // request and the return screen across the asset screens.
            AssetOptionsController.linkCustomerToAsset = true;
            AssetOptionsController.nextScreenClass = CustomerOptionsController.class;
            startController(AdvancedAssetSearchController.class);
        } else {
            // Any entry not matched above is a create entry: a work order, or else a work request.
            int docType = selected.equals(createWorkOrder) ? MobileWorkDoc.DOCTYPE_WORKORDER : MobileWorkDoc.DOCTYPE_WORK_REQUEST;
            Intent intent = new Intent(this, WorkDocFormController.class);
            intent.putExtra("isNew", true);
            intent.putExtra("docType", docType);
            // The customer id is passed so that the new document belongs to this customer.
            intent.putExtra("customerId", customer.getId());
            startActivity(intent);
        }
    }
}
