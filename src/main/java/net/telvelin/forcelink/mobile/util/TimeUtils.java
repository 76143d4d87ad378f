package net.telvelin.forcelink.mobile.util;

import java.util.Calendar;

// Clock times of the shift screens.
public class TimeUtils {

    // Today at the given "HH:mm", in millis.
    public static long getTimeFromHoursMinutes(String hoursMinutes) {
        String[] parts = hoursMinutes.trim().split(":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        c.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
