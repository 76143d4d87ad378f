/*
 * Robolectric tests of customer screens: a work doc's customer details, an edit sent to the
 * server, and a customer created from a long press on the work map and then linked to an asset.
 * Screens are opened and rows picked with MaterialsTest's helpers, form fields are found by their
 * label, and the result is checked in the server's MobileCustomer records, matched by their
 * description.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static net.telvelin.forcelink.mobile.controller.MaterialsTest.open;
import static net.telvelin.forcelink.mobile.controller.MaterialsTest.pick;
import static net.telvelin.forcelink.mobile.TestSupport.views;
import static net.telvelin.forcelink.mobile.controller.MaterialsTest.workDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Customers: a work doc's customer shown and edited, a customer created on the map and linked to an
// asset from its options.
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

    @Test
    public void workDocCustomerDetails() throws Exception {
        CustomerDetailsController details = open(workDoc("WO1001"), "viewCustomer");
        // Each label and value must appear in the details text; the address keeps a <br> between
        // its lines.
        String shown = MaterialsTest.details(details);
        for (String s : new String[]{"Name: Acme Foods", "Type: Commercial", "Status: Active", "Contact name: Ann Acme", "Contact number: 0215550101",
                "E-mail: ann@acme.example", "Address: 12 Main St<br>Springfield"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
    }

    @Test
    public void editedCustomerReachesTheServer() throws Exception {
        CustomerFormController form = open(workDoc("WO1002"), "editCustomer");
        // A name of one space counts as none, so submitting keeps the form open.
        field(form, "Name").setString(" ");
        form.findViewById(R.id.submitButton).performClick();
        assertFalse("a customer needs a name", form.isFinishing());

        field(form, "Name").setString("John Smith");
        field(form, "Contact number").setString("0215559999");
        form.findViewById(R.id.submitButton).performClick();
        assertTrue(form.isFinishing());
        // The typed name is what the server holds as the customer's description.
        JsonNode c = serverCustomer("John Smith");
        // Id 502 is kept: the edit updated the existing customer instead of adding one.
        assertEquals(502, c.path("id").asLong());
        assertEquals("0215559999", c.path("contactNumber").asText());
    }

    // Created on the map, the customer's options open; link to an asset: the asset search, the asset's
    // options, back to the customer's options.
    @Test
    public void customerCreatedWhereTheMapIsPressedIsLinkedToAnAsset() throws Exception {
        MainMenuController main = MaterialsTest.mainMenu();
        WorkDocMapController map = open(main, "workMap");
        // A long press on the map opens a dialog of things to create at that point.
        map.onMapLongClick(new LatLng(-33.9401, 18.4402));
        AlertDialog create = MaterialsTest.lastAlert();
        ListView options = create.getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Clicks the row whose menu enum is createCustomer.
            if ("createCustomer".equals(((MenuEnum) options.getAdapter().getItem(i)).getName())) {
                options.performItemClick(null, i, i);
            }
        }
        CustomerFormController form = TestSupport.next(map);
        field(form, "Code").setString("CUST003");
        field(form, "Name").setString("Corner Bakery");
        field(form, "Contact name").setString("Bea Baker");
        form.findViewById(R.id.submitButton).performClick();
        assertTrue(form.isFinishing());
        JsonNode c = serverCustomer("Corner Bakery");
        // The long-press coordinates become the customer's position, within 1e-6.
        assertEquals(-33.9401, c.path("latitude").asDouble(), 1e-6);
        assertEquals(18.4402, c.path("longitude").asDouble(), 1e-6);
        assertEquals("Bea Baker", c.path("contactName").asText());

        // Saving the new customer opens its options screen.
        CustomerOptionsController customerOptions = TestSupport.next(form);
        AdvancedAssetSearchController search = open(customerOptions, "linkToAsset");
        // The first EditText on the search screen takes the asset code.
        views(search.getWindow().getDecorView(), EditText.class).get(0).setText("KSK-001");
        search.findViewById(R.id.submitButton).performClick();
        TestSupport.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        AssetsWorkDocsController results = TestSupport.next(search);
        pick(results, "KSK-001");
        TestSupport.waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        AssetOptionsController asset = TestSupport.next(results);
        // Linking from the asset's options returns to the customer's options, which now show the
        // link.
        CustomerOptionsController back = open(asset, "linkCustomerToAsset");
        String shown = TestSupport.screenText(back);
        assertTrue(shown, shown.contains("Linked asset KSK-001"));
        // 303 is the server's id for asset KSK-001.
        assertEquals(303, serverCustomer("Corner Bakery").path("linkedAssetId").asLong());
    }

    /**
     * Returns the first TextField whose label equals the given label exactly, or fails the test.
     */
    static TextField field(Activity form, String label) {
        for (TextField f : views(form.getWindow().getDecorView(), TextField.class)) {
            if (label.equals(f.getLabel())) return f;
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * Returns the server's customer record whose description matches exactly, or fails the test.
     */
    static JsonNode serverCustomer(String description) throws Exception {
        for (JsonNode n : TestSupport.serverRecords("MobileCustomer")) {
            if (description.equals(n.path("description").asText())) return n;
        }
        throw new AssertionError("the server holds no customer " + description);
    }
}
