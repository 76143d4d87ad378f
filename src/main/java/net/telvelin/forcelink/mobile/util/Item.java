/*
 * Builds every form item as a vertical layout with a bold label line as its first child, so
 * subclasses add their own views after it and can count on the label being child 0. Commands are
 * kept in a list per item. The static helpers take the view and its list as arguments, so they
 * work for any View, not only an Item. Adding a command registers the view for the hosting
 * Activity's context menu, and a chosen command is passed to the context when that context is an
 * ItemCommandListener.
 */
package net.telvelin.forcelink.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Base of the J2ME-style form items: a vertical layout whose first line is the item's label.
// Commands added to an item appear in its context menu and go to the screen's ItemCommandListener.
public abstract class Item extends LinearLayout implements ItemInterface {

    /**
     * Protected so subclasses such as StringItem can change the label's own settings.
     */
    protected final TextView labelView;
    private String label;
    private final List<Command> commands = new ArrayList<>();

    protected Item(Context context, String label) {
        super(context);
        setOrientation(VERTICAL);
        labelView = new TextView(context);
        labelView.setTypeface(null, Typeface.BOLD);
        addView(labelView);
        setLabel(label);
    }

    public String getLabel() {
        return label;
    }

    // The label may hold HTML; markup such as "<readOnly>" is not shown.
    public void setLabel(String label) {
        this.label = label;
        labelView.setText(label == null ? "" : Html.fromHtml(label));
        // Visibility is judged on the rendered text, so a label made only of markup, e.g.
        // "<b></b>", hides the label line instead of leaving an empty bold row.
        labelView.setVisibility(MobileStringUtils.isBlank(labelView.getText().toString()) ? GONE : VISIBLE);
    }

    public boolean isHidden() {
        return getVisibility() == GONE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled changes only this layout, so the walk below also reaches the label,
        // nested rows and their buttons.
        enableChildren(this, enabled);
    }

    private static void enableChildren(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            // Recurses into nested groups such as a TextField's row, so its EditText and scan
            // button follow the item's state.
            if (child instanceof ViewGroup) enableChildren((ViewGroup) child, enabled);
        }
    }

    public void addCommand(Command command) {
        addCommand(this, commands, command);
    }

    @Override
    public List<Command> getCommands() {
        return commands;
    }

    @Override
    public void commandAction(Command command) {
        commandAction(this, command);
    }

    static void addCommand(View item, List<Command> commands, Command command) {
        commands.add(command);
        // Registration happens on each add; when the context is not an Activity the command is
        // still kept but no context menu is registered for it.
        if (item.getContext() instanceof Activity) ((Activity) item.getContext()).registerForContextMenu(item);
    }

    /**
     * When the context is not an ItemCommandListener the command is dropped without any notice.
     */
    static void commandAction(View item, Command command) {
        if (item.getContext() instanceof ItemCommandListener) {
            ((ItemCommandListener) item.getContext()).commandAction(command, item);
        }
    }
}
