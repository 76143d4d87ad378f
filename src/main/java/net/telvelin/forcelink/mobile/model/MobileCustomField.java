/*
 * Stores one inspection question definition, loaded from a pipe-delimited record into the shared
 * modelData cache, where get finds it by id. The rule fields are kept as plain text: this class
 * only stores and serializes them, and nothing in it evaluates the expressions. The record
 * constructor and getAsStringRecord list the twelve fields in the same order, which is the record
 * layout. Inserting or moving a field means changing both.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * The definition of an inspection question: its type (1 text, 2 boolean, 3 number, 4 choice,
 * 5 GPS, 7 multi-choice, 11 tree, 13 calculation, 14 currency, 15 note, 16 signature...) and the
 * rules (expressions over ${...} values) that show it, require it, default, validate or extend it.
 */
public class MobileCustomField extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    /**
     * A static cache shared by every question definition, registered under the CustomField type.
     */
    private static ModelSingletonData<MobileCustomField> modelData = new ModelSingletonData<MobileCustomField>(AbstractMobileModel.CustomField);

    private long id;
    private String description;
    private int customFieldTypeId;
    private String showIfRule;
    private String requiredIfRule;
    private String defaultValueRule;
    private String dynamicDescriptionRule;
    private String linkChildAssetInspectionRule;
    private String ifAddGroupRule;
    private String requiresPhotoIfRule;
    private String requiresNotesIfRule;
    private String validationRule;

    public MobileCustomField() {
    }

    public MobileCustomField(String record) {
        // Order matters: id, description, type, then the nine rule strings from show-if through
        // validation; a record with fields out of this order loads rules into the wrong slots.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        description = e.nextElement();
        customFieldTypeId = e.nextInteger();
        // The rule strings follow straight after the type and are read as raw text, with no
        // parsing at load time.
        showIfRule = e.nextElement();
        requiredIfRule = e.nextElement();
        defaultValueRule = e.nextElement();
        dynamicDescriptionRule = e.nextElement();
        linkChildAssetInspectionRule = e.nextElement();
        ifAddGroupRule = e.nextElement();
        requiresPhotoIfRule = e.nextElement();
        requiresNotesIfRule = e.nextElement();
        // The validation rule is the last field, so getAsStringRecord must also end with it.
        validationRule = e.nextElement();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        // Writes the same twelve fields, with the same separators and in the same order the record
        // constructor reads them, so a written record reads back with each field in its slot.
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(description);
        rb.append(customFieldTypeId);
        rb.append(showIfRule);
        rb.append(requiredIfRule);
        rb.append(defaultValueRule);
        rb.append(dynamicDescriptionRule);
        rb.append(linkChildAssetInspectionRule);
        rb.append(ifAddGroupRule);
        rb.append(requiresPhotoIfRule);
        rb.append(requiresNotesIfRule);
        rb.append(validationRule);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        // Builds a new definition from the record through the record constructor; it is called
        // through the AbstractMobileModel type.
        return new MobileCustomField(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileCustomField> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The key is the id as a string, the same form get builds with "" + id, so cached lookups
        // match.
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileCustomField get(long id) {
        // Looks the id up by its string form, e.g. id 7 is looked up as "7"; only definitions
        // already loaded into the cache are found.
        return modelData.cache.get("" + id);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCustomFieldTypeId() {
        return customFieldTypeId;
    }

    public void setCustomFieldTypeId(int customFieldTypeId) {
        this.customFieldTypeId = customFieldTypeId;
    }

    public String getShowIfRule() {
        return showIfRule;
    }

    public void setShowIfRule(String showIfRule) {
        this.showIfRule = showIfRule;
    }

    public String getRequiredIfRule() {
        return requiredIfRule;
    }

    public void setRequiredIfRule(String requiredIfRule) {
        this.requiredIfRule = requiredIfRule;
    }

    public String getDefaultValueRule() {
        return defaultValueRule;
    }

    public void setDefaultValueRule(String defaultValueRule) {
        this.defaultValueRule = defaultValueRule;
    }

    public String getDynamicDescriptionRule() {
        return dynamicDescriptionRule;
    }

    public void setDynamicDescriptionRule(String dynamicDescriptionRule) {
        this.dynamicDescriptionRule = dynamicDescriptionRule;
    }

    public String getLinkChildAssetInspectionRule() {
        return linkChildAssetInspectionRule;
    }

    public void setLinkChildAssetInspectionRule(String linkChildAssetInspectionRule) {
        this.linkChildAssetInspectionRule = linkChildAssetInspectionRule;
    }

    public String getIfAddGroupRule() {
        return ifAddGroupRule;
    }

    public void setIfAddGroupRule(String ifAddGroupRule) {
        this.ifAddGroupRule = ifAddGroupRule;
    }

    public String getRequiresPhotoIfRule() {
        return requiresPhotoIfRule;
    }

    public void setRequiresPhotoIfRule(String requiresPhotoIfRule) {
        this.requiresPhotoIfRule = requiresPhotoIfRule;
    }

    public String getRequiresNotesIfRule() {
        return requiresNotesIfRule;
    }

    public void setRequiresNotesIfRule(String requiresNotesIfRule) {
        this.requiresNotesIfRule = requiresNotesIfRule;
    }

    public String getValidationRule() {
        return validationRule;
    }

    public void setValidationRule(String validationRule) {
        this.validationRule = validationRule;
    }
}
