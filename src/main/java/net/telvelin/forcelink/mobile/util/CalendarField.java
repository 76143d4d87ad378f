package net.telvelin.forcelink.mobile.util;

import android.content.Context;

// A labelled date picked from a calendar that starts at a minimum date.
public class CalendarField extends DateField {

    public CalendarField(Context context, String label) {
        super(context, label, DATE);
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }
}
