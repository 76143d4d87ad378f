/*
 * Base Android screen that shows a list of model objects in an AdapterView and turns taps and
 * long-press menu choices into calls on subclass hooks. listObjects is the single backing list,
 * and the adapter wraps that same instance. Subclasses fill it in initialize, through append or
 * setListObjects, and each change shows after notifyDataSetChanged. A shared NoResultsFound
 * placeholder fills the list when nothing else does, and clicks and context menus ignore it. The
 * inner ListAdapter picks a row layout from each entry's class: stock take quantities, switching
 * instructions, counts, group separators, check-box rows and a general code, status, type and
 * description row.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.DescriptionCount;
import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileLabelValue;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileStockTakeCaptureConsumableQuantity;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.MobileWorkOrder;
import net.telvelin.forcelink.mobile.model.MobileWorkRequest;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.ListCommandListener;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;
import net.telvelin.forcelink.service.rest.model.MobileSwitchingInstruction;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractListController extends AbstractController {
    private static final String TAG = "AbstractListController";
    /**
     * Backing list shared by reference with the adapter. Entries may be any object, and
     * ListAdapter decides how each class is drawn. When onCreate returns, it holds at least one
     * entry, the placeholder if nothing else.
     */
    protected List<Object>        listObjects          = new ArrayList<Object>();
    protected ArrayAdapter adapter;
    /**
     * Single placeholder instance. Entries are compared against it with equals and it is removed
     * by object, so this exact object must be the one that is added and removed.
     */
    private NoResultsFound NO_RESULTS_FOUND    = new NoResultsFound();
    protected TextView    listFilter;

    /**
     * Raised by onRestart. onCreate reads it to close the screen instead of showing an empty list.
     */
    protected boolean goingBack = false;
    /**
     * Read on every getView call. Setting it in initialize switches generic rows to the check-box
     * layout.
     */
    protected boolean hasCheckBoxes = false;
    /**
     * onCreate checks this only after initialize has run, so a subclass must set it there for the
     * filter field to be shown and wired.
     */
    protected boolean hasListFilter = false;

    /**
     * Used with the hasCheckBoxes flag
     */
    protected Set<Object> checkedObjects = new HashSet<>();

    /**
     * Order matters. The placeholder is added and the adapter built before initialize, so the list
     * view is bound to a non-empty list. initialize runs before the flags are read. postInit and
     * any pending errorAlert come last, after the adapter has been told about the loaded data.
     */
    @SuppressWarnings("static-access")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        listObjects.add(NO_RESULTS_FOUND);
        adapter = getListAdapter();

        // The layout may lack myListView. In that case no adapter is attached and no click or
        // context menu handling is set up.
        AdapterView lv = findViewById(R.id.myListView);
        if (lv != null) {
            lv.setAdapter(adapter);
            lv.setOnItemClickListener((parent, view, position, id) -> {
                Log.d(TAG, "onItemClick(" + position + ")");
                Object entry = listObjects.get(position);
                // Taps on the placeholder or on a group separator do nothing. Any other row passes
                // its position to onSubmit.
                if (!entry.equals(NO_RESULTS_FOUND)) {
                    if (!entry.getClass().equals(GroupSeparator.class)) {
                        onSubmit(position);
                    }
                }
            });
            // Long presses then reach onCreateContextMenu, which builds one menu item per command.
            this.registerForContextMenu(lv);
        }

        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        listFilter = findViewById(R.id.listFilter);

        // Subclass hook that loads the entries. append drops the placeholder added above, while
        // setListObjects with an empty list keeps it.
        initialize(savedInstanceState);

        if (hasListFilter ) { 
            // listFilter is used here without a null check, so the layout must contain it whenever
            // hasListFilter is set.
            listFilter.setVisibility(View.VISIBLE);
            listFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit re-runs filterList with the whole current text. The default
                    // filterList does nothing, so subclasses must override it.
                    if (listFilter.getText() != null) {
                        filterList(listFilter.getText().toString());
                    }
                }
            });
        }

        // Reached when initialize emptied the list without refilling it. With goingBack set the
        // screen is finished, but the placeholder is still added so the list is not left empty.
        if (listObjects.isEmpty()) {
            if (goingBack) {
                finish();
            } 
            listObjects.add(NO_RESULTS_FOUND);
        } 
        Log.d(TAG, "this.adapter=" + this.adapter);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        postInit();
        if (errorAlert != null) {
            showAlert(errorAlert);
        }
    }

    /**
     * Overridable factory. The default wraps listObjects itself, so later changes to that list
     * reach the view once the adapter is notified.
     */
    protected ArrayAdapter getListAdapter() {
        return new ListAdapter(this, getRowLayout(), listObjects);
    }

    /**
     * Removing the placeholder first means the first real entry replaces the no-results row. Later
     * calls find nothing to remove, and entries keep the order in which they were appended.
     */
    protected void append(Object object) {
        listObjects.remove(NO_RESULTS_FOUND);
        listObjects.add(object);
    }

    /**
     * Replaces the contents only when the new list is non-empty. An empty list leaves the current
     * entries, such as the placeholder, in place and only triggers a refresh. Example: with
     * [placeholder], a list of 3 gives those 3 entries, while a list of 0 keeps [placeholder].
     */
    public void setListObjects(List list) {
        if (list.size() > 0) {
            listObjects.clear();
        }
        listObjects.addAll(list);
        Log.d(TAG, "adapter=" + adapter + ",list.size()=" + list.size());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike setListObjects, this leaves no placeholder behind, so the list shows no rows at all
     * until something is added.
     */
    protected void clearAll() {
        listObjects.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Parses the given HTML into styled text. From Android N onward the legacy mode flag is
     * passed; older versions use the single-argument form.
     */
    @SuppressWarnings("deprecation")
    private Spanned getHTML(String html) {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Same clearing rule as the List overload, copying through the Vector's enumeration. adapter
     * is used here without a null check, so this must be called after onCreate has created it.
     */
    public void setListObjects(Vector list) {
        if (list.size() > 0) {
            listObjects.clear();
        }
        Enumeration enumeration = list.elements();
        while (enumeration.hasMoreElements()) {
            Object entry = enumeration.nextElement();
            listObjects.add(entry);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy. Changes made through it show only after a
     * notifyDataSetChanged.
     */
    public List getListObjects() {
        return listObjects;
    }

    /**
     * Called with the tapped position for real entries, and from the name and description texts of
     * check-box rows.
     */
    public abstract void onSubmit(int index);

    /**
     * Return the layout to be used for each list row.
     */
    public int getRowLayout() {
        // Used both as the adapter's resource and for the generic row. An override must still
        // contain tvCode, tvType, tvDescription, tvStatus, tvSortCriteria and tvCustomer, which
        // getView uses without null checks.
        return R.layout.abstractlistrow;
    }    

    /**
     * Placeholder row. Its code and description both return the localised NO_RESULTS_FOUND label,
     * while its null status and type make the generic row hide those views.
     */
    class NoResultsFound implements ListDisplayModel {            
        @Override
        public String toString() {
            return Labels.get("NO_RESULTS_FOUND");
        }
        @Override
        public String getCode() {
            return toString();
        }
        @Override
        public String getDescription() {
            return toString();
        }
        public String getControllerName() {
            return "NoResultsFound";
        }
        @Override
        public String getSortCriteria() {
                return "";
        }
        @Override
        public Object getStatus(){
            return null;
        }
        @Override
        public Object getType(){
            return null;
        }
    }
    /**
     * Heading entry that getView draws with the separator layout. The item click handler compares
     * classes and skips it, so tapping it does nothing.
     */
    public class GroupSeparator implements ListDisplayModel {            
        String description;
        public GroupSeparator(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
        @Override
        public String getCode() {
            return toString();
        }
        @Override
        public String getDescription() {
            return description;
        }
        public String getControllerName() {
            return "GroupSeparator";
        }
        @Override
        public String getSortCriteria() {
            return "";
        }
        @Override
        public Object getStatus(){
            return null;
        }
        @Override
        public Object getType(){
            return null;
        }
        
    }

    /**
     * Rebuilds the list each time the screen returns to the front. The old entries are dropped,
     * goingBack is raised and initialize is called with no saved state. No placeholder is added
     * back here, so an empty initialize leaves an empty list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        listObjects.clear();
        goingBack = true;
        initialize(null);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        postInit();
    }

    /**
     * Empty hook that runs after each load in onCreate and onRestart.
     */
    @Override
    public void postInit() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows from the current list each time the screen resumes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the main list gets a menu. Each item's id and order are the command's index in
        // commands, which onContextItemSelected turns back into a Command. The placeholder row
        // gets no header and no items.
        if (v.getId() == R.id.myListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Object entry = listObjects.get(info.position);
            if (!entry.equals(NO_RESULTS_FOUND)) {
                menu.setHeaderTitle(entry.toString());
                int index = 0;
                for (Command command:commands) {
                    menu.add(Menu.NONE, index, index, command.getLabel());
                    index++;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the long-pressed position, so the entry is looked up again at this
        // point. The action runs only if this screen implements ListCommandListener, yet the
        // selection is reported as handled either way.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Command cmd = this.getCommandAt(item.getItemId());

        Object entry = listObjects.get(info.position);
        if (ListCommandListener.class.isAssignableFrom(this.getClass())) {
            ((ListCommandListener) this).commandAction(cmd, entry);
        }
        return true;
    }

    /**
     * Override this if list filter is used: {@code hasListFilter}
     */
    protected void filterList(String value) {
    }

    /**
     * Builds each row from scratch. convertView is never reused, so every call inflates a new
     * layout with fresh listeners, and no view state carries over between entries. The layout is
     * chosen by testing the entry's class in a fixed order, and the first match wins.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        List<Object> items;
        public ListAdapter(Context context,
                           int textViewResourceId, List<Object> items) {
            super(context, textViewResourceId, items);
            // Same list instance as listObjects, so positions line up with the click and menu
            // handlers.
            this.items = items;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row;
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Object listObject = this.items.get(position);


            String value = null;
            // Exact class match, so subclasses of this type fall through to the later branches.
            if (MobileStockTakeCaptureConsumableQuantity.class.equals(listObject.getClass())) {
                row = inflater.inflate(net.telvelin.forcelink.mobile.R.layout.stocktakecaptureconsumablequantityrow, parent, false);

                final MobileStockTakeCaptureConsumableQuantity stockQuantity = (MobileStockTakeCaptureConsumableQuantity) listObject;
                TextView materialType = row.findViewById(R.id.materialType);
                materialType.setText(stockQuantity.getMaterial().getType());

                TextView materialDescription = row.findViewById(R.id.materialDescription);
                Log.d(TAG, "stockQuantity.getMaterial().getDescription()=" + stockQuantity.getMaterial().getDescription());
                materialDescription.setText(stockQuantity.getMaterial().getDescription());

                TextView expectedQuantity = row.findViewById(R.id.expectedQuantity);
                // The expected quantity is shown only to users holding role id 169. Its text is
                // set either way.
                expectedQuantity.setVisibility(MobileUser.getCurrentUser().hasRole(169L) ? View.VISIBLE : View.GONE);

                TextInputEditText foundQuantityText = row.findViewById(R.id.foundQuantity);
                // EACH units show whole numbers and take integer input. For example, an expected
                // 4.0 shows as 4 and a found 2.7 shows as 2. Other units show the double as it is
                // and accept decimals. A found quantity of 0 leaves the field empty in both cases.
                if (stockQuantity.getMaterial().getUnitTypeId() == MobileMaterial.UnitType.EACH.getId()) {
                    expectedQuantity.setText("" + (int) stockQuantity.getQuantityExpected());
                    foundQuantityText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    value = "";
                    if (stockQuantity.getQuantityFound() != 0) {
                        value = "" + (int) stockQuantity.getQuantityFound();
                    } 
                    foundQuantityText.setText(value);
                } else {
                    expectedQuantity.setText("" + stockQuantity.getQuantityExpected());
                    foundQuantityText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    value = "";
                    if (stockQuantity.getQuantityFound() != 0) {
                        value = "" + stockQuantity.getQuantityFound();
                    } 
                    foundQuantityText.setText(value);
                }

                // Added after setText, so filling the field does not itself mark the line
                // captured. Only later edits do.
                foundQuantityText.addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                String value = null;

                                if (s != null) {
                                    value = s.toString().trim();
                                    // Digits with an optional decimal part are stored ("12" as
                                    // 12.0, "2.5" as 2.5, as decimal input allows for non-EACH
                                    // units), a cleared field as 0 (shown empty); "-1" leaves
                                    // captured and quantityFound unchanged.
                                    if (StringUtils.isBlank(value) || value.matches("\\d+(\\.\\d+)?")) {
                                        stockQuantity.setCaptured(true);
                                        stockQuantity.setQuantityFound(StringUtils.isBlank(value) ? 0 : Double.parseDouble(value));
                                    }
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        }
                );

                Log.d(TAG, "rowView=" + row);
                return row;
            } else if (MobileSwitchingInstruction.class.equals(listObject.getClass())) {
                row = inflater.inflate(net.telvelin.forcelink.mobile.R.layout.switchinginstructionrow, parent, false);

                final MobileSwitchingInstruction instruction = (MobileSwitchingInstruction) listObject;
                final CheckBox chkItem = row.findViewById(R.id.chkItem);
                TextView tvTimeStamp = row.findViewById(R.id.tvTimeStamp);
                tvTimeStamp.setText(DateUtils.formatDateTime(instruction.getTimeStamp())); 

                TextView tvInstructions = row.findViewById(R.id.tvInstructions);
                tvInstructions.setText(instruction.getInstruction());

                TextView tvReportTime = row.findViewById(R.id.tvReportTime);
                if (instruction.getReportTime() != null ) {
                    chkItem.setVisibility(View.GONE);
                    row.findViewById(R.id.groupReportTime).setVisibility(View.VISIBLE);
                    tvReportTime.setText(DateUtils.formatDateTime(instruction.getReportTime()));
                } else {
                    row.findViewById(R.id.groupReportTime).setVisibility(View.INVISIBLE);
                    chkItem.setVisibility(View.VISIBLE);
                }

                TextView tvPermitNo = row.findViewById(R.id.tvPermitNo);
                value = "";
                if (instruction.getPermitNo() != null) {
                    value = instruction.getPermitNo();
                }
                tvPermitNo.setText(value);
                // Ticking adds the instruction itself to checkedObjects, and unticking removes it.
                // Membership uses the instruction's equals and hashCode.
                chkItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        checkedObjects.add(listObject);
                    } else {
                        checkedObjects.remove(listObject);
                    }
                });

                Log.d(TAG, "rowView=" + row);
                return row;
            } else if (DescriptionCount.class.isAssignableFrom(listObject.getClass())) {
                Log.d(TAG, "===> DescriptionCount.class.isAssignableFrom(entry.getClass())");

                row = inflater.inflate(R.layout.abstractlistdesriptioncountrow, parent, false);

                TextView name = row.findViewById(R.id.name);
                TextView newEntryDescription = row.findViewById(R.id.new_entry_description);
                DescriptionCount descriptionCount = (DescriptionCount)listObject;
                name.setText(descriptionCount.getDescription());
                newEntryDescription.setText(descriptionCount.getDescription());
                TextView countView = row.findViewById(R.id.count);
                // A negative count prints as an empty string. For example, 5 gives "5" and -1
                // gives "".
                countView.setText(String.format("%s", (descriptionCount.getCount() >= 0 ? descriptionCount.getCount() : "")));
            } else if (GroupSeparator.class.isAssignableFrom(listObject.getClass())) {
                Log.d(TAG, "===> GroupSeparator.class.isAssignableFrom(entry.getClass())");
                row = inflater.inflate(R.layout.abstractlistrowseparator, parent, false);
                TextView tvDescription = row.findViewById(R.id.tvDescription);
                tvDescription.setText(((GroupSeparator) listObject).getDescription());
            } else {
                // When check boxes are on, every entry that reaches this point is cast to
                // ListDisplayModel, including the placeholder.
                if (AbstractListController.this.hasCheckBoxes) {
                    Log.d(TAG, "===> hasCheckBoxes");
                    ListDisplayModel listItem = (ListDisplayModel)listObject;

                    row = inflater.inflate(R.layout.abstractlistrowwithcheck, parent, false);

                    CheckBox chkItem = row.findViewById(R.id.chkItem);
                    TextView tvName = row.findViewById(R.id.tvName);
                    // Tapping either text submits the row; the check box only toggles selection.
                    tvName.setOnClickListener(v -> AbstractListController.this.onSubmit(position));

                    TextView tvDescription = row.findViewById(R.id.tvDescription);
                    tvDescription.setOnClickListener(v -> AbstractListController.this.onSubmit(position));

                    tvName.setText(listItem.getDescription());
                    value = "";
                    if (listItem.getType() != null) {
                        value = listItem.getType().toString();
                    }
                    tvDescription.setText(value);

                    // The check state is restored before the listener is attached, so restoring it
                    // does not add anything to or remove anything from checkedObjects.
                    chkItem.setChecked(checkedObjects.contains(listItem));
                    chkItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            checkedObjects.add(listObject);
                        } else {
                            checkedObjects.remove(listObject);
                        }
                    });

                } else {

                    row = inflater.inflate(getRowLayout(), parent, false);

                    TextView tvCode = row.findViewById(R.id.tvCode);
                    TextView tvType = row.findViewById(R.id.tvType);
                    TextView tvDescription = row.findViewById(R.id.tvDescription);
                    TextView tvStatus = row.findViewById(R.id.tvStatus);
                    TextView tvSortCriteria = row.findViewById(R.id.tvSortCriteria);
                    TextView tvCustomer = row.findViewById(R.id.tvCustomer);
                    TextView tvAddress = row.findViewById(R.id.tvAddress);

                    if (ListDisplayModel.class.isAssignableFrom(listObject.getClass())) {
                        ListDisplayModel listItem = (ListDisplayModel)listObject;

                        debug("listItem=" + listItem);
                        value = "";
                        if (listItem.getCode() != null) {
                            debug("listItem getCode=" + listItem.getCode());

                            // Stays 0 unless the entry is a MobileLabelValue. The suffix below is
                            // appended only when it is positive, so only label-value entries get a
                            // distance after their code.
                            double measuredDistanceMeters = 0;

                            try {
                                if (MobileWorkDoc.class.isAssignableFrom(listObject.getClass())) {
                                    value = ((MobileWorkDoc) listObject).getDistanceText();
                                }

                                if (MobileAsset.class.isAssignableFrom(listObject.getClass())) {
                                    value = ((MobileAsset) listObject).getDistanceText();
                                }

                                if (MobileCustomer.class.isAssignableFrom(listObject.getClass())) {
                                    value = ((MobileCustomer) listObject).getDistanceText();
                                }

                                if (MobileLabelValue.class.isAssignableFrom(listObject.getClass())) {
                                    measuredDistanceMeters = ((MobileLabelValue) listObject).getDistanceFromResource();

                                    /* Present as meters or kilometres. */
                                    if (measuredDistanceMeters < 1000) {
                                        // Under 1000 m shows whole metres, for example 850.6 gives
                                        // " (850m)". Above 10000 m shows whole kilometres by
                                        // integer division, for example 15400 gives " (15km)".
                                        value = " (" + (int) measuredDistanceMeters + "m)";
                                    } else if (measuredDistanceMeters > 10000) {
                                        value = " (" + ((int) measuredDistanceMeters / 1000) + "km)";
                                    } else {
                                        // kilometres with one decimal place
                                        String kilometres = ((int) (measuredDistanceMeters / 100) / 10d) + "km)";
                                        // Trace for 2345 m: 2345/100 is 23.45, cut to 23, and /10
                                        // gives 2.3, so kilometres is "2.3km)". The dot is at
                                        // index 1, the substring keeps "2.3" and the result is "
                                        // (2.3km)". 1000 m gives " (1.0km)" and exactly 10000 m
                                        // gives " (10.0km)".
                                        int dot = kilometres.indexOf('.');
                                        value = " (" + (dot > -1 && dot < kilometres.length() - 2 ? kilometres.substring(0, dot + 2) : kilometres) + "km)";
                                    }
                                }


                                debug("DISTANCE FOR LABEL IS: " + value);

                            } catch (Exception e) {
                                // A failure while reading the distance is only logged, and the row
                                // is still drawn with the plain code.
                                e.printStackTrace();
                            }

                            /* append the distance only when one was measured */
                            if (measuredDistanceMeters > 0 && !MobileStringUtils.isBlank(value)) {
                                // The code goes through getHTML, so markup inside it is rendered
                                // rather than shown as text.
                                tvCode.setText(getHTML(listItem.getCode().concat(value)));
                            } else {
                                tvCode.setText(getHTML(listItem.getCode()));
                            }

                        } else {
                            tvCode.setVisibility(View.GONE);
                        }
                        // Status may be a MobileStatus or a MobileReferenceList, which both show
                        // their description, or else it is cast to a String and shown as it is.
                        if (listItem.getStatus() != null) {
                            try {
                                debug("listItem getStatus=" + listItem.getStatus());
                                value = "";
                                if (listItem.getStatus().getClass().equals(MobileStatus.class)){
                                    value = ((MobileStatus) listItem.getStatus()).getDescription();
                                } else if (listItem.getStatus().getClass().equals(MobileReferenceList.class)) {
                                    value = ((MobileReferenceList) listItem.getStatus()).getDescription();
                                } else {
                                    value = (String) listItem.getStatus();
                                }
                                tvStatus.setText(getHTML(value));
                            } catch (NullPointerException exception) {
                                // A NullPointerException here is sent to crash reporting, and the
                                // status text keeps its inflated content.
                                reportCrashToCrashlytics(exception, "Set Status Text in AbstractListController", this.getClass());
                            }
                        } else {
                            tvStatus.setVisibility(View.GONE);
                        }

                        // The WorkDocSortMode setting picks the extra text: 1 shows the entry's
                        // sort criteria, 2 a work doc's created date, 3 its planned start date,
                        // and any other value shows nothing. In modes 2 and 3, an entry that is
                        // not a work doc, or a date of 0, leaves the layout's default text.
                        int sortMode = MobileSetting.getIntValue("WorkDocSortMode");
                        switch (sortMode) {
                            case 1:
                                tvSortCriteria.setText(listItem.getSortCriteria());
                                break;
                            case 2:
                                if (MobileWorkDoc.class.isAssignableFrom(listItem.getClass())) {
                                    long createdDate = ((MobileWorkDoc) listItem).getCreatedDate();
                                    if (createdDate > 0) {
                                        tvSortCriteria.setText(DateUtils.formatDateTime(createdDate));
                                    }

                                }
                                break;
                            case 3:
                                if (MobileWorkDoc.class.isAssignableFrom(listItem.getClass())) {
                                    long plannedStartDate = ((MobileWorkDoc) listItem).getPlannedStartDate();
                                    if (plannedStartDate > 0) {
                                        tvSortCriteria.setText(DateUtils.formatDateTime(plannedStartDate));
                                    }
                                }
                                break;
                            default:
                                tvSortCriteria.setText("");
                        }

                        if (listItem.getType() != null) {
                            debug("listItem getType=" + listItem.getType());

                            String printValue = null;
                            debug("listItem getType=" + listItem.getType());
                            // A MobileReferenceList type shows its description. Any other type is
                            // cast to a String.
                            if (listItem.getType().getClass().equals(MobileReferenceList.class)){
                                printValue = ((MobileReferenceList) listItem.getType()).getDescription();
                            } else {
                                printValue = (String) listItem.getType();
                            }
                            debug("listItem getType=" + printValue);
                            tvType.setText(printValue);
                        }

                        if (listItem.getDescription() != null) {
                            debug("listItem getDescription=" + listItem.getDescription());
                            value = "";
                            try {
                                // A work order first renders the item.description label template
                                // against the entry and strips its HTML to plain text. If that is
                                // blank, the work doc's list text is used. Any value still blank
                                // falls back to getDescription.
                                if (listObject instanceof MobileWorkOrder) {
                                    value = getHTML(decodeELText(getLabel("item.description"), (AbstractMobileModel) listItem)).toString();
                                    // fall back to the work doc's list text
                                    if (MobileStringUtils.isBlank(value)) {
                                        value = ((MobileWorkDoc) listItem).getListText();
                                    }
                                }
                                if (MobileStringUtils.isBlank(value)) {
                                    value = listItem.getDescription();
                                }
                            } catch (Exception e) {
                                // On failure the value keeps whatever was reached before the
                                // exception and is still truncated and shown.
                                e.printStackTrace();
                            }

                            // The limit comes from a string resource and is raised to at least
                            // 100. For example, 60 becomes 100 and 250 stays 250. The description
                            // is then truncated to that length.
                            int descriptionSize = Integer.parseInt(getString(R.string.WorkDocs_item_description_maxlength));
                            // use at least 100 characters
                            if (descriptionSize <= 100) descriptionSize = 100;
                            value = MobileStringUtils.truncateString(value, descriptionSize);
                            tvDescription.setText(value);
                        } else if (MobileManagerWorkDoc.class.isAssignableFrom(listObject.getClass())) {
                            MobileManagerWorkDoc mobileManagerWorkDoc = (MobileManagerWorkDoc) listObject;
                            if (mobileManagerWorkDoc.getListText() != null)
                            tvDescription.setText(mobileManagerWorkDoc.getListText());
                        }

                        // Work requests show their customer's description as HTML. The visibility
                        // set here is recomputed from the customer text a few lines below.
                        if (MobileWorkRequest.class.isAssignableFrom(listObject.getClass())) {
                            MobileWorkRequest workDoc = (MobileWorkRequest) listItem;
                            if (workDoc.getCustomer() != null) {
                                debug("listItem getCustomer=" + workDoc.getCustomer());
                                tvCustomer.setText(getHTML(workDoc.getCustomer().getDescription()));
                            }
                            if (workDoc.getCustomer() != null) {
                                tvCustomer.setVisibility(!MobileStringUtils.isBlank(workDoc.getCustomer().getDescription()) ? View.VISIBLE : View.GONE);
                            } else {
                                tvCustomer.setVisibility(View.GONE); // hide the field when there is no customer
                                Log.d(TAG, "Customer is null, setting field to GONE");
                            }
                        }

                        // Final visibility is decided here from what was actually filled in,
                        // overriding the earlier calls. The code view turns INVISIBLE and keeps
                        // its space, while customer, status, type and description collapse with
                        // GONE.
                        tvCode.setVisibility(!MobileStringUtils.isBlank(listItem.getCode()) ? View.VISIBLE : View.INVISIBLE);
                        tvCustomer.setVisibility(!MobileStringUtils.isBlank(tvCustomer.getText().toString()) ? View.VISIBLE : View.GONE);
                        tvStatus.setVisibility(listItem.getStatus() != null ? View.VISIBLE : View.GONE);
                        tvType.setVisibility(listItem.getType() != null ? View.VISIBLE : View.GONE);
                        tvDescription.setVisibility(!MobileStringUtils.isBlank(tvDescription.getText().toString()) ? View.VISIBLE : View.GONE);
                    } else {
                        // Entries that are not a ListDisplayModel show only their toString in the
                        // code view, and every other view is hidden.
                        tvCode.setVisibility(View.VISIBLE);
                        tvCode.setText(listObject.toString());
                        tvCustomer.setVisibility(!MobileStringUtils.isBlank(tvCustomer.getText().toString()) ? View.VISIBLE : View.GONE);
                        tvStatus.setVisibility(View.GONE);
                        tvType.setVisibility(View.GONE);
                        tvDescription.setVisibility(View.GONE);
                    }
                }
            }

            // Returned by the count, separator, check-box and generic branches. The stock take and
            // switching instruction branches have already returned.
            return row;
        }
    }


}
