/*
 * Builds the home menu: first one entry for each active work doc of every doc type, then fixed
 * entries, with the manager entry only for users who have MANAGER_ROLE. postInit registers custom
 * classes for the host's first label and starts the sync service if it is not already running.
 * Picking a work doc stores it as the application's current doc before its options open; the fixed
 * entries open their screens or log out. It also captures a profile photo and uploads it, keeping
 * the photo path across activity recreation.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.tasks.LogoutTask;
import net.telvelin.forcelink.mobile.util.MenuEnum;

/**
 * The home screen after login: the user's active work docs, then the ways into the rest of the
 * app. It starts the synchronisation service; back from it leaves the app.
 */
public class MainMenuController extends AbstractMenuListController {

    private static final String TAG = "MainMenuController";

    /** Role of the users who may open the manager's work view. */
    public static final long MANAGER_ROLE = 200L;

    /**
     * The first argument is each entry's index, from 0 to 5; the second is its label key; the
     * third is its icon.
     */
    private static final MenuEnum
            workMap = new MenuEnum(0, "workMap", R.drawable.viewmap),
            assets = new MenuEnum(1, "assets", R.drawable.asset_tree),
            availability = new MenuEnum(2, "availability", R.drawable.defaulttimes),
            managerView = new MenuEnum(3, "managerView", R.drawable.assign_work),
            support = new MenuEnum(4, "support", R.drawable.phone),
            logout = new MenuEnum(5, "logout", R.drawable.close);

    /**
     * Ties the camera's result in onActivityResult to the capture started in updateProfilePhoto.
     */
    private static final int PROFILE_PHOTO_REQUEST = 1338;
    /**
     * The file the camera writes to; it is saved in onSaveInstanceState so the result can still be
     * read if the activity is recreated during capture.
     */
    private File profilePhoto;

    @Override
    public void initialize(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("profilePhoto") != null) {
            profilePhoto = new File(savedInstanceState.getString("profilePhoto"));
        }
        MobileUser user = MobileUser.getCurrentUser();
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle", new String[]{user.getUsername(), user.getSubscriber()}));
        if (findViewById(R.id.subscriber_logo) != null) showSubscriberLogo(this);

        // Walks every doc type index that modelClassName defines, so each type's active docs
        // appear before the fixed entries.
        for (int docType = 0; docType < MobileWorkDoc.modelClassName.length; docType++) {
            for (MobileWorkDoc doc : MobileWorkDoc.getActiveWorkDocs(docType)) {
                addDynamicMenu(doc, doc.getListText(), R.drawable.viewactivewos);
            }
        }
        addMenu(workMap);
        addMenu(assets);
        addMenu(availability);
        if (user.hasRole(MANAGER_ROLE)) addMenu(managerView);
        addMenu(support);
        addMenu(logout);
    }

    @Override
    public void postInit() {
        String host = MobileUser.getCurrentUser().getHost();
        // Passes the host up to its first dot, for example "tenant.example.com" gives "tenant"; a
        // host without a dot is passed whole.
        applicationManager.registerCustomClasses(host.contains(".") ? host.substring(0, host.indexOf('.')) : host);
        // Checks first so that returning to this screen does not start a second sync service.
        if (!DataSynchronisationManager.isRunning(this)) {
            applicationManager.startDataSyncService();
        }
    }

    @Override
    public void onSubmit(Menu menu) {
        if (menu.getObject() instanceof MobileWorkDoc) {
            MobileWorkDoc doc = (MobileWorkDoc) menu.getObject();
            // Other screens read currentDocType and currentWorkDocId from the application manager,
            // so they are set before the options open.
            applicationManager.currentDocType = doc.getDocType();
            applicationManager.currentWorkDocId = doc.getId();
            Intent intent = new Intent(this, WorkDocOptionsController.class);
            intent.putExtra("docTypeId", doc.getDocType());
            intent.putExtra("workDocId", doc.getId());
            startActivity(intent);
            return;
        }
        MenuEnum selected = menu.getMenuEnum();
        if (workMap.equals(selected)) {
            startController(WorkDocMapController.class);
        } else if (assets.equals(selected)) {
            startController(AssetSubMenuController.class);
        } else if (availability.equals(selected)) {
            Intent intent = new Intent(this, AvailabilityController.class);
            // false opens the availability screen without jumping to its default times.
            intent.putExtra(AvailabilityController.INTENT_GO_TO_DEFAULT_TIMES, false);
            startActivity(intent);
        } else if (managerView.equals(selected)) {
            startController(ManagerWorkViewController.class);
        } else if (support.equals(selected)) {
            startController(SupportFormController.class);
        } else if (logout.equals(selected)) {
            // Logs out in the background; false is passed to LogoutTask as its second argument.
            new LogoutTask(this, false).execute();
        }
    }

    /** Rebuilds the menu in place, so the screen stays up (an alert may follow the refresh). */
    @Override
    public void refresh(Refreshable.RefreshType refreshType) {
        // Clearing first prevents duplicates, because initialize adds every entry again; null
        // means no saved photo path is read.
        listObjects.clear();
        initialize(null);
        notifyDataSetChanged();
    }

    /** Takes the user's profile photo with the camera; onActivityResult sends it to the server. */
    void updateProfilePhoto() {
        // A new, time-stamped file for each capture, so an earlier photo is not reused.
        profilePhoto = applicationManager.createTemporaryPhotoFile("profile" + System.currentTimeMillis());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app gets a content Uri from FileProvider under this authority instead of the
        // raw file path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "net.telvelin.forcelink.mobile.provider", profilePhoto));
        // Lets the camera app write to that Uri and read it back.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, PROFILE_PHOTO_REQUEST);
        } catch (ActivityNotFoundException e) {
            // Shown when no activity on the device handles the capture intent.
            showAlert("Could not find/use camera app");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early for other requests, cancelled captures, or a file that is missing or
        // empty, for example when the camera wrote nothing.
        if (requestCode != PROFILE_PHOTO_REQUEST || resultCode != RESULT_OK || profilePhoto == null || profilePhoto.length() == 0) return;
        loading("Saving your profile photo");
        MobileUser user = MobileUser.getCurrentUser();
        // The upload reports through a callback, and its UI work is sent to the main thread.
        applicationManager.getMobileService().setProfilePicture(this, user.getResourceId(), profilePhoto, (e, result) -> runOnUiThread(() -> {
            ready();
            // Success needs no exception, a result, and a "success" field that is true; only then
            // is a returned imageId stored on the user.
            if (e == null && result != null && result.has("success") && result.get("success").getAsBoolean()) {
                if (result.has("imageId")) user.setProfileImageId(result.get("imageId").getAsLong());
                snackbar("Profile photo saved.");
            } else {
                // The reason is the exception's simple class name, else the server's "message",
                // else empty.
                String why = e != null ? e.getClass().getSimpleName() : result != null && result.has("message") ? result.get("message").getAsString() : "";
                // The first button calls updateProfilePhoto again, which takes a new photo; the
                // second only closes the alert.
                showAlert("Your profile photo was not saved. " + why, "Profile photo", (dialog, which) -> updateProfilePhoto(), (dialog, which) -> dialog.dismiss());
            }
        }));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (profilePhoto != null) outState.putString("profilePhoto", profilePhoto.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity and those below it in the task, so back leaves the app instead of
        // going to the login screen.
        finishAffinity();
    }
}
