/*
 * Robolectric tests that drive the login screen against the server replacement and check where
 * each path ends: the next started activity, the text on screen or in a dialog, and what the
 * server says about a session token. Static helpers call the server's REST endpoints directly, to
 * act as a second phone of the same user and to ask whether a token's session is alive (200) or
 * ended (401). Every test starts after freshInstall and ends with stopSync. A dialog is found by
 * waiting for the latest dialog to change, so each check passes in the dialog that was showing
 * before the action.
 */
package net.telvelin.forcelink.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.controller.LoginController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.controller.SupportFormController;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Login, the stored session, logout, concurrent sessions, the app-version check and the support desk.
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before each test, so every test starts with the server running and all permissions
     * granted.
     */
    @Before
    public void freshInstall() throws Exception {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        TestSupport.restart();
    }

    /**
     * Runs after each test, pass or fail, so stopSync is reached even when an assertion throws.
     */
    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    // Another phone of the user, talking to the server directly; returns its session token.
    static String otherPhoneLogin(String username, String password, boolean killExistingSession) throws Exception {
        // MobileUser is used only to turn the plain password into the hashed form sent as
        // hashPassword; the user object itself is never sent.
        MobileUser u = new MobileUser();
        u.setPassword(password);
        // Posts straight to the login endpoint without the app, so the server sees a second device
        // for the same user.
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1/forcelink/rest/mobileservice2/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The JSON is built by concatenation with the username inserted unescaped, so usernames
        // must not contain quotes or backslashes; the sync test relies on killExistingSession true
        // ending the app's session, and the version test uses false.
        c.getOutputStream().write(("{\"username\":\"" + username + "\",\"hashPassword\":\"" + u.getHashPassword()
                + "\",\"subscriber\":\"demo\",\"host\":\"127.0.0.1\",\"killExistingSession\":" + killExistingSession + "}").getBytes(StandardCharsets.UTF_8));
        // An error status makes getInputStream throw, so a refused login fails the test; a success
        // answer without authToken gives "" because path and asText do not return null.
        return new ObjectMapper().readTree(c.getInputStream()).path("authToken").asText();
    }

    // What the server answers a call made with this session token (by default: is the session alive?).
    static int serverStatus(String token) throws Exception {
        // The tests read 200 as a live session and 401 as an ended one.
        return serverCall(token, "getServerTimeString");
    }

    /**
     * Sends a GET, HttpURLConnection's default, with the raw token as Authorization;
     * getResponseCode returns 4xx codes without throwing, so callers can assert on 401.
     */
    static int serverCall(String token, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1/forcelink/rest/mobileservice2/" + method).openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }

    /**
     * Waits for a showing AlertDialog that is not the one passed in, so a dialog left from an
     * earlier step cannot satisfy the wait; for example, newDialog(invalid) skips the phone-number
     * dialog and returns the ticket dialog.
     */
    static AlertDialog newDialog(Dialog before) throws Exception {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * android.R.id.message is the body text of an AlertDialog given a message.
     */
    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void submit(LoginController login, String username, String password) {
        ((EditText) login.findViewById(R.id.subscriberText)).setText("demo@127.0.0.1");
        ((EditText) login.findViewById(R.id.usernameText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        // performClick runs the click listener on this thread; anything it starts elsewhere must
        // be awaited by the caller.
        login.findViewById(R.id.submitButton).performClick();
    }

    /**
     * Depth-first search for the first TextField whose label equals the given label exactly;
     * returns null when none matches.
     */
    static TextField field(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextField && label.equals(((TextField) v).getLabel())) return (TextField) v;
            if (v instanceof ViewGroup && field((ViewGroup) v, label) != null) return field((ViewGroup) v, label);
        }
        return null;
    }

    @Test
    public void wrongPasswordStaysOnLoginThenRightOneOpensMainMenu() throws Exception {
        // A refused login starts no activity, shows its error in messageItem and clears the
        // password field.
        Activity login = TestSupport.login("field", "wrong");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Invalid username or password", text(login, R.id.messageItem));
        assertEquals("", text(login, R.id.passwordText));

        // getNextStartedActivity removes the intent it returns, so each check sees only starts
        // made since the last one.
        login = TestSupport.login("field", "field123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenuController.class.getName(), next.getComponent().getClassName());
        assertEquals("field", MobileUser.getCurrentUser().getUsername());
    }

    // Offline, the stored user whose password the device does not keep gets in with its own password only,
    // typed into a password field.
    @Test
    public void offlineTheStoredUserLogsInWithItsOwnPasswordOnly() throws Exception {
        // The first login is consumed here so that only the offline login's start is left to
        // check.
        shadowOf(TestSupport.login("field", "field123")).getNextStartedActivity();
        // Recreates the state a login with FORGET_PASSWORD on leaves behind: no stored password
        // and no session token.
        MobileSetting.saveSetting("FORGET_PASSWORD", "true");
        MobileUser.getCurrentUser().setPassword(""); // as a login with the setting on leaves it
        MobileLocalSetting.saveSetting("authToken", "");
        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        // The password field masks its input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) login.findViewById(R.id.passwordText)).getInputType());
        submit(login, "field", "wrong"); // the first press asks for the password
        // After the first press, a wrong password is still refused.
        submit(login, "field", "wrong");
        assertNull(shadowOf(login).getNextStartedActivity());
        submit(login, "field", "field123");
        assertEquals(MainMenuController.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedSessionSkipsTheFormUntilTheUserLogsOut() throws Exception {
        // The token stored on login is kept to ask the server later whether logout ended it.
        MainMenuController menu = TestSupport.next(TestSupport.login("field", "field123"));
        String token = MobileLocalSetting.getSettingValue("authToken");

        // The app opened again goes straight on to the main menu.
        LoginController again = Robolectric.buildActivity(LoginController.class).setup().get();
        // The move to the main menu happens after setup returns, so the test waits; peek does not
        // remove the intent that the next line checks.
        TestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainMenuController.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Log out from the main menu: the server ends the session and the login screen comes back.
        Application app = RuntimeEnvironment.getApplication();
        // Finds the Logout entry by its string form and submits its index, as a tap on that row
        // would.
        for (int i = 0; i < menu.getListObjects().size(); i++) {
            if (String.valueOf(menu.getListObjects().get(i)).equals("Logout")) menu.onSubmit(i);
        }
        // Logout starts the login screen through the application, so the application's queue is
        // watched, not the menu's.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginController.class.getName(), back.getComponent().getClassName());
        // 401 shows that the server ended the session, not only the device.
        assertEquals(401, serverStatus(token));

        // Opened later (a new process), the form stays, offering the stored user or another account.
        TestSupport.restart();
        // Built with the intent logout started, as the system would deliver it.
        LoginController form = Robolectric.buildActivity(LoginController.class, back).setup().get();
        View switchAccount = form.findViewById(R.id.switchAccountButton);
        // The enabled switch-account button, 300 ms more and an idle give any delayed start of the
        // main menu time to happen before the test asserts that none did.
        TestSupport.waitFor(switchAccount::isEnabled);
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("Login as Field", text(form, R.id.loginButton));
        // The fields stay hidden while the stored user is offered; switchAccount shows them with
        // the username empty.
        assertEquals(View.GONE, form.findViewById(R.id.loginFields).getVisibility());
        switchAccount.performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.loginFields).getVisibility());
        assertEquals("", text(form, R.id.usernameText));
    }

    @Test
    public void loginWhileLoggedInElsewhereEndsTheOtherSessionOnlyWhenTheUserAgrees() throws Exception {
        // The other phone holds a session before the app logs in, so the app meets the
        // concurrent-session question.
        String otherPhone = otherPhoneLogin("manager", "manager123", true);
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        submit(login, "manager", "manager123");
        AlertDialog ask = newDialog(before);
        assertEquals(Labels.get("Login.confirmKickoutConcurrentSession"), message(ask));
        // Declining keeps the app on the login screen and leaves the other session alive.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(text(login, R.id.messageItem).contains("already logged in"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(200, serverStatus(otherPhone));

        submit(login, "manager", "manager123");
        // The first question is passed as before, so the wait skips it and returns the new one.
        newDialog(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainMenuController.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // After agreeing, the other phone's token is dead and the app's stored token is live.
        assertEquals(401, serverStatus(otherPhone));
        assertEquals(200, serverStatus(MobileLocalSetting.getSettingValue("authToken")));
    }

    @Test
    public void appOlderThanTheServerCannotGoOn() throws Exception {
        shadowOf(TestSupport.login("field", "field123")).getNextStartedActivity();
        String token = MobileLocalSetting.getSettingValue("authToken");
        Application app = RuntimeEnvironment.getApplication();
        // Sets the installed version name to 5.0.3; the about test shows the normal one is 5.0.4.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "5.0.3";

        // The stored session does not lead past the login screen of an app older than the server.
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        // Waits for switchAccountButton to enable, as the stored-session test does, before
        // checking that no activity started.
        TestSupport.waitFor(() -> login.findViewById(R.id.switchAccountButton).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(text(login, R.id.messageItem).startsWith(Labels.get("Login.outOfDate")));

        // Nor does logging in again, and the server keeps no session for it.
        login.findViewById(R.id.loginButton).performClick();
        // The login answer comes back asynchronously, so the test waits for any message before
        // reading it.
        TestSupport.waitFor(() -> text(login, R.id.messageItem).length() > 0);
        assertTrue(text(login, R.id.messageItem).startsWith(Labels.get("Login.outOfDate")));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The old token is ended on the server and cleared on the device, yet the account still
        // works, since a fresh login from elsewhere gets a live session.
        assertEquals(401, serverStatus(token));
        assertEquals("", MobileLocalSetting.getSettingValue("authToken"));
        assertEquals(200, serverStatus(otherPhoneLogin("field", "field123", false)));
    }

    @Test
    public void supportRequestFromTheLoginScreenGetsATicketReference() throws Exception {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        login.findViewById(R.id.supportLink).performClick();
        // The support link opens the support form, which the next started activity must be.
        SupportFormController form = TestSupport.next(login);
        ViewGroup fields = form.findViewById(R.id.formContainer);
        field(fields, "Subscriber").setString("demo");
        field(fields, "Username").setString("field");
        field(fields, "Contact name").setString("Frank Field");
        // Nine digits here are refused with "Invalid Phone Number"; the ten-digit number at the
        // second attempt is accepted.
        field(fields, "Contact number").setString("082555123");
        field(fields, "Contact email").setString("frank@example.com");
        field(fields, "Describe the problem").setString("Cannot log in since this morning");

        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.submitButton).performClick();
        AlertDialog invalid = newDialog(before);
        assertEquals("Invalid Phone Number", message(invalid));
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        field(fields, "Contact number").setString("0825551234");
        form.findViewById(R.id.submitButton).performClick();
        AlertDialog ticket = newDialog(invalid);
        // The reference is checked only by its shape, SR and six digits, because the server
        // assigns the number.
        assertTrue(message(ticket), message(ticket).matches("Your ticket reference is SR\\d{6}"));
        ticket.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the ticket dialog closes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void syncLoginRefusedAfterAnotherPhoneTookOverOffersAHelpdeskTicketThenLogsOut() throws Exception {
        // Takes over and logs out any existing session first, so the app's own login is not
        // stopped by the concurrent-session question.
        serverCall(otherPhoneLogin("field", "field123", true), "logout");
        TestSupport.loginAndSync("field", "field123");
        // Another phone now takes the session over, ending the one the app holds.
        String otherPhone = otherPhoneLogin("field", "field123", true);

        Dialog before = ShadowDialog.getLatestDialog();
        // A forced sync makes the app use its ended session, which brings up the refusal.
        DataSynchronisationManager.forceRefreshNow();
        AlertDialog refused = newDialog(before);
        assertTrue(message(refused), message(refused).startsWith("Your current login credentials are invalid"));
        // The negative button asks for a helpdesk ticket, whose dialog follows.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog ticket = newDialog(refused);
        assertTrue(message(ticket), message(ticket).matches("Your ticket reference is SR\\d{6}"));
        ticket.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Application app = RuntimeEnvironment.getApplication();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The app's logout leaves the other phone's session alive.
        assertEquals(200, serverStatus(otherPhone));
    }

    // A screen paused and resumed (a dialog over it) keeps one icon timer; destroyed, it leaves no watcher behind.
    @Test
    public void screenKeepsOneIconTimerAndNoWatcherOnceDestroyed() throws Exception {
        ActivityController<LoginController> c = Robolectric.buildActivity(LoginController.class).setup();
        // Counts threads named "Timer-", the default name of java.util.Timer threads; the wait
        // after two pause/resume cycles passes once the count is back to its level after setup.
        long timers = timerThreads();
        c.pause().resume().pause().resume();
        TestSupport.waitFor(() -> timerThreads() == timers);
        // The handler is private, so it is read by reflection before destroy, while the activity
        // still holds it.
        java.lang.reflect.Field f = AbstractController.class.getDeclaredField("signalStrengthWatcherHandler");
        f.setAccessible(true);
        Handler watcher = (Handler) f.get(c.get());
        c.pause().stop().destroy();
        // After destroy, no message with what 0 may remain queued on the handler.
        assertFalse(watcher.hasMessages(0));
    }

    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void loginScreenMenuShowsAboutAndExits() throws Exception {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(login.onOptionsItemSelected(new RoboMenuItem(R.id.aboutForcelink)));
        AlertDialog about = newDialog(before);
        // The about dialog shows the installed version name.
        assertTrue(message(about), message(about).contains("App version: 5.0.4"));

        // Allows every permission but turns System.exit into an exception, so the exit item can be
        // tested without ending the test JVM.
        SecurityManager exitCatcher = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the status, asserted below as "exit 0".
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitCatcher);
        try {
            login.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
            // Reached only when the menu item returned without calling System.exit.
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so the manager does not outlive this test.
            System.setSecurityManager(null);
        }
        // The activity was finishing before the exit.
        assertTrue(login.isFinishing());
    }
}
