/*
 * These tests drive the photo manager screen with Robolectric against the stub server. Each test
 * starts from TestSupport.restart, logs in as field and waits for the first download, then opens
 * the manager either through the menus or with an intent that carries imageType and imageOwnerID.
 * The static helpers tap list rows and answer the add dialog, and they stand in for the camera by
 * writing a JPEG where the camera's output Uri points. Other helpers read the grid, the subtitle
 * and the server's records; SignatureTest imports grid, ids and subtitle from here. The photo sync
 * mode is a static that two tests set, so the After method puts it back to unset.
 */
package net.telvelin.forcelink.mobile.component.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.component.image.photomanager.PhotoManagerController;
import net.telvelin.forcelink.mobile.controller.AbstractListController;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Photos of a work doc or asset: taken with the camera or picked, kept as MobileImages, uploaded, viewed, deleted.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @Before
    public void freshInstall() throws Exception {
        // This runs before each test on the empty database it starts with, so the app starts as a
        // fresh install and the static caches an earlier test of this JVM filled are cleared.
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        // The sync thread is ended so it cannot keep uploading while the next test sets up.
        TestSupport.stopSync();
        // The sync mode is static and outlives the test, so without this reset the next test would
        // start in offline mode.
        DataSynchronisationManager.setPhotoSyncMode(DataSynchronisationManager.SYNC_MODE_UNSET);
    }

    // Taps the row of a menu list that starts with label.
    static void pick(AbstractListController list, String label) {
        // Rows are matched on String.valueOf, so a row's toString must begin with the label, and
        // the first matching row is the one tapped.
        List<?> rows = list.getListObjects();
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i)).startsWith(label)) {
                // onSubmit with the row's index does what a tap does, and the list is then
                // expected to ask for its next screen, which TestSupport.next starts.
                list.onSubmit(i);
                return;
            }
        }
        // The failure lists the rows, so a missing label shows what the menu held.
        fail("no row " + label + " in " + rows);
    }

    // Main menu -> the work doc -> its Photos row.
    static PhotoManagerController openPhotos(String code) throws Exception {
        // This logs in and waits for the first download, so the work doc rows exist in the main
        // menu.
        AbstractListController menu = TestSupport.loginAndSync("field", "field123");
        pick(menu, code);
        // The screen opened here is the one the main menu last asked for, the work doc's options.
        AbstractListController options = TestSupport.next(menu);
        pick(options, "Photos");
        return TestSupport.next(options);
    }

    // Add -> the option at index (0 camera, 1 gallery): the outside activity asked for.
    static Intent add(PhotoManagerController photos, int option) {
        // Add opens a dialog of options, and the latest dialog is taken to be that one.
        photos.findViewById(R.id.addButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        TestSupport.idle();
        // This is the camera capture intent for option 0 or the chooser for option 1, or null if
        // the manager started nothing.
        return shadowOf(photos).getNextStartedActivity();
    }

    // Takes a photo with the camera: the camera writes its picture where EXTRA_OUTPUT says.
    static File shoot(PhotoManagerController photos, int count) throws Exception {
        Intent camera = add(photos, 0);
        // The output Uri is served by the app's file provider, checked through its authority on
        // the next line.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.telvelin.forcelink.mobile.provider", out.getAuthority());
        // The picture is written to the external pictures folder under the Uri's last segment, the
        // place the manager expects to read it from.
        File file = new File(photos.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        // At 64 by 48 the width of 64 can be recognised later, after the photo has been downloaded
        // back from the server.
        writeJpeg(file, 64, 48);
        // The result carries no data, so the manager must read the picture from the file it named,
        // not from the result intent.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        // saved once the location check (Play services, absent here) has answered
        TestSupport.waitFor(() -> (count + " photo(s)").equals(subtitle(photos)));
        return file;
    }

    /**
     * The picture is a solid colour compressed as a JPEG at quality 90, and its content only has
     * to decode.
     */
    static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        try (FileOutputStream os = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    static RecyclerView grid(Activity a) {
        RecyclerView grid = a.findViewById(R.id.imageGrid);
        // The RecyclerView lays out no children until it is measured and given a size, and
        // getChildAt returns null without this.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 600);
        return grid;
    }

    static String subtitle(Activity a) {
        // The header shows the count as "N photo(s)", or "N signature(s)" on the signature screen.
        return ((TextView) a.findViewById(R.id.header_desc)).getText().toString();
    }

    static JsonNode onServer(String className, String code) throws Exception {
        // serverRecords sends the queued changes first, so the record found here already includes
        // the device's changes.
        for (JsonNode m : TestSupport.serverRecords(className)) {
            if (code.equals(m.path("code").asText())) return m;
        }
        throw new AssertionError(code + " not on the server");
    }

    static List<Long> ids(JsonNode array) {
        List<Long> l = new ArrayList<>();
        // When the array field is absent, path gives a missing node with no elements, so the list
        // comes back empty, which the isEmpty checks rely on.
        for (JsonNode n : array) l.add(n.asLong());
        return l;
    }

    static Bitmap shown(ImageView view) {
        // The result is null while the view holds no drawable or one that is not a bitmap, and
        // callers poll until it is not.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    // One method for the camera: FileProvider keeps the first test's files root for the whole JVM.
    @Test
    public void cameraPhotosJoinTheWorkDocAndAreDeletedOnTheDeviceOrSent() throws Exception {
        // With the photos held on the device, the first one can be deleted before it is ever sent.
        DataSynchronisationManager.setPhotoSyncMode(DataSynchronisationManager.SYNC_MODE_OFFLINE); // held back for now
        PhotoManagerController photos = openPhotos("WO1001");
        assertEquals("0 photo(s)", subtitle(photos));

        // a shot the user backs out of keeps nothing
        Intent cancelled = add(photos, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cancelled.getAction());
        // A cancelled capture must leave the grid empty and queue nothing for upload.
        shadowOf(photos).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertEquals(0, grid(photos).getAdapter().getItemCount());
        assertTrue(MobileImage.findImagesToUpload().isEmpty());

        // Each shot waits until the subtitle shows the new count, 1 and then 2, before the next
        // begins.
        File first = shoot(photos, 1), second = shoot(photos, 2);
        assertEquals(2, grid(photos).getAdapter().getItemCount());
        long[] docImages = MobileWorkDoc.get(0, 1).getWorkImageIds();
        assertEquals(2, docImages.length);
        // The work doc lists the images in the order they were taken, so index 1 is the second
        // shot.
        long id = docImages[1];
        MobileImage image = MobileImage.getMobileImage("" + id);
        assertEquals(second.getPath(), image.getPath());
        assertEquals(32, image.getChecksum().length());

        // the first, not sent yet, is deleted on the device
        photos.findViewById(R.id.selectBtn).performClick();
        ((CheckBox) grid(photos).getChildAt(0).findViewById(R.id.gridCheckBox)).setChecked(true);
        photos.findViewById(R.id.deleteBtn).performClick();
        TestSupport.idle();
        assertEquals("1 photo(s)", subtitle(photos));
        // Only the second shot's id is left on the work doc.
        assertArrayEquals(new long[]{id}, MobileWorkDoc.get(0, 1).getWorkImageIds());
        assertFalse(first.exists());
        // Only the second shot's image is still queued for upload.
        assertEquals(List.of(image), MobileImage.findImagesToUpload());
        // The delete leaves select mode, so the button reads "Select" again.
        assertEquals("Select", ((TextView) photos.findViewById(R.id.selectBtn)).getText().toString());

        // the sync sends the other, then the work doc on the server lists it and serves it
        DataSynchronisationManager.setPhotoSyncMode(DataSynchronisationManager.SYNC_MODE_UNSET); // photoTransmitMode 0
        // An uploaded MobileImage record is dropped on the device, so its absence marks the upload
        // as done; syncUntil forces a refresh on each poll.
        TestSupport.syncUntil(() -> MobileImage.getMobileImage("" + id) == null);
        assertFalse(second.exists());
        // The server's work order now lists the uploaded id.
        assertEquals(List.of(id), ids(onServer("MobileWorkOrder", "WO1001").path("workImageIds")));
        // The server serves the picture at its full width of 64.
        assertEquals(64, ApplicationManager.getInstance().getMobileService().downloadImageHTTP(id, false).getWidth());

        // a tap opens the viewer on it, now loaded from the server
        grid(photos).getChildAt(0).performClick();
        ImageViewerController viewer = TestSupport.next(photos);
        // The viewer is opened with the ids of the work doc's images.
        assertArrayEquals(new long[]{id}, viewer.getIntent().getLongArrayExtra("intentImageIds"));
        assertTrue(TestSupport.screenText(viewer).contains("Image 1 of 1"));
        ImageView view = viewer.findViewById(R.id.photoView);
        // The viewer loads the picture in the background, so the test polls until a bitmap is
        // shown.
        TestSupport.waitFor(() -> shown(view) != null);
        assertEquals(64, shown(view).getWidth());
    }

    @Test
    public void deletingAServerPhotoTakesItOffTheWorkDocEverywhere() throws Exception {
        // WO1002 holds photos 5001 and 5002 of the server; the screen is turned before the delete
        PhotoManagerController photos = Robolectric.buildActivity(PhotoManagerController.class, openPhotos("WO1002").getIntent()).setup().recreate().get();
        assertEquals("2 photo(s)", subtitle(photos));
        ImageView thumb = grid(photos).getChildAt(0).findViewById(R.id.gridImage);
        // The thumbnail loads from the server, and the test waits for it before entering select
        // mode.
        TestSupport.waitFor(() -> shown(thumb) != null);

        photos.findViewById(R.id.selectBtn).performClick();
        CheckBox check = grid(photos).getChildAt(0).findViewById(R.id.gridCheckBox);
        assertTrue(check.isShown());
        // In select mode the boxes show, but Delete stays disabled until one is checked.
        assertFalse(photos.findViewById(R.id.deleteBtn).isEnabled());
        check.setChecked(true);
        ((CheckBox) grid(photos).getChildAt(1).findViewById(R.id.gridCheckBox)).setChecked(true);
        photos.findViewById(R.id.deleteBtn).performClick();
        // Deleting photos the server already holds goes through the server, so the test waits for
        // the grid to empty.
        TestSupport.waitFor(() -> grid(photos).getAdapter().getItemCount() == 0);

        assertEquals("0 photo(s)", subtitle(photos));
        assertEquals("Select", ((TextView) photos.findViewById(R.id.selectBtn)).getText().toString());
        assertEquals(0, MobileWorkDoc.get(0, 2).getWorkImageIds().length);
        assertTrue(ids(onServer("MobileWorkOrder", "WO1002").path("workImageIds")).isEmpty());
        // After the delete the server no longer serves either image.
        assertNull(ApplicationManager.getInstance().getMobileService().downloadImageHTTP(5001, true));
        assertNull(ApplicationManager.getInstance().getMobileService().downloadImageHTTP(5002, true));
    }

    @Test
    public void galleryPictureIsCopiedToTheAssetsPhotosUnlessUnreadable() throws Exception {
        // In offline mode the copied picture stays queued on the device, where the checks below
        // can find it.
        DataSynchronisationManager.setPhotoSyncMode(DataSynchronisationManager.SYNC_MODE_OFFLINE); // kept on the device
        TestSupport.loginAndSync("field", "field123");
        // as the asset's options screen opens its photos
        Intent open = new Intent().putExtra("imageType", "assetImage").putExtra("imageOwnerID", 301L);
        PhotoManagerController photos = Robolectric.buildActivity(PhotoManagerController.class, open).setup().get();
        TestSupport.idle();
        // The asset may already hold photos from the download, so the checks below count from this
        // value.
        int before = MobileAsset.get(301).getImageCount();

        // an item of a gallery app that cannot be read is dropped; a readable picture is copied
        Uri unreadable = Uri.parse("content://gallery.example/7");
        // A stream that throws on its first read stands for a gallery item that is listed but
        // cannot be read.
        shadowOf(photos.getContentResolver()).registerInputStreamSupplier(unreadable, () -> new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("gone");
            }
        });
        Intent chooser = add(photos, 1);
        // The gallery option wraps a GET_CONTENT request for images in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(unreadable));
        // a picture whose file is gone cannot be copied and is dropped too
        chooser = add(photos, 1);
        // This file never exists in the cache folder.
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photos.getCacheDir(), "gone.jpg"))));
        File picked = new File(photos.getCacheDir(), "holiday.jpg");
        writeJpeg(picked, 40, 30);
        chooser = add(photos, 1);
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The trailing space keeps, for example, a count of 3 from matching "30 photo(s)".
        TestSupport.waitFor(() -> subtitle(photos).startsWith((before + 1) + " "));
        // The pause and the extra idle give any late result of the two bad picks time to land, so
        // an image added by mistake would show in the count below.
        Thread.sleep(500);
        TestSupport.idle();

        MobileAsset asset = MobileAsset.get(301);
        assertEquals(before + 1, asset.getImageCount());
        // The newest image's id is the last entry of the asset's array.
        long id = asset.getWorkImageIds()[asset.getWorkImageIds().length - 1];
        assertEquals(List.of(MobileImage.getMobileImage("" + id)), MobileImage.findImagesToUpload());
        // The picked file is copied, not moved, and the copy has the same length.
        assertTrue(picked.exists());
        assertEquals(picked.length(), new File(MobileImage.getMobileImage("" + id).getPath()).length());
    }

    @Test
    public void resourcePhotosThatCannotBeLoadedShowNone() throws Exception {
        TestSupport.loginAndSync("field", "field123");
        // a resource the server does not know: its load fails
        Intent open = new Intent().putExtra("imageType", "resourceBiometricImage").putExtra("imageOwnerID", 987654L);
        PhotoManagerController photos = Robolectric.buildActivity(PhotoManagerController.class, open).setup().get();
        // The owner's failed load must still leave the screen showing a count of 0.
        TestSupport.waitFor(() -> "0 photo(s)".equals(subtitle(photos)));
    }
}
