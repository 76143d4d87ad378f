package net.telvelin.forcelink.mobile.util;

// Receives a command picked from a list row's context menu, with the row's entry.
public interface ListCommandListener<T> {

    void commandAction(Command c, T item);
}
