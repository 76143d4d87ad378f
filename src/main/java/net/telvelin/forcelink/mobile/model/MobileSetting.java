package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A named setting sent by the server; values saved here (audit and device details) go back to it.
public class MobileSetting extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "MobileSetting";

    private static ModelSingletonData<MobileSetting> modelData = new ModelSingletonData<MobileSetting>(AbstractMobileModel.Setting);

    // Settings whose values are sound file names (index = SoundPlayer sound id - 1), cached under "sounds".
    public static String[] soundFileSettingNames = {"warningSoundFile", "scanSoundFile", "errorSoundFile", "savedSoundFile"};

    // Settings whose values are image file names, cached under "images".
    public static String[] imageFileSettingNames = {"html5LoginLogo"};

    private String name;
    private String value;

    public MobileSetting() {
    }

    public MobileSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public MobileSetting(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        name = e.nextElement();
        value = e.nextElement();
        actionFlag = e.nextInteger();
        updateTimeStamp = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(name);
        rb.append(value);
        rb.append(actionFlag);
        rb.append(updateTimeStamp);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileSetting(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileSetting> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return name == null ? "" : name;
    }

    @Override
    public void reset() {
    }

    public static MobileSetting getSetting(String name) {
        return name == null ? null : modelData.cache.get(name);
    }

    // null when the setting is missing.
    public static String getSettingValue(String name) {
        MobileSetting s = getSetting(name);
        return s == null ? null : s.getValue();
    }

    public static boolean isSettingBlank(String name) {
        return MobileStringUtils.isBlank(getSettingValue(name));
    }

    // 0 when missing or not a whole number.
    public static int getIntValue(String name) {
        String v = getSettingValue(name);
        if (v == null) return 0;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBooleanValue(String name) {
        String v = getSettingValue(name);
        return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
    }

    // Updates the setting when it exists, otherwise inserts it; either way it is queued for upload.
    public static void saveSetting(String name, String value) {
        MobileSetting s = getSetting(name);
        if (s == null) {
            new MobileSetting(name, value).insert();
        } else {
            s.setValue(value);
            s.update();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @JsonIgnore
    public String getDescription() {
        return name;
    }
}
