package net.telvelin.forcelink.service.rest.model;

import net.telvelin.forcelink.mobile.model.DescriptionCount;

// One row of a manager view level: a view or group value and the number of work docs under it.
public class MobileManagerViewCount implements DescriptionCount, Comparable<MobileManagerViewCount> {

    public long viewId;
    public String description;
    public int count;

    public long getViewId() {
        return viewId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(MobileManagerViewCount o) {
        return String.valueOf(description).compareToIgnoreCase(String.valueOf(o.description));
    }
}
