/*
 * Holds one stock take as a cached model and round-trips it through Jackson JSON: the String
 * constructor fills an instance from a record, and getAsStringRecord writes it back, so both item
 * lists and the signature array travel in one record. Expected and found items are linked only by
 * code, compared without regard to case. The derived lists (missing serialised assets, unexpected
 * finds, consumable rows) all come from comparing those two lists. Consumable rows built by
 * getConsumableQuantities return to saveConsumableQuantities, which merges them into foundItems
 * and then calls update(). The static queries read the shared modelData cache, so they see only
 * stock takes already added to it.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;


// A stock take of one store: what is expected there, what has been found, its status and sign-offs.
// Found items are captured on the device and uploaded with the stock take.
public class MobileStockTake extends AbstractMobileModel {

    private static final long serialVersionUID = -1846716250379920463L;

    /**
     * Shared by every stock take; its cache is keyed by getPk(), the same string that get(long)
     * and getOpenStockTakes look up.
     */
    private static ModelSingletonData<MobileStockTake> modelData = new ModelSingletonData<MobileStockTake>(AbstractMobileModel.StockTake);

    private long id;
    private String code;
    private String description;
    private long storeId;
    private long statusId;
    private long createdDate;
    private boolean canCaptureFoundItems;
    /**
     * Starts as an empty array rather than null so a new stock take serialises an empty list;
     * addSignature still copes with a null passed to setSignatureIds.
     */
    private long[] signatureIds = new long[0];
    /**
     * Both lists start empty, and their setters turn a null into an empty list, so the loops below
     * need no null checks.
     */
    private List<MobileStockTakeExpectedItem> expectedItems = new ArrayList<MobileStockTakeExpectedItem>();
    private List<MobileStockTakeFoundItem> foundItems = new ArrayList<MobileStockTakeFoundItem>();

    /**
     * Unknown JSON properties are ignored, so a record carrying fields this class lacks still
     * loads; one configured mapper serves every instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public MobileStockTake() {
    }

    // The record is the stock take's JSON, so its expected and found items outlive a restart.
    public MobileStockTake(String record) {
        try {
            // readerForUpdating fills this instance in place, so any field the JSON omits keeps
            // its initial value, such as the empty lists and array.
            MAPPER.readerForUpdating(this).readValue(record);
        } catch (IOException e) {
            // Unreadable JSON becomes an unchecked IllegalArgumentException, which callers of
            // constructFromString receive through its throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    @JsonIgnore
    public String getAsStringRecord() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileStockTake(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileStockTake> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The key is the id in decimal, e.g. id 42 gives "42", which matches the key get(long)
        // builds.
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileStockTake get(long id) {
        // Returns null when no stock take with that id is cached.
        return modelData.cache.get("" + id);
    }

    // The active stock takes whose status is still open, newest first.
    public static List<MobileStockTake> getOpenStockTakes() {
        List<MobileStockTake> list = new ArrayList<MobileStockTake>();
        Enumeration<MobileStockTake> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileStockTake st = e.nextElement();
            // A stock take whose statusId matches no cached status returns null from getStatus and
            // is left out, as are inactive ones.
            if (st.isActive() && st.getStatus() != null && st.getStatus().isOpen()) list.add(st);
        }
        // The arguments are swapped to sort in descending order: createdDate 200 comes before 100.
        // Long.compare is used because subtracting longs and casting the result to int would lose
        // the sign.
        Collections.sort(list, (a, b) -> Long.compare(b.createdDate, a.createdDate));
        return list;
    }

    // The store asset counted.
    @JsonIgnore
    public MobileAsset getStore() {
        return MobileAsset.get(storeId);
    }

    @JsonIgnore
    public MobileStatus getStatus() {
        return MobileStatus.get(statusId);
    }

    // Moves the stock take to the status and saves it at once.
    @JsonIgnore
    public void setStatus(MobileStatus status) {
        // The status must be non-null; a null throws before statusId changes.
        statusId = status.getId();
        update(true);
    }

    public void addSignature(long imageId) {
        // Grows the array by one on each call and copies the old ids, e.g. [5, 9] plus 12 gives
        // [5, 9, 12]; a null array counts as empty. It does not save the stock take.
        long[] a = new long[signatureIds == null ? 1 : signatureIds.length + 1];
        if (signatureIds != null) System.arraycopy(signatureIds, 0, a, 0, signatureIds.length);
        a[a.length - 1] = imageId;
        signatureIds = a;
    }

    public MobileStockTakeExpectedItem getExpectedItem(String code) {
        for (MobileStockTakeExpectedItem i : expectedItems) {
            // This is a linear scan in which the first match wins. Items with a null code are
            // skipped, and a null argument matches nothing because equalsIgnoreCase(null) is
            // false.
            if (i.getCode() != null && i.getCode().equalsIgnoreCase(code)) return i;
        }
        return null;
    }

    public MobileStockTakeFoundItem getFoundItem(String code) {
        for (MobileStockTakeFoundItem i : foundItems) {
            if (i.getCode() != null && i.getCode().equalsIgnoreCase(code)) return i;
        }
        return null;
    }

    // Expected serialised assets (serialised true) or consumables (false).
    public List<MobileStockTakeExpectedItem> getExpectedItems(boolean serialised) {
        List<MobileStockTakeExpectedItem> list = new ArrayList<MobileStockTakeExpectedItem>();
        for (MobileStockTakeExpectedItem i : expectedItems) {
            // An assetId above 0 marks a serialised item; 0 or a negative value counts as a
            // consumable.
            if ((i.getAssetId() > 0) == serialised) list.add(i);
        }
        return list;
    }

    // Expected serialised assets whose code has not been found.
    @JsonIgnore
    public List<MobileStockTakeExpectedItem> getMissingSerialisedItems() {
        List<MobileStockTakeExpectedItem> list = new ArrayList<MobileStockTakeExpectedItem>();
        for (MobileStockTakeExpectedItem i : getExpectedItems(true)) {
            // Only the code is compared, so any found item with the same code counts, whatever its
            // quantity.
            if (getFoundItem(i.getCode()) == null) list.add(i);
        }
        return list;
    }

    // Found items that were not expected.
    @JsonIgnore
    public List<MobileStockTakeFoundItem> getFoundExceptions() {
        List<MobileStockTakeFoundItem> list = new ArrayList<MobileStockTakeFoundItem>();
        for (MobileStockTakeFoundItem i : foundItems) {
            // A found item with a null code never matches an expected item, so it always appears
            // here.
            if (getExpectedItem(i.getCode()) == null) list.add(i);
        }
        return list;
    }

    // One row per expected consumable, holding the quantity found so far.
    @JsonIgnore
    public List<MobileStockTakeCaptureConsumableQuantity> getConsumableQuantities() {
        List<MobileStockTakeCaptureConsumableQuantity> list = new ArrayList<MobileStockTakeCaptureConsumableQuantity>();
        for (MobileStockTakeExpectedItem i : getExpectedItems(false)) {
            MobileStockTakeFoundItem found = getFoundItem(i.getCode());
            // The found quantity starts at the stored count, or 0 when the code has not been
            // counted; the row starts uncaptured.
            list.add(new MobileStockTakeCaptureConsumableQuantity(i.getCode(), i.getMaterialId(), i.getQuantity(), found == null ? 0 : found.getQuantity()));
        }
        return list;
    }

    // Writes the captured rows to the found items (replacing an earlier count of the same code)
    // and saves the stock take.
    public void saveConsumableQuantities(List<MobileStockTakeCaptureConsumableQuantity> rows) {
        for (MobileStockTakeCaptureConsumableQuantity row : rows) {
            // Rows the user did not enter are skipped, so their previous count stays as it was.
            if (!row.isCaptured()) continue;
            MobileStockTakeFoundItem found = getFoundItem(row.getCode());
            if (found == null) {
                // A new count is stamped with the current time; its materialId is 0 when the row's
                // material is not cached.
                found = new MobileStockTakeFoundItem(row.getCode(), row.getQuantityFound(), System.currentTimeMillis());
                found.setMaterialId(row.getMaterial() == null ? 0 : row.getMaterial().getId());
                foundItems.add(found);
            } else {
                // The stored quantity is replaced, not added to: 3 found earlier and 5 captured
                // now leaves 5.
                found.setQuantity(row.getQuantityFound());
                found.setCapturedTime(System.currentTimeMillis());
            }
        }
        // Called once, after every row has been merged.
        update();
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

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isCanCaptureFoundItems() {
        return canCaptureFoundItems;
    }

    public void setCanCaptureFoundItems(boolean canCaptureFoundItems) {
        this.canCaptureFoundItems = canCaptureFoundItems;
    }

    public long[] getSignatureIds() {
        return signatureIds;
    }

    public void setSignatureIds(long[] signatureIds) {
        this.signatureIds = signatureIds;
    }

    public List<MobileStockTakeExpectedItem> getExpectedItems() {
        return expectedItems;
    }

    public void setExpectedItems(List<MobileStockTakeExpectedItem> expectedItems) {
        this.expectedItems = expectedItems == null ? new ArrayList<MobileStockTakeExpectedItem>() : expectedItems;
    }

    public List<MobileStockTakeFoundItem> getFoundItems() {
        return foundItems;
    }

    public void setFoundItems(List<MobileStockTakeFoundItem> foundItems) {
        this.foundItems = foundItems == null ? new ArrayList<MobileStockTakeFoundItem>() : foundItems;
    }

    @Override
    public String toString() {
        // May return null when the stock take has no description.
        return description;
    }
}
