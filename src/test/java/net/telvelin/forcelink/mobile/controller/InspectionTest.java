/*
 * Robolectric tests drive the inspection screens as the field user. One walks a work doc's
 * outstanding items one screen at a time; the other copies a standard group into an asset's list
 * and searches it. Both then check the local models and the server's records. The static helpers
 * find menu and list rows by their text, collect the views now shown under a root, click by exact
 * text, and read or press the latest AlertDialog. Screens are chained with next, which waits until
 * the current activity has started another, so each step's work has finished before the next step
 * looks.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.controller.AbstractMenuListController.Menu;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspectionTest {

    // ---- screen driving helpers (shared with StockTakeTest)

    static Menu row(AbstractMenuListController c, String text) {
        // Matches by substring, so the first row whose label contains the text wins even when
        // later rows also contain it; rows with no label are skipped, and a miss fails with the
        // whole menu list.
        for (Menu m : c.menus) if (m.getLabel() != null && m.getLabel().contains(text)) return m;
        throw new AssertionError("no menu row '" + text + "' in " + c.menus);
    }

    /**
     * Walks the tree depth first, parent before children, so get(0) on the result is the first
     * matching view in layout order. A view is collected only when isShown is true, meaning it and
     * all its ancestors are visible and attached, so views in hidden parts of the layout are left
     * out.
     */
    static <T extends View> List<T> views(View root, Class<T> cls, List<T> out) {
        if (cls.isInstance(root) && root.isShown()) out.add(cls.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), cls, out);
        return out;
    }

    /**
     * Starts from the window's decor view, so views outside the content layout, such as the title
     * bar, are searched too.
     */
    static <T extends View> List<T> views(Activity a, Class<T> cls) {
        return views(a.getWindow().getDecorView(), cls, new ArrayList<>());
    }

    /**
     * Unlike row, the match here is on the whole text, so "Yes" does not hit a longer label that
     * merely contains it; the first such view in layout order is clicked and the helper idles
     * before returning.
     */
    static void click(Activity a, String text) {
        for (TextView v : views(a, TextView.class)) if (text.contentEquals(v.getText())) {
            v.performClick();
            TestSupport.idle();
            return;
        }
        throw new AssertionError("nothing shows '" + text + "' in\n" + TestSupport.screenText(a));
    }

    /**
     * Idles first so that a dialog opened by queued work is showing by the time it is read; only
     * an AlertDialog passes, and a plain Dialog fails the assertion.
     */
    static AlertDialog dialog() {
        TestSupport.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog open", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static String dialogText() {
        StringBuilder sb = new StringBuilder();
        // EditText extends TextView, so typed values appear alongside the title, message and
        // button labels, one per line.
        for (TextView v : views(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns false instead of failing when no AlertDialog is showing, so a test can ask
        // before it decides to read or press.
        return d instanceof AlertDialog && d.isShowing() && dialogText().contains(text);
    }

    static void press(int button) {
        // The button is one of the AlertDialog.BUTTON_* constants; the helper fails through
        // dialog() if no dialog is open.
        dialog().getButton(button).performClick();
        TestSupport.idle();
    }

    // Starts the screen the activity asked for, waiting for its background task to ask.
    static <T extends Activity> T next(Activity from) throws Exception {
        // peekNextStartedActivity only looks at the queue of started activities, leaving the
        // intent there for TestSupport.next to take.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestSupport.next(from);
    }

    static void submitItem(InspectionListItemController it) {
        // Uses the button's current label, so the item screen's submit is found whatever text it
        // carries.
        click(it, it.submitButton.getText().toString());
    }

    static void tap(AbstractListController c, String text) {
        // Rows are matched on String.valueOf of each list object, and the found index is used as
        // the ListView position, so this holds only while the list shows listObjects in order with
        // no header rows.
        for (int i = 0; i < c.listObjects.size(); i++) if (String.valueOf(c.listObjects.get(i)).contains(text)) {
            ListView lv = c.findViewById(R.id.myListView);
            lv.performItemClick(null, i, 0);
            TestSupport.idle();
            return;
        }
        throw new AssertionError("no row '" + text + "' in " + c.listObjects);
    }

    static String rows(AbstractListController c) {
        // The list's toString, such as "[Oil level correct, Oil temperature (C)]", which tests
        // compare whole.
        return String.valueOf(c.listObjects);
    }

    // The server's copy of a model (the app's queued changes are sent first).
    static JsonNode server(String cls, long id) throws Exception {
        // A record without an id reads as 0 through path and asLong, so it matches no real id; the
        // first record with the id is returned.
        for (JsonNode n : TestSupport.serverRecords(cls)) if (n.path("id").asLong() == id) return n;
        throw new AssertionError(cls + " " + id + " is not on the server");
    }

    static InspectionListMenuController assetInspectionMenu() throws Exception {
        MainMenuController main = TestSupport.loginAndSync("field", "field123");
        // Opens the asset options screen straight from an intent with id 302 rather than through
        // menus; setup brings the activity to its resumed, visible state, and the idle lets its
        // first load settle before the row is submitted.
        Intent intent = new Intent(main, AssetOptionsController.class).putExtra("id", 302L);
        AssetOptionsController asset = Robolectric.buildActivity(AssetOptionsController.class, intent).setup().get();
        TestSupport.idle();
        asset.onSubmit(row(asset, "Inspection list"));
        return next(asset);
    }

    static int outstanding(AbstractController c) {
        // Keeps the leading digits of the subtitle: the pattern removes everything from the first
        // non-digit on, so "5 items outstanding" gives 5; a subtitle that starts with a non-digit
        // leaves an empty string and parseInt throws.
        return Integer.parseInt(c.blueBlockSubtitle.getText().toString().replaceAll("\\D.*", ""));
    }

    // ---- jobs

    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, passed or failed, so sync is stopped before the next test starts.
        TestSupport.stopSync();
    }

    @Test
    public void captureOutstandingItemsOfAWorkDoc() throws Exception {
        // Five items are outstanding on WO1001, and the walk below answers each in turn: a yes/no,
        // a no with a note, a number, a choice and a comment.
        MainMenuController main = TestSupport.loginAndSync("field", "field123");
        main.onSubmit(row(main, "WO1001"));
        WorkDocOptionsController options = next(main);
        options.onSubmit(row(options, "Inspection list"));
        InspectionListMenuController menu = next(options);
        String text = TestSupport.screenText(menu);
        assertTrue(text, text.contains("5 items outstanding"));

        menu.onSubmit(row(menu, "Capture outstanding"));
        InspectionListItemController it = next(menu);
        assertTrue(TestSupport.screenText(it).contains("Site safe to work"));
        // Each submit of an item opens the next outstanding item as a new screen, taken with next.
        click(it, "Yes");
        submitItem(it);
        it = next(it);
        assertTrue(TestSupport.screenText(it).contains("Oil level correct"));
        // "No" needs a note (rule of the field): the notes dialog opens, and saving it submits the item
        click(it, "No");
        AlertDialog notes = dialog();
        views(notes.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Oil low");
        press(AlertDialog.BUTTON_POSITIVE);
        it = next(it);
        // a number item refuses text, and a number its validation rule refuses
        views(it, EditText.class).get(0).setText("hot");
        submitItem(it);
        assertTrue(dialogText(), dialogText().contains("must be a valid number"));
        press(AlertDialog.BUTTON_POSITIVE);
        views(it, EditText.class).get(0).setText("500");
        submitItem(it);
        assertTrue(dialogText(), dialogText().contains("failed validation"));
        press(AlertDialog.BUTTON_POSITIVE);
        // After the two refused values no next screen has been started; only the valid 65.5
        // advances.
        assertNull(shadowOf(it).peekNextStartedActivity());
        views(it, EditText.class).get(0).setText("65.5");
        submitItem(it);
        it = next(it);
        assertTrue(TestSupport.screenText(it).contains("Tank condition"));
        // a choice must be made
        submitItem(it);
        assertTrue(dialogText(), dialogText().contains("please make a selection"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Position 2 of the spinner is the choice later asserted on the server as "Fair" with
        // valueId 2.
        views(it, Spinner.class).get(0).setSelection(2);
        submitItem(it);
        it = next(it);
        views(it, EditText.class).get(0).setText("Paint peeling");
        submitItem(it);
        // The fifth item was the last: submitting it finishes the screen without starting another.
        assertTrue(it.isFinishing());
        assertNull(shadowOf(it).peekNextStartedActivity());

        // back on the menu: nothing outstanding, the note is listed
        menu.onRestart();
        assertEquals(0, outstanding(menu));
        assertTrue(String.valueOf(menu.menus), !String.valueOf(menu.menus).contains("Capture outstanding"));
        menu.onSubmit(row(menu, "View all notes"));
        assertTrue(dialogText(), dialogText().contains("Oil level correct") && dialogText().contains("Oil low"));

        // the answers reach the server
        assertEquals("true", server("MobileInspectionListItem", 960).path("valueString").asText());
        assertEquals("false", server("MobileInspectionListItem", 961).path("valueString").asText());
        assertEquals("Oil low", server("MobileInspectionListItem", 961).path("notes").asText());
        assertEquals("65.5", server("MobileInspectionListItem", 962).path("valueString").asText());
        JsonNode choice = server("MobileInspectionListItem", 963);
        assertEquals("Fair 2", choice.path("valueString").asText() + " " + choice.path("valueId").asLong());
        JsonNode comment = server("MobileInspectionListItem", 964);
        // The comment item's text goes to valueString, and the item is marked checked.
        assertEquals("Paint peeling true", comment.path("valueString").asText() + " " + comment.path("checked").asBoolean());

        // the notes and cost form keeps the notes when the cost is cleared
        menu.showNotesCost(MobileInspectionListItem.get(964));
        // The form's first EditText holds the notes and the second the cost.
        List<EditText> form = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        form.get(0).setText("Needs paint");
        form.get(1).setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Needs paint", MobileInspectionListItem.get(964).getNotes());
        // the menu of a group no longer held here closes
        Intent gone = new Intent(main, InspectionListMenuController.class).putExtra("id", 999L);
        assertTrue(Robolectric.buildActivity(InspectionListMenuController.class, gone).setup().get().isFinishing());
    }

    @Test
    public void addStandardGroupToAnAssetsListAndSearchIt() throws Exception {
        InspectionListMenuController menu = assetInspectionMenu();
        // Records the count before the copy, so the later check measures only the copied items.
        int outstanding = outstanding(menu);

        menu.onSubmit(row(menu, "Add inspection group"));
        AlertDialog pick = dialog();
        // Exactly one standard group is offered, so position 0 is it.
        assertEquals(1, pick.getListView().getCount());
        pick.getListView().performItemClick(null, 0, 0);
        AddInspectionGroupController add = next(menu);
        EditText name = views(add, EditText.class).get(0);
        // The name field starts out holding the standard group's description.
        assertEquals("Transformer inspection", name.getText().toString());
        click(add, add.submitButton.getText().toString());
        assertTrue(add.isFinishing());
        MobileInspectionListGroup group = MobileInspectionListGroup.get(920);
        // The copy is found as the child of group 920 carrying that description, and it holds the
        // three items of the standard group.
        MobileInspectionListGroup copy = group.getChildGroups().stream().filter(g -> g.getDescription().equals("Transformer inspection")).findFirst().get();
        assertEquals(3, copy.getInspectionItems().size());

        // a second copy may not take a name already used under the group
        menu.onSubmit(row(menu, "Add inspection group"));
        dialog().getListView().performItemClick(null, 0, 0);
        add = next(menu);
        views(add, EditText.class).get(0).setText("Transformer inspection");
        click(add, add.submitButton.getText().toString());
        assertTrue(dialogText(), dialogText().contains("already a group named"));
        // The refused name keeps the add screen open, with the error dialog on top.
        assertTrue(!add.isFinishing());

        menu.onRestart();
        // All three copied items are outstanding, so the count rises by exactly 3.
        assertEquals(outstanding + 3, outstanding(menu));

        // search: the new group is listed for its matching items, and opening it keeps the search
        menu.onSubmit(row(menu, "Search"));
        views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("oil");
        // Typing "oil" finds "Oil ..." items, so matching here ignores case.
        press(AlertDialog.BUTTON_POSITIVE);
        EditInspectionListController list = next(menu);
        // Only groups with matching items are listed, and inside the group only the two matching
        // items out of its three.
        assertEquals("[Transformer inspection]", rows(list));
        tap(list, "Transformer inspection");
        list = next(list);
        assertEquals("[Oil level correct, Oil temperature (C)]", rows(list));

        // the copied group reaches the server
        long newId = copy.getId();
        JsonNode onServer = server("MobileInspectionListGroup", newId);
        assertEquals("Transformer inspection 920", onServer.path("descriptionField").asText() + " " + onServer.path("parentGroupId").asLong());
        int items = 0;
        for (JsonNode n : TestSupport.serverRecords("MobileInspectionListItem")) if (n.path("groupId").asLong() == newId) items++;
        assertEquals(3, items);
    }
}
