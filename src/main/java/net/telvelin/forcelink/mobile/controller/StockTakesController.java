/*
 * Lists the open stock takes and opens StockTakeOptionsController with the id of the tapped one.
 * It also holds the Row type and the quantity formatter that the other stock-take list screens
 * reuse. Row wraps the object a row shows together with fixed code, description, status and type
 * values.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeExpectedItem;

/**
 * The open stock takes; tapping one opens its options.
 */
public class StockTakesController extends AbstractListController {

    private static final String TAG = "StockTakesController";

    @Override
    public void initialize(Bundle savedInstanceState) {
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle"));
        List<Object> rows = new ArrayList<>();
        for (MobileStockTake st : MobileStockTake.getOpenStockTakes()) {
            // A stock take without a store still gets a row, with a null type.
            rows.add(new Row(st, st.getCode(), st.getDescription(), st.getStatus(), st.getStore() == null ? null : st.getStore().getDescription()));
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        // Every row built in initialize wraps a MobileStockTake, so both casts hold for any index
        // of this list.
        MobileStockTake st = (MobileStockTake) ((Row) listObjects.get(index)).object;
        startController(StockTakeOptionsController.class, st.getId());
    }

    /** A quantity as text: whole numbers without decimals. */
    static String quantity(double q) {
        // rint(q) equals q only for whole numbers, so 4.0 gives "4" and 4.5 gives "4.5".
        return q == Math.rint(q) ? "" + (long) q : "" + q;
    }

    /** A list row of the stock-take screens over the object it shows. */
    static class Row implements ListDisplayModel {
        /**
         * Holds the model behind the row, so a screen's onSubmit can recover the model from the
         * tapped row.
         */
        final Object object;
        final String code;
        final String description;
        final Object status;
        final String type;

        Row(Object object, String code, String description, Object status, String type) {
            this.object = object;
            this.code = code;
            this.description = description;
            this.status = status;
            this.type = type;
        }

        /** An expected item: code, description, material. */
        static Row expected(MobileStockTakeExpectedItem item, String status) {
            // The type column shows the description of the item's material, or null when the item
            // has no material.
            MobileMaterial material = item.getMaterial();
            return new Row(item, item.getCode(), item.getDescription(), status, material == null ? null : material.getDescription());
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Every row returns the same empty criterion.
         */
        public String getSortCriteria() {
            return "";
        }

        public Object getStatus() {
            return status;
        }

        public Object getType() {
            return type;
        }

        @Override
        public String toString() {
            // The code doubles as the row's text form.
            return code;
        }
    }
}
