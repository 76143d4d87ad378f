package net.telvelin.forcelink.mobile.util;

// A J2ME-style command shown in an options or context menu, ordered by its sort order.
public class Command implements Comparable<Command> {

    private final String label;
    private final String type;
    private final int sortOrder;

    public Command(String label, String type, int sortOrder) {
        this.label = label;
        this.type = type;
        this.sortOrder = sortOrder;
    }

    public String getLabel() {
        return label;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    // Commands with the same sort order are told apart by label, then type, so that a sorted set
    // keeps both.
    @Override
    public int compareTo(Command other) {
        if (sortOrder != other.sortOrder) return sortOrder < other.sortOrder ? -1 : 1;
        int c = String.valueOf(label).compareTo(String.valueOf(other.label));
        return c != 0 ? c : String.valueOf(type).compareTo(String.valueOf(other.type));
    }

    @Override
    public String toString() {
        return label + "(" + type + "," + sortOrder + ")";
    }
}
