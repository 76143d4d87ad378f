package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A stock store. Its id is the id of the store's asset, so MobileAsset.get(store.getId()) is the store asset.
public class MobileStore extends AbstractMobileModel {

    private static final long serialVersionUID = 2760813650424877090L;

    private static ModelSingletonData<MobileStore> modelData = new ModelSingletonData<MobileStore>(AbstractMobileModel.Store);

    private long id;
    private String code;
    private String description;
    // Set while a stock take runs: no stock may be moved into or out of the store.
    private boolean blockStockMovementForStockTake;

    public MobileStore() {
    }

    public MobileStore(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        blockStockMovementForStockTake = e.nextBoolean();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(code).append(description).append(blockStockMovementForStockTake).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileStore(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileStore> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileStore get(long id) {
        return modelData.cache.get("" + id);
    }

    // The user's store from setting defaultStoreId; 0 when the setting is missing or not a number.
    public static long getDefaultStoreId() {
        try {
            return Long.parseLong(MobileSetting.getSettingValue("defaultStoreId"));
        } catch (Exception e) {
            return 0;
        }
    }

    // Null when there is no default store or it is not loaded.
    public static MobileStore getDefaultStore() {
        long id = getDefaultStoreId();
        return id > 0 ? get(id) : null;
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

    public boolean isBlockStockMovementForStockTake() {
        return blockStockMovementForStockTake;
    }

    public void setBlockStockMovementForStockTake(boolean blockStockMovementForStockTake) {
        this.blockStockMovementForStockTake = blockStockMovementForStockTake;
    }

    @Override
    public String toString() {
        return description;
    }
}
