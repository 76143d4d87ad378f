/*
 * Lists each material a stock take expects, with its total expected quantity. initialize adds up
 * the quantities of all expected lines per material id in a LinkedHashMap, which keeps materials
 * in the order their first line appears. It then builds one shared StockTakesController.Row per
 * material, with the summed quantity in the "expected" label. Tapping a row only logs it.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeExpectedItem;

/**
 * The quantity a stock take expects of each material (serialised assets count one each).
 */
public class StockTakeExpectedQuantitiesController extends AbstractListController {

    private static final String TAG = "StockTakeExpectedQuanti";

    @Override
    public void initialize(Bundle savedInstanceState) {
        MobileStockTake stockTake = MobileStockTake.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(stockTake.getStore().getDescription());
        Map<Long, Double> expected = new LinkedHashMap<>();
        for (MobileStockTakeExpectedItem item : stockTake.getExpectedItems()) {
            Double q = expected.get(item.getMaterialId());
            // Lines of the same material add up: lines of 2 and 3 for one material id give 5. The
            // first line of a material finds no entry and starts from 0.
            expected.put(item.getMaterialId(), (q == null ? 0 : q) + item.getQuantity());
        }
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<Long, Double> e : expected.entrySet()) {
            MobileMaterial material = MobileMaterial.get(e.getKey());
            // A material id with no local material still gets a row, with the id as its code and
            // no description or type.
            rows.add(new StockTakesController.Row(material, material == null ? "" + e.getKey() : material.getCode(),
                    material == null ? null : material.getDescription(),
                    getLabel("expected", new String[]{StockTakesController.quantity(e.getValue())}),
                    material == null ? null : material.getType()));
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        // a read-only list: rows open nothing
        debug("row " + index);
    }
}
