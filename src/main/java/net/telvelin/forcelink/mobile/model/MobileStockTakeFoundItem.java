/*
 * A plain bean stored inside a stock take's JSON; the no-argument constructor and setters serve
 * the JSON reader, and the three-argument constructor serves new consumable counts.
 */
package net.telvelin.forcelink.mobile.model;

import java.io.Serializable;

// A code counted during a stock take, with the quantity found and when it was captured.
// unknownItemDescription explains an item that was not expected.
public class MobileStockTakeFoundItem implements Serializable {

    private static final long serialVersionUID = -6169474150786002118L;

    private String code;
    private double quantity;
    private long capturedTime;
    private long materialId;
    private String unknownItemDescription;

    public MobileStockTakeFoundItem() {
    }

    /**
     * Leaves materialId at 0 and unknownItemDescription null; saveConsumableQuantities sets the
     * material afterwards.
     */
    public MobileStockTakeFoundItem(String code, double quantity, long capturedTime) {
        this.code = code;
        this.quantity = quantity;
        this.capturedTime = capturedTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public long getCapturedTime() {
        return capturedTime;
    }

    public void setCapturedTime(long capturedTime) {
        this.capturedTime = capturedTime;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public String getUnknownItemDescription() {
        return unknownItemDescription;
    }

    public void setUnknownItemDescription(String unknownItemDescription) {
        this.unknownItemDescription = unknownItemDescription;
    }

    @Override
    public String toString() {
        // For example, "X9 x1.0 (Blue crate)"; when the description is null or empty, the text
        // ends at the quantity: "X9 x1.0".
        return code + " x" + quantity + (unknownItemDescription == null || unknownItemDescription.isEmpty() ? "" : " (" + unknownItemDescription + ")");
    }
}
