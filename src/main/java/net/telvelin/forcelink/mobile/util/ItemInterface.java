package net.telvelin.forcelink.mobile.util;

import java.util.List;

// A form item with context-menu commands. getCommands returns the item's own (mutable) list.
public interface ItemInterface {

    List<Command> getCommands();

    void commandAction(Command c);
}
