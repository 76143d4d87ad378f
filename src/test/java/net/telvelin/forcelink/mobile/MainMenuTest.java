/*
 * Logs in as field, syncs, then prints the main menu's screen text and saves a PNG of it drawn
 * with native graphics, checking that the text includes WO1001.
 */
package net.telvelin.forcelink.mobile;

import net.telvelin.forcelink.mobile.controller.MainMenuController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    @Test
    public void syncBringsTheUsersWorkToTheMainMenu() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        String text = TestSupport.screenText(menu);
        System.out.println(text);
        TestSupport.savePng(menu, "screen-mainmenu.png");
        // The screen text is the assertion message, so a failure shows what the screen held.
        assertTrue(text, text.contains("WO1001"));
    }
}
