package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeCaptureConsumableQuantity;

/**
 * Captures the found quantity of each consumable a stock take expects. The rows (drawn by
 * AbstractListController) take the quantities as typed; they are saved when the screen is left.
 */
public class StockTakeCaptureConsumableQuantitiesController extends AbstractListController {

    private static final String TAG = "StockTakeCaptureConsuma";

    MobileStockTake stockTake;
    List<MobileStockTakeCaptureConsumableQuantity> quantities;

    @Override
    public void initialize(Bundle savedInstanceState) {
        stockTake = MobileStockTake.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(stockTake.getStore().getDescription());
        quantities = stockTake.getConsumableQuantities();
        setListObjects(quantities);
    }

    @Override
    public void onSubmit(int index) {
        // quantities are typed into the row itself
        debug("row " + index);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveQuantities();
    }

    /** Writes the captured quantities to the stock take's found items, once each. */
    void saveQuantities() {
        boolean captured = false;
        for (MobileStockTakeCaptureConsumableQuantity q : quantities) {
            captured |= q.isCaptured();
        }
        if (!captured) return;
        Log.d(TAG, "saving consumable quantities of stock take " + stockTake.getId());
        stockTake.saveConsumableQuantities(quantities);
        for (MobileStockTakeCaptureConsumableQuantity q : quantities) {
            q.setCaptured(false);
        }
    }
}
