package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.controller.AbstractController;

// A labelled text entry. inputType is an android.text.InputType value; 0 means plain text.
public class TextField extends Item {

    protected final EditText editText;
    protected final LinearLayout row;
    protected ImageButton scanButton;
    private final int maxSize;

    public TextField(Context context, String label, String text) {
        this(context, label, text, 0, 0);
    }

    public TextField(Context context, String label, String text, int maxSize, int inputType) {
        super(context, label);
        this.maxSize = maxSize;
        // Screens find the field by id to put a scanned barcode in it.
        setId(generateViewId());
        row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        editText = new EditText(context);
        row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
        if (maxSize > 0) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxSize)});
        setInputType(inputType);
        setString(text);
    }

    // Long texts (1000 characters and more) are edited on several lines.
    public void setInputType(int inputType) {
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) inputType |= InputType.TYPE_CLASS_TEXT;
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT && maxSize >= 1000) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        editText.setInputType(inputType);
    }

    public String getString() {
        return editText.getText().toString();
    }

    public void setString(String text) {
        editText.setText(text == null ? "" : text);
    }

    // Adds a scan button that asks the screen to scan a barcode into this field.
    public void setBarcodeListener(final AbstractController controller) {
        showScanButton(v -> controller.startBarcodeScan(getId(), false));
    }

    protected void showScanButton(View.OnClickListener listener) {
        if (scanButton == null) {
            scanButton = new ImageButton(getContext());
            scanButton.setImageResource(R.drawable.barcode_scan);
            scanButton.setContentDescription(Labels.get("Barcode.scanCommand"));
            row.addView(scanButton);
        }
        scanButton.setOnClickListener(listener);
    }
}
