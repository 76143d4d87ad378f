package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.telvelin.forcelink.mobile.util.Labels;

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

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // The whole work doc as its JSON (as the server sends it and the out table keeps it), so that nothing
    // is lost when the tables are loaded again. The list text is kept without the distance that
    // getListText() adds in proximity sort mode.
    static String record(MobileWorkDoc wd) {
        ObjectNode n = MAPPER.valueToTree(wd);
        if (MobileSetting.getIntValue("WorkDocSortMode") == 1) n.put("listText", n.path("listText").asText().replace(wd.getDistanceText(), ""));
        return n.toString();
    }

    static void readRecord(MobileWorkDoc wd, String record) {
        try {
            MAPPER.readerForUpdating(wd).readValue(record);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
