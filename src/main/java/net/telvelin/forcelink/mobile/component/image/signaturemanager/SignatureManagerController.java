/*
 * Activity that shows the signature images of one work doc or inspection list item in a
 * three-column grid and lets the user add or delete them. initialize reads imageType and the owner
 * ID from the launching intent and loads that owner; populateItems then fills two parallel lists,
 * imageIds and imagePaths, whose positions match the adapter's. New signatures come back from
 * SignoffController through onActivityResult. Deletions remove the local file and MobileImage
 * record, or fall back to DeleteImageTask, and a shared callback writes the remaining IDs back to
 * the owner. Select mode collects IDs from the adapter's onCheckedChanged calls and enables the
 * delete button while any are chosen.
 */
package net.telvelin.forcelink.mobile.component.image.signaturemanager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.DeleteImageTask;
import net.telvelin.forcelink.mobile.component.image.ImageViewerController;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;

import org.apache.commons.lang3.ArrayUtils;

public class SignatureManagerController extends AbstractController {

  private static final String TAG = "PhotoManagerController";

  MaterialButton addButton;

  MaterialButton selectButton;

  MaterialButton deleteButton;

  RecyclerView recyclerView;

  SignaturesRecyclerAdapter signaturesRecyclerAdapter;

  private ApplicationManager applicationManager;

  private String imageType;

  private long imageOwnerId;

  private MobileWorkDoc workDoc;

  private MobileInspectionListItem inspectionItem;

  /**
   * Parallel to imagePaths: index i in both lists describes the same signature, and the adapter
   * receives both lists.
   */
  ArrayList<Long> imageIds = new ArrayList<>();

  ArrayList<String> imagePaths = new ArrayList<>();

  /**
   * Boxed IDs of the ticked signatures; onCheckedChanged removes by object, not by index.
   */
  ArrayList<Long> selectedImageIDs = new ArrayList<>();

  ArrayList<CheckBox> checkBoxes = new ArrayList<>();

  boolean enableSelect = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    applicationManager = ApplicationManager.getInstance();
    // The adapter is built here, before initialize runs, so it is handed the empty lists that
    // populateItems fills afterwards.
    signaturesRecyclerAdapter = new SignaturesRecyclerAdapter(this, imageIds, imagePaths);

    blueBlockTitle = findViewById(R.id.header_title);
    blueBlockSubtitle = findViewById(R.id.header_desc);

