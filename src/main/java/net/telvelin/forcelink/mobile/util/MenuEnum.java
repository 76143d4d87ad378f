package net.telvelin.forcelink.mobile.util;

import net.telvelin.forcelink.mobile.model.MobileArcGISLayer;

// One entry of a menu screen or of a map's layer and create lists: an index, a label key and an icon.
public class MenuEnum {

    private final int index;
    private final String name;
    private final int icon;
    private String description;
    private boolean selected;
    private MobileArcGISLayer arcGISLayer;

    public MenuEnum(int index, String name) {
        this(index, name, 0);
    }

    public MenuEnum(int index, String name, int icon) {
        this.index = index;
        this.name = name;
        this.icon = icon;
    }

    public int getIndex() {
        return index;
    }

    // The label key of the entry.
    public String getName() {
        return name;
    }

    // The drawable resource id, 0 for none.
    public int getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public MobileArcGISLayer getArcGISLayer() {
        return arcGISLayer;
    }

    public void setArcGISLayer(MobileArcGISLayer arcGISLayer) {
        this.arcGISLayer = arcGISLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuEnum)) return false;
        MenuEnum other = (MenuEnum) o;
        return index == other.index && String.valueOf(name).equals(String.valueOf(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * index + String.valueOf(name).hashCode();
    }

    // Shown by adapters: the description, or the name while no description is set.
    @Override
    public String toString() {
        return description != null ? description : name;
    }
}
