/*
 * Robolectric tests that drive the asset screens as a logged-in user and check what each one
 * lists, shows, starts or sends to the server. Every test reaches its screens through mainMenu,
 * directly or through subMenu, so each starts from a fresh login and sync. From there, row, pick
 * and open find a list row by menu name or shown text, submit it and take the screen it started.
 * Dialogs are matched by their text and answered through their buttons. Location is refused for
 * the whole application before screens that ask for it, and their rationale dialog is then
 * answered by denyLocation or bypassed by locate. Outcomes are read back from the server's records
 * by code.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.TextField;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static net.telvelin.forcelink.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The asset jobs: searching, an asset's options menu, its status, its form, its children and views.
@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {

    /**
     * Online, the match comes with its open work order WO1001. Submitting that row starts the work
     * order's options, while the asset's row opens its options with code and description as
     * subtitle.
     */
    @Test
    public void searchFindsAssetsWithTheirOpenWorkOnline() throws Exception {
        AssetsWorkDocsController results = search(subMenu(), "SUB-001");
        String shown = TestSupport.screenText(results);
        assertTrue(shown, shown.contains("Results for SUB-001") && shown.contains("1 assets") && shown.contains("WO1001"));
        // The work order row is submitted through onSubmit directly rather than pick, so nothing
        // idles here; the waitFor that follows covers the start.
        results.onSubmit(row(results, "WO1001"));
        TestSupport.waitFor(() -> started(results));
        assertEquals(WorkDocOptionsController.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        // Found by code because row puts each list model's code in front of its text.
        AssetOptionsController options = open(results, "SUB-001");
        assertEquals("SUB-001 Main St substation", options.blueBlockSubtitle.getText().toString());
    }

    // Offline the cached assets are searched and sorted (here without a location: it was refused).
    @Test
    public void offlineSearchOpensTheCachedAssets() throws Exception {
        AssetSubMenuController sub = offlineSearch();
        // offlineSearch leaves the location rationale dialog open; the refusal here lets the
        // sorted results go on without a position.
        denyLocation(sub);
        AssetsWorkDocsController results = TestSupport.next(sub);
        // The results list fills after the screen has started, so its count of three matches is
        // waited for rather than read once.
        TestSupport.waitFor(() -> results.listObjects.size() == 3);
        assertEquals("Results for mtr-200 (offline)", results.blueBlockTitle.getText().toString());
        // The lowercase search text mtr-200 still finds uppercase codes such as MTR-2003.
        assertTrue(results.listObjects.toString(), results.listObjects.toString().contains("MTR-2003"));
    }

    // The current-location task fails (no location services here): the cached assets still open.
    @Test
    public void offlineSearchOpensTheCachedAssetsWhenTheLocationFails() throws Exception {
        AssetSubMenuController sub = offlineSearch();
        // Runs the granted branch of sub's stored assetsSortingAction by reflection, skipping the
        // permission request, so the location lookup itself is what fails.
        locate(sub, "assetsSortingAction");
        TestSupport.waitFor(() -> started(sub));
        // The three matches travel as an id array extra, checked on the started intent without
        // building the results screen.
        assertEquals(3, TestSupport.<Activity>next(sub).getIntent().getLongArrayExtra("assetIdsArray").length);
    }

    // Offline, the search dialog's "mtr-200" is searched on the cached assets; the location is asked for next.
    private static AssetSubMenuController offlineSearch() throws Exception {
        AssetSubMenuController sub = subMenu();
        // Refused before the search so the screen has to ask, leaving its rationale dialog for the
        // caller to answer or bypass.
        refuseLocation();
        // A null active network makes the device look offline, so the search runs on the cache and
        // the title gains "(offline)".
        shadowOf((ConnectivityManager) sub.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick(sub, "searchAssets");
        // The text goes into the shared barcode field before the dialog's search button is
        // pressed.
        sub.currentBarcodeField.setString("mtr-200");
        button(dialog("Search on cached Assets"), DialogInterface.BUTTON_POSITIVE);
        return sub;
    }

    // A scan from the search dialog searches its code once.
    @Test
    public void scannedCodeIsSearchedOnce() throws Exception {
        AssetSubMenuController sub = subMenu();
        pick(sub, "searchAssets");
        // The dialog is closed because the scan is started from the barcode field's image button,
        // not from the dialog.
        dialog("Search on cached Assets").dismiss();
        views(sub.currentBarcodeField, android.widget.ImageButton.class).get(0).performClick(); // no NFC here: the scan starts at once
        Intent scan = shadowOf(sub).getNextStartedActivity();
        // The scanner's reply carries the code as a one-element string array under barcode_result.
        shadowOf(sub).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode_result", new String[]{"KSK-001"}));
        TestSupport.waitFor(() -> started(sub));
        assertEquals("Results for KSK-001", TestSupport.<Activity>next(sub).getIntent().getStringExtra("title"));
        // After the first results screen, real time passes and the looper is drained; any second
        // search would show up as another started activity.
        Thread.sleep(1500);
        TestSupport.idle();
        assertNull(shadowOf(sub).peekNextStartedActivity());
    }

    /**
     * The substation's options (301) list its children KSK-001 and TRF-001 once location is
     * denied; opening the kiosk row gives the options for asset 303.
     */
    @Test
    public void optionsListTheChildAssetsAndOpenOne() throws Exception {
        MainMenuController main = mainMenu();
        refuseLocation();
        AssetOptionsController substation = options(main, 301, 0);
        denyLocation(substation);
        // Both children are waited for because the list is filled only after the location step
        // ends.
        TestSupport.waitFor(() -> row(substation, "KSK-001 Oak Ave kiosk") >= 0 && row(substation, "TRF-001") >= 0);
        AssetOptionsController kiosk = open(substation, "KSK-001 Oak Ave kiosk");
        assertEquals(303, kiosk.asset.getId());
    }

    // The current-location task fails (no location services here): the children are still listed.
    @Test
    public void childAssetsAreListedWhenTheLocationFails() throws Exception {
        MainMenuController main = mainMenu();
        refuseLocation();
        AssetOptionsController substation = options(main, 301, 0);
        locate(substation, "childAssetsSortingAction");
        TestSupport.waitFor(() -> row(substation, "KSK-001 Oak Ave kiosk") >= 0 && row(substation, "TRF-001") >= 0);
    }

    /**
     * The transformer's details name its parent, the tree shows the parent SUB-001 at row 0 above
     * TRF-001 at row 1, and the custom view shows the hierarchy.
     */
    @Test
    public void optionsShowTheDetailsTreeAndCustomView() throws Exception {
        AssetOptionsController transformer = options(mainMenu(), 302, 0);
        String details = details(open(transformer, "assetDetails"));
        assertTrue(details, details.contains("Transformer") && details.contains("TX5001") && details.contains("SUB-001 Main St substation"));
        AssetTreeViewController tree = open(transformer, "viewInTree");
        assertEquals(tree.listObjects.toString(), 0, row(tree, "SUB-001"));
        assertEquals(1, row(tree, "TRF-001"));
        String custom = details(open(transformer, "customAssetView"));
        assertTrue(custom, custom.contains("Hierarchy") && custom.contains("TRF-001"));
    }

    // Equipment taken back to a store the user picks leaves its old parent's options.
    @Test
    public void equipmentRemovedToAStoreLeavesItsParent() throws Exception {
        MainMenuController main = mainMenu();
        refuseLocation();
        AssetOptionsController kiosk = options(main, 303, 0);
        denyLocation(kiosk);
        AssetOptionsController meter = open(kiosk, "MTR-1001 Meter");
        denyLocation(meter);
        pick(meter, "removeToStore");
        ChoiceGroup<?> stores = views(dialog("Select the store").getWindow().getDecorView(), ChoiceGroup.class).get(0);
        // The store order is not fixed: index 0 is used when its text begins with Van 1, otherwise
        // 1, which holds only with two stores listed.
        int van = stores.getString(0).startsWith("Van 1") ? 0 : 1;
        // The choice is made on the group's spinner and no button is pressed; the next screen is
        // taken right after.
        views(stores, android.widget.Spinner.class).get(0).setSelection(van);
        AssetOptionsController back = TestSupport.next(meter);
        assertEquals(303, back.asset.getId());
        denyLocation(back);
        assertTrue(back.listObjects.toString(), row(back, "MTR-1001") < 0);
        // 3002 is the Van 1 store's id in these records, as the stock move test also finds.
        assertEquals(3002, server("MobileAsset", "MTR-1001").path("parentAssetId").asLong());
    }

    // A user who may not pick the store: a default store this device does not hold refuses the removal.
    @Test
    public void removalToADefaultStoreNotHeldIsRefused() throws Exception {
        AssetOptionsController meter = options(mainMenu(), 304, 0);
        // The roles are kept so they can be put back; an empty role list makes the user one who
        // may not pick the store.
        long[] roles = MobileUser.getCurrentUser().getRoleIds();
        MobileUser.getCurrentUser().setRoleIds(new long[0]);
        MobileSetting.getSetting("defaultStoreId").setValue("3999");
        pick(meter, "removeToStore");
        // Roles and the default store are restored right after the pick and before the assertions,
        // so a failing assertion leaves them as the other tests expect.
        MobileUser.getCurrentUser().setRoleIds(roles);
        MobileSetting.getSetting("defaultStoreId").setValue("3001");
        dialog("The store is not on this device.");
        // The refusal leaves the meter under the kiosk, 303.
        assertEquals(303, meter.asset.getParentAssetId());
    }

    // A status needing a photo is refused and the options open again; an allowed one is saved.
    @Test
    public void statusChangeIsSavedOrRefused() throws Exception {
        AssetOptionsController meter = options(mainMenu(), 304, 0);
        meter.onSubmit(row(meter, "Scrap"));
        // After the refusal's positive button the options screen is started again for the same
        // asset, 304.
        button(dialog("needs a photo"), DialogInterface.BUTTON_POSITIVE);
        AssetOptionsController again = TestSupport.next(meter);
        assertEquals(304, again.asset.getId());
        again.onSubmit(row(again, "Report faulty"));
        TestSupport.waitFor(() -> started(again));
        // The status id is read from the server only after the next screen has started.
        assertEquals(43, server("MobileAsset", "MTR-1001").path("assetStatusId").asLong());
    }

    // Edit: a code a sibling already has fails validation; a valid change is saved.
    @Test
    public void editRefusesASiblingsCodeAndSavesAChange() throws Exception {
        AssetFormController form = open(options(mainMenu(), 302, 0), "editAsset");
        // KSK-001 already belongs to the transformer's sibling under the substation, so validation
        // stops the save with a toast.
        field(form, "Asset code").setString("KSK-001");
        submit(form);
        assertEquals("Duplicate asset code under this parent", ShadowToast.getTextOfLatestToast());
        // No screen is started, so the form stays open for the corrected code.
        assertNull(shadowOf(form).peekNextStartedActivity());
        field(form, "Asset code").setString("TRF-001");
        field(form, "Description").setString("Transformer 630kVA");
        field(form, "Model number").setString("XT-630");
        submit(form);
        assertEquals(AssetOptionsController.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Transformer 630kVA", server("MobileAsset", "TRF-001").path("description").asText());
        assertEquals("XT-630", server("MobileAsset", "TRF-001").path("modelNumber").asText());
    }

    // New child: the code comes from the asset sequence; a code taken under the parent is refused.
    @Test
    public void newChildIsNumberedAndACodeTakenIsRefused() throws Exception {
        AssetFormController form = open(options(mainMenu(), 303, 0), "addChild");
        TextField code = field(form, "Asset code");
        // The form fills the code from the sequence; A1001 is the value the synced test data gives
        // first.
        assertEquals("A1001", code.getString());
        code.setString("MTR-1001");
        submit(form);
        // MTR-1001 already sits under the kiosk, 303.
        assertEquals("An asset with code MTR-1001, already exists.", ShadowToast.getTextOfLatestToast());
        code.setString("MTR-1002");
        submit(form);
        AssetOptionsController created = TestSupport.next(form);
        assertEquals("MTR-1002", created.asset.getCode());
        JsonNode onServer = server("MobileAsset", "MTR-1002");
        assertEquals(303, onServer.path("parentAssetId").asLong());
        // The description was never typed, so it is the value the form filled in for the new
        // child.
        assertEquals("Single-phase meter", onServer.path("description").asText());
    }

    // A new top-level asset is refused until it has a GPS position.
    @Test
    public void newRootAssetNeedsAPosition() throws Exception {
        AssetFormController form = open(subMenu(), "createRootAsset");
        ChoiceGroup<?> type = views(form.getWindow().getDecorView(), ChoiceGroup.class).get(0);
        // Substation is taken at index 0 when listed first, otherwise index 1.
        type.setSelectedIndex(type.getString(0).contains("Substation") ? 0 : 1);
        field(form, "Asset code").setString("SUB-002");
        submit(form);
        assertEquals("Please capture a GPS coordinate before saving", ShadowToast.getTextOfLatestToast());
        // The first button inside the GPS field starts the capture; the position then comes from
        // the shadow LocationManager.
        views(views(form.getWindow().getDecorView(), GPSField.class).get(0), android.widget.Button.class).get(0).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.9311);
        here.setLongitude(18.4422);
        here.setAccuracy(5);
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The looper is drained so the field receives the simulated fix before the second submit.
        TestSupport.idle();
        submit(form);
        assertEquals("SUB-002", ((AssetOptionsController) TestSupport.next(form)).asset.getCode());
        JsonNode created = server("MobileAsset", "SUB-002");
        // Top-level assets have no parent, shown as 0.
        assertEquals(0, created.path("parentAssetId").asLong());
        // The latitude is searched for in the whole record's text rather than in one named field.
        assertTrue(created.toString(), created.toString().contains("-33.9311"));
    }

    // The work order's "link asset": advanced search, the asset's options, the link.
    @Test
    public void assetFoundByAdvancedSearchIsLinkedToTheWorkOrder() throws Exception {
        WorkDocOptionsController wo = open(mainMenu(), "WO1002");
        AdvancedAssetSearchController search = open(wo, "linkAsset");
        field(search, "Search text").setString("SUB-001");
        submit(search);
        TestSupport.waitFor(() -> started(search));
        AssetsWorkDocsController results = TestSupport.next(search);
        AssetOptionsController substation = open(results, "SUB-001");
        open(substation, "linkWorkDocToAsset");
        // The work order's assetIds are checked as text for the substation's id 301.
        assertTrue(server("MobileWorkOrder", "WO1002").path("assetIds").toString().contains("301"));
    }

    // A limited child list (the options' first rows) leaves the full list whole; a search under a parent loads its children.
    @Test
    public void childListIsWholeAfterALimitedOneAndSearchedUnderItsParent() throws Exception {
        mainMenu();
        MobileAsset substation = MobileAsset.get(301);
        substation.reset();
        // A limit of 1 gives one child; the unlimited call after it must still return both
        // children, not the limited list left from before.
        assertEquals(1, substation.getChildAssets(1).size());
        assertEquals(2, substation.getChildAssets().size());
        // 302 is dropped from the model cache so that advancedSearch under parent 301 has to load
        // it again.
        substation.getModelData().cache.remove("302");
        // Only the parent id 301 is given; the other criteria are null, empty lists or 0.
        List<MobileAsset> found = MobileAsset.advancedSearch(null, null, 301L, new ArrayList<>(), new ArrayList<>(), 0, null, null);
        assertTrue(found.toString(), found.stream().anyMatch(a -> a.getId() == 302));
    }

    // ---------------------------------------------------------------- as a user

    static MainMenuController mainMenu() throws Exception {
        // Earlier downloads are forgotten before the login so the sync starts from nothing.
        TestSupport.forgetEarlierDownloads();
        return TestSupport.loginAndSync("field", "field123");
    }

    static AssetSubMenuController subMenu() throws Exception {
        return open(mainMenu(), "assets");
    }

    /**
     * Builds the options screen straight from an intent instead of clicking through. The tests
     * pass workDocId 0 without a work order and 2 for WO1002's swap.
     */
    static AssetOptionsController options(Activity from, long assetId, long workDocId) {
        Intent intent = new Intent(from, AssetOptionsController.class).putExtra("id", assetId).putExtra("currentWorkDocId", workDocId);
        AssetOptionsController options = Robolectric.buildActivity(AssetOptionsController.class, intent).setup().get();
        TestSupport.idle();
        return options;
    }

    static AssetsWorkDocsController search(AssetSubMenuController sub, String text) throws Exception {
        pick(sub, "searchAssets");
        sub.currentBarcodeField.setString(text);
        button(dialog("Search on cached Assets"), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> started(sub));
        AssetsWorkDocsController results = TestSupport.next(sub);
        // Waits until no row reads "No results"; a search without matches would never meet this
        // condition.
        TestSupport.waitFor(() -> !results.listObjects.toString().contains("No results"));
        return results;
    }

    // The row of a list or menu: a menu entry by its name, else the first row showing text.
    static int row(AbstractListController screen, String text) {
        for (int i = 0; i < screen.listObjects.size(); i++) {
            Object o = screen.listObjects.get(i);
            if (o instanceof AbstractMenuListController.Menu && ((AbstractMenuListController.Menu) o).getMenuEnum() != null
                    && ((AbstractMenuListController.Menu) o).getMenuEnum().getName().equals(text)) return i;
        }
        for (int i = 0; i < screen.listObjects.size(); i++) {
            Object o = screen.listObjects.get(i);
            String shown = o instanceof net.telvelin.forcelink.mobile.model.ListDisplayModel
                    ? ((net.telvelin.forcelink.mobile.model.ListDisplayModel) o).getCode() + " " + o : String.valueOf(o);
            if (shown.contains(text)) return i;
        }
        return -1;
    }

    static void pick(AbstractListController screen, String text) {
        int i = row(screen, text);
        // The message lists the rows so that a failed lookup shows what was on screen.
        assertTrue(text + " not in " + screen.listObjects, i >= 0);
        screen.onSubmit(i);
        TestSupport.idle();
    }

    static boolean started(Activity activity) {
        // Only peeks, leaving the started intent in place for next to take.
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    /**
     * The returned type is whatever the caller assigns; a different started screen fails there
     * with a cast error.
     */
    static <T extends Activity> T open(AbstractListController screen, String text) throws Exception {
        pick(screen, text);
        TestSupport.waitFor(() -> started(screen));
        return TestSupport.next(screen);
    }

    static void submit(AbstractFormController form) {
        form.findViewById(R.id.submitButton).performClick();
        TestSupport.idle();
    }

    // The shown dialog whose texts contain text.
    static Dialog dialog(String text) throws Exception {
        // A one-element array holds the result because the lambda cannot assign to a local. A
        // later matching dialog replaces an earlier one, so the last one shown wins.
        Dialog[] found = new Dialog[1];
        TestSupport.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && TestSupport.viewText(d.getWindow().getDecorView()).contains(text)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void button(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        TestSupport.idle();
    }

    static void refuseLocation() {
        // Denied for the whole application, so every screen opened afterwards has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Runs a screen's located path, as once the location settings are on: here, with no location
    // services, its current-location task fails.
    static void locate(Activity screen, String action) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(action);
        f.setAccessible(true);
        // Waiting for the rationale dialog, matched by the first 20 characters of its message,
        // means the screen has already stored its action in the field.
        dialog(screen.getString(R.string.location_permission_required_for_searching_or_sorting).substring(0, 20)); // the action is set
        // The stored action is an anonymous class that keeps the granted branch in a
        // captured-variable field named val$permissionGrantedAction.
        java.lang.reflect.Field granted = f.get(screen).getClass().getDeclaredField("val$permissionGrantedAction");
        granted.setAccessible(true);
        ((net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction.Action) granted.get(f.get(screen))).performAction();
    }

    // The user reads why location is asked for, then refuses it.
    static void denyLocation(AbstractListController screen) throws Exception {
        // The rationale is accepted, then the permission result is delivered by hand with request
        // code 100 and the one permission denied.
        button(dialog(screen.getString(R.string.location_permission_required_for_searching_or_sorting).substring(0, 20)), DialogInterface.BUTTON_POSITIVE);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // The wait ends when the screen has started another one or has rows of its own.
        TestSupport.waitFor(() -> started(screen) || screen.listObjects.size() > 0);
    }

    static TextField field(Activity form, String label) {
        // Labels are matched exactly; a missing one fails the test with the label named.
        for (TextField f : views(form.getWindow().getDecorView(), TextField.class)) if (label.equals(f.getLabel())) return f;
        throw new AssertionError("no field " + label);
    }

    // The label: value rows of a details screen.
    static String details(AbstractDetailsController screen) {
        // Each detail becomes one "label: value" line, so assertions can look for text anywhere in
        // it.
        StringBuilder sb = new StringBuilder();
        for (AbstractController.Detail d : screen.details) sb.append(d.getLabel()).append(": ").append(d.getValue()).append('\n');
        return sb.toString();
    }

    // The server's record of the model class with that code (after the app's changes are sent).
    static JsonNode server(String className, String code) throws Exception {
        // Reads the server's records again on each call and returns the first one with that code.
        for (JsonNode r : TestSupport.serverRecords(className)) if (code.equals(r.path("code").asText())) return r;
        throw new AssertionError("no " + className + " " + code + " on the server");
    }
}
