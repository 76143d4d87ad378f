package net.telvelin.forcelink.mobile.controller;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Base of the menu screens. Each row is a Menu: a fixed entry named by a MenuEnum (label key
 * <Controller>.<name>, its icon, an optional count badge), a status the screen can move to, or a
 * model (a child doc or asset). The rows live in listObjects, so AbstractListController's click,
 * placeholder and reload-on-return handling apply; onSubmit(Menu) gets the tapped entry.
 */
public abstract class AbstractMenuListController extends AbstractListController {

    private static final String TAG = "AbstractMenuListControll";

    /** The Menu rows of listObjects, in order; clear() empties the menu. */
    protected final List<Menu> menus = new MenuList();

    private boolean showDisabledAsGrey = false;

    public static class Menu {
        private final MenuEnum menuEnum;
        private final Object object;
        private final int icon;
        private final boolean enabled;
        private String label;
        public String count;

        Menu(MenuEnum menuEnum, Object object, String label, int icon, String count, boolean enabled) {
            this.menuEnum = menuEnum;
            this.object = object;
            this.label = label;
            this.icon = icon;
            this.count = count;
            this.enabled = enabled;
        }

        /** Null for status and model entries. */
        public MenuEnum getMenuEnum() {
            return menuEnum;
        }

        /** The MobileStatus or model of the entry; null for fixed entries. */
        public Object getObject() {
            return object;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public abstract void onSubmit(Menu menu);

    @Override
    public void onSubmit(int index) {
        Object entry = listObjects.get(index);
        if (entry instanceof Menu && ((Menu) entry).enabled) {
            onSubmit((Menu) entry);
        }
    }

    /** Applies a status chosen from the menu; ProcessStatusTask calls it off the UI thread. */
    public void processStatus(MobileStatus status) {
        debug("this screen does not change statuses, ignoring " + status);
    }

    /** Entries whose role the user lacks are shown greyed out instead of being left out. */
    protected void setShowDisabledAsGrey() {
        showDisabledAsGrey = true;
    }

    public Menu addMenu(MenuEnum menuEnum) {
        return addMenu(menuEnum, new String[0], null);
    }

    public Menu addMenu(MenuEnum menuEnum, String[] labelParams) {
        return addMenu(menuEnum, labelParams, null);
    }

    /** A blank label leaves the entry out and returns null. */
    public Menu addMenu(MenuEnum menuEnum, String[] labelParams, String count) {
        if (isLabelBlank(menuEnum)) return null;
        return add(new Menu(menuEnum, null, getLabel(menuEnum.getName(), labelParams), menuEnum.getIcon(), count, true));
    }

    /** The entry needs role requiredRoleId; without it the entry is left out, or greyed out. */
    public Menu addMenu(MenuEnum menuEnum, String[] labelParams, int requiredRoleId) {
        if (MobileUser.getCurrentUser().hasRole(requiredRoleId)) return addMenu(menuEnum, labelParams);
        if (!showDisabledAsGrey || isLabelBlank(menuEnum)) return null;
        return add(new Menu(menuEnum, null, getLabel(menuEnum.getName(), labelParams), menuEnum.getIcon(), null, false));
    }

    /**
     * The text fills the entry label's parameter ({0}); a text the caller built from the label
     * itself (the label with more after it) replaces the label.
     */
    public Menu addMenu(MenuEnum menuEnum, String text) {
        if (isLabelBlank(menuEnum)) return null;
        String label = getLabel(menuEnum);
        if (label.contains("{0}")) label = getLabel(menuEnum.getName(), new String[]{text});
        else if (text != null && text.startsWith(label)) label = text;
        return add(new Menu(menuEnum, null, label, menuEnum.getIcon(), null, true));
    }

    /**
     * An entry that moves the screen's model to the status. Its text is the verb, else the
     * string resource stringResId (0 when there is none), else the status description.
     */
    public Menu addStatusOptionMenu(MobileStatus status, String verb, int stringResId) {
        String label = verb;
        if (MobileStringUtils.isBlank(label) && stringResId != 0) label = getString(stringResId);
        if (MobileStringUtils.isBlank(label)) label = status.getDescription();
        return add(new Menu(null, status, label, 0, null, true));
    }

    /** An entry for a model (icon 0: none); may also be added later, from a callback. */
    public Menu addDynamicMenu(Object model, String text, int icon) {
        return add(new Menu(null, model, text, icon, null, true));
    }

    public String getLabel(MenuEnum menuEnum) {
        return getLabel(menuEnum.getName());
    }

    public boolean isLabelBlank(MenuEnum menuEnum) {
        return isLabelBlank(menuEnum.getName());
    }

    @Override
    public String getLabel(String key, String... params) {
        return super.getLabel(key, params);
    }

    /** The number of menu entries. */
    public int size() {
        return menus.size();
    }

    public void notifyDataSetChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private Menu add(Menu menu) {
        // the "no results" placeholder goes once there is an entry
        for (Iterator<Object> i = listObjects.iterator(); i.hasNext(); ) {
            if (!(i.next() instanceof Menu)) i.remove();
        }
        listObjects.add(menu);
        notifyDataSetChanged();
        return menu;
    }

    @Override
    protected ArrayAdapter getListAdapter() {
        return new MenuAdapter();
    }

    private class MenuList extends AbstractList<Menu> {
        @Override
        public Menu get(int index) {
            int n = 0;
            for (Object entry : listObjects) {
                if (entry instanceof Menu && n++ == index) return (Menu) entry;
            }
            throw new IndexOutOfBoundsException("menu " + index + " of " + n);
        }

        @Override
        public int size() {
            int n = 0;
            for (Object entry : listObjects) {
                if (entry instanceof Menu) n++;
            }
            return n;
        }

        @Override
        public boolean add(Menu menu) {
            AbstractMenuListController.this.add(menu);
            return true;
        }

        @Override
        public void clear() {
            for (Iterator<Object> i = listObjects.iterator(); i.hasNext(); ) {
                if (i.next() instanceof Menu) i.remove();
            }
            notifyDataSetChanged();
        }
    }

    private class MenuAdapter extends ArrayAdapter<Object> {
        MenuAdapter() {
            super(AbstractMenuListController.this, R.layout.abstractmenulistrow, listObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.abstractmenulistrow, parent, false);
            Object entry = getItem(position);
            TextView label = row.findViewById(R.id.menuLabel);
            ImageView icon = row.findViewById(R.id.menuIcon);
            TextView count = row.findViewById(R.id.menuCount);
            if (entry instanceof Menu) {
                Menu menu = (Menu) entry;
                label.setText(Html.fromHtml(menu.label == null ? "" : menu.label));
                icon.setVisibility(menu.icon != 0 ? View.VISIBLE : View.INVISIBLE);
                if (menu.icon != 0) icon.setImageResource(menu.icon);
                count.setText(menu.count);
                count.setVisibility(MobileStringUtils.isBlank(menu.count) ? View.GONE : View.VISIBLE);
                row.setAlpha(menu.enabled ? 1f : 0.4f);
            } else {
                label.setText(String.valueOf(entry));
                icon.setVisibility(View.INVISIBLE);
                count.setVisibility(View.GONE);
                row.setAlpha(1f);
            }
            return row;
        }
    }
}
