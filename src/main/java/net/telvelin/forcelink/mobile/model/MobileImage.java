package net.telvelin.forcelink.mobile.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * A photo or signature file taken on the device and waiting to go to the image servlet. Its id is
 * its dateStamp, the number that work docs, assets and inspection items keep in their image ids.
 * It is sent by the servlet, not with the other models, so it has no out-table row.
 */
public class MobileImage extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "MobileImage";

    private static ModelSingletonData<MobileImage> modelData = new ModelSingletonData<MobileImage>(AbstractMobileModel.Image);

    private long dateStamp;
    private String path;
    private String checksum;
    private double latitude;
    private double longitude;
    private boolean uploadRequired = true;

    public MobileImage() {
    }

    public MobileImage(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        dateStamp = e.nextLong();
        path = e.nextElement();
        checksum = e.nextElement();
        latitude = e.nextDouble();
        longitude = e.nextDouble();
        uploadRequired = e.nextBoolean();
        actionFlag = e.nextInteger();
        updateTimeStamp = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(dateStamp);
        rb.append(path);
        rb.append(checksum);
        rb.append(latitude);
        rb.append(longitude);
        rb.append(uploadRequired);
        rb.append(actionFlag);
        rb.append(updateTimeStamp);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileImage(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileImage> getModelData() {
        return modelData;
    }

    @Override
    protected boolean isSupportsUpload() {
        return false;
    }

    @Override
    public String getPk() {
        return "" + dateStamp;
    }

    @Override
    public void reset() {
    }

    // A new image geo-tagged with the location, when it has a fix (new Location("") has none).
    public static MobileImage getInstance(Location location) {
        MobileImage image = new MobileImage();
        image.setDateStamp(System.currentTimeMillis());
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            image.setLatitude(location.getLatitude());
            image.setLongitude(location.getLongitude());
        }
        return image;
    }

    public static MobileImage getMobileImage(String pk) {
        return pk == null ? null : modelData.cache.get(pk);
    }

    // Images with a file still to send, oldest first.
    public static List<MobileImage> findImagesToUpload() {
        List<MobileImage> l = new ArrayList<MobileImage>();
        for (MobileImage i : modelData.cache.values()) {
            if (i.isUploadRequired() && !MobileStringUtils.isBlank(i.getPath())) l.add(i);
        }
        Collections.sort(l, (a, b) -> Long.compare(a.getDateStamp(), b.getDateStamp()));
        return l;
    }

    // A new image joins the photo count (the photos waiting for upload).
    @Override
    public void insert() {
        super.insert();
        if (uploadRequired) ApplicationManager.getInstance().photoCount++;
    }

    @Override
    public void delete() {
        dropFromPhotoCount();
        super.delete();
    }

    // Takes the image out of the upload queue (its file is gone) and out of the photo count.
    public void removeImageFromUpload() {
        dropFromPhotoCount();
        if (getActionFlag() != ACTION_DELETE) {
            update();
        }
    }

    private void dropFromPhotoCount() {
        if (uploadRequired) {
            uploadRequired = false;
            ApplicationManager am = ApplicationManager.getInstance();
            if (am.photoCount > 0) am.photoCount--;
        }
    }

    public long getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(long dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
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

    public boolean isUploadRequired() {
        return uploadRequired;
    }

    public void setUploadRequired(boolean uploadRequired) {
        this.uploadRequired = uploadRequired;
    }
}
