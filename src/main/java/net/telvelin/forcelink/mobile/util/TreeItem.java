package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// A tree of StringItem nodes: root nodes are stacked, child nodes are indented inside their parent.
// Tapping a node tells its ItemCommandListener, with a command labelled as the node.
public class TreeItem extends LinearLayout {

    public TreeItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void removeAll() {
        removeAllViews();
    }

    public void appendToRoot(StringItem node) {
        addView(node);
    }

    public View appendToNode(View node, final String label, final ItemCommandListener listener) {
        final StringItem child = new StringItem(getContext(), label, null);
        child.setPadding(getResources().getDisplayMetrics().densityDpi / 8, 0, 0, 0);
        if (listener != null) {
            child.setOnClickListener(v -> listener.commandAction(new Command(label, "item", 0), child));
        }
        ((ViewGroup) node).addView(child);
        return child;
    }
}
