/*
 * Describes an ArcGIS feature layer that maps can draw: its URL, token, colours and line width,
 * plus a list of polygons loaded at run time. Each instance lives in the shared modelData cache,
 * keyed by getPk, the decimal id. The static lookups get and getAllActive read that cache. The
 * record constructor and getAsStringRecord read and write the same eight fields in the same order
 * with "|" and "~" separators. The two must change together or stored layers will misparse.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// An ArcGIS feature layer the maps can overlay: its query URL, token and drawing colours.
public class MobileArcGISLayer extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    /**
     * This single cache is shared by all layers and is keyed by the id as a string, for example
     * "42".
     */
    private static ModelSingletonData<MobileArcGISLayer> modelData = new ModelSingletonData<MobileArcGISLayer>(AbstractMobileModel.ArcGISLayer);

    private long id;
    private String description;
    private String url;
    private String authenticationToken;
    /**
     * These colour and width defaults apply only to layers built with the no-argument constructor.
     * The record constructor overwrites them.
     */
    private String strokeColor = "#0000FF";
    private String fillColor = "#330000FF";
    private int strokeWidth = 2;
    // The layer's polygons once loaded by a map (not stored).
    private transient List<PolygonInfoWithDistance> allPolygonInfo;

    public MobileArcGISLayer() {
    }

    public MobileArcGISLayer(String record) {
        // Fields are read in the exact order getAsStringRecord writes them, ending with the active
        // flag.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        description = e.nextElement();
        url = e.nextElement();
        authenticationToken = e.nextElement();
        strokeColor = e.nextElement();
        fillColor = e.nextElement();
        strokeWidth = e.nextInteger();
        setActive(e.nextBoolean());
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(description);
        rb.append(url);
        rb.append(authenticationToken);
        rb.append(strokeColor);
        rb.append(fillColor);
        rb.append(strokeWidth);
        rb.append(isActive());
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileArcGISLayer(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileArcGISLayer> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    // Drops the loaded polygons, so a map loads them again.
    @Override
    public void reset() {
        // Clearing the cached polygons forces the next map to fetch the layer again.
        allPolygonInfo = null;
    }

    public static MobileArcGISLayer get(long id) {
        // The key must match getPk, so the id is turned into its decimal string.
        return modelData.cache.get("" + id);
    }

    // Active layers by description (never null).
    public static List<MobileArcGISLayer> getAllActive() {
        List<MobileArcGISLayer> l = new ArrayList<MobileArcGISLayer>();
        for (MobileArcGISLayer a : modelData.cache.values()) {
            if (a.isActive()) l.add(a);
        }
        // String.valueOf makes a null description sort as the text "null". For example, "roads",
        // null and "Parcels" sort as null, "Parcels", "roads".
        Collections.sort(l, (a, b) -> String.valueOf(a.description).compareToIgnoreCase(String.valueOf(b.description)));
        return l;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The FeatureServer/MapServer layer URL, without "/query".
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @JsonIgnore
    public List<PolygonInfoWithDistance> getAllPolygonInfo() {
        return allPolygonInfo;
    }

    @JsonIgnore
    public void setAllPolygonInfo(List<PolygonInfoWithDistance> allPolygonInfo) {
        this.allPolygonInfo = allPolygonInfo;
    }
}
