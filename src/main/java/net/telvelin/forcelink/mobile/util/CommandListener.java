package net.telvelin.forcelink.mobile.util;

// Receives the commands picked from a screen's options menu.
public interface CommandListener {

    void commandAction(Command c);
}
