/*
 * Lists the serialised items a stock take expects, one shared Row per item from
 * getExpectedItems(true). The "found" label is the row's status when the stock take holds a found
 * item with the same code; otherwise the status is null. Tapping a row only logs it.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeExpectedItem;

/**
 * The serialised assets a stock take expects, each marked once it has been found.
 */
public class StockTakeExpectedSerialisedItemsController extends AbstractListController {

    private static final String TAG = "StockTakeExpectedSerial";

    @Override
    public void initialize(Bundle savedInstanceState) {
        MobileStockTake stockTake = MobileStockTake.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(stockTake.getStore().getDescription());
        List<Object> rows = new ArrayList<>();
        for (MobileStockTakeExpectedItem item : stockTake.getExpectedItems(true)) {
            // Items are matched to found items by code alone.
            rows.add(StockTakesController.Row.expected(item, stockTake.getFoundItem(item.getCode()) == null ? null : getLabel("found")));
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        // a read-only list: rows open nothing
        debug("row " + index);
    }
}
