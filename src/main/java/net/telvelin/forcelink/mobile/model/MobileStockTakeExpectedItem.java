/*
 * A plain Jackson bean: the no-argument constructor and setters let MobileStockTake's JSON reader
 * fill it, and its code is the key that links it to found items.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

// A line a stock take expects to find: a serialised asset (assetId > 0, code = asset code) or a
// quantity of a consumable material (code = material code).
public class MobileStockTakeExpectedItem implements Serializable {

    private static final long serialVersionUID = 3364180451128935206L;

    private String code;
    private long assetId;
    private long materialId;
    private double quantity;
    private String description;

    public MobileStockTakeExpectedItem() {
    }

    @JsonIgnore
    public MobileMaterial getMaterial() {
        return MobileMaterial.get(materialId);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getAssetId() {
        return assetId;
    }

    public void setAssetId(long assetId) {
        this.assetId = assetId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, code "A1", description "Drill" and quantity 2 give "A1:Drill x2.0", since
        // the double is printed with its decimal part.
        return code + ":" + description + " x" + quantity;
    }
}
