package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileLabelValue;

// Ids with their labels (e.g. resource id -> resource name).
public class ListLabelId {

    public List<MobileLabelValue> values = new ArrayList<>();
}
