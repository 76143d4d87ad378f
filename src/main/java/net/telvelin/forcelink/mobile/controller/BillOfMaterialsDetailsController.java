package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsGroup;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.util.Labels;

/**
 * Read-only bill of materials (extra id: the BOM group): one row per line, with its quantity,
 * unit, unit price and, for equipment, what was done with it.
 */
public class BillOfMaterialsDetailsController extends AbstractDetailsController {

    private static final String TAG = "BillOfMaterialsDetailsC";

    @Override
    public void initialize(Bundle bundle) {
        MobileBillOfMaterialsGroup group = MobileBillOfMaterialsGroup.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        if (group == null) {
            blueBlockSubtitle.setText(Labels.get("NO_RESULTS_FOUND"));
            return;
        }
        blueBlockSubtitle.setText(group.getDescription());
        group.reset(); // lines added since the group was last read
        List<MobileBillOfMaterialsItem> items = group.getItems();
        for (MobileBillOfMaterialsItem item : items) {
            MobileBillOfMaterialsItem.TransactionType transaction = item.getTransactionType();
            addDetail(item.getDescription(), getLabel("line", new String[]{
                    quantity(item.getQuantity()),
                    item.getUnitTypeCode() == null ? "" : item.getUnitTypeCode(),
                    String.format("%.2f", item.getUnitPrice()),
                    transaction == null ? "" : getLabel("transaction." + transaction.name())}));
        }
        if (items.isEmpty()) addDetail(Labels.get("NO_RESULTS_FOUND"), "");
    }

    private static String quantity(double quantity) {
        return quantity == Math.rint(quantity) ? "" + (long) quantity : "" + quantity;
    }
}
