package net.telvelin.forcelink.mobile.util;

// One model type: its id (used in universal keys), its name (translation key) and whether its rows load lazily.
public class MobileModelEnum {

    private final int id;
    private final String name;
    private final boolean lazyLoading;

    public MobileModelEnum(int id, String name, boolean lazyLoading) {
        this.id = id;
        this.name = name;
        this.lazyLoading = lazyLoading;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isLazyLoading() {
        return lazyLoading;
    }

    @Override
    public String toString() {
        return name;
    }
}
