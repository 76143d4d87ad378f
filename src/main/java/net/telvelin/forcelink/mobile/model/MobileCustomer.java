/*
 * Represents a customer, with its address, contact details and custom strings, loaded from a
 * pipe-delimited record into the shared modelData cache. Static lookups read that cache: get by
 * id, getDefaultCustomer to pick a starting customer, and getAllCustomers for a sorted choice
 * list. The last two skip inactive entries; get does not. Instance methods feed list and map
 * display through getListText, the distance text and the address coordinates. distanceFromResource
 * and detailsText are held only in memory and are not part of the record.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A customer: work docs and assets refer to it by customerId; shown in lists and on the map.
public class MobileCustomer extends AbstractMobileModel implements ListDisplayModel, MobileLocation, CustomisableList {

    private static final long serialVersionUID = 1960236151873355920L;

    /**
     * Custom string slots; the constructor sizes the array one larger, at 21 entries, so indices 0
     * to 20 exist.
     */
    public static final int CUSTOM_FIELD_COUNT = 20;
    /**
     * Lookup id slots, sized the same way: 41 entries, indices 0 to 40.
     */
    public static final int CUSTOM_LOOKUP_FIELD_COUNT = 40;

    private static ModelSingletonData<MobileCustomer> modelData = new ModelSingletonData<MobileCustomer>(AbstractMobileModel.Customer);

    private long id;
    private String code;
    private String description;
    private String listText;
    private long customerTypeId;
    private long customerStatusId;
    private String contactName;
    private String contactNumber;
    private String emailAddress;
    private long linkedAssetId;
    private boolean defaultCustomer;
    private String[] detailsText = new String[0];
    private MobileAddress address = new MobileAddress();
    private double distanceFromResource;

    public MobileCustomer() {
        super();
        customStrings = new String[CUSTOM_FIELD_COUNT + 1];
        customLookupIds = new long[CUSTOM_LOOKUP_FIELD_COUNT + 1];
        // A fresh id comes from getNextId for objects built in the app; the record constructor
        // runs this first and then overwrites it with the id from the record.
        id = getNextId();
    }

    public MobileCustomer(String record) {
        // this() first sizes the custom arrays and sets a new id. customLookupIds keeps its 41
        // empty slots because the record has no lookup ids, while customStrings is replaced by
        // whatever array the record holds, at the length that record gives.
        this();
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        listText = e.nextElement();
        customerTypeId = e.nextLong();
        customerStatusId = e.nextLong();
        contactName = e.nextElement();
        contactNumber = e.nextElement();
        emailAddress = e.nextElement();
        linkedAssetId = e.nextLong();
        // Latitude, longitude, address description and address fields are read, in that order,
        // into the address object created by the field initializer; getAsStringRecord writes them
        // in the same place.
        address.setLatitude(e.nextDouble());
        address.setLongitude(e.nextDouble());
        address.setDescription(e.nextElement());
        address.setAddressFields(e.nextStringArray());
        customStrings = e.nextStringArray();
        defaultCustomer = e.nextBoolean();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        // The field order here is the record layout and must match the record constructor exactly;
        // detailsText, customLookupIds and distanceFromResource are not written.
        return new RecordBuilder("|", "~").append(id).append(code).append(description).append(listText).append(customerTypeId)
                .append(customerStatusId).append(contactName).append(contactNumber).append(emailAddress).append(linkedAssetId)
                .append(address.getLatitude()).append(address.getLongitude()).append(address.getDescription())
                .append(address.getAddressFields()).append(customStrings).append(defaultCustomer).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileCustomer(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileCustomer> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    // Null for 0 or an unknown id.
    public static MobileCustomer get(long id) {
        return id == 0 ? null : modelData.cache.get("" + id);
    }

    // The customer flagged as default, else the first by list text; null when none is loaded.
    public static MobileCustomer getDefaultCustomer() {
        MobileCustomer first = null;
        Enumeration<MobileCustomer> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileCustomer c = e.nextElement();
            // Inactive customers never become default or first, even when flagged.
            if (!c.isActive()) continue;
            // Returns the first flagged customer the cache enumeration yields, so with two flagged
            // customers the choice depends on that enumeration order.
            if (c.defaultCustomer) return c;
            // Keeps the smallest list text ignoring case, e.g. of "beta" and "Alpha" it keeps
            // "Alpha".
            if (first == null || c.getListText().compareToIgnoreCase(first.getListText()) < 0) first = c;
        }
        return first;
    }

    // The active customers, by list text (the work doc form's customer choice).
    public static List<MobileCustomer> getAllCustomers() {
        List<MobileCustomer> list = new ArrayList<MobileCustomer>();
        for (MobileCustomer c : modelData.cache.values()) {
            if (c.isActive()) list.add(c);
        }
        // getListText never returns null, since it falls back to code:description, so the
        // comparator needs no null check.
        Collections.sort(list, (a, b) -> a.getListText().compareToIgnoreCase(b.getListText()));
        return list;
    }

    // code:description when no list text was given.
    @Override
    public String getListText() {
        // Blank list text with code "C1" and description "Acme" gives "C1:Acme"; if both are null
        // the result is the string "null:null".
        return !MobileStringUtils.isBlank(listText) ? listText : code + ":" + description;
    }

    public void setListText(String listText) {
        this.listText = listText;
    }

    @JsonIgnore
    public String getDistanceText() {
        return " (" + getDistanceFromResourceText(this) + ")";
    }

    @Override
    @JsonIgnore
    public String getSortCriteria() {
        // The same distance text as getDistanceText, without brackets and with " AWAY" appended.
        return getDistanceFromResourceText(this) + " AWAY";
    }

    @Override
    @JsonIgnore
    public MobileReferenceList getStatus() {
        // 0 means no status and returns null without a lookup.
        return customerStatusId == 0 ? null : MobileReferenceList.get(customerStatusId);
    }

    @Override
    @JsonIgnore
    public MobileReferenceList getType() {
        return customerTypeId == 0 ? null : MobileReferenceList.get(customerTypeId);
    }

    @Override
    @JsonIgnore
    public String getLandmarkName() {
        String val = getListText();
        // Cut to the first 50 characters, e.g. a 60-character list text keeps characters 0 to 49.
        return val.length() > 50 ? val.substring(0, 50) : val;
    }

    @Override
    public double getLatitude() {
        // The coordinates live on the address object, so the address must be non-null for these
        // accessors and setters.
        return address.getLatitude();
    }

    public void setLatitude(double latitude) {
        address.setLatitude(latitude);
    }

    @Override
    public double getLongitude() {
        return address.getLongitude();
    }

    public void setLongitude(double longitude) {
        address.setLongitude(longitude);
    }

    @Override
    public MobileAddress getAddress() {
        return address;
    }

    public void setAddress(MobileAddress address) {
        // Replacing the address also changes where getLatitude and getLongitude read from, since
        // they delegate to it.
        this.address = address;
    }

    @Override
    public double getDistanceFromResource() {
        return distanceFromResource;
    }

    @Override
    public void setDistanceFromResource(double distanceFromResource) {
        this.distanceFromResource = distanceFromResource;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCustomerTypeId() {
        return customerTypeId;
    }

    public void setCustomerTypeId(long customerTypeId) {
        this.customerTypeId = customerTypeId;
    }

    public long getCustomerStatusId() {
        return customerStatusId;
    }

    public void setCustomerStatusId(long customerStatusId) {
        this.customerStatusId = customerStatusId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public long getLinkedAssetId() {
        return linkedAssetId;
    }

    public void setLinkedAssetId(long linkedAssetId) {
        this.linkedAssetId = linkedAssetId;
    }

    public boolean isDefaultCustomer() {
        return defaultCustomer;
    }

    public void setDefaultCustomer(boolean defaultCustomer) {
        this.defaultCustomer = defaultCustomer;
    }

    public String[] getDetailsText() {
        return detailsText;
    }

    public void setDetailsText(String[] detailsText) {
        this.detailsText = detailsText;
    }
}
