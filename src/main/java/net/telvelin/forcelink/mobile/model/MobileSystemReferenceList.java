/*
 * A reference list subclass for values the system fixes, with its own model type and cache. Two
 * field ids, currency (1) and unit type (2), select the values. Both public list methods share
 * getForField, which filters the cache to the active values of one field and sorts them. The
 * record format and fields come from MobileReferenceList through the super constructors.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A reference list value fixed by the system rather than configured: currencies and unit types.
public class MobileSystemReferenceList extends MobileReferenceList {

    private static final long serialVersionUID = 1L;

    /**
     * These are matched against getFieldId() in getForField.
     */
    public static final long FIELD_CURRENCY = 1;
    public static final long FIELD_UNIT_TYPE = 2;

    // Kept apart from MobileReferenceList's cache.
    private static ModelSingletonData<MobileReferenceList> modelData = new ModelSingletonData<MobileReferenceList>(AbstractMobileModel.SystemReferenceList);

    public MobileSystemReferenceList() {
        super();
    }

    public MobileSystemReferenceList(String record) throws Exception {
        super(record);
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileSystemReferenceList(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileReferenceList> getModelData() {
        return modelData;
    }

    @Override
    public void resetAll() {
    }

    public static MobileSystemReferenceList get(long id) {
        return (MobileSystemReferenceList) modelData.cache.get("" + id);
    }

    public static List<MobileSystemReferenceList> getCurrencies() {
        return getForField(FIELD_CURRENCY);
    }

    public static List<MobileSystemReferenceList> getUnitTypes() {
        return getForField(FIELD_UNIT_TYPE);
    }

    // The active values of the field, in sort order.
    private static List<MobileSystemReferenceList> getForField(long fieldId) {
        List<MobileSystemReferenceList> l = new ArrayList<MobileSystemReferenceList>();
        for (MobileReferenceList r : modelData.cache.values()) {
            // Inactive values and values of other fields are left out.
            if (r.isActive() && r.getFieldId() == fieldId) l.add((MobileSystemReferenceList) r);
        }
        // Sorts ascending by sortOrder and breaks ties by id, e.g. (sort 1, id 7), (sort 1, id 3),
        // (sort 0, id 9) becomes 9, 3, 7.
        Collections.sort(l, (a, b) -> a.getSortOrder() != b.getSortOrder() ? a.getSortOrder() - b.getSortOrder() : Long.compare(a.getId(), b.getId()));
        return l;
    }
}
