package net.telvelin.forcelink.mobile.model;

import java.io.Serializable;

// One row of the consumable capture screen: a material the stock take expects, the quantity
// expected and the quantity counted (captured once the user has entered it).
public class MobileStockTakeCaptureConsumableQuantity implements Serializable {

    private static final long serialVersionUID = 1278553590193742660L;

    private final String code;
    private final long materialId;
    private final double quantityExpected;
    private double quantityFound;
    private boolean captured;

    public MobileStockTakeCaptureConsumableQuantity(String code, long materialId, double quantityExpected, double quantityFound) {
        this.code = code;
        this.materialId = materialId;
        this.quantityExpected = quantityExpected;
        this.quantityFound = quantityFound;
    }

    public String getCode() {
        return code;
    }

    public MobileMaterial getMaterial() {
        return MobileMaterial.get(materialId);
    }

    public double getQuantityExpected() {
        return quantityExpected;
    }

    public double getQuantityFound() {
        return quantityFound;
    }

    public void setQuantityFound(double quantityFound) {
        this.quantityFound = quantityFound;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }
}
