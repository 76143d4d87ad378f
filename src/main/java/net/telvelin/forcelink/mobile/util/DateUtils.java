package net.telvelin.forcelink.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Date texts shown in lists and titles.
public class DateUtils {

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    // Only the time for a moment today, the date and time otherwise; "" for none (0).
    public static String formatToday(long millis) {
        if (millis <= 0) return "";
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return today ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(then.getTime()) : formatDateTime(millis);
    }
}
