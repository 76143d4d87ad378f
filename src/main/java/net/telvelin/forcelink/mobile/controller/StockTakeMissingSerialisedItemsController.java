/*
 * Lists the expected serialised items that the stock take returns from getMissingSerialisedItems.
 * Each becomes a shared Row with no status. Tapping a row only logs it.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeExpectedItem;

/**
 * The expected serialised assets of a stock take that have not been found yet.
 */
public class StockTakeMissingSerialisedItemsController extends AbstractListController {

    private static final String TAG = "StockTakeMissingSerial";

    @Override
    public void initialize(Bundle savedInstanceState) {
        MobileStockTake stockTake = MobileStockTake.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(stockTake.getStore().getDescription());
        List<Object> rows = new ArrayList<>();
        for (MobileStockTakeExpectedItem item : stockTake.getMissingSerialisedItems()) {
            // A null status leaves these rows without the "found" mark used on the expected-items
            // screen.
            rows.add(StockTakesController.Row.expected(item, null));
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        // a read-only list: rows open nothing
        debug("row " + index);
    }
}
