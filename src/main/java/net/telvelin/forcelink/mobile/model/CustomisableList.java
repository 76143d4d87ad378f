/*
 * A model that supplies its own text for a list row.
 */
package net.telvelin.forcelink.mobile.model;

public interface CustomisableList {

    String getListText();
}
