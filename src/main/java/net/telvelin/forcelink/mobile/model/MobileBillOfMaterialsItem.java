/*
 * One line of a bill of materials, kept in a shared cache keyed by id and grouped by bomGroupId. A
 * line's equipment transaction is stored as a reference-list id. TransactionType maps between that
 * id and the enum by matching codes to constant names, in both directions, on each call. The
 * record constructor and getAsStringRecord use the same thirteen-field order.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// One line of a work doc's bill of materials: a material, a miscellaneous item, or (with assetId)
// a movement of one piece of equipment.
public class MobileBillOfMaterialsItem extends AbstractMobileModel {

    private static final long serialVersionUID = 8820394577018345122L;

    // What happened to the equipment of an asset line. Each is the reference-list entry of field
    // FIELD_TRANSACTION_TYPE whose code is the constant's name; a plain material line has none.
    public enum TransactionType {
        /**
         * The names must equal the reference-list codes, ignoring case, because getId and
         * getTransactionType both match on the name.
         */
        ISSUED, INSTALLED_IN_FIELD, RETURNED, DUE_FOR_RETURN;

        // The id of the configured entry, or 0 when the subscriber has none with this code.
        public long getId() {
            // The field's entries are scanned again on every call, and the first case-insensitive
            // code match wins.
            for (MobileReferenceList r : MobileReferenceList.getReferenceListForFieldId(MobileReferenceList.FIELD_TRANSACTION_TYPE)) {
                if (name().equalsIgnoreCase(r.getCode())) return r.getId();
            }
            return 0;
        }
    }

    /**
     * This shared cache is scanned by getItemsForGroup and keyed by the id as a string.
     */
    private static ModelSingletonData<MobileBillOfMaterialsItem> modelData = new ModelSingletonData<MobileBillOfMaterialsItem>(AbstractMobileModel.BillOfMaterialsItem);

    private long id;
    private long bomGroupId;
    private String description;
    private double quantity;
    private long unitTypeId;
    private String unitTypeCode;
    private double unitPrice;
    private long taxTypeId;
    private long materialId;
    private long storeId;
    private long preferredSupplierId;
    private long assetId;
    private long transactionTypeId;

    public MobileBillOfMaterialsItem() {
        super();
        // A line built in code takes the next id. The record constructor keeps the stored id
        // instead.
        id = getNextId();
    }

    public MobileBillOfMaterialsItem(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        bomGroupId = e.nextLong();
        description = e.nextElement();
        quantity = e.nextDouble();
        unitTypeId = e.nextLong();
        unitTypeCode = e.nextElement();
        unitPrice = e.nextDouble();
        taxTypeId = e.nextLong();
        materialId = e.nextLong();
        storeId = e.nextLong();
        preferredSupplierId = e.nextLong();
        assetId = e.nextLong();
        // The equipment fields are read last, matching their order in getAsStringRecord.
        transactionTypeId = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        // MobileBillOfMaterialsGroup.addMaterial never sets taxTypeId, storeId or
        // preferredSupplierId, so lines added there store 0 for them.
        return new RecordBuilder("|", "~").append(id).append(bomGroupId).append(description).append(quantity).append(unitTypeId)
                .append(unitTypeCode).append(unitPrice).append(taxTypeId).append(materialId).append(storeId)
                .append(preferredSupplierId).append(assetId).append(transactionTypeId).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileBillOfMaterialsItem(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileBillOfMaterialsItem> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    // The transaction of an asset line, from the code of its reference-list entry; null otherwise.
    @JsonIgnore
    public TransactionType getTransactionType() {
        // An id of 0 marks a plain material line and skips the lookup. An unknown id or a code
        // without a matching constant also gives null.
        MobileReferenceList r = transactionTypeId == 0 ? null : MobileReferenceList.get(transactionTypeId);
        if (r == null || r.getCode() == null) return null;
        for (TransactionType t : TransactionType.values()) {
            if (t.name().equalsIgnoreCase(r.getCode())) return t;
        }
        return null;
    }

    // The active lines of a group, oldest first.
    public static List<MobileBillOfMaterialsItem> getItemsForGroup(long bomGroupId) {
        List<MobileBillOfMaterialsItem> list = new ArrayList<MobileBillOfMaterialsItem>();
        Enumeration<MobileBillOfMaterialsItem> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileBillOfMaterialsItem i = e.nextElement();
            // Only the group's active lines are kept, and the sort by id below fixes their order.
            if (i.bomGroupId == bomGroupId && i.isActive()) list.add(i);
        }
        Collections.sort(list, (a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBomGroupId() {
        return bomGroupId;
    }

    public void setBomGroupId(long bomGroupId) {
        this.bomGroupId = bomGroupId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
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

    public long getTaxTypeId() {
        return taxTypeId;
    }

    public void setTaxTypeId(long taxTypeId) {
        this.taxTypeId = taxTypeId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public long getPreferredSupplierId() {
        return preferredSupplierId;
    }

    public void setPreferredSupplierId(long preferredSupplierId) {
        this.preferredSupplierId = preferredSupplierId;
    }

    public long getAssetId() {
        return assetId;
    }

    public void setAssetId(long assetId) {
        this.assetId = assetId;
    }

    public long getTransactionTypeId() {
        return transactionTypeId;
    }

    public void setTransactionTypeId(long transactionTypeId) {
        this.transactionTypeId = transactionTypeId;
    }

    @Override
    public String toString() {
        return description;
    }
}
