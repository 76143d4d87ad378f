/*
 * Stores the choices of custom fields as a tree. Each choice points at its field by customFieldId
 * and at its parent choice by parentId, with 0 marking a top-level choice. Choices are loaded from
 * pipe-delimited records into the shared modelData cache. find scans that cache to list the active
 * siblings under one parent in sort order, and getParent and getTreeDescription walk upward
 * through get. The record carries the active flag as its last field.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A choice of a custom field (inspection question); choices may have child choices (a tree).
public class MobileCustomReferenceList extends AbstractMobileModel implements MobileRefList {

    private static final long serialVersionUID = 1L;

    /**
     * A static cache of every loaded choice across all fields; find, get and the tree walks all
     * read it.
     */
    private static ModelSingletonData<MobileCustomReferenceList> modelData = new ModelSingletonData<MobileCustomReferenceList>(AbstractMobileModel.CustomReferenceList);

    private long id;
    private String code;
    private String description;
    private long customFieldId;
    private long parentId;
    private int sortOrder;
    private String instructions;

    public MobileCustomReferenceList() {
    }

    public MobileCustomReferenceList(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        customFieldId = e.nextLong();
        parentId = e.nextLong();
        sortOrder = e.nextInteger();
        instructions = e.nextElement();
        // The active flag is the eighth and last field; it goes through setActive on the base
        // class, and getAsStringRecord writes it back last with isActive.
        setActive(e.nextBoolean());
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(code);
        rb.append(description);
        rb.append(customFieldId);
        rb.append(parentId);
        rb.append(sortOrder);
        rb.append(instructions);
        rb.append(isActive());
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileCustomReferenceList(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileCustomReferenceList> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileCustomReferenceList get(long id) {
        return modelData.cache.get("" + id);
    }

    // The "please select" entry (id 0) shown before a choice is made.
    public static MobileCustomReferenceList getPleaseSelect() {
        // Builds a fresh object on each call and never puts it in the cache, so get cannot find
        // it; only the description is set, from the PLEASE_SELECT label.
        MobileCustomReferenceList p = new MobileCustomReferenceList();
        p.setDescription(Labels.get("PLEASE_SELECT"));
        return p;
    }

    // The active top-level choices of the custom field, in sort order.
    public static List<MobileCustomReferenceList> getReferenceListForFieldId(long customFieldId) {
        // Parent id 0 selects the choices that have no parent.
        return find(customFieldId, 0);
    }

    private static List<MobileCustomReferenceList> find(long customFieldId, long parentId) {
        List<MobileCustomReferenceList> l = new ArrayList<MobileCustomReferenceList>();
        for (MobileCustomReferenceList r : modelData.cache.values()) {
            // A choice matches only if it is active, belongs to the same field and has exactly
            // this parent id; an inactive choice drops out of every list but can still be fetched
            // by get.
            if (r.isActive() && r.customFieldId == customFieldId && r.parentId == parentId) l.add(r);
        }
        // Orders by sortOrder ascending, then by description case-sensitively on ties; e.g. sort
        // orders 2 and 1 put the 1 first, and with equal sort orders "Bolt" comes before "Seal".
        Collections.sort(l, (a, b) -> a.sortOrder != b.sortOrder ? a.sortOrder - b.sortOrder : String.valueOf(a.description).compareTo(String.valueOf(b.description)));
        return l;
    }

    @JsonIgnore
    public List<MobileCustomReferenceList> getChildren() {
        // Children share this choice's field and carry its id as their parentId.
        return find(customFieldId, id);
    }

    @JsonIgnore
    public MobileCustomReferenceList getParent() {
        // A parentId of 0 means top level and gives null without a lookup.
        return parentId == 0 ? null : get(parentId);
    }

    // The text of the choice in lists and tree dialogs.
    @JsonIgnore
    public String getLabel() {
        // Falls back to the code when the description is blank, e.g. code "P1" with an empty
        // description shows "P1".
        return MobileStringUtils.isBlank(description) ? code : description;
    }

    // The path from the top choice down to this one, e.g. "Pump > Seal > Leak".
    @JsonIgnore
    public String getTreeDescription() {
        // String.valueOf keeps a null label from failing; it becomes "null".
        StringBuilder sb = new StringBuilder(String.valueOf(getLabel()));
        MobileCustomReferenceList p = getParent();
        // At most 20 ancestors are prepended, so a chain deeper than that, or parent links that
        // loop back, stop there instead of running forever.
        for (int i = 0; p != null && i < 20; i++) {
            sb.insert(0, p.getLabel() + " > ");
            p = p.getParent();
        }
        return sb.toString();
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCustomFieldId() {
        return customFieldId;
    }

    public void setCustomFieldId(long customFieldId) {
        this.customFieldId = customFieldId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
}
