package net.telvelin.forcelink.mobile.controller;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.controller.AbstractMenuListController.Menu;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspectionTest {

    // ---- screen driving helpers (shared with StockTakeTest)

    static Menu row(AbstractMenuListController c, String text) {
        for (Menu m : c.menus) if (m.getLabel() != null && m.getLabel().contains(text)) return m;
        throw new AssertionError("no menu row '" + text + "' in " + c.menus);
    }

    static <T extends View> List<T> views(View root, Class<T> cls, List<T> out) {
        if (cls.isInstance(root) && root.isShown()) out.add(cls.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), cls, out);
        return out;
    }

    static <T extends View> List<T> views(Activity a, Class<T> cls) {
        return views(a.getWindow().getDecorView(), cls, new ArrayList<>());
    }

    static void click(Activity a, String text) {
        for (TextView v : views(a, TextView.class)) if (text.contentEquals(v.getText())) {
            v.performClick();
            TestSupport.idle();
            return;
        }
        throw new AssertionError("nothing shows '" + text + "' in\n" + TestSupport.screenText(a));
    }

    static AlertDialog dialog() {
        TestSupport.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog open", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static String dialogText() {
        StringBuilder sb = new StringBuilder();
        for (TextView v : views(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        TestSupport.idle();
    }

    // Starts the screen the activity asked for, waiting for its background task to ask.
    static <T extends Activity> T next(Activity from) throws Exception {
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestSupport.next(from);
    }

    static void submitItem(InspectionListItemController it) {
        click(it, it.submitButton.getText().toString());
    }

    // ---- jobs

    @Test
    public void captureOutstandingItemsOfAWorkDoc() throws Exception {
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
        click(it, "Yes");
        submitItem(it);
        it = next(it);
        assertTrue(TestSupport.screenText(it).contains("Oil level correct"));
        click(it, "No");
        submitItem(it);
        it = next(it);
        // a number item refuses text that is not a number
        views(it, EditText.class).get(0).setText("hot");
        submitItem(it);
        assertTrue(dialogText(), dialogText().contains("must be a valid number"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!it.isFinishing());
        views(it, EditText.class).get(0).setText("65.5");
        submitItem(it);
        it = next(it);
        assertTrue(TestSupport.screenText(it).contains("Tank condition"));
        views(it, Spinner.class).get(0).setSelection(2);
        submitItem(it);
        it = next(it);
        views(it, EditText.class).get(0).setText("Paint peeling");
        submitItem(it);
        assertTrue(it.isFinishing());
        assertEquals(null, shadowOf(it).peekNextStartedActivity());

        assertEquals("true", MobileInspectionListItem.get(960).getValueString());
        assertEquals("false", MobileInspectionListItem.get(961).getValueString());
        assertEquals("65.5", MobileInspectionListItem.get(962).getValueString());
        assertEquals("Fair", MobileInspectionListItem.get(963).getValueString());
        assertEquals(2, MobileInspectionListItem.get(963).getValueId());
        assertEquals("Paint peeling", MobileInspectionListItem.get(964).getValueString());
    }
}
