/*
 * Holds, for each doc type, which work types may be created and the status a new doc of that type
 * starts in. Instances are loaded from pipe-delimited records into the shared modelData cache.
 * getForDocType scans that cache and resolves each entry's work type through MobileReferenceList
 * to filter and sort the entries. The record constructor and getAsStringRecord must keep the same
 * field order so that a record written out can be read back.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A work type the user may create for a doc type, with the status a new doc of that type starts in.
public class MobileCreateWorkDocInfo extends AbstractMobileModel {

    private static final long serialVersionUID = 6095112376027755846L;

    /**
     * One cache is shared by every instance and registered under the CreateWorkDocInfo type;
     * getForDocType reads all of its entries.
     */
    private static ModelSingletonData<MobileCreateWorkDocInfo> modelData = new ModelSingletonData<MobileCreateWorkDocInfo>(AbstractMobileModel.CreateWorkDocInfo);

    private long id;
    private int docTypeId;
    private long orderTypeId;
    private long workDocCreateStatusId;

    public MobileCreateWorkDocInfo() {
    }

    public MobileCreateWorkDocInfo(String record) {
        // Fields are read in the fixed order id, doc type, work type, create status;
        // getAsStringRecord writes them in the same order, so both must change together.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        docTypeId = e.nextInteger();
        orderTypeId = e.nextLong();
        workDocCreateStatusId = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(docTypeId).append(orderTypeId).append(workDocCreateStatusId).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileCreateWorkDocInfo(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileCreateWorkDocInfo> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The primary key is the id as a decimal string, e.g. id 42 gives "42".
        return "" + id;
    }

    @Override
    public void reset() {
    }

    // A new list on every call (callers clear and refill it): the active entries of the doc type
    // whose work type resolves, ordered by work type description.
    public static List<MobileCreateWorkDocInfo> getForDocType(int docType) {
        List<MobileCreateWorkDocInfo> list = new ArrayList<MobileCreateWorkDocInfo>();
        Enumeration<MobileCreateWorkDocInfo> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileCreateWorkDocInfo info = e.nextElement();
            // Entries whose work type does not resolve in MobileReferenceList are dropped here,
            // which also lets the sort call getOrderType without a null check.
            if (info.docTypeId == docType && info.isActive() && info.getOrderType() != null) list.add(info);
        }
        // String.valueOf turns a null description into "null" so the comparison cannot fail; the
        // order ignores case, so "pump" and "Pump" compare equal.
        Collections.sort(list, (a, b) -> String.valueOf(a.getOrderType().getDescription()).compareToIgnoreCase(String.valueOf(b.getOrderType().getDescription())));
        return list;
    }

    @JsonIgnore
    public MobileReferenceList getOrderType() {
        return MobileReferenceList.get(orderTypeId);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDocTypeId() {
        return docTypeId;
    }

    public void setDocTypeId(int docTypeId) {
        this.docTypeId = docTypeId;
    }

    public long getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(long orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public long getWorkDocCreateStatusId() {
        return workDocCreateStatusId;
    }

    public void setWorkDocCreateStatusId(long workDocCreateStatusId) {
        this.workDocCreateStatusId = workDocCreateStatusId;
    }
}
