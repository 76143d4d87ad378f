/*
 * Shows a three-column grid of the photos attached to one owner (a work doc, an asset, an
 * inspection item or a resource's biometric images), chosen by the "imageType" intent extra, and
 * lets the user add photos from the camera or gallery and delete a selection of them. onCreate
 * wires the buttons and calls initialize, which loads the owner and has populateItems fill the
 * parallel imageIds and imagePaths lists that the adapter is given. Adding runs in steps: a
 * dispatch method sets imageId and imageFile and starts another activity, onActivityResult fills
 * or shrinks that file, a location permission flow follows, and saveImage checksums, stores and
 * attaches the image. imageId and imageFile must stay set across those steps, so
 * onSaveInstanceState and onRestoreInstanceState carry them. Deleting goes through deleteImage,
 * whose callback writes the remaining ids back to the owner.
 */
package net.telvelin.forcelink.mobile.component.image.photomanager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.DeleteImageTask;
import net.telvelin.forcelink.mobile.component.image.ImageFilePath;
import net.telvelin.forcelink.mobile.component.image.ImageViewerController;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileResource;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.security.MD5;
import net.telvelin.forcelink.mobile.service.impl.CommunicationsException;
import net.telvelin.forcelink.mobile.service.impl.ServerDataException;
import net.telvelin.forcelink.mobile.service.impl.UserAuthenticationException;
import net.telvelin.forcelink.mobile.util.ImageUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The header views, dialogs, snackbars, labels, loading helpers and location helpers called
 * unqualified below come from the AbstractController superclass chain.
 */
public class PhotoManagerController extends AbstractController{

    private static final String TAG = "PhotoManagerController";

    // References to parents
    private MobileWorkDoc workDoc;                      // reference to Wordoc if set
    /**
     * initialize sets only the parent that matches imageType; saveImage and the delete callback
     * test the parents in the order workDoc, asset, inspectionItem, resource, so the first
     * non-null one receives the change.
     */
    private MobileAsset asset;                          // reference to Asset if set
    private MobileInspectionListItem inspectionItem;    // reference to inspection item if set
    /**
     * Filled asynchronously by renderResource, so it stays null until LoadResource finishes.
     */
    private MobileResource resource;					// reference to resource if set

    // Fields
    private ApplicationManager applicationManager;
    /**
     * Destination of the pending capture: created by a dispatch method, written in
     * onActivityResult and read by saveImage.
     */
    private File imageFile;
    /**
     * Holds the FileProvider Uri handed to the camera; after a gallery pick it is replaced by the
     * chosen content Uri.
     */
    private Uri imageUri;
    /**
     * Set from System.currentTimeMillis() when a pick starts, so one value is both the temporary
     * file name and the new image's date stamp and list id, e.g. 1700000000000 gives the file name
     * "1700000000000".
     */
    private long imageId;
    /**
     * Read from the "imageOwnerID" extra, 0 when absent; it is the id used to load the owner and
     * to build a fallback resource in saveImage.
     */
    private long imageOwnerID;
    /**
     * Passed with the owner id to MobileWorkDoc.get.
     */
    private int workDocDocType;
    /**
     * One of "assetImage", "workDocImage", "inspectionItemImage" or "resourceBiometricImage"; the
     * switches in initialize and populateItems branch on it.
     */
    private  String imageType;
    /**
     * Request code handed to performPermissionBasedAction and matched again in
     * onRequestPermissionsResult to route the answer to saveImageAction.
     */
    private final int IMAGE_CAPTURE_LOCATION_REQUEST = 100;
    /**
     * Created in onActivityResult; onRequestPermissionsResult forwards the permission outcome to
     * it.
     */
    private PerformsPermissionBasedAction saveImageAction;

    /**
     * imageIds and imagePaths are parallel: addImage appends to both, so one index names the same
     * image in each and in the adapter.
     */
    ArrayList<Long> imageIds = new ArrayList<>();
    ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Ids of checked tiles, added and removed by onCheckedChanged; the delete button is enabled
     * only while it is non-empty.
     */
    ArrayList<Long> selectedImageIDs = new ArrayList<>();
    /**
     * Cleared by populateItems and walked by toggleSelect to show or hide every tile's checkbox.
     */
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * True while select mode is on; it decides whether a tile tap toggles its checkbox or opens
     * the viewer.
     */
    boolean enableSelect = false;

