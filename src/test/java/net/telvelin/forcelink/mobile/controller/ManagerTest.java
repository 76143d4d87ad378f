/*
 * Each test logs in as the manager on a fresh download, opens the manager view, and waits until
 * its response has arrived and its background task is idle before acting. Screens are driven by
 * onSubmit with a row index, by options-menu clicks and by dialog buttons; each new screen is
 * taken with TestSupport.next, and level adds a wait for the new level's own load. Error paths are
 * reached through endSession, which swaps the stored authToken for "ended" and returns the old
 * token so the test can save it back before going on. Work docs are reached either by drilling
 * through view counts or through find, which runs the search by code.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewCount;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.alertText;
import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.names;
import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.open;
import static net.telvelin.forcelink.mobile.controller.AvailabilityTest.tap;
import static net.telvelin.forcelink.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// The manager's view (user manager, role 200): work counts per view drilled down to the work docs, the
// search by code, and the jobs on one work doc.
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    @Before
    public void freshDownload() throws Exception {
        TestSupport.forgetEarlierDownloads();
    }

    @Test
    public void viewCountsDrillDownToTheWorkDocs() throws Exception {
        ManagerWorkViewController top = managerView();
        MobileManagerViewCount view = count(top, "Work orders by status");
        // onSubmit takes the row's index in the list objects; the top screen then finishes, so
        // each level replaces the one before it rather than stacking.
        top.onSubmit(top.getListObjects().indexOf(view));
        assertTrue(top.isFinishing());

        ManagerWorkViewController byStatus = level(top);
        assertEquals("Work orders by status", byStatus.blueBlockTitle.getText().toString());
        // The counts one level down add up to the count of the view row that was opened.
        int sum = 0;
        for (Object o : byStatus.getListObjects()) sum += ((MobileManagerViewCount) o).getCount();
        assertEquals(view.getCount(), sum);
        MobileManagerViewCount allocated = count(byStatus, "Allocated");
        // Two work orders are allocated, and the level for Frank Field below lists both, WO1001
        // and WO1002.
        assertEquals(2, allocated.getCount());
        byStatus.onSubmit(byStatus.getListObjects().indexOf(allocated));

        ManagerWorkViewController byResource = level(byStatus);
        byResource.onSubmit(byResource.getListObjects().indexOf(count(byResource, "Frank Field")));
        ManagerWorkViewController docs = level(byResource);
        assertEquals("[WO1001, WO1002]", codes(docs));

        // Row 0 is WO1001, the first code in the list.
        docs.onSubmit(0);
        ManagerWorkDocOptionsController options = TestSupport.next(docs);
        assertEquals("WO1001", options.blueBlockSubtitle.getText().toString());

        docs.onBackPressed(); // one filter less: the resources of the allocated work orders again
        assertTrue(TestSupport.screenText(level(docs)).contains("Frank Field"));
        // With the session ended, going back needs the previous level loaded again, and that load
        // fails with a message.
        String token = endSession();
        docs.onBackPressed(); // a level that cannot be loaded says so
        TestSupport.next(docs);
        TestSupport.waitFor(() -> alertText().contains("Unable to load the view"));
        // The saved token is put back so that the app's session works again.
        MobileLocalSetting.saveSetting("authToken", token);
    }

    @Test
    public void searchByCodeRetriesUntilItFindsTheWorkOrder() throws Exception {
        ManagerWorkViewController top = managerView();
        shadowOf(top).clickMenuItem(1); // search by work order code
        TestSupport.idle();
        // A code with no match shows its message in the search dialog, which stays open with its
        // field for the next search.
        search("WO9");
        TestSupport.waitFor(() -> alertText().contains("no Work Orders matching 'WO9'"));
        TextInputLayout input = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextInputLayout.class).get(0);
        // The input's minimum width must not exceed the screen width in pixels.
        assertTrue("the search field fits on the screen", input.getMinimumWidth() <= top.getResources().getDisplayMetrics().widthPixels);
        top.onSubmit(0); // the views still shown open as before the search
        assertTrue(top.isFinishing());
        // getNextStartedActivity removes the screen started by that submit from the queue of
        // started activities, so the next(top) at the end takes the one opened after the later
        // search.
        shadowOf(top).getNextStartedActivity();
        search("1003");
        // "1003" finds WO1003 although it is only part of the code.
        TestSupport.waitFor(() -> codes(top).equals("[WO1003]"));
        String token = endSession();
        shadowOf(top).clickMenuItem(1);
        TestSupport.idle();
        search("1002");
        TestSupport.waitFor(() -> alertText().contains("Unable to search for '1002'"));
        MobileLocalSetting.saveSetting("authToken", token);
        // The failed search left the earlier WO1003 result listed, so row 0 still opens that work
        // order.
        top.onSubmit(0);
        assertEquals("WO1003", TestSupport.<ManagerWorkDocOptionsController>next(top).blueBlockSubtitle.getText().toString());
    }

    @Test
    public void assignedResourceIsCountedOnTheWorkOrder() throws Exception {
        ManagerWorkDocOptionsController options = find(0, "WO1003");
        // WO1003 starts with no resource assigned.
        assertEquals("0", entry(options, "assignWork").count);
        tap(options, "assignWork");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && alertText().contains("Assign work"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog's list is walked through its adapter, and only the row reading "Jo
        // Technician" is clicked; the positive button then saves the choice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals("Jo Technician")) list.performItemClick(null, i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
        // Saving starts a new options screen, and it shows the count as 1.
        ManagerWorkDocOptionsController updated = TestSupport.next(options);
        assertEquals("1", entry(updated, "assignWork").count);
        tap(updated, "viewDetails");
        ManagerWorkDocDetailsController details = TestSupport.next(updated);
        // The details load in the background, so the wait polls until a detail with the resource's
        // name appears.
        TestSupport.waitFor(() -> {
            for (AbstractController.Detail d : details.details) if ("Jo Technician".equals(d.getValue())) return true;
            return false;
        });
    }

    // A note is required, goes to the server, and the work doc's options count it on return.
    @Test
    public void addedNoteIsCountedOnTheWorkOrder() throws Exception {
        ManagerWorkDocOptionsController options = find(0, "WO1001");
        // The count on the options row is text, parsed so that it can be compared with the notes
        // listed.
        int notes = Integer.parseInt(entry(options, "workNotes").count);
        ManagerWorkDocNotesController list = open(options, "workNotes");
        assertEquals(notes, list.getListObjects().size());
        // A note of a single space is refused as if empty.
        addNote(list, " ");
        assertTrue(alertText(), alertText().contains("Please type the note."));
        addNote(list, "Bring a ladder");
        TestSupport.waitFor(() -> TestSupport.screenText(list).contains("Bring a ladder"));
        assertEquals(notes + 1, list.getListObjects().size());

        // Robolectric does not hand a finished activity's result to the one that started it, so
        // the result code and intent of the notes screen are passed to the options screen by hand.
        shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivityForResult().intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The screen started in reply shows a count one higher.
        assertEquals(String.valueOf(notes + 1), entry(TestSupport.next(options), "workNotes").count);
    }

    // A work request gets a work order of its own (the manager may group it to one nearby instead);
    // once it has one, it is not offered again.
    @Test
    public void workRequestGetsANewWorkOrderOnce() throws Exception {
        ManagerWorkDocOptionsController options = find(1, "WR2001");
        // find with docType 1 opens the work request's options.
        assertTrue(TestSupport.screenText(options), TestSupport.screenText(options).contains("View Work Request details"));
        tap(options, "createWorkOrderForWorkRequest");
        TestSupport.waitFor(() -> alertText().contains("Group to existing work order"));
        // WO1002 is among the work orders offered in the grouping dialog.
        assertTrue(alertText(), alertText().contains("WO1002"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Pressing the positive button with nothing picked only shows a toast.
        assertEquals("Please select a work order to group to", ShadowToast.getTextOfLatestToast());
        String token = endSession();
        options.managerGroupWorkRequestToWorkOrder(1, 2); // "Group selected": WR2001 to WO1002
        // The grouping call made with the ended session fails with a message.
        TestSupport.waitFor(() -> alertText().contains("Unable to group"));
        MobileLocalSetting.saveSetting("authToken", token);

        tap(options, "createWorkOrderForWorkRequest");
        TestSupport.waitFor(() -> alertText().contains("Group to existing work order"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // create new
        TestSupport.waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
        ManagerWorkDocOptionsController created = TestSupport.next(options);
        String code = created.blueBlockSubtitle.getText().toString();
        // The new code follows the WO10 pattern and differs from both work orders already held.
        assertTrue(code, code.matches("WO10\\d\\d") && !code.equals("WO1001") && !code.equals("WO1002"));
        assertTrue(names(created).toString(), !names(created).contains("createWorkOrderForWorkRequest"));

        // After a fresh download, the request found again still lacks the option, so the server
        // keeps the change and not just the screen.
        TestSupport.forgetEarlierDownloads();
        assertFalse(names(find(1, "WR2001")).contains("createWorkOrderForWorkRequest"));
    }

    // ---------------------------------------------------------------- as the manager

    private static ManagerWorkViewController managerView() throws Exception {
        ManagerWorkViewController top = open(TestSupport.loginAndSync("manager", "manager123"), "managerView");
        // The wait keeps tests from reading the list before the first response has been stored and
        // the task has ended.
        TestSupport.waitFor(() -> top.viewResponse != null && !top.isBackgroundTaskBusy);
        return top;
    }

    // The next level the view asked for, once its counts or work docs are shown (the load has ended).
    private static ManagerWorkViewController level(ManagerWorkViewController from) throws Exception {
        ManagerWorkViewController next = TestSupport.next(from);
        TestSupport.waitFor(() -> next.viewResponse != null && !next.isBackgroundTaskBusy);
        return next;
    }

    // The options of a work doc found by the search by code (docType 0 work orders, 1 work requests).
    private static ManagerWorkDocOptionsController find(int docType, String code) throws Exception {
        ManagerWorkViewController top = managerView();
        // Work orders are searched from options-menu item 1 and work requests from item 0.
        shadowOf(top).clickMenuItem(docType == 0 ? 1 : 0);
        TestSupport.idle();
        search(code);
        // The match is a substring of the listed codes' toString, and onSubmit(0) opens the first
        // row, so the searched doc must come first in the results.
        TestSupport.waitFor(() -> codes(top).contains(code));
        top.onSubmit(0);
        return TestSupport.next(top);
    }

    // The app's session ends on the server (as when the user logs in elsewhere); returns its token.
    private static String endSession() {
        String token = MobileLocalSetting.getSettingValue("authToken");
        // Requests made afterwards carry "ended" as their token, which the tests expect to fail;
        // callers must save the returned token back.
        MobileLocalSetting.saveSetting("authToken", "ended");
        return token;
    }

    private static void search(String code) {
        // Takes the latest dialog to be the search dialog; its first TextInputEditText receives
        // the code before the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), TextInputEditText.class).get(0).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void addNote(ManagerWorkDocNotesController list, String text) {
        // Item 0 of the notes screen's options menu opens the note form, and the text goes in
        // through the app's TextField.
        shadowOf(list).clickMenuItem(0);
        TestSupport.idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        views(form.getWindow().getDecorView(), TextField.class).get(0).setString(text);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static MobileManagerViewCount count(ManagerWorkViewController screen, String description) {
        for (Object o : screen.getListObjects()) {
            // Matches the description exactly and skips list objects that are not counts; the
            // first match is returned.
            if (o instanceof MobileManagerViewCount && description.equals(((MobileManagerViewCount) o).getDescription())) return (MobileManagerViewCount) o;
        }
        throw new AssertionError(description + " is not counted: " + TestSupport.screenText(screen));
    }

    private static String codes(ManagerWorkViewController screen) {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Only work docs are collected, in list order, so a level that shows counts gives "[]".
        for (Object o : screen.getListObjects()) if (o instanceof MobileManagerWorkDoc) l.add(((MobileManagerWorkDoc) o).getCode());
        return l.toString();
    }

    private static AbstractMenuListController.Menu entry(AbstractMenuListController screen, String name) {
        // Menus without a menu enum are skipped; fail throws, so the return after it is never
        // reached.
        for (AbstractMenuListController.Menu m : screen.menus) if (m.getMenuEnum() != null && name.equals(m.getMenuEnum().getName())) return m;
        fail(name + " is not offered: " + names(screen));
        return null;
    }
}
