/*
 * Keeps the shift types held in the static modelData cache and picks those that apply today. A
 * type applies when it is active, its weekday list includes today or is empty, and its org unit
 * matches the requested one or is 0. Matches are sorted by description, ignoring case. The
 * per-weekday arrays replace the usual start and end times only for today's weekday: toString uses
 * them in its label, and the hour/minute getters return -1 when there is no replacement. Inactive
 * types are listed separately as leave types. The string record stores the weekdays as a long
 * array, so it is widened on write and narrowed on read.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * A kind of shift: the weekdays it runs on (Monday=1 .. Sunday=7; none = every day), its usual
 * "HH:mm" start and end, per-weekday times that replace them (dayStartTimes/dayEndTimes, index
 * Monday=0, blank = usual), and the org unit it belongs to (0 = any).
 */
public class MobileShiftType extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    private static ModelSingletonData<MobileShiftType> modelData = new ModelSingletonData<MobileShiftType>(AbstractMobileModel.ShiftType);

    private long id;
    private String code;
    private String description;
    private long orgUnitId;
    private int[] days;
    /**
     * These defaults only last for objects built with the no-argument constructor; the string
     * constructor overwrites both.
     */
    private String startTime = "00:00";
    private String endTime = "23:59";
    /**
     * Empty means no weekday has its own time, so toString falls back to startTime and endTime.
     */
    private String[] dayStartTimes = new String[0];
    private String[] dayEndTimes = new String[0];

    public MobileShiftType() {
    }

    public MobileShiftType(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        orgUnitId = e.nextLong();
        // The record holds the weekdays as longs; each is narrowed to int here and widened back in
        // getAsStringRecord.
        long[] d = e.nextLongArray();
        days = new int[d.length];
        for (int i = 0; i < d.length; i++) days[i] = (int) d[i];
        startTime = e.nextElement();
        endTime = e.nextElement();
        dayStartTimes = e.nextStringArray();
        dayEndTimes = e.nextStringArray();
        // The active flag comes last; types read as inactive are the ones getLeaveTypes returns.
        setActive(e.nextBoolean());
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(code);
        rb.append(description);
        rb.append(orgUnitId);
        // A null days array is written as an empty one, which runsOn still reads as every day
        // after reloading.
        long[] d = new long[days == null ? 0 : days.length];
        for (int i = 0; i < d.length; i++) d[i] = days[i];
        rb.append(d);
        rb.append(startTime);
        rb.append(endTime);
        rb.append(dayStartTimes);
        rb.append(dayEndTimes);
        rb.append(isActive());
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileShiftType(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileShiftType> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileShiftType get(long id) {
        return modelData.cache.get("" + id);
    }

    // Active shift types that run today, by description.
    public static List<MobileShiftType> getAllShiftTypesForToday() {
        // -1 makes find skip the org-unit test, since that test passes for any negative id.
        return find(-1);
    }

    // Today's shift types of that org unit, and those of no particular unit.
    public static List<MobileShiftType> getAllShiftTypesForOrgUnitId(long orgUnitId) {
        return find(orgUnitId);
    }

    // The kinds of leave: the inactive shift types, which no shift is started with.
    public static List<MobileShiftType> getLeaveTypes() {
        List<MobileShiftType> l = new ArrayList<MobileShiftType>();
        for (MobileShiftType t : modelData.cache.values()) {
            if (!t.isActive()) l.add(t);
        }
        // String.valueOf keeps a null description from throwing in the comparator; it then sorts
        // as the text "null".
        Collections.sort(l, (a, b) -> String.valueOf(a.description).compareToIgnoreCase(String.valueOf(b.description)));
        return l;
    }

    private static List<MobileShiftType> find(long orgUnitId) {
        int today = today();
        List<MobileShiftType> l = new ArrayList<MobileShiftType>();
        for (MobileShiftType t : modelData.cache.values()) {
            // Example: for orgUnitId 5, types of unit 0 or 5 pass and a type of unit 6 does not;
            // for -1 every unit passes.
            if (t.isActive() && t.runsOn(today) && (orgUnitId < 0 || t.orgUnitId == 0 || t.orgUnitId == orgUnitId)) l.add(t);
        }
        Collections.sort(l, (a, b) -> String.valueOf(a.description).compareToIgnoreCase(String.valueOf(b.description)));
        return l;
    }

    // Monday=1 .. Sunday=7.
    private static int today() {
        // DAY_OF_WEEK counts Sunday=1 to Saturday=7. Minus one gives Monday=1 to Saturday=6 and
        // Sunday=0, and Sunday is then moved to 7. e.g. Wednesday 4-1=3, Sunday 1-1=0 → 7.
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return d == 0 ? 7 : d;
    }

    private boolean runsOn(int day) {
        // No weekdays listed means the type runs every day.
        if (days == null || days.length == 0) return true;
        for (int d : days) {
            if (d == day) return true;
        }
        return false;
    }

    // Today's "HH:mm" from the per-weekday times, or null.
    private String todays(String[] times) {
        // Index Monday=0, e.g. Sunday gives today() 7 and index 6; an array shorter than that has
        // no time for today.
        int i = today() - 1;
        // The entry counts only when it is non-blank and contains ":"; otherwise null lets callers
        // fall back to the usual time.
        return times != null && i < times.length && !MobileStringUtils.isBlank(times[i]) && times[i].contains(":") ? times[i].trim() : null;
    }

    /**
     * part 0 is hours and part 1 is minutes, e.g. "07:30" gives 7 or 30. The result is -1 when
     * there is no time for today or that part is not a number.
     */
    private int todaysPart(String[] times, int part) {
        String t = todays(times);
        if (t == null) return -1;
        try {
            return Integer.parseInt(t.split(":")[part].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @JsonIgnore
    public int getStartHoursToday() {
        // -1 means today has no time of its own, so the usual startTime applies.
        return todaysPart(dayStartTimes, 0);
    }

    @JsonIgnore
    public int getStartMinsToday() {
        return todaysPart(dayStartTimes, 1);
    }

    @JsonIgnore
    public int getEndHoursToday() {
        return todaysPart(dayEndTimes, 0);
    }

    @JsonIgnore
    public int getEndMinsToday() {
        return todaysPart(dayEndTimes, 1);
    }

    // The list text: "Day shift (07:00 - 16:00)", with today's times.
    @Override
    public String toString() {
        String start = todays(dayStartTimes);
        String end = todays(dayEndTimes);
        // Example: usual 07:00-16:00 with a Friday end of "13:00" gives "Day shift (07:00 -
        // 13:00)" on Friday and "Day shift (07:00 - 16:00)" on other days.
        return description + " (" + (start != null ? start : startTime) + " - " + (end != null ? end : endTime) + ")";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public int[] getDays() {
        return days;
    }

    public void setDays(int[] days) {
        this.days = days;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String[] getDayStartTimes() {
        return dayStartTimes;
    }

    public void setDayStartTimes(String[] dayStartTimes) {
        this.dayStartTimes = dayStartTimes;
    }

    public String[] getDayEndTimes() {
        return dayEndTimes;
    }

    public void setDayEndTimes(String[] dayEndTimes) {
        this.dayEndTimes = dayEndTimes;
    }
}
