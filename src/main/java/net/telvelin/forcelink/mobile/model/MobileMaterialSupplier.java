/*
 * Links a material to one supplier, read from a four-field string record and cached by the link's
 * own id. findMaterialSuppliersForMaterialId scans the cache for the active links of one material
 * and sorts them by description, ignoring case. toString returns that description so the object
 * can be shown directly.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A supplier a material can be ordered from; description is the supplier's name.
public class MobileMaterialSupplier extends AbstractMobileModel {

    private static final long serialVersionUID = -4893177370264616062L;

    private static ModelSingletonData<MobileMaterialSupplier> modelData = new ModelSingletonData<MobileMaterialSupplier>(AbstractMobileModel.MaterialSupplier);

    private long id;
    /**
     * The material this link belongs to; it is the field findMaterialSuppliersForMaterialId
     * matches on.
     */
    private long materialId;
    /**
     * The supplier's own id, kept apart from this link's id; the supplier's name is held in
     * description.
     */
    private long supplierId;
    private String description;

    public MobileMaterialSupplier() {
    }

    public MobileMaterialSupplier(String record) {
        // Four fields in the order getAsStringRecord writes them.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        materialId = e.nextLong();
        supplierId = e.nextLong();
        description = e.nextElement();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(materialId).append(supplierId).append(description).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileMaterialSupplier(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileMaterialSupplier> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    // The active suppliers of a material, ordered by name.
    public static List<MobileMaterialSupplier> findMaterialSuppliersForMaterialId(long materialId) {
        List<MobileMaterialSupplier> list = new ArrayList<MobileMaterialSupplier>();
        // Makes one full pass over the cache, keeping only the active links for this material.
        Enumeration<MobileMaterialSupplier> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileMaterialSupplier s = e.nextElement();
            if (s.materialId == materialId && s.isActive()) list.add(s);
        }
        // String.valueOf turns a null description into the text "null" so the comparison does not
        // throw, and case is ignored, so "acme" sorts before "Brix".
        Collections.sort(list, (a, b) -> String.valueOf(a.description).compareToIgnoreCase(String.valueOf(b.description)));
        return list;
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

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The text shown in the supplier spinner.
    @Override
    public String toString() {
        return description;
    }
}
