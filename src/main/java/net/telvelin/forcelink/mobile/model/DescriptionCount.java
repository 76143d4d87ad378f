package net.telvelin.forcelink.mobile.model;

// A list row with a description and a count (a negative count is shown blank).
public interface DescriptionCount {

    String getDescription();

    int getCount();
}
