/*
 * Holds one inspection instruction (numeric id, code, description) and converts it to and from a
 * pipe-delimited string record. The record constructor and getAsStringRecord read and write the
 * same three fields in the same order, so changing one without the other breaks the round trip.
 * Instances sit in a per-class cache that getModelData returns and that get(long) searches by the
 * id written as a decimal string.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// Instructions shown with an inspection item (MobileInspectionListItem.instructionId).
public class MobileInspectionInstruction extends AbstractMobileModel {

    private static final long serialVersionUID = -8210345723006417382L;

    /**
     * Shared by every instance of the class; get(long) reads its cache and getModelData returns
     * it.
     */
    private static ModelSingletonData<MobileInspectionInstruction> modelData = new ModelSingletonData<MobileInspectionInstruction>(AbstractMobileModel.InspectionInstruction);

    private long id;
    private String code;
    private String description;

    public MobileInspectionInstruction() {
    }

    public MobileInspectionInstruction(String record) {
        // Fields are read strictly in record order (id, code, description), with "|" between
        // fields and "~" passed as the enumeration's second separator.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(code).append(description).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileInspectionInstruction(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileInspectionInstruction> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The key is the id in decimal, e.g. id 42 gives "42".
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileInspectionInstruction get(long id) {
        // Builds the key exactly as getPk does, so a lookup for 42 searches for "42".
        return modelData.cache.get("" + id);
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
}
