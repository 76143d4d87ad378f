/*
 * Represents one unit of the organisation tree, read from a five-field string record whose last
 * field sets the inherited active flag, and cached by id. The two static queries differ only in
 * the MobileUser check they apply: isAuthorisedOrgUnit in one and hasAuthorisedOrgUnitId in the
 * other. Both keep only active units and sort them by description through the shared sort helper.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// An org unit (a node of the organisation tree) that work, assets and shifts belong to.
public class MobileOrgStructure extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    private static ModelSingletonData<MobileOrgStructure> modelData = new ModelSingletonData<MobileOrgStructure>(AbstractMobileModel.OrgStructure);

    private long id;
    private String code;
    private String description;
    /**
     * The parent unit's id; it is stored and serialised, but neither query here reads it.
     */
    private long parentId;

    public MobileOrgStructure() {
    }

    public MobileOrgStructure(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        parentId = e.nextLong();
        // The fifth field is the active flag, stored through setActive rather than in a field of
        // this class; getAsStringRecord writes isActive() back in the same position.
        setActive(e.nextBoolean());
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(code);
        rb.append(description);
        rb.append(parentId);
        rb.append(isActive());
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileOrgStructure(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileOrgStructure> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileOrgStructure get(long id) {
        return modelData.cache.get("" + id);
    }

    // Active units the current user may work in (its own units and the units below them), by description.
    public static List<MobileOrgStructure> getAllAuthorisedOrgUnits() {
        List<MobileOrgStructure> l = new ArrayList<MobileOrgStructure>();
        // getCurrentUser must return a user, or the check on the first active unit throws a
        // NullPointerException.
        MobileUser user = MobileUser.getCurrentUser();
        for (MobileOrgStructure o : modelData.cache.values()) {
            // isActive is tested first, so an inactive unit never reaches the user check.
            if (o.isActive() && user.isAuthorisedOrgUnit(o.getId())) l.add(o);
        }
        sort(l);
        return l;
    }

    // Active units the current user's resource is itself authorised for, by description.
    public static List<MobileOrgStructure> getResourceAuthorisedOrgUnits() {
        List<MobileOrgStructure> l = new ArrayList<MobileOrgStructure>();
        MobileUser user = MobileUser.getCurrentUser();
        for (MobileOrgStructure o : modelData.cache.values()) {
            // The same scan as getAllAuthorisedOrgUnits, but it asks hasAuthorisedOrgUnitId
            // instead of isAuthorisedOrgUnit.
            if (o.isActive() && user.hasAuthorisedOrgUnitId(o.getId())) l.add(o);
        }
        sort(l);
        return l;
    }

    private static void sort(List<MobileOrgStructure> l) {
        // Compares descriptions ignoring case; a null description compares as the text "null"
        // instead of throwing.
        Collections.sort(l, (a, b) -> String.valueOf(a.getDescription()).compareToIgnoreCase(String.valueOf(b.getDescription())));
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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
