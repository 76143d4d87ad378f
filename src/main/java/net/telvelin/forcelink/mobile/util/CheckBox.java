package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.text.Html;

// A form tick box with its label as text.
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context, String label) {
        super(context);
        setText(label == null ? "" : Html.fromHtml(label));
    }

    public boolean isHidden() {
        return getVisibility() == GONE;
    }
}
