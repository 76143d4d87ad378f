package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileModel;

// A labelled single choice (a drop-down) over model objects or strings, shown by toString().
// The first entry is selected once there is one. The ItemStateListener hears the user's picks only;
// an AdapterView.OnItemSelectedListener hears every selection change, as on any Spinner.
public class ChoiceGroup<T> extends Item {

    private final List<T> items = new ArrayList<>();
    private final ArrayAdapter<T> adapter;
    private final Picker spinner;
    private ItemStateListener<T> itemStateListener;

    public ChoiceGroup(Context context, String label) {
        super(context, label);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Picker(context);
        spinner.setAdapter(adapter);
        addView(spinner);
    }

    public void append(T item) {
        adapter.add(item);
        selectFirst();
    }

    public void appendAll(List<T> list) {
        adapter.addAll(list);
        selectFirst();
    }

    private void selectFirst() {
        if (!items.isEmpty() && getSelectedIndex() < 0) spinner.select(0);
    }

    public void clear() {
        adapter.clear();
    }

    public int size() {
        return items.size();
    }

    // -1 when nothing is selected.
    public int getSelectedIndex() {
        int index = spinner.getSelectedItemPosition();
        return index < items.size() ? index : -1;
    }

    public T getSelectedItem() {
        int index = getSelectedIndex();
        return index < 0 ? null : items.get(index);
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) spinner.select(index);
    }

    // Selects the first model whose primary key is pk; otherwise the selection stays.
    public void setSelectedModelPk(String pk) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MobileModel && String.valueOf(pk).equals(((MobileModel) items.get(i)).getPk())) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public String getString(int index) {
        return String.valueOf(items.get(index));
    }

    public void setItemStateListener(ItemStateListener<T> listener) {
        itemStateListener = listener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }

    // The drop-down's popup selects through setSelection(int); programmatic selection uses select().
    private class Picker extends Spinner {

        Picker(Context context) {
            super(context);
        }

        void select(int index) {
            super.setSelection(index);
        }

        @Override
        public void setSelection(int position) {
            super.setSelection(position);
            if (itemStateListener != null && position >= 0 && position < items.size()) {
                itemStateListener.itemStateChanged(items.get(position), position);
            }
        }
    }
}
