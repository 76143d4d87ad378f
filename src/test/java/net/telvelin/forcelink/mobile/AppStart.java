package net.telvelin.forcelink.mobile;

import net.telvelin.forcelink.mobile.controller.LoginController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The start (README): Android's way under Robolectric, ApplicationManager from the manifest, then the
// launcher LoginController, with the server replacement running; prints the screen and writes a PNG.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        TestSupport.idle();
        System.out.println("Application: " + login.getApplication().getClass().getName());
        System.out.println("Screen shows:\n" + TestSupport.screenText(login));
        System.out.println("PNG: " + TestSupport.savePng(login, "screen-login.png"));
    }
}
