package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// Work order (doc type 0); also holds the string record shared by the three work-doc types.
public class MobileWorkOrder extends MobileWorkDoc {

    private static final long serialVersionUID = 4417702938576523101L;

    // How sure the field is that a work order is a power outage; the id is what the server stores.
    public enum OutageCertainty {
        SUSPECT_LV(1, false), SUSPECT_MV(2, true), LV_CONFIRMED(3, false), HV_MV_CONFIRMED_IN_FIELD(4, true), NO_OUTAGE_FOUND(5, false);

        private final long id;
        private final boolean showSwitchingInstructions;

        OutageCertainty(long id, boolean showSwitchingInstructions) {
            this.id = id;
            this.showSwitchingInstructions = showSwitchingInstructions;
        }

        public long getId() {
            return id;
        }

        // Switching instructions apply to medium/high voltage outages only.
        public boolean isShowSwitchingInstructions() {
            return showSwitchingInstructions;
        }

        public static OutageCertainty get(long id) {
            for (OutageCertainty c : values()) {
                if (c.id == id) return c;
            }
            return null;
        }

        @Override
        public String toString() {
            return Labels.get("outageCertainty." + name());
        }
    }

    public MobileWorkOrder() {
        super();
    }

    public MobileWorkOrder(String record) {
        super();
        readRecord(this, record);
    }

    // Null when no certainty has been set.
    @JsonIgnore
    public OutageCertainty getOutageCertainty() {
        return OutageCertainty.get(outageCertaintyId);
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return record(this);
    }

    // Field order: id, code, description, statusId, typeId, customerId, parentId, latitude,
    // longitude, createdDate, plannedStartDate, assetIds, outageCertaintyId. The list text is left out
    // because getListText() may carry a distance suffix.
    static String record(MobileWorkDoc wd) {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(wd.getId()).append(wd.getCode()).append(wd.getDescription()).append(wd.getStatusId()).append(wd.getTypeId())
                .append(wd.getCustomerId()).append(wd.getParentId()).append(wd.getLatitude()).append(wd.getLongitude())
                .append(wd.getCreatedDate()).append(wd.getPlannedStartDate())
                .append(wd.getAssetIds()).append(wd.getOutageCertaintyId());
        return rb.toString();
    }

    static void readRecord(MobileWorkDoc wd, String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        wd.setId(e.nextLong());
        wd.setCode(e.nextElement());
        wd.setDescription(e.nextElement());
        wd.setStatusId(e.nextLong());
        wd.setTypeId(e.nextLong());
        wd.setCustomerId(e.nextLong());
        wd.setParentId(e.nextLong());
        wd.setLatitude(e.nextDouble());
        wd.setLongitude(e.nextDouble());
        wd.setCreatedDate(e.nextLong());
        wd.setPlannedStartDate(e.nextLong());
        wd.setAssetIds(e.nextLongArray());
        wd.setOutageCertaintyId(e.nextLong());
    }
}
