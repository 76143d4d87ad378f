/*
 * Runs the login screen. It fills the username, password and subscriber fields from the stored
 * current user and shows a one-tap "login as" panel when both a username and a password are
 * stored. A press of a button or the Done key goes through performLogin, which calls login. login
 * validates the fields, copies them into the username/password/subscriberAndHost fields and then
 * starts either a server authentication task or an offline entry into the main menu.
 * Authentication outcomes come back through the public callbacks userFailedAuthentication and
 * appVersionExpired. The static flags are shared with other code and change how the screen behaves
 * the next time it is initialised.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.tasks.CheckAlreadyAuthenticatedTask;
import net.telvelin.forcelink.mobile.tasks.RequestAuthentication;
import net.telvelin.forcelink.mobile.util.HostUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

public class LoginController extends AbstractFormController implements View.OnClickListener {

    private static final String TAG = "LoginController";
    /**
     * Set to this activity in initialize; nothing in this class reads it.
     */
    LoginController instance;
    public static boolean loginOffline = false;

    String subscriber = "";
    String username = "";
    /**
     * Becomes true the first time the stored password is not remembered and the user taps a login
     * button. From then on, performLogin logs in instead of only revealing the fields.
     */
    private boolean passwordRequested = false;
    /**
     * These values are captured from the text fields by getLoginFieldsValues and then reused by
     * loginOnline, including a retry from the kick-out dialog.
     */
    private String subscriberAndHost;
    private String password;

    private TextInputEditText subscriberText;
    private TextInputEditText usernameText;
    private TextInputEditText passwordText;
    private ConstraintLayout loginFields;
    private ConstraintLayout loginCtrlButtons;
    private MaterialButton loginButton;
    private MaterialButton loginAsButton;
    private MaterialButton switchAccountButton;
    private ImageView logoItem;
    private TextView messageItem;

    /**
     * When true, initialize starts a CheckAlreadyAuthenticatedTask after the views are wired.
     */
    public static boolean checkAlreadyAuthenticated = true;
    /**
     * Both flags are recomputed from the FORGET_USERNAME and FORGET_PASSWORD settings on every
     * initialize, so any value set elsewhere lasts only until the next initialize.
     */
    public static boolean rememberUsername = true;
    public static boolean rememberPassword = true;

    @Override
    public String getControllerName() {
        return "Login";
    }

    @Override
    protected void onResume() {
        super.onResume();
        logScreenViewEvent();

        String host = MobileUser.getCurrentUser().getHost();
        // Takes the host text before its first dot. For example, "dev.somehost" gives "dev", which
        // selects the dev indicator colour.
        String subHost = host.substring(0, host.indexOf('.'));

        int color = 0;
        switch (subHost) {
            case "dev":
                color = R.color.dev_server_indicator_color;
                break;
            case "demo":
                color = R.color.demo_server_indicator_color;
                break;
        }

        // A colour of 0 means no case matched, so both buttons keep their default background.
        if (color != 0) {
            loginAsButton.setBackgroundColor(ContextCompat.getColor(this, color));
            loginButton.setBackgroundColor(ContextCompat.getColor(this, color));
        }
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        instance = this;

        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.showOverflowMenu();
        loginButton = findViewById(R.id.submitButton);
        loginAsButton = findViewById(R.id.loginButton);
        switchAccountButton = findViewById(R.id.switchAccountButton);
        loginFields = findViewById(R.id.loginFields);
        loginCtrlButtons = findViewById(R.id.loginCtrlButtons);

        loginButton.setOnClickListener(this);
        loginAsButton.setOnClickListener(this);
        // build the views
        showSubscriberLogo(this);

        // The settings are stored as "forget" flags, so they are negated here. A true
        // FORGET_PASSWORD leaves passwordValue null and the password field empty.
        rememberUsername = !MobileSetting.getBooleanValue("FORGET_USERNAME");
        rememberPassword = !MobileSetting.getBooleanValue("FORGET_PASSWORD");

        MobileUser user = MobileUser.getCurrentUser();
        String passwordValue = null;
        if (rememberPassword) {
            passwordValue = user.getPassword();
        }

        TextInputLayout usernameInputLayout = findViewById(R.id.usernameTextInputLayout);
        usernameInputLayout.setHint(getLabel("username"));
        usernameText = findViewById(R.id.usernameText);
        usernameText.setText(rememberUsername ? user.getUsername() : "");

        TextInputLayout passwordInputLayout = findViewById(R.id.passwordTextInputLayout);
        passwordInputLayout.setHint(getLabel("password"));
        passwordText = findViewById(R.id.passwordText);
        passwordText.setText(passwordValue);
        // The password input type is set here only when there is no prefilled password. A
        // prefilled field keeps the type it has in the layout.
        if (MobileStringUtils.isBlank(passwordValue)) {
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordInputLayout.setVisibility(isLabelBlank("password") ? View.INVISIBLE : View.VISIBLE);

        TextInputLayout subscriberInputLayout = findViewById(R.id.subscriberTextInputLayout);
        subscriberText = findViewById(R.id.subscriberText);
        subscriberInputLayout.setHint(getLabel("subscriber"));
        subscriberText.setText(user.getSubscriberAndHost());
        // Pressing the keyboard's Done action in the subscriber field logs in just like the
        // buttons. Returning true consumes the action, while other actions fall through to default
        // handling.
        subscriberText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performLogin(v);
                return true;
            }
            return false;
        });
        subscriberInputLayout.setVisibility(isLabelBlank("subscriber") ? View.INVISIBLE : View.VISIBLE);

        loginButton.setText(getLabel("loginButton"));

        messageItem = findViewById(R.id.messageItem);

        // An error passed in by whichever code started this screen is shown straight away.
        String message = getIntent().getStringExtra("loginErrorMessage");
        if (!MobileStringUtils.isBlank(message)) {
            messageItem.setText(message);
            messageItem.setVisibility(View.VISIBLE);
        }
        switchAccountButton.setOnClickListener(this);

        // When both a username and a password are stored, the editable fields are hidden and only
        // the login-as and switch-account controls are shown. The label from getLabel replaces the
        // literal text set on the line before it.
        if (!MobileStringUtils.isBlank(MobileUser.getCurrentUser().getUsername()) && !MobileStringUtils.isBlank(MobileUser.getCurrentUser().getPassword())) {
            loginAsButton.setText(String.format("Login As %s", MobileStringUtils.capitalize(MobileUser.getCurrentUser().getUsername())));
            loginAsButton.setText(getLabel("loginAsButton", new String[]{MobileStringUtils.capitalize(MobileUser.getCurrentUser().getUsername())}));
            loginFields.setVisibility(View.GONE);
            loginCtrlButtons.setVisibility(View.VISIBLE);
        }


        // When both fields are already filled, focus is moved to the submit button so one tap or
        // key press logs in.
        if (!MobileStringUtils.isBlank(usernameText.getText().toString()) && !MobileStringUtils.isBlank(passwordText.getText().toString())) {
            loginButton.setFocusable(true);
            loginButton.setFocusableInTouchMode(true);
            loginButton.requestFocus();
        }
        // Receivers are registered before the authentication check, which may move straight past
        // this screen.
        ApplicationManager.getInstance().registerReceivers();
        if (checkAlreadyAuthenticated) {
            new CheckAlreadyAuthenticatedTask(this).execute();
        }
    }

    public void clearPassword() {
        passwordText.setText("");
    }

    public void setSubscriberText(String subscriberHost) {
        subscriberText.setText(subscriberHost);
    }

    @Override
    public void onSubmit() {
    }

    @Override
    public void onClick(View v) {
        // This handler is shared by the two login buttons, the switch-account button and the
        // message text. The message only gets this listener in appVersionExpired.
        if (loginAsButton.equals(v)) {
            performLogin(v);
        } else if (loginButton.equals(v)) {
            performLogin(v);
        } else if (messageItem.equals(v)) {
            goToForcelinkPlayStorePage();
        } else if (switchAccountButton.equals(v)){
            // Switching account is allowed only when the upload cache is empty and no images are
            // waiting to upload. Otherwise the alert locks the fields to the current user.
            if(!(applicationManager.getPersistenceManager().getUploadCacheSize() > 0 ||
                    !MobileImage.findImagesToUpload().isEmpty()))
            {
                // The button can be disabled from outside through changeSwitchAccountButtonStatus.
                // A tap on a disabled button does nothing.
                if(switchAccountButton.isEnabled()){
                    usernameText.setText("");
                    passwordText.setText("");
                    loginFields.setVisibility(View.VISIBLE);
                    loginCtrlButtons.setVisibility(View.GONE);
                }
            }
            else{
                alertCannotChangeUser();
            }
        }
    }

    public void login(View buttonClicked) {
        // The sync manager flags are reset before anything else. This undoes the kill flag that
        // onBackPressed sets, so a login after a back press can run sync again.
        DataSynchronisationManager.setKillApp(false);
        DataSynchronisationManager.setKeepThreadAlive(true);
        DataSynchronisationManager.setFirstRun(true);
        messageItem.setText("");
        if (loginFieldsValidation()) {
            getLoginFieldsValues();
            MobileUser mobileUser = MobileUser.getCurrentUser();
            // The username and subscriber are compared without regard to case. The password counts
            // as the same if it matches the stored plain value or if its hash matches the stored
            // hash.
            boolean credentialsAreTheSame =
                    mobileUser.getUsername().equalsIgnoreCase(username)
                            && (mobileUser.getPassword().equals(password) || MobileUser.hash(password).equals(mobileUser.getHashPassword()))
                            && mobileUser.getSubscriberAndHost().equalsIgnoreCase(subscriberAndHost);
            // Offline entry is allowed only for a cached user whose entered credentials match the
            // stored ones. Every other combination needs a connection and otherwise shows "No
            // Internet Connection". When online, each case goes to the server without killing an
            // existing session.
            if (mobileUser.isCachedUser()) {
                if (credentialsAreTheSame) {
                    if (applicationManager.isOnline()) {
                        loginOnline(false);
                    } else {
                        loginOffline();
                    }
                } else {
                    if (applicationManager.isOnline()) {
                        loginOnline(false);
                    } else {
                        userFailedAuthentication("Login Failed. No Internet Connection", false);
                    }
                }
            } else {
                if (applicationManager.isOnline()) {
                    loginOnline(false);
                } else {
                    userFailedAuthentication("Login Failed. No Internet Connection", false);
                }
            }
        }
    }

    private void performLogin(View buttonClicked) {
        // Each branch inside this block calls login, whatever the pending data or connectivity.
        // When the password is not remembered, the first tap only reveals the fields.
        if (rememberPassword || passwordRequested) {
            if (!applicationManager.getPersistenceManager().isTableEmpty("forcelink_data_out")||!(MobileImage.findImagesToUpload().isEmpty())){
                login(buttonClicked);
            }
            else{
                if(applicationManager.isOnline()){
                    login(buttonClicked);
                }
                else{
                    login(buttonClicked);
                }
            }
        } else {
            loginFields.setVisibility(View.VISIBLE);
            loginCtrlButtons.setVisibility(View.GONE);
            passwordRequested = true;
        }
    }

    private void getLoginFieldsValues() {
        username = usernameText.getText().toString();
        password = passwordText.getText().toString();
        subscriberAndHost = subscriberText.getText().toString();
        String host = HostUtils.getHost(subscriberAndHost);
        subscriber = subscriberAndHost.replace(host, "").replace("@", "").replace("#", "");
    }

    /**
     * The username, password and subscriberAndHost fields must already be filled by
     * getLoginFieldsValues. Passing true asks the server task to end an existing session.
     */
    private void loginOnline(boolean killExistingSession) {
        Log.d(TAG, "killExistingSession=" + killExistingSession);
        // go fetch the user login instance from the server
        new RequestAuthentication(username, password, subscriberAndHost, this, killExistingSession).execute();
    }

    /**
     * Marks sync as offline and unblocks navigation before opening the main menu. finish removes
     * this screen so back does not return to it.
     */
    public void loginOffline() {
        DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_OFFLINE);
        DataSynchronisationManager.setNavigationBlocked(false);
        final Intent intent = new Intent(this, MainMenuController.class);
        startActivity(intent);
        finish();
    }

    /**
     * The fields are checked in order: username, password, subscriber. Only the first blank one is
     * reported through the message text, and false stops login.
     */
    private boolean loginFieldsValidation() {
        boolean valid = false;
        if (MobileStringUtils.isBlank(usernameText.getText().toString())) {
            userFailedAuthentication("Username cannot be blank", false);
        } else if (MobileStringUtils.isBlank(passwordText.getText().toString())) {
            userFailedAuthentication("Password cannot be blank", false);
        } else if (MobileStringUtils.isBlank(subscriberText.getText().toString())) {
            userFailedAuthentication("Subscriber cannot be ,blank", false);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * With kickoutConcurrentSession set, the user is asked to confirm. Yes retries the same
     * credentials with the existing session killed, and No shows the reason. Without it, the
     * reason is shown at once.
     */
    public void userFailedAuthentication(String reason, boolean kickoutConcurrentSession) {
        if (kickoutConcurrentSession) {
            // show dialog to ask the user to confirm
            Log.d(TAG, "showing dialog for kicking out concurrent session");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getLabel("confirmKickoutConcurrentSession"));
            alertDialogBuilder.setPositiveButton(Labels.get("YES"), (dialog, which) -> {
                dialog.dismiss();
                loginOnline(true);
            });
            alertDialogBuilder.setNegativeButton(Labels.get("NO"),
                    (dialog, which) -> {
                        dialog.dismiss();
                        messageItem.setText(reason);
                        messageItem.setVisibility(View.VISIBLE);
                    });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            // getWindow can return null, and the animation style is then skipped rather than
            // letting the exception stop the dialog.
            try {
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
            } catch (NullPointerException e) {
                Log.e(TAG, "showAlert: ", e);
            }
            // The dialog is not shown if this activity is already finishing.
            if (!isFinishing()) {
                alertDialog.show();
            }
        } else {
            messageItem.setText(reason);
            messageItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the default back handling so other code can tell the app is being closed from
        // this screen.
        DataSynchronisationManager.setKillApp(true);
    }

    public void appVersionExpired() {
        // Adds a link to the label and shows it as HTML. The flag-taking Html.fromHtml overload
        // exists from API 24, so older devices use the single-argument form.
        String html = getLabel("outOfDate");
        html = html.concat("<br /><a href='https://google.com'>Click to update from the Play Store</a>");
        if (Build.VERSION.SDK_INT >= 24) {
            messageItem.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            messageItem.setText(Html.fromHtml(html));
        }
        messageItem.setVisibility(View.VISIBLE);
        // This makes the message clickable, and onClick then sends the user to the store page.
        messageItem.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.aboutForcelink) {
            getUserDeviceDetails();
            return true;
        }
        if (id == R.id.action_exit) {
            // Exit stops location and, if running, data sync before finishing and ending the
            // process with System.exit.
            applicationManager.stopLocationService();
            if (DataSynchronisationManager.isRunning(this)) {
                applicationManager.stopDataSyncService();
            }
            finish();
            System.exit(0);
            return true;
        }
        if (id == R.id.clearCache) {
            clearCache();
            // After the cache is cleared, the login-as panel is hidden because it referred to the
            // stored user.
            loginCtrlButtons.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void getSupport(View buttonClicked) {
        try {
            // Any failure to open the support screen is reported to crash reporting instead of
            // being thrown.
            startController(SupportFormController.class);
        } catch (Exception e) {
            reportCrashToCrashlytics(e, "Running Support Form ", this.getClass());
        }
    }

    public void changeSwitchAccountButtonStatus(boolean isEnabled){
        switchAccountButton.setEnabled(isEnabled);
    }

    /**
     * On OK, the username and subscriber fields are disabled and reset to the current user, and
     * the password is cleared. Only the current user can then log in while data is still
     * unsynchronised.
     */
    private void alertCannotChangeUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("There is still unsynchronised data for the user, please allow synchronisation on the previous user to complete before changing users");
        alertDialogBuilder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
            dialog.dismiss();
            usernameText.setEnabled(false);
            usernameText.setText(MobileUser.getCurrentUser().getUsername());
            passwordText.setText("");
            subscriberText.setEnabled(false);
            subscriberText.setText(MobileUser.getCurrentUser().getSubscriberAndHost());
            loginFields.setVisibility(View.VISIBLE);
            loginCtrlButtons.setVisibility(View.GONE);
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        try {
            // Same null-window guard as in userFailedAuthentication.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException e) {
            Log.e(TAG, "showAlert: ", e);
        }
        alertDialog.show();
    }
}
