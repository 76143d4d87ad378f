/*
 * Shows a value TextView under the label. A null text hides the value line, while an empty string
 * keeps it visible but blank.
 */
package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.widget.TextView;

// A read-only label and value.
public class StringItem extends Item {

    private final TextView valueView;

    public StringItem(Context context, String label, String text) {
        this(context, label, text, 0);
    }

    // textSize: the value's text size in sp, 0 for the default.
    public StringItem(Context context, String label, String text, int textSize) {
        super(context, label);
        valueView = new TextView(context);
        // A value of 0 or less keeps the TextView's default size.
        if (textSize > 0) valueView.setTextSize(textSize);
        addView(valueView);
        setText(text);
    }

    public String getText() {
        // Gives "" after a null text, so callers cannot tell null from empty.
        return valueView.getText().toString();
    }

    public void setText(String text) {
        valueView.setText(text == null ? "" : text);
        valueView.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setLabelSelectable(boolean selectable) {
        // Uses the label view that Item keeps protected for subclasses.
        labelView.setTextIsSelectable(selectable);
    }

    public void setValueSelectable(boolean selectable) {
        valueView.setTextIsSelectable(selectable);
    }
}
