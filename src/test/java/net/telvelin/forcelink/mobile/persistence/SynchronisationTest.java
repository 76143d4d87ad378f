package net.telvelin.forcelink.mobile.persistence;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.controller.LoginController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.service.MobileService;
import net.telvelin.forcelink.mobile.service.impl.CommunicationsException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The phone's changes travel to the server and back, in pages and chunks, and the local store outlives a restart.
@RunWith(RobolectricTestRunner.class)
public class SynchronisationTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    static PersistenceManager store() {
        return ApplicationManager.getInstance().getPersistenceManager();
    }

    // The out-table rows still to be uploaded, as uploadAllModels reads them.
    static String outTable() throws Exception {
        JSONModelReader reader = new JSONModelReader(SQLLiteHelper.OUT_TABLE, "uploadFlag=0");
        StringBuilder sb = new StringBuilder();
        for (String row; (row = reader.readLine()) != null; ) sb.append(row).append('\n');
        reader.close();
        return sb.toString();
    }

    // The models whose stored record keeps only some of their fields, by their own design.
    static final List<String> PARTIAL_RECORDS = Arrays.asList("MobileReferenceList", "MobileSystemReferenceList", "MobileResource", "MobileAsset");

    // Every model held in the (not lazily loaded) caches, as its JSON by class and pk.
    static Map<String, String> held() throws Exception {
        Map<String, String> held = new TreeMap<>();
        for (AbstractMobileModel type : ApplicationManager.getInstance().getModels()) {
            if (type.getModelData().supportsLazyLoading || PARTIAL_RECORDS.contains(type.getClassName())) continue;
            for (Object m : type.getModelData().cache.values()) {
                held.put(type.getClassName() + " " + ((AbstractMobileModel) m).getPk(), SQLLiteHelper.mapper.writeValueAsString(m));
            }
        }
        return held;
    }

    static void logout(MainMenuController menu) throws Exception {
        for (int i = 0; i < menu.getListObjects().size(); i++) {
            if (String.valueOf(menu.getListObjects().get(i)).startsWith("Logout")) menu.onSubmit(i);
        }
        toLoginScreen();
        TestSupport.stopSync();
    }

    // LogoutTask has opened the login screen (the screens asked for are taken off the queue, those asked
    // for before it too, such as a screen's refresh of itself).
    static void toLoginScreen() throws Exception {
        TestSupport.startedIntent(LoginController.class);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void phoneChangesGoUpInPagesAndComeBackInChunksAfterClearingTheCache() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        for (int i = 0; i < 460; i++) MobileSetting.saveSetting(String.format("phoneSetting%03d", i), "value " + i);
        MobileSetting.saveSetting("updateInterval", "45");
        String note = "\u20ac".repeat(50000); // 3 bytes a character: the reads of the download split some
        MobileSetting.saveSetting("phoneNote", note);
        String out = outTable();
        assertTrue(out.contains("\"name\":\"phoneSetting459\"") && out.contains("\"name\":\"updateInterval\""));

        // The next refresh uploads them at most 201 rows a call; the row ids the server saved leave the out table.
        TestSupport.syncUntil(() -> store().getUploadCacheSize() == 0 && DataSynchronisationManager.getUpdateCount() == 0);

        // Logged out, the user clears the cache from the login screen with the admin code.
        assertFalse(MobileReferenceList.getTimesheetActivityTypes().isEmpty());
        logout(menu);
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        login.onOptionsItemSelected(new RoboMenuItem(R.id.clearCache));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("12345");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue("a wrong code keeps the dialog open", dialog.isShowing());
        assertTrue(TestSupport.text(dialog), TestSupport.text(dialog).contains("Invalid code, please try again"));
        editText(dialog.getWindow().getDecorView()).setText("" + System.currentTimeMillis() / 86400000L);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toLoginScreen();
        assertNull(MobileSetting.getSettingValue("phoneSetting000"));
        assertTrue(MobileWorkDoc.getActiveWorkDocs(0).isEmpty());
        assertTrue(MobileReferenceList.getTimesheetActivityTypes().isEmpty());

        // The next login downloads all the server holds, more than one chunk, so getMore fetches the rest at once:
        // the last record (the note) is in, and the remaining chunk count is back to 0 once that chunk ends.
        TestSupport.loginAndSync("field", "field123");
        TestSupport.waitFor(() -> MobileSetting.getSettingValue("phoneNote") != null && ApplicationManager.getInstance().moreCount == 0);
        for (int i = 0; i < 460; i++) assertEquals("value " + i, MobileSetting.getSettingValue(String.format("phoneSetting%03d", i)));
        assertEquals("45", MobileSetting.getSettingValue("updateInterval"));
        assertEquals(note, MobileSetting.getSettingValue("phoneNote"));
    }

    // A job en route past its ETA is notified after a sync, and the server's refresh interval (60 s) stays.
    @Test
    public void missedEtaIsNotifiedAndTheRefreshIntervalKept() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        MobileWorkDoc doc = MobileWorkDoc.get(0, 2);
        doc.setStatusId(12);
        doc.setEtaLong(System.currentTimeMillis() - 60000);
        doc.update();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        TestSupport.syncUntil(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).equals("ETA missed for Work Order WO1002, please update")));
        Field interval = DataSynchronisationManager.class.getDeclaredField("refreshInterval");
        interval.setAccessible(true);
        assertEquals(60, interval.getInt(null));
    }

    // A file the server does not hold, a photo it refuses (406) and an unknown host are not taken for success.
    @Test
    public void failedCallsAreNotTakenForSuccess() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        TestSupport.stopSync();
        MobileService service = ApplicationManager.getInstance().getMobileService();
        String sounds = "https://" + ApplicationManager.getInstance().getArbitratorTargetHost() + "/forcelink/sounds/";
        service.cacheWebFileLocally(sounds + "missing.wav", sounds, "sounds", false);
        assertFalse(new File(store().getDataDirectory("sounds") + "missing.wav").exists());
        File photo = ApplicationManager.getInstance().createTemporaryPhotoFile("1");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        MobileImage image = MobileImage.getInstance(null);
        image.setDateStamp(System.currentTimeMillis());
        image.setChecksum("not the file's");
        assertFalse(service.uploadImageHTTP(image, photo, 0, System.currentTimeMillis()));
        ApplicationManager.getInstance().setArbitratorTargetHost("unknown.example");
        assertThrows(CommunicationsException.class, service::uploadAllModels);
    }

    @Test
    public void storedDataAndPendingChangesSurviveARestart() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        MobileWorkDoc doc = MobileWorkDoc.get(0, 1);
        doc.setFeedbackFromField("Transformer fuse replaced");
        doc.update();
        int pending = store().getUploadCacheSize();
        assertTrue(outTable().contains("Transformer fuse replaced"));

        Map<String, String> before = held();
        TestSupport.restart();
        Map<String, String> after = held();
        for (String key : before.keySet()) assertEquals(key, before.get(key), after.get(key));
        assertEquals(before.keySet(), after.keySet());
        assertEquals("field", MobileUser.getCurrentUser().getUsername());
        assertTrue(MobileWorkDoc.getActiveWorkDocs(0).contains(MobileWorkDoc.get(0, 1)));
        assertEquals(pending, DataSynchronisationManager.getUpdateCount());

        // The login screen finds the stored session and goes on to the main menu, whose synchronisation
        // uploads what was pending.
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity menu = TestSupport.next(login);
        assertTrue(menu instanceof MainMenuController);
        Robolectric.buildService(DataSynchronisationManager.class, shadowOf(menu.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        TestSupport.syncUntil(() -> store().getUploadCacheSize() == 0);
    }
}