    MaterialButton selectButton,deleteButton;
    MaterialButton addButton;
    RecyclerView recyclerView;
    PhotosRecyclerAdapter photosRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before initialize runs, because initialize and populateItems write
        // to the header texts, the delete button and the grid.
        super.onCreate(savedInstanceState);
        applicationManager = ApplicationManager.getInstance();
        photosRecyclerAdapter = new PhotosRecyclerAdapter(this);
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        addButton = findViewById(R.id.addButton);
        // The add and delete buttons start the flows for image capture and for deleting the
        // current selection.
        addButton.setOnClickListener(view -> showImageOptionPicker());
        selectButton = findViewById(R.id.selectBtn);
        selectButton.setOnClickListener(view -> {
            toggleSelect();
        });
        deleteButton = findViewById(R.id.deleteBtn);
        deleteButton.setOnClickListener(view -> deleteSelectedImages());
        recyclerView = findViewById(R.id.imageGrid);
        // Three columns; the grid does not assume a fixed size because the list grows and shrinks
        // as images are added and deleted.
        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        recyclerView.setHasFixedSize(false);
        // Runs last so the owner and list are loaded only after every view it touches exists.
        initialize(savedInstanceState);
    }

    private void deleteSelectedImages() {
        // With nothing selected, nothing is deleted.
        if (!selectedImageIDs.isEmpty()) {
            // A copy: a deletion clears the selection.
            for (Long id : new ArrayList<>(selectedImageIDs)) {
                // The position is looked up by id at each step, not kept from selection time, so
                // each deletion uses the list as it stands then.
                deleteImage(imageIds.indexOf(id));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logScreenViewEvent();
        // GPS is tested first, so at most one of the two warnings is shown on each resume.
        if(!isGpsOn()){
            Snackbar snack = Snackbar.make(findViewById(R.id.linearLayout), "Image Geo-tagging is disabled.", Snackbar.LENGTH_LONG);
            View.OnClickListener listen = v -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title));
            snack.setAction(getString(R.string.see_why), listen);
            snack.show();
        } else if(!hasForegroundPermission()){
            Snackbar snack = Snackbar.make(findViewById(R.id.linearLayout), "Image Geo-tagging is disabled.", Snackbar.LENGTH_LONG);
            View.OnClickListener listen = v -> showAlert(getString(R.string.location_tracking_denied_message, "Enable Location"), getString(R.string.location_tracking_denied_title));
            snack.setAction(getString(R.string.see_why), listen);
            snack.show();
        }
    }

    //region :::IMAGE CAPTURE

    /**
     * Lets the user take a picture with the camera or choose one from the gallery.
     * The result is saved as a MobileImage and added to the workdoc, asset, inspection item or resource
     * given in the intent.
     */
    private void showImageOptionPicker()
    {
        // Option 0 starts the camera and 1 the gallery; any exception from starting them is
        // printed and dropped, leaving the dialog closed with nothing launched.
        showAlert("Add Photo", new String[]{getString(R.string.use_camera), getString(R.string.choose_from_gallery)}, (dialogInterface, i) ->
        {
            try
            {
                if (i == 0)
                    dispatchTakePictureIntent();
                else if (i == 1)
                    dispatchGetGalleryPictureIntent();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }, Labels.get("Cancel"), (dialog, which) -> dialog.dismiss());
    }

    private void dispatchGetGalleryPictureIntent() throws Exception
    {
        // The temporary file is made before the picker opens, so onActivityResult already has a
        // destination to copy the chosen picture into.
        imageId = System.currentTimeMillis();
        imageFile = applicationManager.createTemporaryPhotoFile(imageId+"");

        // Without a file nothing is launched, so no result arrives.
        if(imageFile == null)
            return;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1111 marks a gallery result in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Image"), 1111);
    }

    private void dispatchTakePictureIntent() throws Exception
    {
        imageId = System.currentTimeMillis();

        imageFile = applicationManager.createTemporaryPhotoFile(imageId+"");

        if(imageFile == null)
            return;

        // An old file of the same name is removed so the camera writes a fresh one; otherwise its
        // parent folders are created so the camera has somewhere to write.
        if(imageFile.exists())
            imageFile.delete();
        else
            imageFile.getParentFile().mkdirs();


        Log.d(TAG, "imageFile(1)="+imageFile);


        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // and nothing is launched.
        imageUri = FileProvider.getUriForFile(this, "net.telvelin.forcelink.mobile.provider", imageFile);

        Log.d(TAG, "imageUri="+imageUri);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // From Lollipop the grant flags on the intent reach the EXTRA_OUTPUT Uri; Jelly Bean needs
        // that Uri in ClipData for the flags to apply; older versions grant it to each package
        // that can handle the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            intent.setClipData(ClipData.newUri(getContentResolver(), "A photo", imageUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else  // Pre-Jelly Bean
        {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

        }

        try
        {
            Log.d(TAG, "imageFile(2)="+imageFile);
            // Request code 1337 marks a camera result in onActivityResult.
            startActivityForResult(intent, 1337);
        }
        catch (ActivityNotFoundException e)
        {
            // With no camera app the activity shows a toast and closes.
            Toast.makeText(this, "Could not find/use camera app", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick saves nothing.
        if(resultCode != Activity.RESULT_OK)
            return;

        if(requestCode == 1111)
        {
            if(data == null || data.getData() == null)
                return;

            try
            {
                imageUri = data.getData();
                // The content Uri is resolved to a file path; when no path can be found the pick
                // is dropped.
                String filePath = ImageFilePath.getPath(this, imageUri);
                if (filePath == null) {
                    return;
                }

                File selectedFile = new File(filePath);
                // The chosen picture is copied into the temporary file, so later steps always read
                // imageFile whatever the source.
                copyFile(selectedFile,imageFile);

            }
            catch (Exception e)
            {
                Log.e("FileSelectorActivity", "File select error", e);
                // Nothing was copied, so there is no picture to save.
                return;
            }

        }
        else if(requestCode == 1337)
        {
            // Reduce the size of the image here
            try
            {
                Log.d(TAG, "imageFile(3)="+imageFile);
                // The camera file is shrunk, turned upright from its own data, and written back
                // over itself.
                Bitmap b = ImageUtils.getResizedBitmap(imageFile);
                Bitmap rotated = ImageUtils.rotateBitmap(b, imageFile);
                ImageUtils.saveBitmapToFile(rotated, imageFile);
            }
            catch (OutOfMemoryError ex)
            {
                // Each fallback drops one step: the first keeps the rotation but skips resizing,
                // the next saves the decoded picture unrotated, and each failure is recorded under
                // its own Reason key.
                FirebaseCrashlytics.getInstance().setCustomKey("Reason", "Image resize");
                FirebaseCrashlytics.getInstance().recordException(ex);
                try
                {
                    Bitmap b = ImageUtils.decodeFile(imageFile);
                    Bitmap rotated = ImageUtils.rotateBitmap(b, imageFile);
                    ImageUtils.saveBitmapToFile(rotated, imageFile);
                }
                catch (OutOfMemoryError ex2)
                {
                    FirebaseCrashlytics.getInstance().setCustomKey("Reason", "Image rotation");
                    FirebaseCrashlytics.getInstance().recordException(ex2);
                    try
                    {
                        Bitmap b = ImageUtils.decodeFile(imageFile);
                        ImageUtils.saveBitmapToFile(b, imageFile);
                    }
                    catch (OutOfMemoryError ex3)
                    {
                        FirebaseCrashlytics.getInstance().setCustomKey("Reason", "Saving Image");
                        FirebaseCrashlytics.getInstance().recordException(ex3);
                        showAlert("Image was not saved, because your device's memory is too low." , "Out Of Memory Error");
                    }
                }

                showAlert("Image was not saved, because your device's memory is too low.", "Out Of Memory Error" );
                errorAlert = "Image was not saved, because your device's memory is too low.";
            }

        }
        else
        {
            // Results for other request codes are ignored.
            return;
        }


        // The first action runs once location permission is held and tags the image with the last
        // known location; the second runs on denial and saves the image untagged.
        saveImageAction = performPermissionBasedAction(() -> {
            snackbar("Geo-tagging and saving image.");
            getLocationProviderClient().getLastLocation()
                    .addOnCompleteListener(task -> {
                        Location location = task.getResult();
                        // The last known location can be null when the device has none cached;
                        // then the image is saved with an empty-provider Location and the user is
                        // told tagging failed.
                        if (task.isSuccessful() && location != null) {
                            saveImage(location);
                        } else {
                            saveImage(new Location(""));
                            Snackbar snack = Snackbar.make(findViewById(R.id.linearLayout), "Could not geo-tag image.", Snackbar.LENGTH_LONG);
                            View.OnClickListener listen = v -> snack.dismiss();
                            snack.setAction(getString(R.string.dismiss), listen);
                            snack.show();
                        }

                    });
                },
                () -> {
                    ready();
                    saveImage(new Location(""));
                    Snackbar snack = Snackbar.make(findViewById(R.id.linearLayout), "Could not geo-tag image.", Snackbar.LENGTH_LONG);

                    View.OnClickListener listen = v -> showAlert(getString(R.string.location_tracking_denied_message, "Enable Location"), getString(R.string.location_permission_denied));
                    snack.setAction(getString(R.string.see_why), listen);
                    snack.show();

                }, Manifest.permission.ACCESS_FINE_LOCATION,
                IMAGE_CAPTURE_LOCATION_REQUEST,
                getString(R.string.image_location_not_captured),
                getString(R.string.location_permission_required)
        );

        // With GPS off the permission flow is skipped and the image is saved untagged at once.
        if(isGpsOn()){
            saveImageAction.run();
        }else{
            ready();
            saveImage(new Location(""));
            Snackbar snack = Snackbar.make(findViewById(R.id.linearLayout), "Image geo-tagging is disabled.", Snackbar.LENGTH_LONG);

            View.OnClickListener listen = v -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title));
            snack.setAction(getString(R.string.see_why), listen);
            snack.show();
        }
    }

    private void saveImage(Location location) {
        try {
            FileInputStream inStream = new FileInputStream(imageFile.getPath());
            // The file is read in 1 KB chunks into the MD5 digest; a 2500-byte file takes reads of
            // 1024, 1024 and 452 bytes, then the loop stops when read returns -1.
            byte[] indata = new byte[1024];

            int datasize;

            MD5 md5 = new MD5();

            while ((datasize=inStream.read(indata)) > 0)
                md5.Update(indata,0,datasize);

            inStream.close();

            Log.d(TAG, "onActivityResult:imageId="+imageId);
            MobileImage img = MobileImage.getInstance(location);
            img.setPath(imageFile.getPath());
            img.setDateStamp(imageId);
            // The checksum is stored as the hex form of the digest.
            img.setChecksum(MD5.asHex(md5.Final()));

            String imagePath = ImageFilePath.getPath(PhotoManagerController.this, Uri.fromFile(imageFile));

            // The image joins the grid and the list before the record is inserted, so the count
            // shown includes it.
            addImage(imageId, imagePath);
            img.insert();

            // Assigns images to workdoc, asset, inspection item or resource
            if(workDoc != null){
                workDoc.addImage(img);
                workDoc.update();
            }else if(asset != null){
                asset.addImage(img);
                asset.update();
            }else if(inspectionItem != null){
                inspectionItem.addImage(img);
                inspectionItem.update();
                Log.d(TAG, "onActivityResult:inspectionItem.getWorkImageIds()="+Arrays.toString(inspectionItem.getWorkImageIds()));
                Log.d(TAG, "onActivityResult:inspectionItem="+inspectionItem);
            }
            else if(imageType.equals("resourceBiometricImage"))
            {
                if(resource == null)
                {
                    resource = new MobileResource();
                    resource.setId(imageOwnerID);
                }
                resource.addImage(img);
                resource.update();
                Log.d(TAG, "onActivityResult:resource.getBiometricImageIds()="+resource.getBiometricImageIds());
                Log.d(TAG, "onActivityResult:resource="+resource);
            }

            updateSubtitle();
        } catch (IOException e) {
            // When the file cannot be read the image is not added or stored.
            e.printStackTrace();
        }
    }

    private void updateSubtitle() {
        // The count fills the "subtitle" label, e.g. five images give the value "5".
        blueBlockSubtitle.setText(getLabel("subtitle",new String[]{String.valueOf(imageIds.size())}));
    }

    /**
     * Static and holding the activity only weakly, so a pending load does not keep it alive.
     */
    static class LoadResource extends AsyncTask<Void, Void, MobileResource>
    {
        Long resourceId = null;
        WeakReference<PhotoManagerController> controller;

        public LoadResource(PhotoManagerController controller, Long resourceId)
        {
            this.controller = new WeakReference<>(controller);
            this.resourceId = resourceId;
        }

        @Override
        protected MobileResource doInBackground(Void... voids)
        {
            try
            {
                // Any of the three service errors is printed and the task returns null.
                return controller.get().applicationManager.getMobileService().getResource(resourceId);
            }
            catch (CommunicationsException e)
            {
                e.printStackTrace();
            }
            catch (UserAuthenticationException e)
            {
                e.printStackTrace();
            }
            catch (ServerDataException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileResource output)
        {
            // The result, possibly null, goes back to the activity on the main thread.
            controller.get().renderResource(output);
        }
    }
    //endregion

    //region :::IMAGE COPY

    public static void copyFile(File sourceFile, File destinationFile) throws IOException
    {
        // The destination is created if missing; opening the output stream then truncates it, so
        // old content is replaced.
        if(!destinationFile.exists())
            destinationFile.createNewFile();

        FileChannel source = null;
        FileChannel destination = null;

        try
        {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destinationFile).getChannel();
            // The whole source is copied from position 0, and the finally block closes whichever
            // channels were opened even if the copy throws.
            destination.transferFrom(source, 0, source.size());
        }
        finally
        {
            if(source != null)
            {
                source.close();
            }
            if(destination != null)
            {
                destination.close();
            }
        }
    }

    //endregion

    //region :::LIFECYCLE

    @Override
    public void initialize(Bundle savedInstanceState)
    {
        imageType = getIntent().getStringExtra("imageType");
        workDocDocType = getIntent().getIntExtra("imageDocType", 0);
        // Missing extras default to a 0 id and doc type.
        imageOwnerID = getIntent().getLongExtra("imageOwnerID", 0);

        int imageCount = 0;
        // Each case loads its owner and count from local storage; an unmatched imageType leaves
        // every parent null and the count at 0.
        switch (imageType)
        {
            case "assetImage":
            {
                // Retrieve current asset object based on imageOwnerID
                asset = MobileAsset.get(imageOwnerID);
                imageCount = asset.getImageCount();

                break;
            }
            case "workDocImage":
            {
                // Retrieve current work doc object based on imageOwnerID
                workDoc = MobileWorkDoc.get(workDocDocType, imageOwnerID);
                imageCount = workDoc.getImageCount();

                break;
            }
            case "inspectionItemImage":
            {
                // Retrieve current inspection item object based on imageOwnerID
                inspectionItem = MobileInspectionListItem.get(imageOwnerID);
                imageCount = inspectionItem.getImageCount();
                break;
            }
            case "resourceBiometricImage":
            {
                // Load the resource in the background; renderResource completes the setup
                (new LoadResource(this, imageOwnerID)).execute();
                // Returns early: the header and grid are filled later by renderResource when the
                // load finishes.
                return;
            }
        }

        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle",new String[]{String.valueOf(imageCount)}));
        populateItems();

    }

    public void renderResource(MobileResource resource)
    {
        this.resource = resource;

        // X images
        int imageCount = resource == null || resource.getBiometricImageIds() == null ? 0 : resource.getBiometricImageIds().size();
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle",new String[]{String.valueOf(imageCount)}));
        // With a null resource, populateItems throws on its loop and logs it, so the grid gets no
        // adapter.
        populateItems();
    }



    /**
     * viewPosition indexes both imagePaths and imageIds. The local file and its MobileImage record
     * are deleted first (an image not sent yet). If that throws, the image goes to DeleteImageTask
     * instead (an image on the server only). Either way the callback removes the image from the adapter, writes the remaining imageIds back to whichever
     * owner is set, leaves select mode and clears the selection.
     */
    private void deleteImage(int viewPosition) {
            // Run once the image is gone, locally or (through DeleteImageTask) on the server.
            DeleteImageTask.Callback deleted = imageId -> {
                        photosRecyclerAdapter.removeImage(imageId);
                        if(workDoc != null){
                            // The owner's id array is rebuilt from the current imageIds, converted
                            // from Long to long.
                            workDoc.setWorkImageIds(ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
                            workDoc.update();
                        }else if(asset != null){
                            asset.setWorkImageIds(ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
                            asset.update();
                        }else if(inspectionItem != null){
                            inspectionItem.setWorkImageIds(ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
                            inspectionItem.update();
                        }
                        else if(resource != null)
                        {
                            // The resource takes the list itself, not a copy.
                            resource.setBiometricImageIds(imageIds);
                            resource.update();
                        }

                        // Select mode is left only if it is on, since toggleSelect flips it.
                        if (enableSelect) toggleSelect();
                        selectedImageIDs.clear();
                        deleteButton.setEnabled(!selectedImageIDs.isEmpty());
                        ready();
                        updateSubtitle();
                    };
            try {
                new File(imagePaths.get(viewPosition)).delete();
                // The record is looked up by the id's decimal form and deleted with the file.
                MobileImage.getMobileImage(String.valueOf(imageIds.get(viewPosition))).delete();
                deleted.onImageDeleted(imageIds.get(viewPosition));
            } catch (Exception e) {
                    loading("Deleting Image(s)");
                    // The task calls the same callback with the id once the server delete is done.
                    new DeleteImageTask(imageIds.get(viewPosition), deleted).execute();
            }

    }

    private void toggleSelect() {
        enableSelect = !enableSelect;
        // Select mode swaps the button's text and icon between "Cancel" and "Select".
        selectButton.setText(enableSelect ? "Cancel" : "Select");
        selectButton.setIcon(ContextCompat.getDrawable(this, enableSelect? R.drawable.close: R.drawable.inspection_list_filled));
        for (CheckBox cb : checkBoxes) {
            cb.setVisibility(enableSelect? View.VISIBLE: View.GONE);
            // Every checkbox is unchecked whichever way the mode flips, so returning to select
            // mode starts empty.
            cb.setChecked(false);
        }
    }

    private void populateItems() {

        // The lists and selection are emptied first, so a repeat call does not double the grid.
        imageIds.clear();
        imagePaths.clear();
        selectedImageIDs.clear();
        checkBoxes.clear();
        // With the selection just cleared, this always disables the delete button.
        deleteButton.setEnabled(!selectedImageIDs.isEmpty());

        try {
            // Populate the images
            switch(imageType) {
                case "assetImage": {
                    for (long image : asset.getWorkImageIds()) {
                        // Zero ids are skipped as empty slots.
                        if (image != 0) {
                            addImage(image,applicationManager.getImageUrl(image,true));
                        }
                    }
                    break;
                }
                case "workDocImage": {
                    for (long image : workDoc.getWorkImageIds()) {
                        if (image != 0) {
                            addImage(image, applicationManager.getImageUrl(image,true));
                        }
                    }
                    break;
                }
                case "inspectionItemImage": {
                    for (long image : inspectionItem.getWorkImageIds()) {
                        if (image != 0) {
                            addImage(image, applicationManager.getImageUrl(image,true));
                        }
                    }
                    break;
                }
                case "resourceBiometricImage": {
                    for (long image : resource.getBiometricImageIds()) {
                        if (image != 0) {
                            addImage(image, applicationManager.getImageUrl(image,true));
                        }
                    }
                    break;
                }

            }
            // The adapter is attached only after the lists are filled.
            recyclerView.setAdapter(photosRecyclerAdapter);

        } catch (NullPointerException e) {
            Log.e(TAG, "populateItems: ", e);
        }
        updateSubtitle();
    }

    private void addImage(long imageId, String imagePath) {
        imageIds.add(imageId);
        imagePaths.add(imagePath);
        // The adapter is given the same list objects each time, then redrawn in full.
        photosRecyclerAdapter.setImagePaths(imagePaths);
        photosRecyclerAdapter.setImageIds(imageIds);
        photosRecyclerAdapter.notifyDataSetChanged();
        updateSubtitle();
    }

    public void onImageClicked(PhotosRecyclerAdapter.ViewHolder holder, int position) {
        // In select mode a tap flips only a visible checkbox; outside it the viewer opens.
        if ( enableSelect && holder.checkbox.getVisibility() == View.VISIBLE) {
            holder.checkbox.setChecked(!holder.checkbox.isChecked());
        } else if (!enableSelect) {
            Intent intent = new Intent(this, ImageViewerController.class);
            // The viewer gets all paths and ids, as a long array, plus the tapped position so it
            // opens on that image.
            intent.putExtra("intentImageUrls", imagePaths);
            intent.putExtra("intentImageIds", ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
            intent.putExtra("currentImagePosition", position);
            startActivity(intent);
        }
    }

    public void onCheckedChanged(PhotosRecyclerAdapter.ViewHolder holder, int position) {
        try  {
            if (holder.checkbox.isChecked()) {
                // Ids are stored, not positions, so the selection survives other tiles moving.
                selectedImageIDs.add(imageIds.get(position));
            } else {
                // imageIds.get returns a Long, so this removes that id by value rather than by
                // index.
                selectedImageIDs.remove(imageIds.get(position));
            }
        } catch(IndexOutOfBoundsException e) {

            // A position past the end of the list is logged and the selection is left unchanged.
            Log.e(TAG, "onCheckedChanged: IndexOutOfBounds", e);
        }
        deleteButton.setEnabled(!selectedImageIDs.isEmpty());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending capture file and imageId are kept so a result that arrives after the
        // activity is recreated writes and saves the same file.
        if(imageFile != null)
            bundle.putString("imageFile", imageFile.getPath());

        bundle.putSerializable("imageIds", imageIds);
        bundle.putSerializable("imagePaths", imagePaths);
        bundle.putSerializable("selectedImageIDs", selectedImageIDs);
        bundle.putBoolean("enableSelect", enableSelect);
        bundle.putString("imageType", imageType);
        // Each parent id is saved only when that parent is set; restore reloads those above 0.
        if(workDoc != null)
            bundle.putLong("workDocId", workDoc.getId());
        if(inspectionItem != null)
            bundle.putLong("inspectionItemId", inspectionItem.getId());
        if(asset != null)
            bundle.putLong("assetId", asset.getId());
        if(resource != null)
            bundle.putLong("resourceId", resource.getId());

        Log.d(TAG, "onSaveInstanceState:imageId="+imageId);
        bundle.putLong("imageId", imageId);
        bundle.putInt("workDocDocType", workDocDocType);
        bundle.putLong("imageOwnerId", imageOwnerID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if(savedInstanceState.getString("imageFile") != null)
        {
            imageFile = new File(savedInstanceState.getString("imageFile"));
            // The Uri is rebuilt from the saved path with the same provider authority.
            imageUri = FileProvider.getUriForFile(this, "net.telvelin.forcelink.mobile.provider", imageFile);
        }
        imageIds = (ArrayList<Long>) savedInstanceState.getSerializable("imageIds");
        imagePaths = (ArrayList<String>) savedInstanceState.getSerializable("imagePaths");
        // The adapter shares the lists, so it is handed the restored ones.
        photosRecyclerAdapter.setImagePaths(imagePaths);
        photosRecyclerAdapter.setImageIds(imageIds);
        selectedImageIDs = (ArrayList<Long>) savedInstanceState.getSerializable("selectedImageIDs");
        enableSelect = savedInstanceState.getBoolean("enableSelect");
        imageType = savedInstanceState.getString("imageType");
        workDocDocType = savedInstanceState.getInt("workDocDocType");
        // A workDocId of 0 is treated as none and nothing is loaded.
        if((savedInstanceState.getLong("workDocId", 0)) > 0)
            workDoc = MobileWorkDoc.get(workDocDocType, savedInstanceState.getLong("workDocId"));
        if((savedInstanceState.getLong("inspectionItemId", 0)) > 0)
            inspectionItem = MobileInspectionListItem.get(savedInstanceState.getLong("inspectionItemId"));
        if((savedInstanceState.getLong("assetId", 0)) > 0)
            asset = MobileAsset.get(savedInstanceState.getLong("assetId"));
        if((savedInstanceState.getLong("resourceId", 0)) > 0)
            (new LoadResource(this, imageOwnerID)).execute();
        imageId = savedInstanceState.getLong("imageId");
        imageOwnerID = savedInstanceState.getLong("imageOwnerId");
        Log.d(TAG, "onRestoreInstanceState:imageId="+imageId);
    }

    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Only the image location request is routed to saveImageAction; other request codes
            // are ignored.
            if(requestCode == IMAGE_CAPTURE_LOCATION_REQUEST) {
                saveImageAction.permissionDenied();
            }
        } else {
            if(requestCode == IMAGE_CAPTURE_LOCATION_REQUEST) {
                saveImageAction.permissionGranted();
            }
        }
    }
}
