package net.telvelin.forcelink.mobile.util;

import android.content.Context;

import com.google.android.material.button.MaterialButton;

// A form button with the given text.
public class Button extends MaterialButton {

    public Button(Context context, String label) {
        super(context);
        setText(label);
    }
}
