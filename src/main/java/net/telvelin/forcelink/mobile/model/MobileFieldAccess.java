/*
 * Holds one field access entry: a model name and field name paired with a role and an access type
 * code. Entries are loaded from a pipe-delimited record into the shared modelData cache and found
 * by id through get. The record constructor and getAsStringRecord use the same five-field order
 * (id, model name, field name, role, access type) and must change together.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// How a role may use a field of a model (e.g. hidden or read-only), as configured on the server.
public class MobileFieldAccess extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    /**
     * A static cache shared by every entry, registered under the FieldAccess type.
     */
    private static ModelSingletonData<MobileFieldAccess> modelData = new ModelSingletonData<MobileFieldAccess>(AbstractMobileModel.FieldAccess);

    private long id;
    private String modelName;
    private String fieldName;
    private long roleId;
    private int accessTypeId;

    public MobileFieldAccess() {
    }

    public MobileFieldAccess(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        modelName = e.nextElement();
        fieldName = e.nextElement();
        roleId = e.nextLong();
        // The access type is read as an int while the ids are read as longs; the writer appends
        // the same types in the same order.
        accessTypeId = e.nextInteger();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(modelName);
        rb.append(fieldName);
        rb.append(roleId);
        rb.append(accessTypeId);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileFieldAccess(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileFieldAccess> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The id as a string, the same key form get uses.
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileFieldAccess get(long id) {
        // Only entries already loaded into the cache are found; the lookup is by id, not by model,
        // field or role.
        return modelData.cache.get("" + id);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public long getRoleId() {
        return roleId;
    }

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public int getAccessTypeId() {
        return accessTypeId;
    }

    public void setAccessTypeId(int accessTypeId) {
        this.accessTypeId = accessTypeId;
    }
}
