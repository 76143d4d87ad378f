package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

// A J2ME Form-like layout of items, used for screens' sections and as dialog content.
// Appended views are its direct children.
public class Container extends LinearLayout implements ItemInterface {

    private final List<Command> commands = new ArrayList<>();

    public Container(Context context) {
        this(context, VERTICAL);
    }

    public Container(Context context, int orientation) {
        super(context);
        setOrientation(orientation);
    }

    public void append(View view) {
        addView(view);
    }

    // A line of text, as J2ME Form.append(String).
    public void append(String text) {
        addView(new StringItem(getContext(), null, text));
    }

    public void addCommand(Command command) {
        Item.addCommand(this, commands, command);
    }

    @Override
    public List<Command> getCommands() {
        return commands;
    }

    @Override
    public void commandAction(Command command) {
        Item.commandAction(this, command);
    }
}
