/*
 * Robolectric tests for the stock and equipment screens, reusing AssetJobsTest's helpers for
 * login, navigation, dialogs, form fields and server lookups. Each test logs in and syncs through
 * mainMenu or subMenu, drives one screen, then checks the server's asset records by code. The main
 * check is parentAssetId, which places equipment in a store (3001 or 3002) or under an installed
 * asset. inStores derives the expected stock from those same server records, so the stock screens
 * are compared with the server rather than with fixed lists.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;

import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.service.rest.model.EquipmentInStock;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.button;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.dialog;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.field;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.mainMenu;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.open;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.options;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.pick;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.server;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.started;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.subMenu;
import static net.telvelin.forcelink.mobile.controller.AssetJobsTest.submit;
import static net.telvelin.forcelink.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Equipment and stock: what the stores hold, moving and capturing stock, installing and swapping equipment.
@RunWith(RobolectricTestRunner.class)
public class AssetStockTest {

    @Test
    public void equipmentInMyStoresIsWhatTheServerHolds() throws Exception {
        EquipmentInStockController stock = open(subMenu(), "viewEquipmentInMyStore");
        Set<String> shown = new TreeSet<>();
        // Only asset rows are counted; the list also holds store headers such as "Van 1 store (".
        for (Object row : stock.listObjects) if (row instanceof net.telvelin.forcelink.mobile.model.MobileAsset) shown.add(((net.telvelin.forcelink.mobile.model.MobileAsset) row).getCode());
        // Type 0 makes inStores take equipment of every type.
        assertEquals(inStores(0), shown);
        assertTrue(stock.listObjects.toString(), stock.listObjects.toString().contains("Van 1 store ("));
    }

    @Test
    public void equipmentStockEnquiryListsATypesEquipment() throws Exception {
        EquipmentStockEnquiryController types = open(subMenu(), "equipmentStockEnquiry");
        EquipmentStockEnquiryController meters = open(types, "Meter");
        // The subtitle gains "in stock" once the type's equipment has loaded, so the rows are read
        // only after that.
        TestSupport.waitFor(() -> meters.blueBlockSubtitle.getText().toString().contains("in stock"));
        Set<String> shown = new TreeSet<>();
        for (Object row : meters.listObjects) if (row instanceof EquipmentInStock) shown.add(((EquipmentInStock) row).code);
        // The Meter enquiry is compared with the server's stock of type 203.
        assertEquals(inStores(203), shown);
    }

    // Moved once to the van's store; a second move there is refused.
    @Test
    public void stockIsMovedToAnotherStore() throws Exception {
        MoveAssetStockController move = open(subMenu(), "moveStock");
        field(move, "Code or serial number of the equipment").setString("M2002");
        ChoiceGroup<?> to = views(move.getWindow().getDecorView(), ChoiceGroup.class).get(0);
        // Van 1 is taken at index 0 when listed first, otherwise index 1.
        to.setSelectedIndex(to.getString(0).contains("Van 1") ? 0 : 1);
        submit(move);
        // The code field being cleared marks the move as done.
        TestSupport.waitFor(() -> field(move, "Code or serial number of the equipment").getString().isEmpty());
        assertEquals(3002, server("MobileAsset", "MTR-2002").path("parentAssetId").asLong());
        // The first move was made with M2002 yet moved MTR-2002, so the field takes that text as
        // well as the code; the second try uses the code itself.
        field(move, "Code or serial number of the equipment").setString("MTR-2002");
        submit(move);
        dialog("MTR-2002 is already in Van 1 store.");
    }

    @Test
    public void stockTakesAreListed() throws Exception {
        // The stock take ST-001 from the synced data is expected on the screen.
        StockTakesController takes = open(subMenu(), "stockTakes");
        assertTrue(TestSupport.screenText(takes), TestSupport.screenText(takes).contains("ST-001"));
    }

    // New stock stays on the form for the next item and goes into the default store; from a stock take
    // only a saved asset is returned.
    @Test
    public void newStockIsCapturedIntoTheStore() throws Exception {
        AssetFormController form = open(subMenu(), "captureNewStock");
        field(form, "Asset code").setString("MTR-3001");
        // The type is the form's second choice group (index 1), and Meter is taken at 0 or 1 by
        // its text.
        ChoiceGroup<?> type = views(form.getWindow().getDecorView(), ChoiceGroup.class).get(1);
        type.setSelectedIndex(type.getString(0).contains("Meter") ? 0 : 1);
        // Drained so the type change is applied before the submit.
        TestSupport.idle();
        submit(form);
        assertNull(shadowOf(form).peekNextStartedActivity());
        // For new stock the form does not start another screen; it clears the code for the next
        // item.
        assertEquals("", field(form, "Asset code").getString());
        JsonNode created = server("MobileAsset", "MTR-3001");
        // 3001 is the default store restored in AssetJobsTest, which new stock goes into.
        assertEquals(3001, created.path("parentAssetId").asLong());
        assertEquals(42, created.path("assetStatusId").asLong());
        // 203 is the meter type, the one the stock enquiry test uses for Meter.
        assertEquals(203, created.path("assetTypeId").asLong());
        field(form, "Asset code").setString("MTR-3003"); // the next item, a new asset
        submit(form);
        assertEquals(3001, server("MobileAsset", "MTR-3003").path("parentAssetId").asLong());
        // The first item's record still has its own code after the second save.
        assertEquals("MTR-3001", server("MobileAsset", "MTR-3001").path("code").asText());
        // From a stock take: a code the store holds is refused and the form stays; a new asset is returned.
        AssetFormController fromTake = Robolectric.buildActivity(AssetFormController.class, new Intent(form, AssetFormController.class)
                .putExtra("isNewStock", true).putExtra("parentAssetId", 3001L).putExtra("fromController", "StockTakeOptionsController")).setup().get();
        // MTR-3003 was saved into store 3001 just above, so this code is one the store holds.
        field(fromTake, "Asset code").setString("MTR-3003");
        submit(fromTake);
        // A refused code keeps the form open instead of returning.
        assertFalse(fromTake.isFinishing());
        field(fromTake, "Asset code").setString("MTR-3002");
        submit(fromTake);
        // The new asset's id comes back in the result intent as newAssetId; 0 is the fallback when
        // the extra is missing.
        assertEquals("MTR-3002", MobileAsset.get(shadowOf(fromTake).getResultIntent().getLongExtra("newAssetId", 0)).getCode());
    }

    // From the kiosk's options: a transformer may not go under it, a meter is installed.
    @Test
    public void equipmentFromTheStoreIsInstalled() throws Exception {
        InstallAssetFromStoreFormController install = open(options(mainMenu(), 303, 0), "addChildFromStore");
        field(install, "Code or serial number of the equipment").setString("TX500");
        submit(install);
        // The install is confirmed first; the type check refuses only after that.
        button(dialog("Install"), DialogInterface.BUTTON_POSITIVE);
        dialog("Equipment of type Transformer cannot be installed under type Kiosk.").dismiss();
        field(install, "Code or serial number of the equipment").setString("MTR-2001");
        submit(install);
        button(dialog("Install MTR-2001 Meter 2001 from Main store under KSK-001"), DialogInterface.BUTTON_POSITIVE);
        button(dialog("MTR-2001 is installed under KSK-001"), DialogInterface.BUTTON_POSITIVE);
        // A successful install closes the form once the final dialog is accepted.
        assertTrue(install.isFinishing());
        assertEquals(303, server("MobileAsset", "MTR-2001").path("parentAssetId").asLong());
    }

    // The meter issued to WO1002 replaces the installed one, which goes back to the issuing store.
    @Test
    public void issuedEquipmentSwapsAnInstalledOne() throws Exception {
        // The meter 304 is opened for work order 2, whose issued equipment the swap lists.
        InstallAssetFromBOMController bom = open(options(mainMenu(), 304, 2), "assetSwapUsingBOM");
        pick(bom, "MTR-2003");
        button(dialog("Replace MTR-1001 Meter 1001 with MTR-2003"), DialogInterface.BUTTON_POSITIVE);
        // After the swap the kiosk's options (303) open, since the new meter sits there.
        assertEquals(303, ((AssetOptionsController) TestSupport.next(bom)).asset.getId());
        assertEquals(303, server("MobileAsset", "MTR-2003").path("parentAssetId").asLong());
        JsonNode removed = server("MobileAsset", "MTR-1001");
        // The removed meter goes to 3002, the store that issued MTR-2003.
        assertEquals(3002, removed.path("parentAssetId").asLong());
        // The work order that removed it is recorded as 2.
        assertEquals(2, removed.path("removedByWorkOrderId").asLong());
    }

    // WO1001's transformer is swapped for the spare; the removed one goes back in stock.
    @Test
    public void workOrderEquipmentIsSwapped() throws Exception {
        AssetSwapController swap = open(open(mainMenu(), "WO1001"), "assetSwap");
        field(swap, "Asset to install").setString("TRF-002");
        field(swap, "Asset to remove").setString("TRF-001");
        submit(swap);
        button(dialog("You are about to swap TRF-001 with TRF-002"), DialogInterface.BUTTON_POSITIVE);
        // The result dialog is closed through its Close button, after which the work order screen
        // starts another one.
        close(dialog("The assets were swapped."));
        TestSupport.waitFor(() -> started(swap));
        JsonNode installed = server("MobileAsset", "TRF-002"), removed = server("MobileAsset", "TRF-001");
        assertEquals(301, installed.path("parentAssetId").asLong());
        // The installing work order is WO1001, id 1.
        assertEquals(1, installed.path("installedByWorkOrderId").asLong());
        // The removed transformer returns to store 3001.
        assertEquals(3001, removed.path("parentAssetId").asLong());
        assertEquals(42, removed.path("assetStatusId").asLong());

        // Installed again where nothing matches the asset to remove: it goes into the work order's first
        // location, and the user's details of the missing asset are noted.
        AssetSwapController again = open(open(mainMenu(), "WO1001"), "assetSwap");
        field(again, "Asset to install").setString("TRF-001");
        field(again, "Asset to remove").setString("TRF-404");
        submit(again);
        // No asset matches TRF-404, so this confirmation leads to the dialog asking for the
        // missing equipment's details.
        button(dialog("TRF-404 was found to remove"), DialogInterface.BUTTON_POSITIVE);
        Dialog details = dialog("Removed Equipment Details");
        // The first text field of that dialog gets the user's note.
        views(details.getWindow().getDecorView(), TextField.class).get(0).setString("no plate");
        button(details, DialogInterface.BUTTON_POSITIVE);
        close(dialog("The assets were swapped."));
        TestSupport.waitFor(() -> started(again));
        // With no match, the installed asset goes under the work order's first location, the
        // substation 301.
        assertEquals(301, server("MobileAsset", "TRF-001").path("parentAssetId").asLong());
    }

    static void close(Dialog done) {
        // Every button labelled Close is clicked; contentEquals compares the CharSequence text
        // without converting it.
        for (android.widget.Button b : views(done.getWindow().getDecorView(), android.widget.Button.class)) if ("Close".contentEquals(b.getText())) b.performClick();
    }

    // The codes of the equipment (of a type, or of any) the server holds in the stores.
    static Set<String> inStores(long typeId) throws Exception {
        Set<String> codes = new TreeSet<>();
        for (JsonNode a : TestSupport.serverRecords("MobileAsset")) {
            long parent = a.path("parentAssetId").asLong();
            // A record with parent 3002 and type 203 counts for inStores(203) and inStores(0); one
            // under 303 counts for neither.
            if ((parent == 3001 || parent == 3002) && (typeId == 0 || a.path("assetTypeId").asLong() == typeId)) codes.add(a.path("code").asText());
        }
        return codes;
    }
}
