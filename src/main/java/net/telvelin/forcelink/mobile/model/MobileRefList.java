/*
 * Read-only view of a reference entry: its id, code and description.
 */
package net.telvelin.forcelink.mobile.model;

public interface MobileRefList {

    long getId();

    String getCode();

    String getDescription();
}
