/*
 * Asset types are held in a shared cache keyed by id and queried by flag or by parent type. Each
 * query passes a Filter to find, which keeps only active types that pass and sorts them by
 * description. canBeChildOfParentTypeId and the root query together define the allowed hierarchy.
 * The record constructor and getAsStringRecord use the same twelve-field order, so the two must
 * change together.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// The type of an asset: what it is (store, equipment, functional location), where it may sit in
// the hierarchy (parentTypeIds) and how it is captured.
public class MobileAssetType extends AbstractMobileModel {

    private static final long serialVersionUID = -1538113416040250376L;

    /**
     * This is the shared cache behind get and find, keyed by the id as a string.
     */
    private static ModelSingletonData<MobileAssetType> modelData = new ModelSingletonData<MobileAssetType>(AbstractMobileModel.AssetType);

    private long id;
    private String code;
    private String description;
    private boolean store;
    private boolean equipment;
    private boolean functionalLocation;
    private boolean requiresAccurateGPS;
    private String geometryType;
    // 0: address lines and GPS are captured; 1: the GPS field is hidden.
    private int addressRule;
    private long standardInspectionGroupId;
    private long materialId;
    // The types an asset of this type may be a child of; none means it is a root type.
    private long[] parentTypeIds = new long[0];

    public MobileAssetType() {
    }

    public MobileAssetType(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        store = e.nextBoolean();
        equipment = e.nextBoolean();
        functionalLocation = e.nextBoolean();
        requiresAccurateGPS = e.nextBoolean();
        geometryType = e.nextElement();
        addressRule = e.nextInteger();
        standardInspectionGroupId = e.nextLong();
        materialId = e.nextLong();
        // The last field is the list of parent ids. Per the canBeChildOfParentTypeId and root
        // checks, it may be empty or null.
        parentTypeIds = e.nextLongArray();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(code).append(description).append(store).append(equipment)
                .append(functionalLocation).append(requiresAccurateGPS).append(geometryType).append(addressRule)
                .append(standardInspectionGroupId).append(materialId).append(parentTypeIds).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileAssetType(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileAssetType> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileAssetType get(long id) {
        return modelData.cache.get("" + id);
    }

    /**
     * A predicate that lets each public query reuse the same scan and sort in find.
     */
    private interface Filter {
        boolean accept(MobileAssetType t);
    }

    // Active types that pass the filter, ordered by description.
    private static List<MobileAssetType> find(Filter f) {
        List<MobileAssetType> list = new ArrayList<MobileAssetType>();
        // This scans every cached type. Inactive types are dropped here, so no query returns them.
        Enumeration<MobileAssetType> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileAssetType t = e.nextElement();
            if (t.isActive() && f.accept(t)) list.add(t);
        }
        // A null description sorts as the text "null", ignoring case.
        Collections.sort(list, (a, b) -> String.valueOf(a.description).compareToIgnoreCase(String.valueOf(b.description)));
        return list;
    }

    public static List<MobileAssetType> getStoreAssetTypes() {
        // Returns only the active types flagged as stores.
        return find(t -> t.store);
    }

    // Every active type but the stores: the types an asset search can ask for.
    public static List<MobileAssetType> getNonStoreAssetTypes() {
        return find(t -> !t.store);
    }

    public static List<MobileAssetType> getEquipmentAssetTypes() {
        // Returns only the active types flagged as equipment.
        return find(t -> t.equipment);
    }

    public static List<MobileAssetType> getRootAssetTypes() {
        // A root type is one that is not equipment and has no parent types. An equipment type with
        // no parents is never returned here.
        return find(t -> !t.equipment && (t.parentTypeIds == null || t.parentTypeIds.length == 0));
    }

    public static List<MobileAssetType> assetTypesForParentType(long parentTypeId) {
        // For example, a type with parents {4, 7} is listed for parent 7 but not for parent 5.
        return find(t -> t.canBeChildOfParentTypeId(parentTypeId));
    }

    public boolean canBeChildOfParentTypeId(long parentTypeId) {
        // A null parent list means no parent is accepted, the same as an empty one.
        if (parentTypeIds == null) return false;
        for (long id : parentTypeIds) {
            if (id == parentTypeId) return true;
        }
        return false;
    }

    @JsonIgnore
    public MobileInspectionListGroup getStandardInspectionGroup() {
        // An id of 0 or less means the type has no standard group, and null is returned without a
        // lookup.
        return standardInspectionGroupId > 0 ? MobileInspectionListGroup.get(standardInspectionGroupId) : null;
    }

    // The catalogue material an asset of this type is made of, or null.
    @JsonIgnore
    public MobileMaterial getMaterial() {
        // As above, an id of 0 or less gives null without a cache lookup.
        return materialId > 0 ? MobileMaterial.get(materialId) : null;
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

    public boolean isStore() {
        return store;
    }

    public void setStore(boolean store) {
        this.store = store;
    }

    public boolean isEquipment() {
        return equipment;
    }

    public void setEquipment(boolean equipment) {
        this.equipment = equipment;
    }

    public boolean isFunctionalLocation() {
        return functionalLocation;
    }

    public void setFunctionalLocation(boolean functionalLocation) {
        this.functionalLocation = functionalLocation;
    }

    public boolean isRequiresAccurateGPS() {
        return requiresAccurateGPS;
    }

    public void setRequiresAccurateGPS(boolean requiresAccurateGPS) {
        this.requiresAccurateGPS = requiresAccurateGPS;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

    public int getAddressRule() {
        return addressRule;
    }

    public void setAddressRule(int addressRule) {
        this.addressRule = addressRule;
    }

    public long getStandardInspectionGroupId() {
        return standardInspectionGroupId;
    }

    public void setStandardInspectionGroupId(long standardInspectionGroupId) {
        this.standardInspectionGroupId = standardInspectionGroupId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long[] getParentTypeIds() {
        return parentTypeIds;
    }

    public void setParentTypeIds(long[] parentTypeIds) {
        this.parentTypeIds = parentTypeIds;
    }

    @Override
    public String toString() {
        // The description is returned as the display text, which is null when unset.
        return description;
    }
}
