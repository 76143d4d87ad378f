package net.telvelin.forcelink.mobile.util;

import android.view.View;

// Receives a command picked from a form item's context menu, with the item's view.
public interface ItemCommandListener {

    void commandAction(Command c, View item);
}
