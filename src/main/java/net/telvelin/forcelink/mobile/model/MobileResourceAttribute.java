/*
 * Holds one attribute row of a resource (its own id, the owning resource id, code, description and
 * value) and round-trips it through a "|"/"~" delimited string record. The string constructor
 * reads exactly the five fields that getAsStringRecord writes. The inherited actionFlag and
 * updateTimeStamp are not part of this record. Rows are shared through the static modelData cache
 * and looked up by the decimal text of their id.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A named attribute of a resource (a skill, licence or similar) and its value.
public class MobileResourceAttribute extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    /**
     * Static cache shared by every instance; get reads it with the same key form that getPk
     * builds.
     */
    private static ModelSingletonData<MobileResourceAttribute> modelData = new ModelSingletonData<MobileResourceAttribute>(AbstractMobileModel.ResourceAttribute);

    private long id;
    private long resourceId;
    private String code;
    private String description;
    private String value;

    public MobileResourceAttribute() {
    }

    public MobileResourceAttribute(String record) {
        // Order must match getAsStringRecord: id, resourceId, code, description, value.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        resourceId = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        value = e.nextElement();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(resourceId);
        rb.append(code);
        rb.append(description);
        rb.append(value);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileResourceAttribute(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileResourceAttribute> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // e.g. id 7 gives key "7", the key that get(7) asks the cache for.
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileResourceAttribute get(long id) {
        // Uses the same "" + id key as getPk.
        return modelData.cache.get("" + id);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
