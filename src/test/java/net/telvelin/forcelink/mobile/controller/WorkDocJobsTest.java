/*
 * Drives the work-doc screens reached from a doc's menu, as a logged-in user would, and checks
 * both what the screens show and what the server ends up holding. The static helpers below open a
 * doc from the main menu, open or tap menu entries, build whichever screen the app asks for next
 * and hand finished screens' results back to their parent. onServer() then polls the server's full
 * download until a matching record appears. The static main field holds the last main menu opened,
 * which the tests refresh to see new docs. Each test starts from a restart and stops
 * synchronisation afterwards.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.service.rest.model.MobileSwitchingInstruction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static net.telvelin.forcelink.mobile.TestSupport.text;
import static net.telvelin.forcelink.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The work-doc screens opened from a doc's menu (seed: Allocated offers edit, notes, revise ETA,
// percentage, attachments, switching instructions and child work orders; WO1001 is a suspected MV outage).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WorkDocJobsTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    @Test
    public void docMenuOffersWhatItsStatusAllowsAndShowsTheDetails() throws Exception {
        // Opening a doc logs in and syncs again, and stores the main menu in main.
        WorkDocOptionsController wd = open("WO1002");
        assertEquals("Work Order", ((TextView) wd.findViewById(R.id.header_title)).getText().toString());
        assertEquals("WO1002", ((TextView) wd.findViewById(R.id.header_desc)).getText().toString());
        String menu = menu(wd);
        // Each expected entry only has to appear somewhere in the menu text, with its count where
        // the menu gives one.
        for (String entry : new String[]{"View Work Order details", "View customer", "Attachments (0)", "Chat (0)", "Notes (0)",
                "Revise ETA", "Create child work order", "Travel", "Arrive", "Hold"}) {
            assertTrue(entry + " missing in\n" + menu, menu.contains(entry));
        }
        assertFalse("no outage on WO1002:\n" + menu, menu.contains("Switching instructions") || menu.contains("Set outage status"));
        String shown = TestSupport.screenText(open(wd, "viewDetails", WorkDocDetailsController.class));
        for (String value : new String[]{"Replace meter 1001", "Maintenance", "Allocated", "J Smith", "7 Oak Ave", "John Smith"}) {
            assertTrue(value + " missing in\n" + shown, shown.contains(value));
        }
    }

    // The advanced search finds the open docs of the user's org units by their status.
    @Test
    public void advancedSearchFindsDocsByStatus() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        // Looks for docs with status id 11 only, expecting the doc with id 2 among the results and
        // no result with any other status.
        List<MobileWorkDoc> found = MobileWorkDoc.advancedSearch(0, "", Arrays.asList(11L), 0, true, null);
        assertTrue(found.toString(), found.contains(MobileWorkDoc.get(0, 2)) && found.stream().allMatch(d -> d.getStatusId() == 11));
    }

    @Test
    public void revisedEtaBecomesTheArrivalTime() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        EtaEtcController eta = open(wd, "reviseETA", EtaEtcController.class);
        assertTrue(menu(eta), ((TextView) eta.findViewById(R.id.header_desc)).getText().toString().startsWith("Revised time of arrival")
                && menu(eta).startsWith("Arrival in"));
        // The ETA screen's first entry is the one starting with Arrival in.
        tap(eta, "Arrival in");
        pickRow(latestAlert(), 3); // 2 hours
        answer(wd, eta);
        // Computed after the answer is handed back, so the 10 second tolerance below covers the
        // time since the row was picked. Two hours is 120 × 60000 = 7,200,000 ms.
        long expected = System.currentTimeMillis() + 120 * 60000L;
        // The predicate waits for a download in which the ETA is set, not just for any copy of the
        // doc.
        JsonNode doc = onServer("MobileWorkOrder", "WO1002", d -> d.path("etaLong").asLong() > 0);
        assertEquals(expected, doc.path("etaLong").asLong(), 10000);
        assertEquals("the completion time stays unset", 0, doc.path("etcLong").asLong());
    }

    @Test
    public void workOrderCreatedOnTheMapIsListedAndSent() throws Exception {
        main = TestSupport.loginAndSync("field", "field123");
        tap(main, "Work map");
        WorkDocMapController map = started(WorkDocMapController.class);
        // Waits for the map to be ready before the long click.
        TestSupport.waitFor(() -> map.gMap != null);
        map.gMap.longClick(new LatLng(-33.91, 18.41));
        // Row 0 of the dialog the long click opens.
        pickRow(latestAlert(), 0); // Create work order here
        WorkDocFormController form = started(WorkDocFormController.class);
        List<ChoiceGroup> choices = views(form.getWindow().getDecorView(), ChoiceGroup.class);
        // The customer choices fill in after the form opens, so the test waits for them.
        TestSupport.waitFor(() -> choices.get(1).size() > 0);
        assertEquals(2, choices.get(0).size());
        assertEquals("[CUST001 Acme Foods, CUST002 J Smith]", items(choices.get(1)));
        assertEquals("the default customer", "CUST001 Acme Foods", choices.get(1).getString(choices.get(1).getSelectedIndex()));
        // Selects whichever type entry starts with Fault: index 0 when the list starts with it,
        // otherwise index 1.
        choices.get(0).setSelectedIndex(items(choices.get(0)).startsWith("[Fault") ? 0 : 1);
        // Index 1 is CUST002 J Smith.
        choices.get(1).setSelectedIndex(1);
        fields(form)[0].setString("Pole knocked over");
        form.findViewById(R.id.submitButton).performClick();
        String code = ((TextView) started(WorkDocOptionsController.class).findViewById(R.id.header_desc)).getText().toString();
        assertTrue(code, code.startsWith("WO50"));

        // Reloads the main menu's data so that the new doc's code can appear in it.
        main.refresh(Refreshable.DATA);
        assertTrue(menu(main), menu(main).contains(code));
        JsonNode doc = onServer("MobileWorkOrder", code, d -> true);
        // The type, status, customer and position picked on the form appear on the server as these
        // values.
        assertEquals(1002, doc.path("typeId").asLong());
        assertEquals(11, doc.path("statusId").asLong());
        assertEquals(502, doc.path("customerId").asLong());
        assertEquals(-33.91, doc.path("latitude").asDouble(), 1e-9);
        assertTrue("assigned to the user", doc.path("allocatedToMe").asBoolean());
    }

    // A child takes its parent's customer and one of the work types the parent's type allows; the
    // parent's entry for its open child opens the child.
    @Test
    public void childWorkOrderNeedsADescriptionAndIsListed() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        WorkDocFormController form = open(wd, "createChild", WorkDocFormController.class);
        List<ChoiceGroup> choices = views(form.getWindow().getDecorView(), ChoiceGroup.class);
        // Both choices are already narrowed for a child: a single work type and the parent's
        // customer.
        TestSupport.waitFor(() -> choices.get(1).size() > 0);
        assertEquals("[Fault repair]", items(choices.get(0)));
        assertEquals("[CUST002 J Smith]", items(choices.get(1)));
        form.findViewById(R.id.submitButton).performClick();
        // The first submit has no description, so an alert mentioning it appears and the form
        // stays open.
        TestSupport.waitFor(() -> latestAlert() != null && text(latestAlert()).contains("description"));
        latestAlert().dismiss();
        assertFalse(form.isFinishing());
        fields(form)[0].setString("Fault on the new meter's supply cable");
        form.findViewById(R.id.submitButton).performClick();
        String code = ((TextView) started(WorkDocOptionsController.class).findViewById(R.id.header_desc)).getText().toString();
        // After the child is saved, currentWorkDocId holds the child's id.
        MobileWorkDoc child = MobileWorkDoc.get(0, ApplicationManager.getInstance().currentWorkDocId);

        main.refresh(Refreshable.DATA);
        assertTrue(menu(main), menu(main).contains(code));
        // The parent, WO1002, has id 2.
        assertEquals(2, onServer("MobileWorkOrder", code, d -> true).path("parentId").asLong());
        wd.refresh();
        wd = started(WorkDocOptionsController.class); // the parent again
        // addDynamicMenu gives the position of an entry for the child, and submitting that
        // position must open the child's options.
        wd.onSubmit(wd.addDynamicMenu(child, code, 0));
        assertEquals(code, ((TextView) started(WorkDocOptionsController.class).findViewById(R.id.header_desc)).getText().toString());
    }

    // A doc no longer held (the id of an old notification) sends the user back to the main menu.
    @Test
    public void missingDocGoesBackToTheMainMenu() throws Exception {
        main = TestSupport.loginAndSync("field", "field123");
        Intent intent = new Intent(main, WorkDocOptionsController.class).putExtra("workDocId", 99L);
        // Id 99 is not held, so the options screen finishes during setup().
        assertTrue(Robolectric.buildActivity(WorkDocOptionsController.class, intent).setup().get().isFinishing());
    }

    // Without the location permission the user is asked; a refusal still gives the form its location field.
    @Test
    public void formAnswersARefusedLocationPermission() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WorkDocFormController form = open(wd, "createChild", WorkDocFormController.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Sends back the refusal for the same request code the form used.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        assertEquals(1, views(form.getWindow().getDecorView(), GPSField.class).size());
    }

    @Test
    public void editedWorkOrderKeepsWhatWasNotChanged() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        WorkDocFormController form = open(wd, "editWorkDoc", WorkDocFormController.class);
        // The fields are indexed in the order views() returns them.
        TextField[] fields = fields(form); // description, contact name, contact number
        assertEquals("Replace meter 1001", fields[0].getString());
        assertEquals("0215550202", fields[2].getString());
        fields[2].setString("0825550303");
        form.findViewById(R.id.submitButton).performClick();
        // answer() requires the form to be finishing, so the test waits for that first.
        TestSupport.waitFor(form::isFinishing);
        answer(wd, form);
        // Waits for the new contact number to reach the server. The fields that were not touched
        // must keep their earlier values.
        JsonNode doc = onServer("MobileWorkOrder", "WO1002", d -> d.path("contactNumber").asText().equals("0825550303"));
        assertEquals("Replace meter 1001", doc.path("description").asText());
        assertEquals(-33.9301, doc.path("latitude").asDouble(), 1e-9);
        assertEquals(11, doc.path("statusId").asLong());
    }

    @Test
    public void percentageCompletionIsSetWithTheSlider() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        tap(wd, "Percentage complete");
        // Moving the slider updates the dialog's text at once.
        views(latestAlert().getWindow().getDecorView(), SeekBar.class).get(0).setProgress(60);
        assertTrue(text(latestAlert()), text(latestAlert()).contains("Progress: 60%"));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wd = started(WorkDocOptionsController.class);
        assertTrue(menu(wd), menu(wd).contains("Percentage complete (60%)"));
        // The result is discarded: the call only waits until the server holds 60.
        onServer("MobileWorkOrder", "WO1002", d -> d.path("percentageCompletion").asInt() == 60);
    }

    @Test
    public void outageConfirmedOnSiteBringsBackTheStatuses() throws Exception {
        WorkDocOptionsController wd = open("WO1001");
        // Arriving on this outage doc offers the outage status, but not Complete yet.
        tap(wd, "Arrive");
        wd = started(WorkDocOptionsController.class);
        String menu = menu(wd);
        assertTrue(menu, menu.contains("Set outage status") && !menu.contains("Complete"));
        tap(wd, "Set outage status");
        pickRow(latestAlert(), 1); // HV/MV confirmed in the field
        wd = started(WorkDocOptionsController.class);
        menu = menu(wd);
        // Once the outage is confirmed, Complete and the switching instructions appear and the
        // outage status entry goes away.
        assertTrue(menu, menu.contains("Complete") && menu.contains("Switching instructions") && !menu.contains("Set outage status"));
        onServer("MobileWorkOrder", "WO1001", d -> d.path("outageCertaintyId").asLong() == 4 && d.path("statusId").asLong() == 13);
    }

    @Test
    public void switchingInstructionsAreConfirmedOnTheServer() throws Exception {
        MobileSwitchingInstructionsController sw = open(open("WO1001"), "switchingInstructions", MobileSwitchingInstructionsController.class);
        // Waits for both instructions of the seed to load.
        TestSupport.waitFor(() -> sw.getListObjects().size() == 2 && sw.getListObjects().get(0) instanceof MobileSwitchingInstruction);
        shadowOf(sw).clickMenuItem(0); // confirm
        TestSupport.idle();
        // Confirming with nothing ticked asks the user to tick steps.
        assertTrue(text(latestAlert()), text(latestAlert()).contains("Please tick"));
        latestAlert().dismiss();
        List<android.widget.CheckBox> ticks = new ArrayList<>();
        // Only shown check boxes with the item id count, so hidden ones are left out.
        for (android.widget.CheckBox c : views(sw.getWindow().getDecorView(), android.widget.CheckBox.class)) if (c.isShown() && c.getId() == R.id.chkItem) ticks.add(c);
        assertEquals("only the step not yet reported can be ticked", 1, ticks.size());
        ticks.get(0).performClick();
        shadowOf(sw).clickMenuItem(0);
        TestSupport.waitFor(() -> latestAlert() != null && text(latestAlert()).contains("1 switching instructions confirmed"));
        // Afterwards, every instruction of doc 1 on the server must have a report time.
        for (MobileSwitchingInstruction i : ApplicationManager.getInstance().getMobileService().getSwitchingInstructions(1).getInstructions()) {
            assertTrue(i.getInstruction(), i.getReportTime() != null);
        }
    }

    @Test
    public void attachmentIsListedAndOpened() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        // a document filed on the server against the work order
        HttpURLConnection post = ApplicationManager.getInstance().getMobileService()
                .getHttpConnection("https://127.0.0.1/forcelink/mobilefileuploadservlet2.do?modelClass=WorkOrder&id=2&fileName=permit.txt");
        // Uploads a file straight to the server against work order id 2, with the stored auth
        // token, in the way another client would.
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", MobileLocalSetting.getSettingValue("authToken"));
        post.getOutputStream().write("Permit to work PTW-0042".getBytes());
        assertEquals(200, post.getResponseCode());
        // Syncs until the doc holds the new attachment, then refreshes and rebuilds the options
        // screen so that its count shows 1.
        TestSupport.syncUntil(() -> MobileWorkDoc.get(0, 2).getAttachments().length == 1);
        wd.refresh();
        wd = started(WorkDocOptionsController.class);
        assertTrue(menu(wd), menu(wd).contains("Attachments (1)"));

        DocumentsController docs = open(wd, "viewAttachments", DocumentsController.class);
        pickRow(docs, "permit.txt");
        TestSupport.waitFor(() -> shadowOf(docs).peekNextStartedActivity() != null);
        Intent view = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file the viewer is pointed at is looked up by the intent's last path segment in the
        // app's documents directory, and its content must match what was uploaded.
        File got = new File(docs.getApplicationManager().getPersistenceManager().getDataDirectory("documents"), view.getData().getLastPathSegment());
        assertEquals("Permit to work PTW-0042", new String(Files.readAllBytes(got.toPath())));
    }

    @Test
    public void chatMessageIsShownAndSent() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        ChatController chat = open(wd, "chat", ChatController.class);
        fields(chat)[0].setString("Gate is locked, please call");
        chat.findViewById(R.id.submitButton).performClick();
        // Sending restarts the chat screen, which must then show the message.
        chat = started(ChatController.class);
        assertTrue(TestSupport.screenText(chat), TestSupport.screenText(chat).contains("Gate is locked, please call"));
        // The message is matched by its text and must belong to doc 2.
        onServer("MobileMessage", "Gate is locked, please call", d -> d.path("workDocId").asLong() == 2);
        // The menu's chat count only changes after the options screen is refreshed and rebuilt.
        wd.refresh();
        wd = started(WorkDocOptionsController.class);
        assertTrue(menu(wd), menu(wd).contains("Chat (1)"));
    }

    // ---------------------------------------------------------------- as a user

    static MainMenuController main;

    /**
     * Logs in and syncs on every call and keeps the main menu in main for later refreshes. Only
     * entries whose object is a MobileWorkDoc are compared by code.
     */
    static WorkDocOptionsController open(String code) throws Exception {
        main = TestSupport.loginAndSync("field", "field123");
        for (AbstractMenuListController.Menu m : main.menus) {
            if (m.getObject() instanceof MobileWorkDoc && code.equals(((MobileWorkDoc) m.getObject()).getCode())) {
                main.onSubmit(m);
                return started(WorkDocOptionsController.class);
            }
        }
        throw new AssertionError(code + " not on the main menu");
    }

    static <T extends Activity> T open(AbstractMenuListController screen, String name, Class<T> cls) throws Exception {
        for (AbstractMenuListController.Menu m : screen.menus) {
            // Entries are matched by their menu enum's name, not by their label; entries without
            // an enum are skipped.
            if (m.getMenuEnum() != null && name.equals(m.getMenuEnum().getName())) {
                screen.onSubmit(m);
                return started(cls);
            }
        }
        throw new AssertionError(name + " not in " + TestSupport.screenText(screen));
    }

    // The menu's entries, one a line, with their counts.
    static String menu(AbstractMenuListController screen) {
        StringBuilder sb = new StringBuilder();
        // A null count adds nothing. For example, Attachments with a count of 0 becomes the line
        // Attachments (0).
        for (AbstractMenuListController.Menu m : screen.menus) sb.append(m.getLabel()).append(m.count == null ? "" : " (" + m.count + ")").append('\n');
        return sb.toString();
    }

    // Taps the menu entry whose text starts with the given text.
    static void tap(AbstractMenuListController screen, String label) {
        for (AbstractMenuListController.Menu m : screen.menus) {
            // The first entry whose label starts with the text is tapped. For example, Arrival in
            // matches an entry that goes on to show a time.
            if (m.getLabel().startsWith(label)) {
                screen.onSubmit(m);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError(label + " not in " + TestSupport.screenText(screen));
    }

    // The screen of that class the app asks for next (from a tap, a background task, a dialog or a
    // result); screens asked for before it are passed over.
    static <T extends Activity> T started(Class<T> cls) throws Exception {
        // Builds a fresh activity from the intent TestSupport gives for that class and runs it
        // through setup(). idle() then runs the work that creation posted.
        T activity = Robolectric.buildActivity(cls, TestSupport.startedIntent(cls)).setup().get();
        TestSupport.idle();
        return activity;
    }

    // Hands the finished screen's result back; the next screen the doc menu asks for opens.
    static <T extends Activity> T answered(WorkDocOptionsController wd, Activity child, Class<T> next) throws Exception {
        // The child must be finishing, as checked in answer().
        answer(wd, child);
        return started(next);
    }

    static TextField[] fields(Activity a) {
        // Every TextField in the screen's layout, in the order views() finds them.
        return views(a.getWindow().getDecorView(), TextField.class).toArray(new TextField[0]);
    }

    // The finished screen's result goes back to the screen that started it.
    static void answer(Activity parent, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        // Delivers the child's own intent, result code and result intent to the parent, then idles
        // so that the parent handles them.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.idle();
    }

    static void pickRow(Dialog dialog, int row) {
        // Clicks a row of the dialog's first list, with the row index used as both position and
        // id.
        ListView list = views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(null, row, row);
        TestSupport.idle();
    }

    static void pickRow(AbstractListController list, String text) throws Exception {
        // Waits until some label contains the text, then submits the first row that contains it.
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

    static String items(ChoiceGroup<?> choice) {
        List<String> l = new ArrayList<>();
        // Lists the choices in order as a list string, for example [Fault repair].
        for (int i = 0; i < choice.size(); i++) l.add(choice.getString(i));
        return l.toString();
    }

    static List<String> labels(AbstractListController list) {
        List<String> l = new ArrayList<>();
        // List models show as code:description, and any other row as its String.valueOf.
        for (Object o : list.getListObjects()) l.add(o instanceof ListDisplayModel ? ((ListDisplayModel) o).getCode() + ":" + ((ListDisplayModel) o).getDescription() : String.valueOf(o));
        return l;
    }

    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the last dialog shown back to the first, and returns the newest
        // AlertDialog that is still showing, or null if there is none.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    // Waits until the server holds the record (code or text = key) as the test expects; the app's
    // synchronisation sends it, this only reads the server's full download.
    static JsonNode onServer(String className, String key, Predicate<JsonNode> as) throws Exception {
        JsonNode[] found = new JsonNode[1];
        TestSupport.syncUntil(() -> {
            try {
                JsonNode all = (JsonNode) ApplicationManager.getInstance().getMobileService()
                        .genericJsonGetRequest("loadMore?lastRecordTimeStamp=0&maxChunkSize=100000", JsonNode.class);
                // Each poll reads the whole download from timestamp 0. The key is compared with a
                // message's code, text or message field, and the predicate must also accept it, so
                // the last matching message in the download is kept.
                for (JsonNode m : all.path("messages")) {
                    if (className.equals(m.path("className").asText()) && (key.equals(m.path("code").asText()) || key.equals(m.path("text").asText())
                            || key.equals(m.path("message").asText())) && as.test(m)) found[0] = m;
                }
            } catch (Exception e) {
                // A checked exception from the request is rethrown unchecked from inside the
                // lambda.
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
