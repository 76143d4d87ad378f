package net.telvelin.forcelink.mobile.controller;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import net.telvelin.forcelink.mobile.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {

    // Taps the fixed entry named name (its MenuEnum) of a menu screen.
    static void pick(AbstractMenuListController screen, String name) {
        for (int i = 0; i < screen.listObjects.size(); i++) {
            Object o = screen.listObjects.get(i);
            if (o instanceof AbstractMenuListController.Menu && ((AbstractMenuListController.Menu) o).getMenuEnum() != null
                    && ((AbstractMenuListController.Menu) o).getMenuEnum().getName().equals(name)) {
                screen.onSubmit(i);
                return;
            }
        }
        fail("no entry " + name + " in " + screen.listObjects);
    }

    // Taps the row whose text contains text.
    static void tap(AbstractListController screen, String text) {
        for (int i = 0; i < screen.listObjects.size(); i++) {
            if (String.valueOf(screen.listObjects.get(i)).contains(text)) {
                screen.onSubmit(i);
                return;
            }
        }
        fail("no row " + text + " in " + screen.listObjects);
    }

    @Test
    public void searchOnlineOpensTheAssetsOptions() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainMenuController main = TestSupport.loginAndSync("field", "field123");
        pick(main, "assets");
        AssetSubMenuController sub = TestSupport.next(main);
        System.out.println(TestSupport.screenText(sub));
        pick(sub, "searchAssets");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        sub.currentBarcodeField.setString("SUB-001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(sub).peekNextStartedActivity() != null);
        AssetsWorkDocsController results = TestSupport.next(sub);
        TestSupport.waitFor(() -> results.listObjects.size() > 1);
        System.out.println(TestSupport.screenText(results));
        tap(results, "SUB-001");
        TestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(results).peekNextStartedActivity() != null);
        AssetOptionsController options = TestSupport.next(results);
        Thread.sleep(3000);
        TestSupport.idle();
        System.out.println(TestSupport.screenText(options));
    }
}
