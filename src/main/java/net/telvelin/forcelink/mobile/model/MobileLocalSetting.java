/*
 * Keeps name/value pairs on the device, keyed by name, and isSupportsUpload marks them as not for
 * upload. The static helpers work through the shared cache: getSetting finds a record,
 * getSettingValue unwraps its value, and saveSetting updates an existing record or inserts a new
 * one. The string record carries name, value, actionFlag and updateTimeStamp in that order, and
 * getAsStringRecord writes the same order back.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A named setting kept on this device only (host, token, watermark, language...); never uploaded.
public class MobileLocalSetting extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    private static ModelSingletonData<MobileLocalSetting> modelData = new ModelSingletonData<MobileLocalSetting>(AbstractMobileModel.LocalSetting);

    private String name;
    private String value;

    public MobileLocalSetting() {
    }

    public MobileLocalSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public MobileLocalSetting(String record) {
        // Unlike the catalogue models, this record also carries the inherited actionFlag and
        // updateTimeStamp, so both survive a round trip through getAsStringRecord.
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
        return new MobileLocalSetting(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileLocalSetting> getModelData() {
        return modelData;
    }

    @Override
    protected boolean isSupportsUpload() {
        // Fixed at false for every setting, whatever its action flag or timestamp.
        return false;
    }

    @Override
    public String getPk() {
        // A null name gives the key "", so every unnamed setting shares that one key.
        return name == null ? "" : name;
    }

    @Override
    public void reset() {
    }

    public static MobileLocalSetting getSetting(String name) {
        // A null name returns null at once and the cache is never consulted.
        return name == null ? null : modelData.cache.get(name);
    }

    // null when the setting is missing.
    public static String getSettingValue(String name) {
        MobileLocalSetting s = getSetting(name);
        // A stored setting whose value is null also gives null here, so callers cannot tell it
        // apart from a missing setting.
        return s == null ? null : s.getValue();
    }

    // Updates the setting when it exists, otherwise inserts it.
    public static void saveSetting(String name, String value) {
        // The lookup by name decides between insert and update; a null name finds nothing, so that
        // case always inserts.
        MobileLocalSetting s = getSetting(name);
        if (s == null) {
            new MobileLocalSetting(name, value).insert();
        } else {
            // Changes the cached object itself and then calls update on that same object.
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
        // The description is the setting's name, not its value.
        return name;
    }
}
