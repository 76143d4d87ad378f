/*
 * Shows a nullable Date as text and lets the user replace it through a date picker, followed by a
 * time picker in DATE_TIME mode. The click listener set in the constructor opens the pickers, and
 * each completed pick ends in setDate, which stores the value and redraws the text.
 */
package net.telvelin.forcelink.mobile.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// A labelled date (mode 0) or date and time (mode 1); tapping it opens the pickers.
public class DateField extends Item {

    public static final int DATE = 0;
    public static final int DATE_TIME = 1;

    private final int mode;
    private final TextView valueView;
    private Date date;
    protected long minDate;

    public DateField(Context context, String label, int mode) {
        super(context, label);
        this.mode = mode;
        valueView = new TextView(context);
        addView(valueView);
        setOnClickListener(v -> pickDate());
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        // Null shows empty text; otherwise the pattern is yyyy-MM-dd, with HH:mm added in
        // DATE_TIME mode.
        valueView.setText(date == null ? "" : new SimpleDateFormat(mode == DATE_TIME ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.getDefault()).format(date));
    }

    private void pickDate() {
        final Calendar c = Calendar.getInstance();
        // The pickers start at the held date, or at now when there is none; this one Calendar
        // carries the picked day into the time picker.
        if (date != null) c.setTime(date);
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (view, year, month, day) -> {
            // Only the day changes here, so in DATE mode the time of day of the starting calendar
            // stays in the stored Date.
            c.set(year, month, day);
            if (mode == DATE_TIME) {
                new TimePickerDialog(getContext(), (v, hour, minute) -> {
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    setDate(c.getTime());
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            } else {
                setDate(c.getTime());
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Zero or less means no lower bound; otherwise days before minDate, in epoch milliseconds,
        // cannot be picked.
        if (minDate > 0) dialog.getDatePicker().setMinDate(minDate);
        dialog.show();
    }
}
