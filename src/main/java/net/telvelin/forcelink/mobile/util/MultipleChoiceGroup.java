/*
 * Keeps the entries in a list parallel to the CheckBox children that follow the label, so entry i
 * is view child i + 1. The ticked state lives only in the boxes. Each box's click reports its
 * entry and index to whichever listener is set at click time.
 */
package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

// A labelled list of tick boxes, one per entry (shown by toString()). Its text is the ticked
// entries joined with ", ".
public class MultipleChoiceGroup<T> extends Item {

    private final List<T> items = new ArrayList<>();
    private ItemStateListener<T> itemStateListener;

    public MultipleChoiceGroup(Context context, String label) {
        super(context, label);
    }

    public void append(final T item) {
        // Taken before the add, so it is the new entry's position in items and the box's position
        // after the label.
        final int index = items.size();
        items.add(item);
        android.widget.CheckBox box = new android.widget.CheckBox(getContext());
        box.setText(String.valueOf(item));
        // Reads the field when clicked, so a listener set after append still hears the clicks.
        box.setOnClickListener(v -> {
            if (itemStateListener != null) itemStateListener.itemStateChanged(item, index);
        });
        addView(box);
    }

    public int size() {
        return items.size();
    }

    public String getString(int index) {
        return String.valueOf(items.get(index));
    }

    /**
     * An index past the last entry gives null from getChildAt, and the caller then fails on it.
     */
    private CompoundButton box(int index) {
        return (CompoundButton) getChildAt(index + 1); // child 0 is the label
    }

    public void setSelected(int index, boolean selected) {
        box(index).setChecked(selected);
    }

    // Ticks the entries whose text is one of values.
    public void setSelected(String[] values) {
        // Only ticks, never unticks. Values are trimmed but entry texts are not. Example: entries
        // A, B, C and values {"A", " C"} tick indexes 0 and 2.
        for (String value : values) {
            for (int i = 0; i < items.size(); i++) {
                if (getString(i).equals(value.trim())) setSelected(i, true);
            }
        }
    }

    /**
     * Example: A and C ticked gives "A, C", and nothing ticked gives "". Splitting that on ","
     * gives back values that setSelected(String[]) trims and matches.
     */
    public String getString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (box(i).isChecked()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(getString(i));
            }
        }
        return sb.toString();
    }

    public void setItemStateListener(ItemStateListener<T> listener) {
        itemStateListener = listener;
    }
}
