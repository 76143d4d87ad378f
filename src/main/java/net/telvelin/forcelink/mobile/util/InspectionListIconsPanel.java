/*
 * Lays out, in a row, a photos button and its count, then a notes button and a signature button
 * for one inspection item, all hidden at first. The owner sets each button's click listener,
 * switches buttons on or off with the enable and disable methods, and marks notes or a signature
 * as present with notesIsSet and signatureIsSet, which tint that button in the primary colour.
 */
package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.telvelin.forcelink.mobile.R;

// The photos (with count), notes and signature buttons of an inspection item. Each shows once
// enabled; disabling leaves it shown but inactive. A set note or signature is tinted.
public class InspectionListIconsPanel extends LinearLayout {

    private final ImageButton photos;
    private final TextView photosCount;
    private final ImageButton notes;
    private final ImageButton signatures;

    public InspectionListIconsPanel(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // Each icon is added to the layout when it is created, so this order is the on-screen
        // order: photos, count, notes, signature.
        photos = icon(R.drawable.captureimage, Labels.get("ADD_PHOTO"));
        photosCount = new TextView(context);
        photosCount.setVisibility(GONE);
        addView(photosCount);
        notes = icon(R.drawable.addworknote, Labels.get("InspectionListItem.notes"));
        signatures = icon(R.drawable.ic_icon_signature, Labels.get("ADD_SIGNATURE"));
    }

    private ImageButton icon(int drawable, String description) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(drawable);
        button.setContentDescription(description);
        button.setVisibility(GONE);
        addView(button);
        return button;
    }

    public void setPhotosPanelOnClickListener(View.OnClickListener listener) {
        photos.setOnClickListener(listener);
    }

    public void setNotesPanelOnClickListener(View.OnClickListener listener) {
        notes.setOnClickListener(listener);
    }

    public void setSignaturePanelOnClickListener(View.OnClickListener listener) {
        signatures.setOnClickListener(listener);
    }

    public void setPhotosCount(int count) {
        // The count text is updated even while it is hidden.
        photosCount.setText(String.valueOf(count));
    }

    public void enablePhotos() {
        enable(photos, true);
        // The count appears only with the photos button; disablePhotos leaves both shown.
        photosCount.setVisibility(VISIBLE);
    }

    public void disablePhotos() {
        enable(photos, false);
    }

    public void enableNotes() {
        enable(notes, true);
    }

    public void disableNotes() {
        enable(notes, false);
    }

    public void enableSignatures() {
        enable(signatures, true);
    }

    public void disableSignatures() {
        enable(signatures, false);
    }

    private static void enable(ImageButton button, boolean enabled) {
        // Disabling never hides a button: one never enabled stays hidden, while one enabled before
        // stays visible but takes no clicks.
        if (enabled) button.setVisibility(VISIBLE);
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 40% opacity.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    public void notesIsSet(boolean set) {
        tint(notes, set);
    }

    public void signatureIsSet(boolean set) {
        tint(signatures, set);
    }

    private void tint(ImageButton button, boolean set) {
        // Tint does not depend on the enabled state, so a disabled button can still show as set.
        if (set) button.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color));
        else button.clearColorFilter();
    }
}