    addButton = findViewById(R.id.addButton);
    addButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_icon_signature));

    addButton.setOnClickListener(view -> openSignatureIntent());

    selectButton = findViewById(R.id.selectBtn);

    selectButton.setOnClickListener(view -> toggleSelect());

    deleteButton = findViewById(R.id.deleteBtn);

    deleteButton.setOnClickListener(view -> deleteSelectedImages());

    recyclerView = findViewById(R.id.imageGrid);
    // Three signatures per row.
    recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

    // Items are added and removed while the screen is open, so the grid's size is not declared
    // fixed.
    recyclerView.setHasFixedSize(false);

    // Must come after the findViewById calls: initialize sets the header text, and populateItems
    // uses deleteButton and recyclerView.
    initialize(savedInstanceState);
  }

  private void deleteSelectedImages() {
    if (!selectedImageIDs.isEmpty()) {
      // A copy: a deletion clears the selection. Each ID is turned back into its position, which
      // deleteImage uses to read both parallel lists.
      for (Long id : new ArrayList<>(selectedImageIDs)) {
        deleteImage(imageIds.indexOf(id));
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    logScreenViewEvent();
  }

  /**
   * Opens SignoffController for the current image owner and waits for its result
   */
  private void openSignatureIntent() {
    try {
      Intent intent = new Intent(this, SignoffController.class);

      // imageType picks the extras SignoffController receives; a value other than these two starts
      // nothing.
      if (imageType.equalsIgnoreCase("inspectionItemImage")) {
        intent.putExtra("startedForResult", true);
        intent.putExtra("InspectionListItemId", imageOwnerId);
        startActivityForResult(intent, 1336);
      } else if (imageType.equalsIgnoreCase("workDocImage")) {
        intent.putExtra("workDocId", workDoc.getId());
        intent.putExtra("docTypeId", workDoc.getDocType());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // requestCode is not checked, so a result from either launch in openSignatureIntent that is OK
    // and carries a nonzero imageID is appended.
    if (resultCode != RESULT_OK)
      return;

    @SuppressWarnings("ConstantConditions")
    long imageResultID = data.getLongExtra("imageID", 0);

    if (imageResultID == 0)
      return;

    // The new ID is only added to the lists and the adapter here; the owner's stored signature IDs
    // are not rewritten in this method.
    addImage(imageResultID, applicationManager.getImageUrl(imageResultID, true));
    updateSubtitle();
  }

  private void updateSubtitle() {
    // The count comes from imageIds, so it reflects what is shown, not the owner's stored count.
    blueBlockSubtitle.setText(getLabel("subtitle", new String[]{String.valueOf(imageIds.size())}));
    blueBlockSubtitle.invalidate();
  }

  /**
   * @param savedInstanceState not used.
   */
  @Override
  public void initialize(Bundle savedInstanceState) {

    imageType = getIntent().getStringExtra("imageType");
    int imageDocType = getIntent().getIntExtra("imageDocType", 0);
    // The default of 0 makes MobileWorkDoc.get or MobileInspectionListItem.get look up ID 0.
    imageOwnerId = getIntent().getLongExtra("imageOwnerID", 0); //ID of the work doc or inspection item owning the images

    int numOfSignatures = 0;

    switch (imageType) {
      case "workDocImage": {
        workDoc = MobileWorkDoc.get(imageDocType, imageOwnerId);
        numOfSignatures = workDoc.getSignatureCount();
        break;
      }
      case "inspectionItemImage":
        inspectionItem = MobileInspectionListItem.get(imageOwnerId);
        numOfSignatures = inspectionItem.getSignatureCount();
        break;
    }

    blueBlockTitle.setText(getLabel("title"));
    // This uses the owner's stored count, but populateItems ends with updateSubtitle, which
    // replaces it with the number of nonzero IDs actually loaded.
    blueBlockSubtitle.setText(getLabel("subtitle", new String[]{String.valueOf(numOfSignatures)}));

    populateItems();
  }

  /**
   * i is a position in imageIds and imagePaths. If any step of the local delete throws, the ID goes
   * through DeleteImageTask instead.
   */
  private void deleteImage(int i) {
    // Run once the signature is gone, locally or (through DeleteImageTask) on the server.
    DeleteImageTask.Callback deleted = imageId -> {
            // Shared by both delete paths, so whichever one succeeds leaves the grid, the owner
            // record and the selection state updated the same way.
            signaturesRecyclerAdapter.removeImage(imageId);
            switch (imageType) {
              case "workDocImage":
                // The owner's list is rebuilt from whatever remains in imageIds and then saved
                // with update().
                workDoc.setWorkSignatureIds(ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
                workDoc.update();
                break;
              case "inspectionItemImage":
                inspectionItem.setWorkSignatureIds(ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
                inspectionItem.update();
                break;
            }
            // Leaving select mode also hides and unchecks the checkboxes; the selection is then
            // cleared and delete disabled.
            if (enableSelect) toggleSelect();
            selectedImageIDs.clear();
            deleteButton.setEnabled(!selectedImageIDs.isEmpty());
            // Reached on both paths, although loading() is only shown before DeleteImageTask.
            ready();
            updateSubtitle();
          };
    try {
      new File(imagePaths.get(i)).delete();
      MobileImage.getMobileImage(String.valueOf(imageIds.get(i))).delete();
      // Reached only if neither delete above throws.
      deleted.onImageDeleted(imageIds.get(i));
    } catch (Exception e) {
      reportCrashToCrashlytics(e, "Deleting local Image from SignatureManagerController", this.getClass());

        // Not on the device (already sent): deleted on the server through DeleteImageTask
          loading("Deleting Image(s)");
          // imageIds.get(i) is read here again, so i must still be a valid position when the catch
          // runs.
          new DeleteImageTask(imageIds.get(i), deleted).execute();
      }
  }

  private void toggleSelect(){
    enableSelect = !enableSelect;
    selectButton.setText(enableSelect ? "Cancel" : "Select");

    selectButton.setIcon(ContextCompat.getDrawable(this, enableSelect ? R.drawable.close : R.drawable.inspection_list_filled));
    // Only checkboxes held in checkBoxes are affected; populateItems empties that list on each
    // load.
    for (CheckBox checkBox : checkBoxes) {
      checkBox.setVisibility(enableSelect ? View.VISIBLE : View.GONE);
      checkBox.setChecked(false);
    }
  }

  private void populateItems() {
    imageIds.clear();
    imagePaths.clear();
    // A reload drops any selection, since positions may no longer match.
    selectedImageIDs.clear();
    checkBoxes.clear();
    deleteButton.setEnabled(!selectedImageIDs.isEmpty());

    try {
      switch (imageType) {
        case "workDocImage":
          long[] idArray = workDoc.getWorkSignatureIds();

          for (long id : idArray) {
            // ID 0 is skipped. For example, the IDs {12, 0, 15} show two signatures at positions 0
            // and 1.
            if (id != 0) {
              addImage(id, applicationManager.getImageUrl(id, true));
            }
          }
          break;
        case "inspectionItemImage":
          idArray = inspectionItem.getWorkSignatureIds();

          for (long id : idArray) {
            if (id != 0) {
              addImage(id, applicationManager.getImageUrl(id, true));
            }
          }
          break;
      }

      // If getWorkSignatureIds returns null, the loop throws before this line and the adapter is
      // not attached in that load.
      recyclerView.setAdapter(signaturesRecyclerAdapter);
    } catch (NullPointerException e) {
      reportCrashToCrashlytics(e, "Null ImageIds array for " + imageType + ": " + imageOwnerId, this.getClass());
    }

    recyclerView.invalidate();
    updateSubtitle();
  }

  private void addImage(long imageId, String imagePath) {
    imageIds.add(imageId);
    imagePaths.add(imagePath);
    // Both lists are passed again after every add so the adapter keeps the same positions as this
    // controller.
    signaturesRecyclerAdapter.setImagePaths(imagePaths);
    signaturesRecyclerAdapter.setImageIds(imageIds);
  }

  public void onImageClicked(SignaturesRecyclerAdapter.ViewHolder holder, int position) {

    if (enableSelect) {
      // In select mode a tap flips the checkbox instead of opening the viewer.
      if (holder.checkbox.getVisibility() == View.VISIBLE) {
        holder.checkbox.setChecked(!holder.checkbox.isChecked());
      }
    } else if (!enableSelect) {
      Intent intent = new Intent(this, ImageViewerController.class);
      // The viewer gets every path and ID plus the tapped position.
      intent.putExtra("intentImageUrls", imagePaths);
      intent.putExtra("intentImageIds", ArrayUtils.toPrimitive(imageIds.toArray(new Long[0])));
      intent.putExtra("currentImagePosition", position);
      startActivity(intent);
    }
  }

  public void onCheckedChanged(SignaturesRecyclerAdapter.ViewHolder holder, int position) {
    try {
      if (holder.checkbox.isChecked()) {
        selectedImageIDs.add(imageIds.get(position));
      } else {
        // imageIds.get returns a Long, so remove(Object) is called: it removes that ID, not the
        // entry at that index.
        selectedImageIDs.remove(imageIds.get(position));
      }
    } catch (IndexOutOfBoundsException e) {
      // A position outside imageIds is logged and ignored, and the delete button still reflects
      // the current selection.
      Log.e(TAG, "onCheckedChanged: IndexOutOfBounds", e);
    }

    deleteButton.setEnabled(!selectedImageIDs.isEmpty());
  }
}
