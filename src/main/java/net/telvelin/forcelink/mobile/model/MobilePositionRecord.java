/*
 * Holds one latitude/longitude fix for a resource, with its source type and capture time, and
 * converts it to and from a "|"/"~" delimited string record. The string constructor and
 * getAsStringRecord share one field order. The no-argument constructor leaves every field zero.
 * The three-argument constructor takes its id from getNextId, its resource from the current user
 * and its time from the system clock. Records are looked up by id through the static modelData
 * cache, keyed by the same id text that getPk returns.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A position of the resource at a time, uploaded to the server; positionTypeId tells its source (e.g. 164, a scanned geo QR code).
public class MobilePositionRecord extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so all position records share one cache, which both get and getModelData hand out.
     */
    private static ModelSingletonData<MobilePositionRecord> modelData = new ModelSingletonData<MobilePositionRecord>(AbstractMobileModel.PositionRecord);

    private long id;
    private long resourceId;
    private double latitude;
    private double longitude;
    private long positionTypeId;
    private long recordedTime;

    public MobilePositionRecord() {
    }

    // A new record of the current user's resource, now.
    public MobilePositionRecord(double latitude, double longitude, long positionTypeId) {
        this.id = getNextId();
        // Needs a logged-in user: getCurrentUser's result is dereferenced with no check.
        this.resourceId = MobileUser.getCurrentUser().getResourceId();
        this.latitude = latitude;
        this.longitude = longitude;
        this.positionTypeId = positionTypeId;
        // Epoch milliseconds, as System.currentTimeMillis returns.
        this.recordedTime = System.currentTimeMillis();
    }

    public MobilePositionRecord(String record) {
        // Fields are read in exactly the order getAsStringRecord writes them, including the
        // inherited actionFlag and updateTimeStamp at the end, so changing either side alone
        // breaks the round trip.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        resourceId = e.nextLong();
        latitude = e.nextDouble();
        longitude = e.nextDouble();
        positionTypeId = e.nextLong();
        recordedTime = e.nextLong();
        actionFlag = e.nextInteger();
        updateTimeStamp = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(resourceId);
        rb.append(latitude);
        rb.append(longitude);
        rb.append(positionTypeId);
        rb.append(recordedTime);
        rb.append(actionFlag);
        rb.append(updateTimeStamp);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobilePositionRecord(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobilePositionRecord> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The id as decimal text, e.g. id 42 gives "42", which is the key form that get uses.
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobilePositionRecord get(long id) {
        // Builds the key the same way getPk does, so a record is found under the id it was cached
        // with.
        return modelData.cache.get("" + id);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getPositionTypeId() {
        return positionTypeId;
    }

    public void setPositionTypeId(long positionTypeId) {
        this.positionTypeId = positionTypeId;
    }

    public long getRecordedTime() {
        return recordedTime;
    }

    public void setRecordedTime(long recordedTime) {
        this.recordedTime = recordedTime;
    }
}
