/*
 * Two end-to-end Robolectric tests drive the app against its server. Each test starts from
 * TestSupport.restart and has its sync stopped afterwards. The photo test writes a JPEG of over
 * 131072 bytes and registers it as a MobileImage with an MD5 checksum on a work doc. It makes one
 * upload call that gives up, then lets the sync finish the upload and compares what the server
 * returns with the original. The message test has the manager post a chat message that reaches the
 * field user as a notification, then follows the tap and the OK that acknowledges it up to the
 * server record.
 */
package net.telvelin.forcelink.mobile.persistence;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.controller.ChatController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileMessage;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.security.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static net.telvelin.forcelink.mobile.persistence.SynchronisationTest.editText;
import static net.telvelin.forcelink.mobile.persistence.SynchronisationTest.logout;
import static net.telvelin.forcelink.mobile.persistence.SynchronisationTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Photos go to the image servlet in resumable chunks; a message the server holds for the user is notified.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAndMessageTest {

    /**
     * Runs before each test, so no test sees photos, messages or sessions another one left.
     */
    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    /**
     * Stops the sync each test started, so it does not keep running once the test is over.
     */
    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    @Test
    public void photoIsUploadedInChunksAndResumedAfterAnAttemptWasCutOff() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        ApplicationManager am = ApplicationManager.getInstance();
        // Offline photo mode keeps the running sync from sending the photo before the test's own
        // cut-off attempt; the later switch to SYNC_MODE_UNSET lets it go.
        DataSynchronisationManager.setPhotoSyncMode(DataSynchronisationManager.SYNC_MODE_OFFLINE);
        // One value serves as the file name, the image's date stamp and the key for getMobileImage
        // and downloadImageHTTP.
        long id = System.currentTimeMillis();
        File file = am.createTemporaryPhotoFile("" + id);
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        // Random opaque colours (alpha forced to 0xff) barely compress, so the 400×300 =
        // 120000-pixel JPEG stays large; seed 7 makes every run produce the same file.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) shot.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        try (FileOutputStream os = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        // Checks that the file is big enough for a single cut-off attempt to leave part of it
        // unsent.
        assertTrue(file.length() > 2 * 65536);
        // Kept as PhotoManagerController keeps a shot: the image with the file's MD5, its id on the work doc.
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The checksum is the MD5 of the whole file's bytes as hex, taken before the upload
        // touches the file.
        MD5 md5 = new MD5();
        md5.Update(bytes, 0, bytes.length);
        MobileImage image = MobileImage.getInstance(null);
        image.setPath(file.getPath());
        image.setDateStamp(id);
        image.setChecksum(MD5.asHex(md5.Final()));
        image.insert();
        MobileWorkDoc doc = MobileWorkDoc.get(0, 1);
        doc.addImage(image);
        doc.update();

        // An attempt past its 10 s leaves one chunk on the server and the photo queued.
        assertFalse(am.getMobileService().uploadImageHTTP(image, file, 0, System.currentTimeMillis() - 10000));
        // The failed attempt must leave both the local file and the queued photo for the sync to
        // resume.
        assertTrue(file.exists());
        assertEquals(1, DataSynchronisationManager.getPhotoCount());

        // With photoTransmitMode 0 the sync sends the photo: the probe gives the length held, the rest follows.
        DataSynchronisationManager.setPhotoSyncMode(DataSynchronisationManager.SYNC_MODE_UNSET);
        // Waits until the sync has deleted the local file and emptied the photo queue.
        TestSupport.syncUntil(() -> !file.exists() && DataSynchronisationManager.getPhotoCount() == 0);
        // The local image record goes once the upload completes.
        assertNull(MobileImage.getMobileImage("" + id));
        Bitmap served = am.getMobileService().downloadImageHTTP(id, false);
        // The served bitmap must match a decode of the original bytes, so the pieces sent across
        // both attempts rebuilt the same image.
        assertTrue(served.sameAs(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
    }

    @Test
    public void chatMessageReachesTheFieldUserAsANotificationUntilAcknowledged() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("manager", "manager123");
        // Sets the doc type the chat screen works under before it is built for id 1.
        ApplicationManager.getInstance().currentDocType = 0;
        ChatController chat = Robolectric.buildActivity(ChatController.class, new Intent().putExtra("id", 1L)).setup().get();
        // editText returns the first EditText it meets in a depth-first walk of the decor view.
        editText(chat.getWindow().getDecorView()).setText("Please phone the customer first");
        chat.findViewById(R.id.submitButton).performClick();
        // The message must have left the upload cache before logout, or the field user's download
        // would not bring it.
        TestSupport.syncUntil(() -> store().getUploadCacheSize() == 0);
        logout(menu);

        // WO1001 is the field user's: the download brings the message unacknowledged and the sync notifies it.
        TestSupport.loginAndSync("field", "field123");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The sync posts the notification on its own schedule, so the test polls for the
        // notification id the app uses.
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(8200467) != null);
        Notification n = shadowOf(nm).getNotification(8200467);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Please phone the customer first"));

        // Tapping it opens the main menu with the message; OK acknowledges it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Replays the intent saved in the notification's PendingIntent, as a tap would start it.
        Robolectric.buildActivity(MainMenuController.class, tap).setup();
        // Lets posted work run so the message dialog is showing before it is read.
        TestSupport.idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.viewText(alert.getWindow().getDecorView()).contains("Please phone the customer first"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // After OK, no unacknowledged message is left locally.
        assertTrue(MobileMessage.getAllUnacknowledgedMessages().isEmpty());
        // The acknowledgement goes up: the server holds the message acknowledged for this user.
        assertTrue(TestSupport.serverRecords("MobileMessage").get(0).path("acknowledged").asBoolean());
    }
}
