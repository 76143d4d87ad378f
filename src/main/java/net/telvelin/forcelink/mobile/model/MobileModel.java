package net.telvelin.forcelink.mobile.model;

// What the cache and the persistence layer need of every stored model.
public interface MobileModel {

    String getPk();

    void reset();

    AbstractMobileModel constructFromString(String record) throws Exception;
}
