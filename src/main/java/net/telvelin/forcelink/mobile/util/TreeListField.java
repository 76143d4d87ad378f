package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.widget.TextView;

// A labelled value picked from a tree: the screen's click listener opens the tree, and the chosen
// node's text is set with setString.
public class TreeListField extends Item {

    private final TextView valueView;

    public TreeListField(Context context, String label, String value) {
        super(context, label);
        valueView = new TextView(context);
        addView(valueView);
        setString(value);
    }

    public void setString(String value) {
        valueView.setText(value == null ? "" : value);
    }

    public String getString() {
        return valueView.getText().toString();
    }
}
