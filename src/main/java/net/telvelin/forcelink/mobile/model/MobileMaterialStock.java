/*
 * Records how much of one material one store asset holds, read from a five-field string record and
 * cached by id. searchMaterialStock scans the cache for the active rows of a single material.
 * getMaterial and getStore resolve the two ids through the MobileMaterial and MobileAsset caches.
 * getListText prefers the text sent with the record and otherwise builds a line from the store,
 * the quantity and the unit.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Enumeration;
import java.util.Vector;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// The quantity of one material held in one store (a store asset).
public class MobileMaterialStock extends AbstractMobileModel {

    private static final long serialVersionUID = 5000727412716101313L;

    private static ModelSingletonData<MobileMaterialStock> modelData = new ModelSingletonData<MobileMaterialStock>(AbstractMobileModel.MaterialStock);

    private long id;
    private long materialId;
    private long storeId;
    private double quantity;
    /**
     * Display text taken from the record; when it is blank, getListText composes its own.
     */
    private String listText;

    public MobileMaterialStock() {
    }

    public MobileMaterialStock(String record) {
        // Five fields in the order getAsStringRecord writes them.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        materialId = e.nextLong();
        storeId = e.nextLong();
        quantity = e.nextDouble();
        listText = e.nextElement();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(materialId).append(storeId).append(quantity).append(listText).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileMaterialStock(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileMaterialStock> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    // The stock of a material held in stores, from what has been downloaded (searchMaterialStock
    // on the server fills it).
    public static Vector<MobileMaterialStock> searchMaterialStock(long materialId) {
        // A new Vector in cache enumeration order, unsorted, holding only active rows of this
        // material that are already in the cache.
        Vector<MobileMaterialStock> v = new Vector<MobileMaterialStock>();
        Enumeration<MobileMaterialStock> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileMaterialStock s = e.nextElement();
            if (s.materialId == materialId && s.isActive()) v.add(s);
        }
        return v;
    }

    @JsonIgnore
    public MobileMaterial getMaterial() {
        return MobileMaterial.get(materialId);
    }

    @JsonIgnore
    public MobileAsset getStore() {
        return MobileAsset.get(storeId);
    }

    // "<store>: <quantity> <unit>" when no list text was given.
    public String getListText() {
        // A non-blank stored text is returned as is, even if the quantity has since been changed
        // with setQuantity.
        if (!MobileStringUtils.isBlank(listText)) return listText;
        MobileAsset store = getStore();
        MobileMaterial material = getMaterial();
        // Falls back to the raw storeId when the store is not cached, and leaves out the unit when
        // the material or its unit code is missing; e.g. store "Van 3", quantity 2.5 and unit "M"
        // give "Van 3: 2.5 M", while an uncached store 17 with no material gives "17: 2.5", and a
        // quantity of 2 prints as "2.0".
        return (store == null ? "" + storeId : store.getDescription()) + ": " + quantity
                + (material == null || material.getUnitTypeCode() == null ? "" : " " + material.getUnitTypeCode());
    }

    public void setListText(String listText) {
        this.listText = listText;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
