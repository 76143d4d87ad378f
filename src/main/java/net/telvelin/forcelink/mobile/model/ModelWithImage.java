/*
 * Lets a model count, add and list by id its attached images.
 */
package net.telvelin.forcelink.mobile.model;

public interface ModelWithImage {

    int getImageCount();

    void addImage(MobileImage image);

    long[] getWorkImageIds();

    void setWorkImageIds(long[] workImageIds);
}
