/*
 * Models a resource record with an id, code, description and category id, and provides vehicle
 * lookups over the shared in-memory cache. Records convert to and from pipe/tilde-delimited
 * strings in a fixed order of four fields. get checks modelData.cache first, then the persistence
 * manager's cache, and memoises any hit. getAllVehicles picks active resources in the vehicle
 * category; getAvailableVehicles narrows these to ones flagged available when at least one is, and
 * filterVehicles narrows any list by description text. Biometric image ids, details, work count
 * and the availability flag are held only in memory and are not part of the string record.
 */
package net.telvelin.forcelink.mobile.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

public class MobileResource extends AbstractMobileModel {

    private static final long serialVersionUID = -5979001520462168980L;
    
    /**
     * getAllVehicles compares resourceCategoryId against this value to decide what counts as a
     * vehicle.
     */
    public static long CATEGORY_VEHICLE = 111;

    private static ModelSingletonData<MobileResource> modelData = new ModelSingletonData<MobileResource>(AbstractMobileModel.Resource);
    
    /**
     * addImage fills this with the date stamps of added images.
     */
    private List<Long> biometricImageIds = new ArrayList<Long>();

    private List<String> details = new ArrayList<String>();

    private int workCount = 0;

    private boolean availableVehicle = false;

    private long id;

    private String code;

    // *Resource Name 
    private String description;

    private long resourceCategoryId;

    public MobileResource() {

    }

    public MobileResource(long id, String code, String description, long resourceCategoryId) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.resourceCategoryId = resourceCategoryId;
    }

    /**
     * Reads id, code, description and resourceCategoryId in the same order getAsStringRecord
     * writes them; the other fields keep their initial values.
     */
    public MobileResource(String strObjectRecord) {
        StringRecordEnumeration strObjectRecordEnumerator = new StringRecordEnumeration(strObjectRecord, "|", "~");
        id = strObjectRecordEnumerator.nextLong();
        code = strObjectRecordEnumerator.nextElement();
        description = strObjectRecordEnumerator.nextElement();
        resourceCategoryId = strObjectRecordEnumerator.nextLong();
    }

    /**
     * Unlike MobileReferenceList.get, the fallback to the persistence cache runs on every miss,
     * with no lazy-loading check. A hit is stored in modelData.cache so later calls return it
     * directly, and null is returned when neither cache holds the id.
     */
    public static MobileResource get(long id) {
        MobileResource res = modelData.cache.get("" + id);
        if (res != null) {
            return res;
        }
        MobileResource res1 = (MobileResource) ApplicationManager.getInstance().getPersistenceManager().getFromCache(MobileResource.class, "" + id);
        if (res1 != null) {
            modelData.cache.put("" + id, res1);
            return res1;
        }
        return null;
    }

    /**
     * If at least one vehicle is flagged available, only flagged vehicles are returned; otherwise
     * the full vehicle list comes back. For example, A (available) and B (not) give [A], while A
     * and B both unflagged give [A, B], so availability flags alone never empty the result.
     */
    public static List<MobileResource> getAvailableVehicles() {
        List<MobileResource> vehicles = getAllVehicles();
        boolean anyAvailable = false;
        for (MobileResource r : vehicles) {
            if (r.isAvailableVehicle()) {
                anyAvailable = true;
                break;
            }
        }
        if (anyAvailable) {
            List<MobileResource> availabeVehicles = new ArrayList<MobileResource>();
            for (MobileResource r : vehicles) {
                if (r.isAvailableVehicle()) {
                    availabeVehicles.add(r);
                }
            }
            vehicles = availabeVehicles;
        }
        return vehicles;
    }

    /**
     * The field order must match the String constructor for records to round-trip.
     */
    public String getAsStringRecord() {
        RecordBuilder recordBuilder = new RecordBuilder("|", "~");
        recordBuilder.append(id);
        recordBuilder.append(code);
        recordBuilder.append(description);
        recordBuilder.append(resourceCategoryId);

        return recordBuilder.toString();
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    public AbstractMobileModel constructFromString(String strObjectRecord) throws Exception {
        return new MobileResource(strObjectRecord);
    }

    @Override
    public void reset() {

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

    public long getResourceCategoryId() {
        return resourceCategoryId;
    }

    public void setResourceCategoryId(long resourceCategoryId) {
        this.resourceCategoryId = resourceCategoryId;
    }

    /**
     * Scans only modelData.cache, so resources not yet loaded into it are left out; results are
     * unsorted and follow cache enumeration order.
     */
    public static List<MobileResource> getAllVehicles() {
        List<MobileResource> retVal = new ArrayList<MobileResource>();
        Enumeration<MobileResource> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileResource r = e.nextElement();
            if (r.isActive() && r.getResourceCategoryId() == CATEGORY_VEHICLE) {
                retVal.add(r);
            }
        }
        return retVal;
    }

    @Override
    public ModelSingletonData<MobileResource> getModelData() {
        return modelData;
    }

    /**
     * A blank filter keeps every vehicle. Otherwise it keeps those whose description contains the
     * filter, ignoring case by upper-casing both, so "van" matches "Transit VAN". The input list
     * is left unchanged.
     */
    public static List<MobileResource> filterVehicles(List<MobileResource> vehicles, String filter) {
        List<MobileResource> filteredVehicles = new ArrayList<MobileResource>();
        for (MobileResource vehicle : vehicles) {
            boolean selected = true;
            if (!MobileStringUtils.isBlank(filter)) {
                selected = vehicle.getDescription().toUpperCase().contains(filter.toUpperCase());
            }
            if (selected) {
                filteredVehicles.add(vehicle);
            }
        }
        return filteredVehicles;
    }

    public List<Long> getBiometricImageIds() {
        return biometricImageIds;
    }

    public void setBiometricImageIds(List<Long> biometricImageIds) {
        this.biometricImageIds = biometricImageIds;
    }

    /**
     * Recreates the list if a setter left it null, then records the image's date stamp as its id.
     */
    public void addImage(MobileImage mobileImage) {
        if (getBiometricImageIds() == null) {
            biometricImageIds = new ArrayList<Long>();
        }
        this.biometricImageIds.add(mobileImage.getDateStamp());
    }

    public List<String> getDetails() {
        return details;
    }

    public void setDetails(List<String> details) {
        this.details = details;
    }

    public int getWorkCount() {
        return workCount;
    }

    public void setWorkCount(int workCount) {
        this.workCount = workCount;
    }

    /**
     * Set from outside this class; getAvailableVehicles reads it to decide whether to narrow the
     * vehicle list.
     */
    public boolean isAvailableVehicle() {
        return availableVehicle;
    }

    public void setAvailableVehicle(boolean availableVehicle) {
        this.availableVehicle = availableVehicle;
    }
}
