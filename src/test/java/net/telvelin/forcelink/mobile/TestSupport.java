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
import org.robolectric.shadows.ShadowDialog;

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

    // Waits as waitFor does, asking the sync for a refresh on each poll: one asked for while a refresh
    // runs is dropped, and the next would come only after the refresh interval.
    public static void syncUntil(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            DataSynchronisationManager.forceRefreshNow();
            return condition.getAsBoolean();
        });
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
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.submitButton).performClick();
        waitFor(() -> {
            // logged in on another device (an earlier test): the user ends that session
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d != before && d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return shadowOf(login).peekNextStartedActivity() != null || login.isFinishing()
                    || ((TextView) login.findViewById(R.id.messageItem)).getText().length() > 0;
        });
        return login;
    }

    // Waits until a screen of the class has been asked for and returns its intent; the screens asked for
    // before it are taken off the queue.
    public static Intent startedIntent(Class<? extends Activity> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // The texts of the visible views, one a line.
    public static String screenText(Activity activity) {
        return viewText(activity.getWindow().getDecorView());
    }

    // The texts of the visible views under view (e.g. a dialog's window), one a line.
    public static String viewText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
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

    // The views of a type under view, itself included, hidden ones too.
    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> views(View view, Class<T> type) {
        java.util.List<T> l = new java.util.ArrayList<>();
        if (type.isInstance(view)) l.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) l.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return l;
    }

    // All the texts of a dialog, one a line.
    public static String text(android.app.Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(dialog.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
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

    // For a later test of the same JVM (each test has a fresh database, the model caches are static):
    // drops the server data an earlier test left cached and the download watermark, as the app's own
    // "clear cache" does, so the next loginAndSync downloads everything again.
    public static void forgetEarlierDownloads() throws InterruptedException {
        if (MobileLocalSetting.getSettingValue("lastRecordTimeStamp") == null) {
            return; // the first test of this JVM
        }
        DataSynchronisationManager.setKeepThreadAlive(false); // the earlier test's sync thread ends
        DataSynchronisationManager.setKillApp(true);
        Thread.sleep(4500);
        ApplicationManager.getInstance().getPersistenceManager().deleteAllPersistenceFiles(false);
        DataSynchronisationManager.forceRefreshNow();
    }

    // Sends the app's queued changes, then returns what the server replacement holds of a model class
    // (its full download, fetched through the app's own service).
    public static java.util.List<com.fasterxml.jackson.databind.JsonNode> serverRecords(String className) throws Exception {
        net.telvelin.forcelink.mobile.service.MobileService service = ApplicationManager.getInstance().getMobileService();
        service.uploadAllModels();
        com.fasterxml.jackson.databind.JsonNode all = (com.fasterxml.jackson.databind.JsonNode) service.genericJsonGetRequest(
                "loadMore?lastRecordTimeStamp=0&maxChunkSize=100000", com.fasterxml.jackson.databind.JsonNode.class);
        java.util.List<com.fasterxml.jackson.databind.JsonNode> records = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode m : all.path("messages")) {
            if (className.equals(m.path("className").asText())) {
                records.add(m);
            }
        }
        return records;
    }

    // Ends the synchronisation thread (as logging out does) and waits until it has stopped.
    public static void stopSync() throws InterruptedException {
        DataSynchronisationManager.setKeepThreadAlive(false);
        DataSynchronisationManager.setKillApp(true);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(DataSynchronisationManager.class.getName() + "$")) t.join(30000);
        }
    }

    // Starts the app again on the tables it holds, as after its process ended: the sync thread stops, the
    // model caches and the current user go, and ApplicationManager.init loads every table again. On the
    // empty database a test method starts with, this is a fresh install.
    public static void restart() throws InterruptedException {
        stopSync();
        ApplicationManager am = ApplicationManager.getInstance();
        for (net.telvelin.forcelink.mobile.model.AbstractMobileModel m : am.getModels()) {
            m.getModelData().cache.clear();
            m.getModelData().cacheAgeMap.clear();
        }
        net.telvelin.forcelink.mobile.model.MobileUser.setCurrentUser(null);
        try { // the inspection trees asked of the server so far (a static of the process)
            java.lang.reflect.Field tried = net.telvelin.forcelink.mobile.model.MobileInspectionListGroup.class.getDeclaredField("treeFetchesTried");
            tried.setAccessible(true);
            ((java.util.Set<?>) tried.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LoginController.checkAlreadyAuthenticated = true;
        DataSynchronisationManager.forceRefreshNow(); // due at once, as when the class loads
        while (shadowOf(am).getNextStartedActivity() != null) ; // screens the old process asked for
        am.init(null);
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
