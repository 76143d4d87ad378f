package net.telvelin.forcelink.mobile.model;

import java.util.Hashtable;

import net.telvelin.forcelink.mobile.util.MobileModelEnum;

// The per-type cache (pk -> model), the cache ages of lazily loaded types and the type's enum entry.
public class ModelSingletonData<T> {

    public MobileModelEnum modelEnum;

    public Hashtable<String, T> cache = new Hashtable<String, T>();

    public Hashtable<String, Long> cacheAgeMap = new Hashtable<String, Long>();

    public boolean supportsLazyLoading;

    public ModelSingletonData(MobileModelEnum modelEnum) {
        this.modelEnum = modelEnum;
        this.supportsLazyLoading = modelEnum.isLazyLoading();
    }
}
