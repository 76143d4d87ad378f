/*
 * Puts a RadioGroup under the label and adds one RadioButton per appended text, so the group keeps
 * at most one checked. A button's index is its append order, and that index is what the listener
 * receives and what the selected-index methods use.
 */
package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

// A labelled exclusive choice between texts shown as radio buttons. The ItemStateListener hears
// the user's picks.
public class MyRadioGroup extends Item {

    private final RadioGroup group;
    private ItemStateListener<String> itemStateListener;

    public MyRadioGroup(Context context, String label) {
        super(context, label);
        group = new RadioGroup(context);
        addView(group);
    }

    public void append(final String text) {
        // The button's position in the group once added, e.g. 0 for the first text.
        final int index = group.getChildCount();
        RadioButton button = new RadioButton(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            if (itemStateListener != null) itemStateListener.itemStateChanged(text, index);
        });
        group.addView(button);
    }

    /**
     * Checking from code does not fire the click listener, so the listener hears only the user's
     * own picks.
     */
    public void setSelectedIndex(int index) {
        ((RadioButton) group.getChildAt(index)).setChecked(true);
    }

    // -1 when nothing is selected.
    public int getSelectedIndex() {
        // RadioGroup gives each added button a generated id, so the checked id leads back to the
        // child's position. When no button is checked, the lookup finds nothing and indexOfChild
        // gives -1.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    public void setItemStateListener(ItemStateListener<String> listener) {
        itemStateListener = listener;
    }
}
