/*
 * Shows the menu for one inspection list group of the current work document. The menu can offer
 * editing items, capturing outstanding items, searching, viewing notes and adding a standard
 * group, plus refresh, language and re-upload commands. initialize loads the group from the "id"
 * extra, counts its items, outstanding items and notes for the menu badges, and decides which
 * entries appear. onSubmit and showSearchScreen start other screens with the group id, work type
 * and asset type as extras, while other menus and commands open dialogs. The re-upload command
 * walks the document's inspection tree on background tasks, calling update on each child group and
 * item while a progress dialog tracks the count.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.Language;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

public class InspectionListMenuController extends AbstractMenuListController implements CommandListener {

    private static final String TAG = "InspectionListMenuContr";
    
    private Command refresh = new Command(getLabel("refresh"), "item",1);
    private Command language = new Command(getLabel("language"), "item",2);
    private Command reUploadInspections = new Command("Re-upload Inspections", "item",3);
    /**
     * Menu ids 0 to 4. onSubmit compares the chosen menu with each of these fields by equals.
     */
    private MenuEnum editItems = new MenuEnum(0,"editItems",R.drawable.editinspectionitem);
    private MenuEnum captureOutstanding = new MenuEnum(1,"captureOutstanding",R.drawable.captureoutstandinginspectionitem);
    private MenuEnum searchInspectionList = new MenuEnum(2,"searchInspectionList",R.drawable.search);
    private MenuEnum viewAllNotes = new MenuEnum(3,"viewAllNotes",R.drawable.viewnoteinspection);
    private MenuEnum addGroup = new MenuEnum(4,"addGroup",R.drawable.addstandardinspectionlist);
    /**
     * Zero means no work type or asset type was passed in. initialize and addStandardGroup only
     * act on values above zero.
     */
    private long workTypeId = 0;
    private long assetTypeId = 0;
    /**
     * Kept as a field so the add-group click handler indexes the same sorted list whose
     * descriptions the dialog shows.
     */
    private List<MobileInspectionListGroup> standardGroups;


    private MobileInspectionListGroup currentInspectionGroup;

    MobileWorkDoc workDoc;

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void initialize(Bundle saveInstanceState) {
        workTypeId = getIntent().getLongExtra("workTypeId", 0);
        assetTypeId = getIntent().getLongExtra("assetTypeId", 0);
        // If no group matches the id (no longer held here), there is no menu to show: the screen
        // closes, and opening the list again loads the group.
        currentInspectionGroup = MobileInspectionListGroup.get(getIntent().getLongExtra("id", 0));
        if (currentInspectionGroup == null) {
            finish();
            return;
        }
        workDoc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        
        int itemCount = 0;
        if(currentInspectionGroup != null){
            itemCount = currentInspectionGroup.countDescendantItems();
        }
        int outstandingCount = 0;
        if(currentInspectionGroup != null){
            outstandingCount = currentInspectionGroup.countDescendantOutstandingItems();
        }
        blueBlockTitle.setText(getLabel("title"));
        // The second argument is a plural suffix: 1 outstanding item gives "", 3 give "s", and 0
        // also gives "".
        blueBlockSubtitle.setText(getLabel("subtitle", new String[]{""+outstandingCount,(outstandingCount > 1 ? "s":"")}));
        int viewMode = MobileSetting.getIntValue("inspectionListMode");
        // The label is the document's long title when a work type is set, and "asset" when an
        // asset type is set. The asset type wins when both are set, so workTypeId 5 with
        // assetTypeId 7 gives "asset". With neither set the label is empty.
        String docLabel = (workTypeId > 0) ? workDoc.getLongTitle() : "";
        docLabel = assetTypeId > 0 ? "asset" : docLabel;
        addMenu(editItems,new String []{docLabel},""+itemCount);
        debug("outstandingCount="+outstandingCount);
        debug("viewMode="+viewMode);

        // The capture menu appears only when at least one item is outstanding, and its badge shows
        // that count.
        if(outstandingCount > 0){
            addMenu(captureOutstanding,new String []{docLabel},""+outstandingCount);
        }
        addMenu(searchInspectionList);
        addMenu(viewAllNotes,new String []{docLabel},""+currentInspectionGroup.countDescendantNotes());

        // Adding a group needs both the user role check and a group that allows child groups.
        if(MobileUser.getCurrentUser().hasRole(10L) && currentInspectionGroup.isAllowChildGroups()){
            addMenu(addGroup,new String []{docLabel});
        }
        
        addCommand(refresh);
        addCommand(language);
        addCommand(reUploadInspections);

        debug("1group="+currentInspectionGroup.getId()+",size="+currentInspectionGroup.getInspectionItems().size());
    }

    @Override
    public void commandAction(Command command) {
        debug("command="+command);
        if(command.equals(refresh)){
            // The reload runs off the UI thread. Only the loading indicator is posted back to the
            // UI thread before the group is reloaded by id and a data refresh is requested.
            new Thread(){

                @Override
                public void run() {
                    runOnUiThread(() -> loading());
                    MobileInspectionListGroup.loadGroup(currentInspectionGroup.getId());
                    refresh(Refreshable.DATA);
                }

            }.start();

        }else if(command.equals(language)) {
            final List<Language> languages = Language.getLanguages();
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, languages);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Language");
            // The chosen language code is only saved as a local setting here; nothing on this
            // screen is reloaded.
            builder.setAdapter(adapter, (dialog, item) -> {
                MobileLocalSetting.saveSetting("languageCode",languages.get(item).getCode());
                debug("saved languageCode=" + MobileLocalSetting.getSettingValue("languageCode"));
            });
            AlertDialog alert = builder.create();
            try {
                alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
            } catch (NullPointerException e) {
                Log.e(TAG, "showAlert: ", e);
            }
            alert.show();
        }else if(command.equals(reUploadInspections)){
            // A one-element array, so the anonymous tasks below can both read and increment the
            // same count.
            int[] totalCount = {0};

            // Walks the document's root group: each item in the returned list adds one, and each
            // group is searched recursively and then adds one for itself.
            AsyncTask countTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    countInspections(workDoc.getInspectionListGroup());
                    return null;
                }

                private void countInspections(MobileInspectionListGroup group){
                    List<?> groupsAndItems = group.getDescendantGroupsAndItems(null);
                    for(Object obj: groupsAndItems) {
                        if (obj instanceof MobileInspectionListItem) {
                            totalCount[0]++;
                            continue;
                        }else if (obj instanceof MobileInspectionListGroup) {
                            countInspections((MobileInspectionListGroup) obj);
                            totalCount[0]++;
                        }
                    }

                }
            };
            // AsyncTask.execute uses the default serial executor, so the count's background work
            // runs before the resave's background work.
            countTask.execute();

            AsyncTask resaveTask = new AsyncTask() {
                ProgressDialog pd;
                // Counts of child groups and items saved so far. Their sum is the progress value
                // shown.
                int groups = 0;
                int items = 0;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd = new ProgressDialog(InspectionListMenuController.this);
                    pd.setTitle("Working on your inspections");
                    pd.setMessage("Please wait.");
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The count task has not run yet here; the maximum is set again from
                    // totalCount with each progress update, which comes after the count.
                    pd.setMax(totalCount[0]);
                    pd.setCancelable(true);
                    pd.setIndeterminate(false);
                    pd.show();
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    saveInspections(workDoc.getInspectionListGroup());
                    return null;
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    super.onProgressUpdate(values);
                    pd.setMax(totalCount[0]);
                    pd.setProgress(groups+items);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    pd.dismiss();
                }

                // Works depth first: a child group's contents are saved before the child itself,
                // then the group's own items are saved. The group passed in is not updated itself,
                // only what lies below it.
                private void saveInspections(MobileInspectionListGroup group){
                    Log.d(TAG, "saveInspections: ********************************************************");
                    List<MobileInspectionListGroup> childGroups = group.getChildGroups();
                    for(MobileInspectionListGroup childGroup : childGroups) {
                        saveInspections(childGroup);
                        childGroup.update();
                        Log.d(TAG, "saveInspections: " +childGroup.getCode()+": "+childGroup.getSuggestedName());
                        Log.d(TAG, "saveInspections: " +childGroup.getCode()+": "+childGroup.getDescription());
                        // publishProgress receives the value from before the increment, but
                        // onProgressUpdate reads the fields, so the bar shows the running total.
                        publishProgress(groups++);
                    }
                    List<MobileInspectionListItem> childItems = group.getInspectionItems();
                    for(MobileInspectionListItem item : childItems) {
                        item.update();
                        Log.d(TAG, "saveInspections: " +item.getCode()+": "+item.getDescription());
                        publishProgress(items++);
                    }

                }
            };
            resaveTask.execute();
        }
    }
    
    @Override
    public void onSubmit(Menu menu) {
        MenuEnum menuEnum = menu.getMenuEnum();
        MobileSetting.getIntValue("inspectionListMode");
        // Editing and capturing open different screens. captureOutstanding is false when all items
        // are edited and true when only outstanding items are captured.
        if(menuEnum.equals(editItems)){
            Intent intent = new Intent(this,EditInspectionListController.class);
            intent.putExtra("workTypeId", workTypeId);
            intent.putExtra("assetTypeId", assetTypeId);
            intent.putExtra("inspectionGroupId", currentInspectionGroup.getId());
            intent.putExtra("captureOutstanding", false);
            startActivity(intent);
        }else if(menuEnum.equals(searchInspectionList)){
            showSearchScreen();
        }else if(menuEnum.equals(captureOutstanding)){
            Intent intent = new Intent(this,InspectionListItemController.class);
            intent.putExtra("inspectionGroupId", currentInspectionGroup.getId());
            intent.putExtra("captureOutstanding", true);
            startActivity(intent);
        } else if(menuEnum.equals(viewAllNotes)){
            // The note count is taken again at tap time, so notes added since initialize are
            // included.
            if(currentInspectionGroup.countDescendantNotes() > 0){
                showNotesScreen();
            } else {
                Snackbar.make(findViewById(R.id.linearLayout), "No Notes Found", Snackbar.LENGTH_LONG).show();
            }
        }else if (menuEnum.equals(addGroup)){
            addStandardGroup();
        }
    }

    private void showNotesScreen() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLabel("inspectionNotes"));
        builder.setCancelable(true);
        ScrollView scrollView = new ScrollView(this);
        Container container = new Container(this);
        int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
        container.setPadding(padding,0,padding,padding);
        scrollView.addView(container);
        builder.setView(scrollView);

        // Only items with non-blank notes are listed, each labelled with its group's description
        // and its own description.
        List<MobileInspectionListItem> items = currentInspectionGroup.getDescendantItems();
        for(MobileInspectionListItem item : items){
            debug("item="+item.getDescription());
            if(!MobileStringUtils.isBlank(item.getNotes())){
                debug("item note="+item.getNotes());
                container.append(new StringItem(this, item.getGroup().getDescription()+":"+item.getDescription()+":", item.getNotes()));
            }
        }
        builder.show();



    }

    private void showSearchScreen(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLabel("searchDialogTitle", new String[]{MobileWorkDoc.getCurrentLongTitle()}));
        final EditText editText = new EditText(this);
        builder.setView(editText);
        builder.setCancelable(true);
        builder.setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
            String searchStr = editText.getText().toString();
            dialog.dismiss();
            // Passes the same extras as editing items, plus the typed text as searchString. An
            // empty text is passed as it is.
            Intent intent = new Intent(this, EditInspectionListController.class);
            intent.putExtra("workTypeId", workTypeId);
            intent.putExtra("assetTypeId", assetTypeId);
            intent.putExtra("inspectionGroupId", currentInspectionGroup.getId());
            intent.putExtra("captureOutstanding", false);
            intent.putExtra("searchString", searchStr);
            startActivity(intent);
        });
        builder.setNegativeButton(Labels.get("CANCEL"), (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Edits the notes, note type and cost of one item. A blank "notes" label hides the note fields
     * and skips saving them, and a blank "cost" label does the same for the cost.
     */
    public void showNotesCost(MobileInspectionListItem item){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLabel("notesCost"));
        builder.setCancelable(true);
        Container container = new Container(this);
        builder.setView(container);
        container.append(new StringItem(this, item.getDescription() , null));
        String value = item.getNotes();
        // A stored literal "null" text is shown as an empty field.
        value = "null".equals(value) ? "" : value;
        final TextField notesField = new TextField(this, getLabel("notes"), value, 1000, 0);
        final TextField costField = new TextField(this, getLabel("cost"), String.valueOf(item.getCost()), 50, 8194);
        final ChoiceGroup noteTypeGroup = new ChoiceGroup<MobileReferenceList>(this, getLabel("noteType"));
        if(!isLabelBlank("notes")) {
            noteTypeGroup.appendAll(MobileReferenceList.getReferenceListForFieldId(MobileReferenceList.FIELD_INSPECTION_NOTE_TYPE));
            if (noteTypeGroup.size() > 0) {
                container.append(noteTypeGroup);
            }
            // The note type is preselected from the item's id as text. The selection is set even
            // when the choice group had no entries and was left out of the dialog.
            noteTypeGroup.setSelectedModelPk(item.getNoteTypeId() + "");
            container.append(notesField);
            debug("added notes field");
        }
        if(!isLabelBlank("cost")) {
            container.append(costField);
            debug("added notes field");
        }
        builder.setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
                if(!isLabelBlank("notes")) {
                    // With no note type selected, the id saved is 0.
                    item.setNoteTypeId(noteTypeGroup.getSelectedItem() == null ? 0 : ((MobileReferenceList) noteTypeGroup.getSelectedItem()).getId());
                    item.setNotes(notesField.getString());
                }
                if(!isLabelBlank("cost")) {
                    // Empty or non-numeric cost text only shows an alert: the old cost stays and the
                    // notes are still saved.
                    try {
                        item.setCost(Double.parseDouble(costField.getString()));
                    } catch (NumberFormatException e) {
                        showAlert("Please enter a valid Number", "Invalid Number");
                    }
                }
                // After saving, the notes list dialog opens again so the change can be seen.
                if(!isLabelBlank("notes") || !isLabelBlank("cost")) {
                    item.update();
                    showNotesScreen();
                }
                dialog.dismiss();
        });
        builder.setNegativeButton(Labels.get("CANCEL"), (dialog, which) -> {
            dialog.dismiss();
        });

        alert = builder.create();
        try {
            alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        }catch(NullPointerException e){
            Log.e(TAG, "showAlert: ", e);
        }
        alert.show();
    }

    private void addStandardGroup(){
        // The list is taken from the work type first, then from the asset type, and otherwise from
        // all standard groups.
        if (workTypeId > 0) {
            standardGroups = MobileInspectionListGroup.getStandardGroupsForWorkOrderType(workTypeId);
        }else if (assetTypeId > 0){
            standardGroups = MobileInspectionListGroup.getStandardGroupsForAssetType(assetTypeId);
        } else {
            standardGroups = MobileInspectionListGroup.getStandardGroups();
        }

        // Sorted case-insensitively by description, and displays is built in the same order, so
        // the dialog position which points to the matching group in standardGroups.
        Collections.sort(standardGroups, (o1, o2) -> o1.getDescription().compareToIgnoreCase(o2.getDescription()));
        List<String> displays = new ArrayList<>();
        for(MobileInspectionListGroup group : standardGroups){
            displays.add(group.getDescription());
        }

        String[] optionsArray = displays.toArray(new String[displays.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLabel("addGroup"));
        builder.setItems(optionsArray,(dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(this, AddInspectionGroupController.class);
            // The next screen gets the id of the chosen standard group to clone and the current
            // group id. It is started for a result with request code 0.
            intent.putExtra("inspectionGroupIdToClone",standardGroups.get(which).getId());
            intent.putExtra("inspectionGroupId", currentInspectionGroup.getId());
            startActivityForResult(intent, 0);
        });
        builder.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
