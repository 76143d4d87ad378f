/*
 * Drives the bill of materials screens under Robolectric as a field user would, then checks both
 * the server's saved lines and what the bill shows. Every test goes through one chain of helpers:
 * mainMenu forgets earlier downloads and logs in and syncs, workDoc submits the work doc's main
 * menu row, and open submits a named menu entry and returns the screen it starts. Lists and
 * dialogs fill in after background work, so pick, search and the tests wait on them before acting.
 * lastAlert takes the newest AlertDialog shown, and serverLine finds a saved line by its exact
 * description.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.DescriptionCount;
import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static net.telvelin.forcelink.mobile.TestSupport.text;
import static net.telvelin.forcelink.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// Bills of materials of a work doc: materials from the catalogue, by code or description with a stock
// search, miscellaneous lines, and the bill as shown.
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

    @Test
    public void catalogueMaterialGoesOnTheBillAndToTheServer() throws Exception {
        // WO1001's bill options screen is kept so it can be opened again below, after the add
        // screens have closed.
        BillOfMaterialsOptionsController bom = editBom("WO1001");
        MaterialAdditionController add = open(bom, "addFromCatalog");
        // The catalogue screen first lists material types; picking one starts a second list, and
        // add is pointed at it so the finishing check below is made on the screen that submits.
        pick(add, "Fittings");
        add = TestSupport.next(add); // the type's materials
        pick(add, "Fuse 60A");
        // The quantity prompt is the newest AlertDialog; the assertion message holds the screen's
        // and the dialog's text so a failure shows what was there instead.
        Dialog quantity = lastAlert();
        assertTrue(TestSupport.screenText(add) + text(quantity), text(quantity).contains("Main store"));
        ((EditText) quantity.findViewById(R.id.quantityText)).setText("3");
        quantity.findViewById(R.id.submitButton).performClick();
        // A valid quantity closes the materials list, and the line is on the server by the checks
        // that follow.
        assertTrue(add.isFinishing());

        JsonNode line = serverLine("Fuse 60A");
        assertEquals(801, line.path("bomGroupId").asLong());
        assertEquals(605, line.path("materialId").asLong());
        assertEquals(3.0, line.path("quantity").asDouble(), 0);
        assertEquals(3001, line.path("storeId").asLong());

        BillOfMaterialsDetailsController details = open(bom, "viewBOM");
        String shown = details(details);
        // details() joins each row as label, colon, value, so this is the label "Fuse 60A" with
        // the value "3 ea at 18.00": quantity, unit and price.
        assertTrue(shown, shown.contains("Fuse 60A: 3 ea at 18.00"));
    }

    @Test
    public void codeSearchWithStockSearchTakesTheChosenStore() throws Exception {
        MaterialAdditionController add = open(editBom("WO1001"), "addByCode");
        search(add, "cbl");
        assertEquals(1, add.getListObjects().size());
        pick(add, "Cable 16mm");
        Dialog quantity = lastAlert();
        quantity.findViewById(R.id.searchStockButton).performClick();
        // The stock button opens a store dialog in place of the quantity prompt; the wait holds
        // until an AlertDialog other than the prompt is the newest shown.
        TestSupport.waitFor(() -> lastAlert() != quantity);
        AlertDialog stock = lastAlert();
        // The stores are the first ChoiceGroup in the dialog's views; their order is not relied
        // on, so the index is chosen by the label that starts with Van 1.
        ChoiceGroup<?> stores = views(stock.getWindow().getDecorView(), ChoiceGroup.class).get(0);
        assertEquals(2, stores.size());
        stores.setSelectedIndex(stores.getString(0).startsWith("Van 1") ? 0 : 1);
        stock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Dialog again = lastAlert();
        assertTrue(text(again), text(again).contains("Van 1 store"));
        ((EditText) again.findViewById(R.id.quantityText)).setText("25");
        again.findViewById(R.id.submitButton).performClick();
        assertTrue(add.isFinishing());
        JsonNode line = serverLine("Cable 16mm");
        // 3002 differs from the 3001 the catalogue test records, so the line carries the store
        // picked in the stock dialog.
        assertEquals(3002, line.path("storeId").asLong());
        assertEquals(25.0, line.path("quantity").asDouble(), 0);
        // opened again without a fresh start (as from an asset), the search still held lists at once
        MaterialAdditionController reopened = Robolectric.buildActivity(MaterialAdditionController.class, add.getIntent()).setup().get();
        // The reopened screen runs with the finished screen's intent and no search is typed, yet
        // its rows come to hold the earlier result, in labels' code-and-description form.
        TestSupport.waitFor(() -> labels(reopened).contains("CBL-16 Cable 16mm"));
    }

    // A work order's searches leave out equipment, which goes on the bill when it is installed.
    @Test
    public void descriptionSearchLeavesEquipmentOffAWorkOrder() throws Exception {
        MaterialAdditionController add = open(editBom("WO1001"), "addByDescription");
        // The letter "e" is in all four descriptions the checks name, so a row missing below was
        // filtered out rather than unmatched.
        search(add, "e");
        List<String> found = labels(add);
        assertTrue(found.toString(), found.contains("FUSE-60 Fuse 60A") && found.contains("CBL-16 Cable 16mm"));
        assertFalse(found.toString(), found.toString().contains("meter") || found.toString().contains("Transformer"));
    }

    // A quotation's searches offer only quotable materials, equipment included.
    @Test
    public void quotationSearchOffersOnlyQuotableMaterials() throws Exception {
        MaterialAdditionController add = open(editBom("Q4001"), "addByDescription");
        search(add, "e");
        List<String> found = labels(add);
        // The transformer's description also holds an "e", so a count of exactly three shows it is
        // left out while the meter stays in.
        assertEquals(found.toString(), 3, found.size());
        assertTrue(found.toString(), found.contains("MTR-SP Single-phase meter") && found.contains("FUSE-60 Fuse 60A") && found.contains("CBL-16 Cable 16mm"));
    }

    @Test
    public void miscItemAddsAPricedLineInTheChosenUnit() throws Exception {
        MiscItemController misc = open(editBom("WO1001"), "addMiscItem");
        // The indexes used below rely on view-tree order: items, units and tax types among the
        // ChoiceGroups; field 0 of the TextFields is never set.
        List<ChoiceGroup> groups = views(misc.getWindow().getDecorView(), ChoiceGroup.class);
        List<TextField> fields = views(misc.getWindow().getDecorView(), TextField.class);
        ChoiceGroup<?> items = groups.get(0), units = groups.get(1), taxTypes = groups.get(2);
        // Every item whose label holds "Call-out" is selected in turn, so the last such one stays
        // chosen; the server line is then found as "Call-out fee".
        for (int i = 0; i < items.size(); i++) if (items.getString(i).contains("Call-out")) items.setSelectedIndex(i);
        units.setSelectedIndex(0);
        taxTypes.setSelectedIndex(1); // zero-rated
        fields.get(1).setString("two"); // quantity
        fields.get(2).setString("350"); // unit price
        misc.findViewById(R.id.submitButton).performClick();
        assertFalse("a quantity that is not a number keeps the form open", misc.isFinishing());

        // Only the quantity is corrected; the item, unit, tax type and price chosen before still
        // reach the server line.
        fields.get(1).setString("2");
        misc.findViewById(R.id.submitButton).performClick();
        assertTrue(misc.isFinishing());
        JsonNode line = serverLine("Call-out fee");
        assertEquals(801, line.path("bomGroupId").asLong());
        assertEquals(2.0, line.path("quantity").asDouble(), 0);
        assertEquals(350.0, line.path("unitPrice").asDouble(), 0);
        assertEquals(1, line.path("unitTypeId").asLong());
        assertEquals("ea", line.path("unitTypeCode").asText());
        assertEquals(1052, line.path("taxTypeId").asLong());
    }

    // An equipment line shows what was done with it (its transaction type).
    @Test
    public void billShowsTheTransactionOfAnEquipmentLine() throws Exception {
        BillOfMaterialsDetailsController details = open(workDoc("WO1002"), "viewBOM");
        String shown = details(details);
        assertTrue(shown, shown.contains("Single-phase meter: 1 ea at 950.00 (issued)"));
    }

    // ---------------------------------------------------------------- as a user

    static MainMenuController mainMenu() throws Exception {
        TestSupport.forgetEarlierDownloads();
        return TestSupport.loginAndSync("field", "field123");
    }

    /**
     * Submits the main menu row whose object is the MobileWorkDoc with this code and returns the
     * screen it starts; a missing code fails the test with AssertionError.
     */
    static WorkDocOptionsController workDoc(String code) throws Exception {
        MainMenuController main = mainMenu();
        for (AbstractMenuListController.Menu m : main.menus) {
            if (m.getObject() instanceof MobileWorkDoc && code.equals(((MobileWorkDoc) m.getObject()).getCode())) {
                main.onSubmit(m);
                return TestSupport.next(main);
            }
        }
        throw new AssertionError(code + " not on the main menu");
    }

    static BillOfMaterialsOptionsController editBom(String code) throws Exception {
        return open(workDoc(code), "editBOM");
    }

    /**
     * Rows without a menu enum are skipped; the first row whose enum name matches is submitted and
     * the started screen returned, typed by the caller's assignment.
     */
    static <T extends Activity> T open(AbstractMenuListController screen, String name) throws Exception {
        for (AbstractMenuListController.Menu m : screen.menus) {
            if (m.getMenuEnum() != null && name.equals(m.getMenuEnum().getName())) {
                screen.onSubmit(m);
                return TestSupport.next(screen);
            }
        }
        throw new AssertionError(name + " not in " + TestSupport.screenText(screen));
    }

    /**
     * A DescriptionCount reads as description then count, a ListDisplayModel as code then
     * description (for example "FUSE-60 Fuse 60A"), anything else by String.valueOf.
     */
    static List<String> labels(AbstractListController list) {
        List<String> l = new ArrayList<>();
        for (Object o : list.getListObjects()) {
            l.add(o instanceof DescriptionCount ? ((DescriptionCount) o).getDescription() + " " + ((DescriptionCount) o).getCount()
                    : o instanceof ListDisplayModel ? ((ListDisplayModel) o).getCode() + " " + ((ListDisplayModel) o).getDescription() : String.valueOf(o));
        }
        return l;
    }

    // Taps the row whose text holds the given text, once the list has loaded.
    static void pick(AbstractListController list, String text) throws Exception {
        // Matching is by substring, and the first matching row is the one submitted; idle lets the
        // screen it starts come up.
        TestSupport.waitFor(() -> labels(list).stream().anyMatch(s -> s.contains(text)));
        List<String> l = labels(list);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).contains(text)) {
                list.onSubmit(i);
                TestSupport.idle();
                return;
            }
        }
    }

    // Types the search string in the dialog the screen opens with, and waits for the results.
    static void search(MaterialAdditionController add, String text) throws Exception {
        AlertDialog dialog = lastAlert();
        assertNotNull(dialog);
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once the newest dialog is not a showing ProgressDialog, which also holds
        // at once if no progress dialog was ever shown.
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    // The rows of a details screen, "label: value" one a line.
    static String details(AbstractDetailsController screen) {
        StringBuilder sb = new StringBuilder();
        for (AbstractController.Detail d : screen.details) sb.append(d.getLabel()).append(": ").append(d.getValue()).append('\n');
        return sb.toString();
    }

    static AlertDialog lastAlert() {
        AlertDialog last = null;
        // Keeps the last AlertDialog in shown order, passing over other dialogs; null comes back
        // if none was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) last = (AlertDialog) d;
        return last;
    }

    static JsonNode serverLine(String description) throws Exception {
        // Returns the first MobileBillOfMaterialsItem record whose description equals the text
        // exactly; none fails the test.
        for (JsonNode n : TestSupport.serverRecords("MobileBillOfMaterialsItem")) {
            if (description.equals(n.path("description").asText())) return n;
        }
        throw new AssertionError("the server holds no line " + description);
    }
}
