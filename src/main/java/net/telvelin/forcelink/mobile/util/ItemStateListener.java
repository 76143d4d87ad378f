package net.telvelin.forcelink.mobile.util;

// Told when the user picks an entry of a choice item.
public interface ItemStateListener<T> {

    void itemStateChanged(T item, int index);
}
