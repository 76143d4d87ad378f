package net.telvelin.forcelink.mobile.controller;

import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.service.rest.model.StockCount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static net.telvelin.forcelink.mobile.controller.MaterialsTest.labels;
import static net.telvelin.forcelink.mobile.controller.MaterialsTest.open;
import static net.telvelin.forcelink.mobile.controller.MaterialsTest.pick;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Store stock enquiry: the stores holding stock, a store's counts by material type, a type's
// materials, a serialised material's equipment, and back.
@RunWith(RobolectricTestRunner.class)
public class StoreStockTest {

    @Test
    public void stockDrillsFromStoresToEquipmentAndBack() throws Exception {
        MainMenuController main = MaterialsTest.mainMenu();
        StoreStockEnquiryController global = open(open(main, "assets"), "storeStockEnquiry");
        // counted on the server: stock quantities plus the serialised equipment in each store
        pick(global, "Main store (663)");
        assertTrue(labels(global).toString(), labels(global).toString().contains("Van 1 store (57)"));

        StoreStockEnquiryController store = TestSupport.next(global);
        pick(store, "Meters and transformers 3");
        List<String> byType = labels(store);
        assertTrue(byType.toString(), byType.contains("Cables 500") && byType.contains("Fittings 160"));

        StoreStockEnquiryController meters = TestSupport.next(store);
        pick(meters, "Single-phase meter 2");
        assertTrue(labels(meters).toString(), labels(meters).contains("Transformer 500kVA 1") && labels(meters).size() == 2);

        StoreStockEnquiryController equipment = TestSupport.next(meters);
        pick(equipment, "MTR-2002");
        assertTrue(labels(equipment).toString(), labels(equipment).size() == 2 && labels(equipment).toString().contains("MTR-2001"));
        // with counts in the response besides the equipment, a tap is still on an equipment row
        equipment.viewResponse.getViewCountResults().add(new StockCount());
        equipment.onSubmit(0);

        equipment.onBackPressed(); // to the store's counts, one a material
        StoreStockEnquiryController flat = TestSupport.next(equipment);
        pick(flat, "Cable 16mm 500");
        assertNull("a material without serial numbers has nothing below it", shadowOf(flat).peekNextStartedActivity());
        assertTrue(labels(flat).toString(), labels(flat).contains("Fuse 60A 40") && labels(flat).contains("Single-phase meter 2"));
    }
}
