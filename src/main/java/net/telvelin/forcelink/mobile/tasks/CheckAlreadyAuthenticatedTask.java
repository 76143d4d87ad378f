package net.telvelin.forcelink.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.LoginController;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.service.impl.UserAuthenticationException;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * At the login screen: is the stored user still logged in (stored credentials and session token,
 * an app version the server accepts, and a server that does not reject the token)? Then the form
 * is skipped. The switch-account button is off while this is decided. A logout clears the token,
 * so it does not lead straight back in.
 */
public class CheckAlreadyAuthenticatedTask extends AsyncTask<Void, Void, CheckAlreadyAuthenticatedTask.Decision> {

    private static final String TAG = "CheckAlreadyAuthentica";

    enum Decision { LOGGED_IN, VERSION_EXPIRED, LOGGED_OUT }

    private final WeakReference<LoginController> controller;

    public CheckAlreadyAuthenticatedTask(LoginController controller) {
        this.controller = new WeakReference<>(controller);
    }

    @Override
    protected void onPreExecute() {
        LoginController c = controller.get();
        if (c != null) c.changeSwitchAccountButtonStatus(false);
    }

    @Override
    protected Decision doInBackground(Void... params) {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        MobileUser user = MobileUser.getCurrentUser();
        if (!user.isCachedUser() || MobileStringUtils.isBlank(user.getUsername())
                || MobileStringUtils.isBlank(user.getHashPassword())
                || MobileStringUtils.isBlank(MobileLocalSetting.getSettingValue("authToken"))) {
            return Decision.LOGGED_OUT;
        }
        if (!applicationManager.versionOK(user.getServerVersion())) return Decision.VERSION_EXPIRED;
        if (applicationManager.isOnline()) {
            try {
                applicationManager.getMobileService().getServerTimeString();
            } catch (UserAuthenticationException e) {
                Log.d(TAG, "the server ended the session");
                MobileLocalSetting.saveSetting("authToken", "");
                return Decision.LOGGED_OUT;
            } catch (Exception e) {
                Log.d(TAG, "server not reached, the stored session stands", e);
            }
        }
        return Decision.LOGGED_IN;
    }

    @Override
    protected void onPostExecute(Decision decision) {
        Log.d(TAG, "decision=" + decision);
        LoginController c = controller.get();
        if (c == null || c.isFinishing()) return;
        c.changeSwitchAccountButtonStatus(true);
        if (decision == Decision.VERSION_EXPIRED) {
            c.appVersionExpired();
        } else if (decision == Decision.LOGGED_IN) {
            // as LoginController.login arms the sync before entering
            DataSynchronisationManager.setKillApp(false);
            DataSynchronisationManager.setKeepThreadAlive(true);
            DataSynchronisationManager.setFirstRun(true);
            c.loginOffline();
        }
    }
}
