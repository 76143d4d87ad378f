package net.telvelin.forcelink.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import net.telvelin.forcelink.mobile.controller.LoginController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// Shared by the tests and the start: the server replacement, and what a screen shows.
public final class TestSupport {

    private TestSupport() {
    }

    // Starts the server replacement on 127.0.0.1:443 once per JVM (the hosts file points the fixed names there).
    public static void startServer() throws Exception {
        try {
            StubServer.start(443, new File("target/stubserver.p12"), "changeit".toCharArray());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class of this JVM
        }
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    // Idles the main looper until the condition holds (background tasks post their results to it).
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    // The user has granted every permission the manifest asks for.
    public static void grantAllPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    // Logs in through the login screen as a user of the server replacement's seed and returns the next screen.
    public static Activity login(String username, String password) throws Exception {
        startServer();
        grantAllPermissions();
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.subscriberText)).setText("demo@127.0.0.1");
        ((EditText) login.findViewById(R.id.usernameText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.submitButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing()
                || ((TextView) login.findViewById(R.id.messageItem)).getText().length() > 0);
        return login;
    }

    // The texts of the visible views, one a line.
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if ((text == null || text.length() == 0) && tv instanceof EditText) {
                text = tv.getHint() == null ? "" : "[" + tv.getHint() + "]";
            }
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    // Logs in, opens the main menu as the login screen does, runs the synchronisation service that the
    // main menu starts until the first download is done, and returns the refreshed main menu.
    public static MainMenuController loginAndSync(String username, String password) throws Exception {
        Activity login = login(username, password);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainMenuController menu = Robolectric.buildActivity(MainMenuController.class, next).setup().get();
        Intent sync = shadowOf(menu.getApplication()).getNextStartedService();
        if (sync != null && !DataSynchronisationManager.isRunning(menu)) {
            Robolectric.buildService(DataSynchronisationManager.class, sync).create().startCommand(0, 1);
        }
        waitFor(() -> {
            String stamp = MobileLocalSetting.getSettingValue("lastRecordTimeStamp");
            return stamp != null && Long.parseLong(stamp) > 0 && !DataSynchronisationManager.isSynchronising();
        });
        idle();
        return menu;
    }

    // Starts the screen the activity asked for last (startActivity / startActivityForResult).
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static File savePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
