/*
 * Represents a catalogue material read from a ten-field string record and cached by id. The
 * private find method performs the single cache scan behind every list query. It keeps active
 * materials only, drops equipment unless asked to keep it, keeps only quotable materials when
 * asked, and then applies a filter given by each query. The queries add their own ordering
 * (alphabetical, or exact code matches first), or recurse through the material-type tree taken
 * from MobileReferenceList. getListText, getType and the other ListDisplayModel methods supply the
 * text that lists show.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A catalogue material. Material types form a tree in reference-list field 19; equipment materials
// are serialised (each item is an asset).
public class MobileMaterial extends AbstractMobileModel implements ListDisplayModel, CustomisableList {

    private static final long serialVersionUID = -6657004380813431467L;

    // Unit types are system reference-list entries; EACH is counted in whole numbers.
    public enum UnitType {
        /**
         * EACH carries the id 1, which getId returns.
         */
        EACH(1);

        private final long id;

        UnitType(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

    private static ModelSingletonData<MobileMaterial> modelData = new ModelSingletonData<MobileMaterial>(AbstractMobileModel.Material);

    private long id;
    private String code;
    private String description;
    private long materialTypeId;
    private long unitTypeId;
    private String unitTypeCode;
    private double unitPrice;
    private long assetTypeId;
    /**
     * An equipment material is dropped by find unless includeEquipment is true.
     */
    private boolean equipment;
    /**
     * When quotableOnly is true, find keeps only materials with this flag set.
     */
    private boolean quotable;

    public MobileMaterial() {
    }

    public MobileMaterial(String record) {
        // Ten fields in fixed order; getAsStringRecord writes them in the same order, so the two
        // must change together.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        materialTypeId = e.nextLong();
        unitTypeId = e.nextLong();
        unitTypeCode = e.nextElement();
        unitPrice = e.nextDouble();
        assetTypeId = e.nextLong();
        equipment = e.nextBoolean();
        quotable = e.nextBoolean();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(code).append(description).append(materialTypeId).append(unitTypeId)
                .append(unitTypeCode).append(unitPrice).append(assetTypeId).append(equipment).append(quotable).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileMaterial(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileMaterial> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileMaterial get(long id) {
        return modelData.cache.get("" + id);
    }

    /**
     * A test run for each query after the shared active, equipment and quotable checks; the
     * lambdas in the query methods supply it.
     */
    private interface Filter {
        boolean accept(MobileMaterial m);
    }

    // Active materials passing the filter; equipment only with includeEquipment, and only quotable
    // ones with quotableOnly.
    private static List<MobileMaterial> find(boolean includeEquipment, boolean quotableOnly, Filter f) {
        List<MobileMaterial> list = new ArrayList<MobileMaterial>();
        // Every query walks the whole cache once; results follow the cache's enumeration order
        // unless the caller sorts them afterwards.
        Enumeration<MobileMaterial> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileMaterial m = e.nextElement();
            // The conditions short-circuit from left to right, so f runs only for active materials
            // that have already passed both flag checks; e.g. with includeEquipment false, an
            // active equipment material is dropped before its filter is ever called.
            if (m.isActive() && (includeEquipment || !m.equipment) && (!quotableOnly || m.quotable) && f.accept(m)) list.add(m);
        }
        return list;
    }

    public static List<MobileMaterial> findAllActiveMaterials() {
        // Equipment is included and there is no quotable restriction, so every active material is
        // returned, sorted afterwards.
        List<MobileMaterial> list = find(true, false, m -> true);
        sortAlphabetically(list);
        return list;
    }

    public static List<MobileMaterial> getMaterialsForTypeId(long materialTypeId, boolean includeEquipment, boolean quotableOnly) {
        // Matches only this exact type id, not its child types, and the result is left unsorted;
        // existsForType walks the tree.
        return find(includeEquipment, quotableOnly, m -> m.materialTypeId == materialTypeId);
    }

    // True when the type or one of its descendant types has a matching material.
    public static boolean existsForType(MobileReferenceList type, boolean includeEquipment, boolean quotableOnly) {
        // Checks the type's own materials first and returns as soon as any are found.
        if (!getMaterialsForTypeId(type.getId(), includeEquipment, quotableOnly).isEmpty()) return true;
        // Each child type is checked recursively; an entry whose id equals the parent's is skipped
        // so it does not recurse into itself.
        for (MobileReferenceList child : MobileReferenceList.getMaterialTypes(type.getId())) {
            if (child.getId() != type.getId() && existsForType(child, includeEquipment, quotableOnly)) return true;
        }
        return false;
    }

    // Codes containing the text (ignoring case); exact matches come first.
    public static List<MobileMaterial> findMaterialsByCode(String code, boolean includeEquipment, boolean quotableOnly) {
        // Blank input returns a new empty list rather than every material.
        if (MobileStringUtils.isBlank(code)) return new ArrayList<MobileMaterial>();
        // The search text is trimmed and upper-cased once, while each code is upper-cased as it is
        // tested, so " ab1 " finds both "AB1" and "XAB12".
        String uc = code.trim().toUpperCase();
        List<MobileMaterial> list = find(includeEquipment, quotableOnly, m -> m.code != null && m.code.toUpperCase().contains(uc));
        List<MobileMaterial> exact = new ArrayList<MobileMaterial>();
        for (MobileMaterial m : list) {
            // m.code cannot be null here because the filter already rejected null codes.
            if (m.code.equalsIgnoreCase(uc)) exact.add(m);
        }
        // Exact matches come first and the remaining partial matches follow in scan order; e.g.
        // searching "AB1" over a scan of "XAB12", "AB1" returns "AB1", "XAB12".
        list.removeAll(exact);
        exact.addAll(list);
        return exact;
    }

    public static List<MobileMaterial> findMaterialsByDescription(String text, boolean includeEquipment, boolean quotableOnly) {
        if (MobileStringUtils.isBlank(text)) return new ArrayList<MobileMaterial>();
        String uc = text.trim().toUpperCase();
        // Applies the same contains test to the description, but with no exact-match reordering
        // and no sorting.
        return find(includeEquipment, quotableOnly, m -> m.description != null && m.description.toUpperCase().contains(uc));
    }

    // The materials assets of the type are made of, ordered by list text.
    public static List<MobileMaterial> getMaterialsForAssetTypeId(long assetTypeId) {
        // Equipment is included and quotability is ignored, so any active material with this asset
        // type passes.
        List<MobileMaterial> list = find(true, false, m -> m.assetTypeId == assetTypeId);
        sortAlphabetically(list);
        return list;
    }

    // code:description, or the description alone when there is no code.
    @Override
    @JsonIgnore
    public String getListText() {
        // Code "P10" with description "Pipe" gives "P10:Pipe"; a blank code gives the description
        // alone, passed through String.valueOf.
        return MobileStringUtils.isBlank(code) ? String.valueOf(description) : code + ":" + description;
    }

    // The material type's description, or "" when the type is unknown.
    @Override
    @JsonIgnore
    public String getType() {
        // Looks the type up in the reference list on every call; a missing type gives "" rather
        // than null.
        MobileReferenceList type = MobileReferenceList.get(materialTypeId);
        return type == null ? "" : type.getDescription();
    }

    @Override
    @JsonIgnore
    public Object getStatus() {
        return null;
    }

    @Override
    @JsonIgnore
    public String getSortCriteria() {
        return "";
    }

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

    public long getMaterialTypeId() {
        return materialTypeId;
    }

    public void setMaterialTypeId(long materialTypeId) {
        this.materialTypeId = materialTypeId;
    }

    public long getUnitTypeId() {
        return unitTypeId;
    }

    public void setUnitTypeId(long unitTypeId) {
        this.unitTypeId = unitTypeId;
    }

    public String getUnitTypeCode() {
        return unitTypeCode;
    }

    public void setUnitTypeCode(String unitTypeCode) {
        this.unitTypeCode = unitTypeCode;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public long getAssetTypeId() {
        return assetTypeId;
    }

    public void setAssetTypeId(long assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public boolean isEquipment() {
        return equipment;
    }

    public void setEquipment(boolean equipment) {
        this.equipment = equipment;
    }

    public boolean isQuotable() {
        return quotable;
    }

    public void setQuotable(boolean quotable) {
        this.quotable = quotable;
    }
}
