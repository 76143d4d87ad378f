/*
 * Shows the controller's signatures as thumbnails. The lists come in through the constructor and
 * are replaced by the setters, which refresh the grid. onBindViewHolder loads each cell through
 * ImageViewerController.loadInto, keeps each checkbox in the controller's checkBoxes, restores its
 * state from selectedImageIDs, and forwards checks and taps with the holder's current position.
 */
package net.telvelin.forcelink.mobile.component.image.signaturemanager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.ImageViewerController;

/**
 * The signature grid of SignatureManagerController. It holds the controller's own imageIds / imagePaths
 * lists (not copies), so a removal here is seen there.
 */
public class SignaturesRecyclerAdapter extends RecyclerView.Adapter<SignaturesRecyclerAdapter.ViewHolder> {

    private static final String TAG = "SignaturesRecyclerAdapter";

    private final SignatureManagerController controller;
    /**
     * Parallel to imageIds, and it may be shorter.
     */
    private ArrayList<String> imagePaths;
    private ArrayList<Long> imageIds;

    public SignaturesRecyclerAdapter(SignatureManagerController controller, ArrayList<Long> imageIds, ArrayList<String> imagePaths) {
        this.controller = controller;
        // The controller's lists are kept as they are, so changes on either side are shared.
        this.imageIds = imageIds;
        this.imagePaths = imagePaths;
    }

    // The controller's addImage does not notify, so the setters do.
    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
        notifyDataSetChanged();
    }

    public void setImageIds(ArrayList<Long> imageIds) {
        this.imageIds = imageIds;
        notifyDataSetChanged();
    }

    /** Takes the image and its path out of the shared lists. */
    public void removeImage(long imageId) {
        // The id is boxed to a Long for the search. remove(i) then removes by index, not by value.
        int i = imageIds.indexOf(imageId);
        if (i < 0) return;
        imageIds.remove(i);
        // A path is removed only when one exists at that index.
        if (i < imagePaths.size()) imagePaths.remove(i);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.imagegridcell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        long id = imageIds.get(position);
        // When there is no path for this position, the thumbnail is loaded by id from the server.
        ImageViewerController.loadInto(holder.image, position < imagePaths.size() ? imagePaths.get(position) : null, id, true);
        // Each checkbox is added once. A recycled holder brings back a checkbox that is already in
        // the list.
        if (!controller.checkBoxes.contains(holder.checkbox)) controller.checkBoxes.add(holder.checkbox);
        // The listener is cleared first, so restoring the checked state does not report a change
        // for the previous binding.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(controller.selectedImageIDs.contains(id));
        holder.checkbox.setVisibility(controller.enableSelect ? View.VISIBLE : View.GONE);
        // The position is read when the event fires, so it stays right after removals. It can be
        // NO_POSITION while the holder is detached.
        holder.checkbox.setOnCheckedChangeListener((b, checked) -> controller.onCheckedChanged(holder, holder.getAdapterPosition()));
        holder.itemView.setOnClickListener(v -> controller.onImageClicked(holder, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // Because the constructor may receive a null ids list, null counts as empty.
        return imageIds == null ? 0 : imageIds.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final CheckBox checkbox;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gridImage);
            checkbox = itemView.findViewById(R.id.gridCheckBox);
        }
    }
}
