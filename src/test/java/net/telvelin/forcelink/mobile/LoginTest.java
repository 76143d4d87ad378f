package net.telvelin.forcelink.mobile;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.model.MobileUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordStaysOnLoginThenRightOneOpensMainMenu() throws Exception {
        Activity login = TestSupport.login("field", "wrong");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(((TextView) login.findViewById(R.id.messageItem)).getText().length() > 0);

        login = TestSupport.login("field", "field123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenuController.class.getName(), next.getComponent().getClassName());
        assertEquals("field", MobileUser.getCurrentUser().getUsername());
    }
}
