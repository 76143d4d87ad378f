/*
 * A work doc's bill of materials, with its lines loaded from the item cache on first use and
 * cached here. Both addMaterial overloads insert a new line and then call reset, so the next
 * getItems reloads the lines. Equipment state is derived from asset lines by transaction type.
 * ISSUED asset ids minus INSTALLED_IN_FIELD asset ids gives the equipment still available.
 * getAvailableIssuedAssets, isIssuedEquipmentInstalled and searchIssuedAssets all build on that
 * set difference.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem.TransactionType;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// The bill of materials of a work doc (MobileWorkDoc.billOfMaterialsGroupId). Its lines are the
// MobileBillOfMaterialsItems with this bomGroupId; equipment issued to the job is on ISSUED lines.
public class MobileBillOfMaterialsGroup extends AbstractMobileModel {

    private static final long serialVersionUID = -2528447913384075590L;

    private static ModelSingletonData<MobileBillOfMaterialsGroup> modelData = new ModelSingletonData<MobileBillOfMaterialsGroup>(AbstractMobileModel.BillOfMaterialsGroup);

    private long id;
    private String description;
    /**
     * This holds the lines loaded on first read. It is transient and not written to the record,
     * and reset clears it.
     */
    private transient List<MobileBillOfMaterialsItem> items;

    public MobileBillOfMaterialsGroup() {
    }

    public MobileBillOfMaterialsGroup(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        description = e.nextElement();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(description).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileBillOfMaterialsGroup(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileBillOfMaterialsGroup> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    // Drops the loaded lines so the next read sees lines added since.
    @Override
    public void reset() {
        items = null;
    }

    public static MobileBillOfMaterialsGroup get(long id) {
        return modelData.cache.get("" + id);
    }

    @JsonIgnore
    public List<MobileBillOfMaterialsItem> getItems() {
        // Lines are loaded once and reused until reset. A line inserted without calling reset
        // stays invisible here.
        if (items == null) items = MobileBillOfMaterialsItem.getItemsForGroup(id);
        return items;
    }

    // Records a movement of a piece of equipment on this bill of materials.
    public void addMaterial(MobileAsset asset, TransactionType transactionType) {
        MobileBillOfMaterialsItem item = new MobileBillOfMaterialsItem();
        item.setBomGroupId(id);
        item.setAssetId(asset.getId());
        // The line takes the asset's catalogue material, has quantity 1, and is described as
        // "code:description".
        item.setMaterialId(asset.getMaterialId());
        item.setDescription(asset.getCode() + ":" + asset.getDescription());
        item.setQuantity(1);
        // When no reference entry has the transaction's code, the id is 0. That line then has no
        // transaction type and is ignored by the issued and installed checks.
        item.setTransactionTypeId(transactionType.getId());
        item.insert();
        reset();
    }

    // Adds a quantity of a catalogue material at its unit price.
    public void addMaterial(MobileMaterial material, double quantity) {
        // A plain material line leaves assetId and transactionTypeId at 0, so the equipment
        // queries skip it.
        MobileBillOfMaterialsItem item = new MobileBillOfMaterialsItem();
        item.setBomGroupId(id);
        item.setMaterialId(material.getId());
        item.setDescription(material.getDescription());
        item.setQuantity(quantity);
        item.setUnitTypeId(material.getUnitTypeId());
        item.setUnitTypeCode(material.getUnitTypeCode());
        item.setUnitPrice(material.getUnitPrice());
        item.insert();
        reset();
    }

    /**
     * The result is a set of distinct asset ids, so an asset issued twice counts once.
     */
    private Set<Long> assetIds(TransactionType type) {
        Set<Long> ids = new HashSet<Long>();
        for (MobileBillOfMaterialsItem i : getItems()) {
            if (i.getAssetId() > 0 && i.getTransactionType() == type) ids.add(i.getAssetId());
        }
        return ids;
    }

    // Equipment issued to the job and not yet installed in the field.
    @JsonIgnore
    public List<MobileAsset> getAvailableIssuedAssets() {
        // An asset is available when it was issued and never installed. Ids with no cached asset
        // are skipped.
        Set<Long> installed = assetIds(TransactionType.INSTALLED_IN_FIELD);
        List<MobileAsset> list = new ArrayList<MobileAsset>();
        for (Long assetId : assetIds(TransactionType.ISSUED)) {
            MobileAsset a = installed.contains(assetId) ? null : MobileAsset.get(assetId);
            if (a != null) list.add(a);
        }
        return list;
    }

    @JsonIgnore
    public boolean isIssuedEquipmentInstalled() {
        // This is also true when nothing was issued. Unlike getAvailableIssuedAssets, it does not
        // check that the assets exist locally.
        Set<Long> issued = assetIds(TransactionType.ISSUED);
        issued.removeAll(assetIds(TransactionType.INSTALLED_IN_FIELD));
        return issued.isEmpty();
    }

    // Available issued equipment matching the code: an exact code or serial number match alone,
    // otherwise every code or serial number containing it (ignoring case).
    public List<MobileAsset> searchIssuedAssets(String code) {
        List<MobileAsset> list = new ArrayList<MobileAsset>();
        if (MobileStringUtils.isBlank(code)) return list;
        // The search text is trimmed and uppercased, and the code and serial number are uppercased
        // too, so matching ignores case.
        String uc = code.trim().toUpperCase();
        for (MobileAsset a : getAvailableIssuedAssets()) {
            String c = a.getCode() == null ? "" : a.getCode().toUpperCase();
            String s = a.getSerialNo() == null ? "" : a.getSerialNo().toUpperCase();
            // For example, searching "ab1" among "AB10" and "AB1" returns only "AB1", even if
            // "AB10" was already added by the substring test.
            if (c.equals(uc) || s.equals(uc)) {
                list.clear();
                list.add(a);
                return list;
            }
            if (c.contains(uc) || s.contains(uc)) list.add(a);
        }
        return list;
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
}
