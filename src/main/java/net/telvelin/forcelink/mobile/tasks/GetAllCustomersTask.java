package net.telvelin.forcelink.mobile.tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.controller.WorkDocFormController;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Fills the work doc form's customer list (and its choice, when the form has one) with the
 * customers held here whose text contains the search text ("" for all), then selects the form's
 * customer and ends the form's loading. A list the form filled already (a child doc keeps its
 * parent's customer) is left as it is.
 */
public class GetAllCustomersTask extends AsyncTask<String, Void, List<MobileCustomer>> {

    private static final String TAG = "GetAllCustomersTask";

    private final WeakReference<WorkDocFormController> controller;
    private final ChoiceGroup<MobileCustomer> customerItem;
    private final List<MobileCustomer> customers;
    private final MobileCustomer selected;

    public GetAllCustomersTask(WorkDocFormController controller, ChoiceGroup<MobileCustomer> customerItem, List<MobileCustomer> customers, MobileCustomer selected) {
        this.controller = new WeakReference<>(controller);
        this.customerItem = customerItem;
        this.customers = customers;
        this.selected = selected;
    }

    @Override
    protected List<MobileCustomer> doInBackground(String... search) {
        List<MobileCustomer> found = new ArrayList<>();
        if (!customers.isEmpty()) return found;
        String text = search.length > 0 && search[0] != null ? search[0].trim().toLowerCase() : "";
        for (MobileCustomer c : MobileCustomer.getAllCustomers()) {
            if (MobileStringUtils.isBlank(text) || c.getListText().toLowerCase().contains(text)) found.add(c);
        }
        return found;
    }

    @Override
    protected void onPostExecute(List<MobileCustomer> found) {
        customers.addAll(found);
        if (customerItem != null) {
            customerItem.appendAll(found);
            if (selected != null) customerItem.setSelectedModelPk(selected.getPk());
        }
        WorkDocFormController c = controller.get();
        if (c != null) c.ready();
    }
}
