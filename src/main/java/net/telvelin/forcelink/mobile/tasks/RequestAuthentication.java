package net.telvelin.forcelink.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.LoginController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.service.impl.CommunicationsException;
import net.telvelin.forcelink.mobile.service.impl.ServerDataException;
import net.telvelin.forcelink.mobile.service.impl.UserAuthenticationException;
import net.telvelin.forcelink.mobile.util.HostUtils;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Logs the user in on the server with the login form's values. On success the server's user
 * becomes the current user and, when the server's version does not need a newer app, the main
 * menu opens; otherwise the login screen is told why.
 */
public class RequestAuthentication extends AsyncTask<Void, Void, RequestAuthentication.Outcome> {

    private static final String TAG = "RequestAuthentication";

    /** Server error codes of a rejected login. */
    public static final int INVALID_CREDENTIALS = 1;
    public static final int CONCURRENT_SESSION = 3;

    enum Outcome { LOGGED_IN, VERSION_EXPIRED, WRONG_PASSWORD, CONCURRENT_SESSION, FAILED }

    private final String username;
    private final String password;
    private final String subscriberAndHost;
    private final WeakReference<LoginController> controller;
    private final boolean killExistingSession;
    private String failure;

    public RequestAuthentication(String username, String password, String subscriberAndHost, LoginController controller, boolean killExistingSession) {
        this.username = username.trim();
        this.password = password;
        this.subscriberAndHost = subscriberAndHost.trim();
        this.controller = new WeakReference<>(controller);
        this.killExistingSession = killExistingSession;
    }

    @Override
    protected void onPreExecute() {
        LoginController c = controller.get();
        if (c != null) c.loading("Logging in");
    }

    @Override
    protected Outcome doInBackground(Void... params) {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        String host = HostUtils.getHost(subscriberAndHost);
        String subscriber = subscriberAndHost.replace(host, "").replace("@", "").replace("#", "");

        MobileUser previous = MobileUser.getCurrentUser();
        if (previous.isCachedUser() && !(previous.getUsername().equalsIgnoreCase(username)
                && previous.getSubscriberAndHost().equalsIgnoreCase(subscriber + "@" + host))) {
            // the data held was downloaded for another user: this one needs all of its own
            MobileLocalSetting.saveSetting("lastRecordTimeStamp", "0");
        }
        // The server's copy of this user replaces it and keeps its credentials (MobileUser.addToCache).
        MobileUser user = new MobileUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setSubscriber(subscriber);
        user.setHost(host);
        user.setKillExistingSession(killExistingSession);
        MobileUser.setCurrentUser(user);
        // the token held goes with the login, so the server knows this device's own session; a new one must come back
        String heldToken = MobileLocalSetting.getSettingValue("authToken");

        Outcome outcome;
        try {
            MobileUser loggedIn = applicationManager.getMobileService().login(user);
            String token = MobileLocalSetting.getSettingValue("authToken");
            if (MobileStringUtils.isBlank(token) || token.equals(heldToken) || !loggedIn.isCachedUser()) {
                failure = "Login Failed. The server could not be reached";
                outcome = Outcome.FAILED;
            } else if (!applicationManager.versionOK(loggedIn.getServerVersion())) {
                // no session is kept for an app the server no longer accepts
                try {
                    applicationManager.getMobileService().logout();
                } catch (Exception e) {
                    Log.d(TAG, "logout of the refused app failed", e);
                }
                MobileLocalSetting.saveSetting("authToken", "");
                return Outcome.VERSION_EXPIRED;
            } else {
                if (!LoginController.rememberPassword) {
                    // only the hash stays, for the sync's re-login
                    loggedIn.setPassword("");
                    try {
                        applicationManager.getPersistenceManager().addRowToDataFile(loggedIn);
                    } catch (Exception e) {
                        applicationManager.reportCrashToCrashlytics(e, "Storing the user without its password", getClass());
                    }
                }
                LoginController.checkAlreadyAuthenticated = true;
                // the new session's download is due at once, not at the refresh an earlier session planned
                net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager.forceRefreshNow();
                return Outcome.LOGGED_IN;
            }
        } catch (UserAuthenticationException e) {
            failure = MobileStringUtils.isBlank(e.getMessage()) ? "Login Failed. Invalid credentials" : e.getMessage();
            outcome = e.getErrorCode() == CONCURRENT_SESSION ? Outcome.CONCURRENT_SESSION
                    : e.getErrorCode() == INVALID_CREDENTIALS ? Outcome.WRONG_PASSWORD : Outcome.FAILED;
        } catch (CommunicationsException | ServerDataException e) {
            Log.d(TAG, "login failed", e);
            failure = "Login Failed. " + (MobileStringUtils.isBlank(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage());
            outcome = Outcome.FAILED;
        }
        if (MobileUser.getCurrentUser() == user) MobileUser.setCurrentUser(previous);
        return outcome;
    }

    @Override
    protected void onPostExecute(Outcome outcome) {
        Log.d(TAG, "login outcome=" + outcome);
        LoginController c = controller.get();
        if (c == null || c.isFinishing()) return;
        c.ready();
        switch (outcome) {
            case LOGGED_IN:
                Intent intent = new Intent(c, MainMenuController.class);
                c.startActivity(intent);
                c.finish();
                break;
            case VERSION_EXPIRED:
                c.appVersionExpired();
                break;
            case CONCURRENT_SESSION:
                c.userFailedAuthentication(failure, true);
                break;
            case WRONG_PASSWORD:
                c.clearPassword();
                c.userFailedAuthentication(failure, false);
                break;
            default:
                c.userFailedAuthentication(failure, false);
        }
    }
}
