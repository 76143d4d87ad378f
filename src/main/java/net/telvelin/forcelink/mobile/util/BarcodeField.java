package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.widget.TextView;

// A text field filled by typing or by a scan started from its scan button. The screen's click
// listener is the scan button's; the count shows how many codes a scan gave.
public class BarcodeField extends TextField {

    private final TextView countView;

    public BarcodeField(Context context) {
        this(context, null, "", 0, 0);
    }

    public BarcodeField(Context context, String label, String text, int maxSize, int inputType) {
        super(context, label, text, maxSize, inputType);
        countView = new TextView(context);
        countView.setVisibility(GONE);
        row.addView(countView);
        showScanButton(null);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        showScanButton(listener);
    }

    public void setCount(int count) {
        countView.setText("(" + count + ")");
        countView.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
