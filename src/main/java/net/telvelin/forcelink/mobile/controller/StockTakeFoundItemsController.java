/*
 * Lists the items found in a stock take, or with the "exceptionsOnly" extra only its found
 * exceptions, under a matching title. Each found item becomes a shared Row: its code, a
 * description, its capture time as status and its quantity label as type. Tapping a row only logs
 * it.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeExpectedItem;
import net.telvelin.forcelink.mobile.model.MobileStockTakeFoundItem;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * The items found in a stock take; with exceptionsOnly only those that were not expected.
 */
public class StockTakeFoundItemsController extends AbstractListController {

    private static final String TAG = "StockTakeFoundItemsCont";

    @Override
    public void initialize(Bundle savedInstanceState) {
        MobileStockTake stockTake = MobileStockTake.get(getIntent().getLongExtra("id", 0));
        // Without the extra the full found list and the plain title are shown.
        boolean exceptionsOnly = getIntent().getBooleanExtra("exceptionsOnly", false);
        blueBlockTitle.setText(getLabel(exceptionsOnly ? "exceptionsTitle" : "title"));
        blueBlockSubtitle.setText(stockTake.getStore().getDescription());
        List<Object> rows = new ArrayList<>();
        for (MobileStockTakeFoundItem item : exceptionsOnly ? stockTake.getFoundExceptions() : stockTake.getFoundItems()) {
            // what the item is: the note made when it was captured, else the expected line or its material
            String description = item.getUnknownItemDescription();
            // A blank capture note falls back first to the expected line with the same code, then
            // to the material of the item's material id. With neither, the description stays null.
            if (MobileStringUtils.isBlank(description)) {
                MobileStockTakeExpectedItem expected = stockTake.getExpectedItem(item.getCode());
                MobileMaterial material = MobileMaterial.get(item.getMaterialId());
                description = expected != null ? expected.getDescription() : material != null ? material.getDescription() : null;
            }
            // The quantity goes through StockTakesController.quantity, so 3.0 shows as "3" and 2.5
            // as "2.5".
            rows.add(new StockTakesController.Row(item, item.getCode(), description, DateUtils.formatDateTime(item.getCapturedTime()),
                    getLabel("quantity", new String[]{StockTakesController.quantity(item.getQuantity())})));
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        // a read-only list: rows open nothing
        debug("row " + index);
    }
}
