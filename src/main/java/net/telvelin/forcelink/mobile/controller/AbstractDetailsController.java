package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.R;

/**
 * Base of the read-only details screens: label/value rows (Detail) shown through the
 * DetailArrayAdapter of AbstractController. The subclass adds its rows in initialize, which runs
 * again when the user comes back to the screen.
 */
public abstract class AbstractDetailsController extends AbstractController {

    private static final String TAG = "AbstractDetailsControll";

    protected final List<Detail> details = new ArrayList<>();
    protected DetailArrayAdapter detailsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        detailsAdapter = new DetailArrayAdapter(this, getDetailRowLayout(), details);
        ListView list = findViewById(R.id.myListView);
        if (list != null) list.setAdapter(detailsAdapter);
        initialize(savedInstanceState);
        detailsAdapter.notifyDataSetChanged();
        postInit();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        details.clear();
        initialize(null);
        detailsAdapter.notifyDataSetChanged();
    }

    protected Detail addDetail(String label, String value) {
        Detail detail = new Detail(label, value);
        details.add(detail);
        return detail;
    }

    /** A phone (InputType.TYPE_CLASS_PHONE) or e-mail row gets its icon and tap action. */
    protected Detail addDetail(String label, String value, int inputType) {
        Detail detail = addDetail(label, value);
        detail.setInputType(inputType);
        return detail;
    }

    protected Detail addDetail(String label, View view) {
        Detail detail = new Detail(label, view);
        details.add(detail);
        return detail;
    }

    /** Redraws the rows, e.g. after an AsyncTask added them. */
    public void notifyDataSetChanged() {
        detailsAdapter.notifyDataSetChanged();
    }
}
