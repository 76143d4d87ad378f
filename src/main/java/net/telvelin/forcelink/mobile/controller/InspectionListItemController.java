/*
 * Shows one inspection list item as a form screen, builds an input widget that matches the item's
 * custom field type, and writes that widget's value back into the item on submit. initialize reads
 * the group and item ids from the launching intent or saved state, switches to the group's first
 * outstanding item in capture mode, and calls displayItem, which returns the widgets it built;
 * these are stored in itemFields under the item's primary key. onSubmit runs saveItem on every
 * itemFields entry; in capture mode it then starts a fresh copy of this screen and returns
 * newStatusId to its caller. The photo, notes and signature panels first set
 * currentInspectionItem, which showNotesCost and its dialog then act on.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.photomanager.PhotoManagerController;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignatureManagerController;
import net.telvelin.forcelink.mobile.model.MobileCustomReferenceList;
import net.telvelin.forcelink.mobile.model.MobileInspectionInstruction;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileSystemReferenceList;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.Button;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.DateField;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.InspectionListIconsPanel;
import net.telvelin.forcelink.mobile.util.ItemCommandListener;
import net.telvelin.forcelink.mobile.util.ItemInterface;
import net.telvelin.forcelink.mobile.util.ItemStateListener;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.MultipleChoiceGroup;
import net.telvelin.forcelink.mobile.util.MyRadioGroup;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.mobile.util.TreeItem;
import net.telvelin.forcelink.mobile.util.TreeListField;

/**
 * Holds the state of one screen in instance fields. The public static instance field is
 * overwritten by each initialize call, so it refers to the screen initialized most recently.
 */
public class InspectionListItemController extends AbstractFormController implements ItemCommandListener, Serializable {
	private static final String TAG = "InspectionListItemContr";

	private Command drillIn = new Command(getLabel("drillIn"), "ok", 0);
	public Command signature = new Command(Labels.get("ADD_SIGNATURE"), "item", 1);

	public Command photo = new Command(Labels.get("ADD_PHOTO"), "item", 2);
	/**
	 * commandAction tells commands apart with equals against instructionsCommand and the inherited
	 * submit command, so only those two have an effect there.
	 */
	private Command instructionsCommand = new Command(Labels.get("VIEW_INSTRUCTIONS"), "item", 3);
	private Command notesCostCommand = new Command(getLabel("notes"), "item", 4);
	/**
	 * Set in initialize to the instance being built; being static, it keeps pointing at that
	 * screen until the next initialize replaces it.
	 */
	public static InspectionListItemController instance;

	/**
	 * Maps an item's primary key string to the widgets built for it. onSubmit saves every entry,
	 * and the refresh methods and the notes dialog look entries up by pk, so an item that was
	 * never put here cannot be refreshed or saved. In the shown code initialize adds the only
	 * entry.
	 */
	private Map<String, ItemDisplayFields> itemFields;
	private MobileInspectionListItem currentInspectionItem;
	private MobileInspectionListGroup currentInspectionGroup;
	int itemsRemaining = 0;
	/**
	 * startingIndex comes from the intent extra when one is present; onSubmit hands endIndex to
	 * the next screen as that screen's startingIndex.
	 */
	int startingIndex = 0;
	int endIndex = 0;
	/**
	 * A zero id means none was given. Both ids are written in onSaveInstanceState, read back in
	 * onRestoreInstanceState, and used by onResume to reload the item and the group.
	 */
	long inspectionItemId = 0L;
	long inspectionGroupId = 0L;
	/**
	 * When true, the screen walks through the group's outstanding items one screen at a time; when
	 * false, it edits only the item named in the intent and simply finishes on submit.
	 */
	private boolean captureOutstanding = false;
	/**
	 * Request code used when chaining to the next outstanding item; onActivityResult acts only on
	 * results that carry this code.
	 */
	public static final int RESULT_PROCESS_STATUS = 1;
	private static boolean submitAfterBarcodeAquisition = true;

	/**
	 * Starts as the newStatusId extra, or 0 when the extra is missing, and is replaced in
	 * onActivityResult by the value the chained screen sends back.
	 */
	long newStatusId = 0L; //The Id of the new inspection status, passed back as the activity result
	/**
	 * Builds the screen for a single item. The group id is taken from the saved bundle first, and
	 * a positive intent extra overrides it: with 5 in the bundle and 7 in the intent the group is
	 * 7, with an extra of 0 it stays 5.
	 */
	@Override
	public void initialize(Bundle icicle) {
		instance = this;
		itemFields = new HashMap<String, ItemDisplayFields>();
		int viewMode = MobileSetting.getIntValue("inspectionListMode");

		startingIndex = getIntent().getIntExtra("startingIndex", startingIndex);

		if(icicle!=null){
			inspectionGroupId = icicle.getLong("inspectionGroupId",0);
		}
		if(getIntent().getLongExtra("inspectionGroupId", 0)>0){
			inspectionGroupId = getIntent().getLongExtra("inspectionGroupId", 0);
		}
		// Precondition: the id must resolve to a group, because its description and its
		// outstanding items are read below without any null check.
		currentInspectionGroup = MobileInspectionListGroup.get(inspectionGroupId);
		this.inspectionItemId = getIntent().getLongExtra("inspectionItemId", 0);
		this.currentInspectionItem = MobileInspectionListItem.get(inspectionItemId);
		captureOutstanding = getIntent().getBooleanExtra("captureOutstanding", false);
		newStatusId = getIntent().getLongExtra("newStatusId",0);
		Log.d(TAG,  "this.newStatusId(1)="+this.newStatusId);
		// The regex removes every tag lazily, one at a time, so "<b>Roof</b> " becomes "Roof" once
		// trim removes the trailing space.
		if(!MobileStringUtils.isBlank(currentInspectionGroup.getDescription())){
			this.blueBlockTitle.setText(currentInspectionGroup.getDescription().replaceAll("<.*?>","").trim());
		}else{
			this.blueBlockTitle.setText(getLabel("title"));
		}

		debug("currentInspectionGroup="+currentInspectionGroup.getId()+","+currentInspectionGroup.getDescription());
		debug("captureOutstanding="+captureOutstanding);
		debug("viewMode="+viewMode);
		debug("this.currentInspectionGroup="+currentInspectionGroup);
		debug("VIEWMODE=Alternate");

		// In capture mode this list must not be empty, because get(0) on an empty list throws.
		List<MobileInspectionListItem> outstandingListItems = currentInspectionGroup.getDescendantOutstandingItems();
		if (captureOutstanding) {
			// The first outstanding item replaces the item named in the intent. inspectionItemId
			// is updated with it so that onSaveInstanceState and onResume work on the same item.
			currentInspectionItem = outstandingListItems.get(0);
			inspectionItemId = currentInspectionItem.getId();
			blueBlockTitle.setText(currentInspectionItem.getGroup().getDescription());
		} else {
			blueBlockTitle.setText(currentInspectionGroup.getDescription());
		}
		final int outstandingCount = outstandingListItems.size();
		// Adds a plural "s" for any count other than one: 1 gives "1 item outstanding", while 0
		// gives "0 items outstanding" and 3 gives "3 items outstanding".
		blueBlockSubtitle.setText(String.format(Locale.getDefault(), "%d item%s outstanding", outstandingCount, outstandingCount != 1 ? "s" : ""));
		ItemDisplayFields fields;
		debug("displaying inspection item="+currentInspectionItem.getAsStringRecord());

		// Passed with index 0, no group and expanded set to true, so the instructions can appear
		// inline when the options setting allows it.
		fields = displayItem(currentInspectionItem, 0, null, true);
		// Stored under the pk so that refreshNotesPhotoCount, refreshSignatureIcon and the notes
		// dialog can find these widgets again.
		itemFields.put(currentInspectionItem.getPk(),fields);
		debug("itemFields.size()="+itemFields.size());
		if(itemsRemaining>0){

			append(getLabel("itemsRemaining", ""+itemsRemaining));
		}
	}
	//Display a single inspection list item with its input field, icons panel and submit button.
	//If expanded is false, instructions are offered as a command instead of being shown inline.

	public ItemDisplayFields displayItem(final MobileInspectionListItem inspectionItem, int itemIndex, MobileInspectionListGroup group, boolean expanded){
		// Builds a Container in this order: a label, a value widget chosen by custom field type,
		// the icons panel and a submit button. The container is then appended to the form, and the
		// widgets are returned so that saveItem can read them back later.
		final ItemDisplayFields fields = new ItemDisplayFields();
		Container container = new Container(this);
		fields.iconsPanel = new InspectionListIconsPanel(this);

		// Each panel listener first points currentInspectionItem at this item, because
		// showNotesCost and its submit handler act on that field rather than on the item captured
		// here. The photo screen receives the item id as the image owner, and onResume refreshes
		// the count when the user comes back.
		fields.iconsPanel.setPhotosPanelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentInspectionItem = inspectionItem;
				Intent intent = new Intent(InspectionListItemController.this, PhotoManagerController.class);
				intent.putExtra("imageType", "inspectionItemImage");
				intent.putExtra("imageOwnerID", inspectionItem.getId());
				startActivity(intent);
			}
		});
		fields.iconsPanel.setNotesPanelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentInspectionItem = inspectionItem;
				showNotesCost(false);
			}
		});

		fields.iconsPanel.setSignaturePanelOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentInspectionItem = inspectionItem;
				Intent intent = new Intent(InspectionListItemController.this, SignatureManagerController.class);
				intent.putExtra("imageType", "inspectionItemImage");
				intent.putExtra("imageDocType", 66);
				intent.putExtra("imageOwnerID", currentInspectionItem.getId());
				startActivity(intent);
			}
		});


		// If the group's ancestor text is null, the string concatenation turns it into the literal
		// "null" in the label.
		String valueStringTitle = getItemLabel(inspectionItem);
		String ancestorDescriptions = "";
		ancestorDescriptions += inspectionItem.getGroup().getAncestorDescriptions();
		StringItem lbl = new StringItem(this, ancestorDescriptions, valueStringTitle);
		fields.itemLabel = lbl;
		debug("s1="+ancestorDescriptions+",s2="+ valueStringTitle);
		container.append(lbl);
		// Stays 0 when the item has no custom field, so no case of the switch matches and no value
		// widget is built; fields.displayItem then remains null.
		int customFieldTypeId = 0;
		Log.d(TAG, "inspectionItem.isReadOnly()="+inspectionItem.isReadOnly());
		fields.item = inspectionItem;

				  // Unchecked items get their default before any field is built, so the fields
				  // below show the default rather than an empty value. The default comes from
				  // the custom field, so an item without one has none.
				  if (!inspectionItem.isChecked() && inspectionItem.getCustomField() != null) {
					  inspectionItem.setDefaultValue();
				  }

			// A missing custom field throws here; the exception is only logged and the type id
			// stays 0.
			try {
				customFieldTypeId = inspectionItem.getCustomField().getCustomFieldTypeId();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// The case numbers select the widget kind: 1 text, 12 barcode, 2 false/true radio, 3
			// decimal, 6 date, 9 date-time, 13 calculation result, 5 GPS, 15 note text, 4 single
			// choice, 10 photos, 16 signature, 11 tree list, 7 multiple choice, 8 quantity per
			// option, 14 amount with currency. saveItem casts fields.displayItem using the same
			// numbering, so the two switches must stay in step.
			switch (customFieldTypeId) {


				case 1:
					final String value;
					// A blank or null stored value is shown as an empty string.
					value = MobileStringUtils.isBlank(inspectionItem.getValueString()) ? "":inspectionItem.getValueString();
					final TextField stringFieldButton = new TextField(this, getLabel("enterString"), value, 1000, 0);
						if(inspectionItem.isReadOnly()){
							setEnabledAll(stringFieldButton, false);
						}
						container.append(stringFieldButton);
					fields.displayItem = stringFieldButton;


				  break;

				case 12:
					final String barcodeValue;
					barcodeValue = MobileStringUtils.isBlank(inspectionItem.getValueString()) ? "":inspectionItem.getValueString();
					// Limited to 50 characters, with keyboard suggestions turned off.
					final BarcodeField barcodeField = new BarcodeField(this, getLabel("barcode") + ":", barcodeValue, 50, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// A tap records the field in the inherited currentBarcodeField before the scan
					// starts; setBarcodeStringAndExit later writes the scanned text into the view
					// that has the matching id.
					barcodeField.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							currentBarcodeField = barcodeField;
							barcodeFieldSelected(InspectionListItemController.this);
						}
					});
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(barcodeField, false);
					}
					container.append(barcodeField);
					fields.displayItem = barcodeField;

					break;

				case 2:

					final MyRadioGroup myRadioGroup = new MyRadioGroup(this, null);

					// The order of the entries matters: index 0 means "false" and index 1 means
					// "true". Both the listener below and getBooleanField map indexes the same
					// way, so reordering these appends would swap the stored values.
					myRadioGroup.append(getLabel("false"));
					myRadioGroup.append(getLabel("true"));


					if (inspectionItem.isReadOnly()){
						setEnabledAll(myRadioGroup,false);

					}

					container.append(myRadioGroup);
					fields.displayItem = myRadioGroup;
					debug("inspectionItem.getValueString()='"+inspectionItem.getValueString()+"'");
					// Any stored value other than exactly "false" or "true", null included, leaves
					// the group with nothing preselected.
					if ("false".equals(inspectionItem.getValueString())) {
						debug("value is false");
						myRadioGroup.setSelectedIndex(0);

					} else if ("true".equals(inspectionItem.getValueString())) {
						debug("value is true");
						myRadioGroup.setSelectedIndex(1);
					}

					// A change marks the fields as checked and writes "false"/"true" plus the
					// index into the item in memory; nothing is persisted until saveItem calls
					// update. It then makes at most one prompt: the notes dialog with submitAfter
					// set when notes are required and blank, otherwise the photo screen when a
					// photo is required and none exists.
					myRadioGroup.setItemStateListener(new ItemStateListener<String>() {
						public void itemStateChanged(String item, int index) {
													  ApplicationManager.debug("item state changed to " + index);
							fields.checked = true;
							if(index==0) {
								inspectionItem.setValueString("false");
							}else if(index==1){
								inspectionItem.setValueString("true");
							}
							inspectionItem.setValueId(index);

							debug("requires notes="+inspectionItem.isRequiresNotes());
							if(inspectionItem.isRequiresNotes() && MobileStringUtils.isBlank(inspectionItem.getNotes())) {
								showNotesCost(true);
							}else if(inspectionItem.isRequiresPhoto() && inspectionItem.getImageCount()==0){
								Intent intent = new Intent(InspectionListItemController.this,PhotoManagerController.class);
								intent.putExtra("imageType","inspectionItemImage");
								intent.putExtra("imageOwnerID", inspectionItem.getId());
								startActivity(intent);
							}
						}
					});
					break;
				case 3:

					String doubleValue = MobileStringUtils.isBlank(inspectionItem.getValueString()) ? "" : inspectionItem.getValueString();
					// 8194 is InputType.TYPE_CLASS_NUMBER (2) plus TYPE_NUMBER_FLAG_DECIMAL
					// (8192), which gives a decimal number keyboard; the field allows 50
					// characters.
					TextField doubleField = new TextField(this, getLabel("enterDouble"), doubleValue, 50, 8194);
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(doubleField, false);
					}
					container.append(doubleField);
					fields.displayItem = doubleField;


					break;
				case 6:

					// valueId holds epoch milliseconds. A zero value is replaced by the current
					// time in the item itself, so the field opens on now and that default stays in
					// the item until it is saved or changed.
					if(inspectionItem.getValueId()==0){
						inspectionItem.setValueId(System.currentTimeMillis());
					}

					Date fromDate;
					try {
						fromDate = new Date(inspectionItem.getValueId());
					} catch (Exception e) {
						fromDate = new Date();
					}
					DateField dateField = new DateField(this, getLabel("enterDate"), DateField.DATE);
					dateField.setDate(fromDate);
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(dateField, false);
					}
					container.append(dateField);
					fields.displayItem = dateField;

					break;
				// Works like the date case, but the field also shows the time of day.
				case 9:
					if(inspectionItem.getValueId()==0){
						inspectionItem.setValueId(System.currentTimeMillis());
					}
					Date fromDateTime;
					try {
						fromDateTime = new Date(inspectionItem.getValueId());
					} catch (Exception e) {
						fromDateTime = new Date();
					}
					DateField dateTimeField = new DateField(this, getLabel("enterDateTime"), DateField.DATE_TIME);
					dateTimeField.setDate(fromDateTime);
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(dateTimeField, false);
					}
					container.append(dateTimeField);
					fields.displayItem = dateTimeField;

					break;
				case 13:

					// The calculation result is shown as text; any exception shows "Error in
					// expression" instead. saveItem evaluates the calculation again and stores the
					// result.
					String calResult = "";
					try {
						calResult = "" + MobileInspectionListItem.evaluateCalculation(inspectionItem);

					} catch (Exception e) {
						e.printStackTrace();
						calResult = "Error in expression";

					}
					StringItem stringItem = new StringItem(this, getLabel("calculationResult") + ":", calResult);
					container.append(stringItem);
					fields.displayItem = stringItem;


					break;


				case 5:

					// The stored GPS string may be null and is passed through unchanged; postInit
					// requests fresh coordinates when both latitude and longitude read 0.
					String gpsString = inspectionItem.getValueString();
					GPSField coordinatesField = new GPSField(this, gpsString);
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(coordinatesField, false);
					}
					container.append(coordinatesField);
					fields.displayItem = coordinatesField;

					break;
				case 15:
					// The calculation runs before the note text is read. Its return value is
					// discarded, and any failure is only logged.
					try {
						MobileInspectionListItem.evaluateCalculation(inspectionItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
					StringItem noteItem = new StringItem(this, getLabel("note") + ":", inspectionItem.getValueString());
					container.append(noteItem);
					fields.displayItem = noteItem;


					break;

				case 4:

					// The placeholder entry is added only while no value is stored (valueId 0).
					// getCheckedCustomReferenceList treats a selected entry whose id is 0 as no
					// selection.
					fields.customReferenceList = MobileCustomReferenceList.getReferenceListForFieldId(inspectionItem.getCustomFieldId());
					ChoiceGroup choiceGroup = new ChoiceGroup<MobileCustomReferenceList>(this, getLabel("selectValue"));
					if (inspectionItem.getValueId() == 0) {
						choiceGroup.append(MobileCustomReferenceList.getPleaseSelect());
					}
					for (MobileCustomReferenceList crl : fields.customReferenceList) {
						choiceGroup.append(crl);
					}
					// Preselects by primary key string; for example, valueId 42 selects the entry
					// with pk "42".
					if (inspectionItem.getValueId() != 0) {
						choiceGroup.setSelectedModelPk("" + inspectionItem.getValueId());
					}
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(choiceGroup, false);
					}
					container.append(choiceGroup);

					fields.displayItem = choiceGroup;



				  // The listener only sets checked. saveItem copies the selection into the item
				  // only when checked is true, so a choice the user never touched keeps its stored
				  // id and text.
				  choiceGroup.setItemStateListener(new ItemStateListener<MobileCustomReferenceList>() {
					  public void itemStateChanged(MobileCustomReferenceList item, int index) {
						  ApplicationManager.debug("item state changed to "+item);
						  fields.checked = true;

					  }
				  });
					break;

				case 10:
					// The count comes from currentInspectionItem, which initialize sets to the
					// same item it passes in here. No value widget is built for this type, so
					// displayItem stays null.
					fields.iconsPanel.setPhotosCount(currentInspectionItem.getWorkImageIds().length);
					fields.iconsPanel.enablePhotos();
					break;
				case 16:
					fields.iconsPanel.enableSignatures();


					break;
				case 11:
					fields.customReferenceList = MobileCustomReferenceList.getReferenceListForFieldId(inspectionItem.getCustomFieldId());
					// Shows the stored text; a tap opens a list dialog with the labels of the
					// top-level entries.
					final TreeListField tree = new TreeListField(this,inspectionItem.getDescription(),inspectionItem.getValueString());
					tree.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							AlertDialog.Builder builder = new AlertDialog.Builder(InspectionListItemController.this);
							final String[] itemList = new String[fields.customReferenceList.size()];
							for(int i = 0; i<fields.customReferenceList.size();i++){
								itemList[i] = fields.customReferenceList.get(i).getLabel();
							}
							builder.setTitle("Select an item");
							builder.setItems(itemList, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The 'which' argument contains the index position
									// of the selected item
									if(fields.customReferenceList.get(which).getChildren().size()>0){
										showChildren(fields.customReferenceList.get(which).getChildren(),tree);

									}else{
										tree.setString(itemList[which]);
									}

								}
							});
							builder.setCancelable(true);
							AlertDialog dialog = builder.create();
							try {
								// getWindow can return null; the NullPointerException is logged
								// and the dialog is still shown, only without the animation.
								dialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
							}catch (NullPointerException e){
								Log.e(TAG, "showAlert: ", e);
							}
							dialog.show();
						}
					});

					if(inspectionItem.isReadOnly()){
						setEnabledAll(tree,false);
					}
					container.append(tree);

					fields.displayItem = tree;

					break;
				case 7:
					// A stored value that contains '|' is split into quoted tokens and passed to
					// setSelected. Otherwise each option whose description appears anywhere in the
					// stored text is ticked, so "Wall" also matches a stored "Wallpaper".
					String storedValue = "";
					if(!MobileStringUtils.isBlank(inspectionItem.getValueString())){
						storedValue = inspectionItem.getValueString();
					}
					fields.customReferenceList = MobileCustomReferenceList.getReferenceListForFieldId(inspectionItem.getCustomFieldId());
					final MultipleChoiceGroup checkbox = new MultipleChoiceGroup<MobileCustomReferenceList>(this, null);
					for(MobileCustomReferenceList crl:fields.customReferenceList) {

						checkbox.append(crl);
					}

					if (inspectionItem.isReadOnly()){
						setEnabledAll(checkbox,false);

					}

					container.append(checkbox);

					fields.displayItem = checkbox;

					if(storedValue.indexOf('|')>-1){
						checkbox.setSelected(MobileStringUtils.tokenize(storedValue,"|","\""));
					} else {
						int i = 0;
						for(MobileCustomReferenceList crl:fields.customReferenceList) {
							checkbox.setSelected(i,storedValue.contains(crl.getDescription()));
							i++;
						}
					}



					checkbox.setItemStateListener(new ItemStateListener<MobileCustomReferenceList>() {
													  public void itemStateChanged(MobileCustomReferenceList item, int index) {
													  }
												  }
					);
					break;
				case 8:
					// One decimal field is built per reference entry, labelled with the entry's
					// description and prefilled by getQuantityForItem from a stored string such as
					// "2xBolt, 3xNut". A long press shows that entry's instructions.
					fields.customReferenceList = MobileCustomReferenceList.getReferenceListForFieldId(inspectionItem.getCustomFieldId());
					String multipleNumberString = "";
					if (!MobileStringUtils.isBlank(inspectionItem.getValueString())) {
						multipleNumberString = inspectionItem.getValueString();
					}
					Container numbersContainer = new Container(this);
					for (MobileCustomReferenceList crl : fields.customReferenceList) {
						final TextField numberField = new TextField(this, crl.getDescription(), getQuantityForItem(crl.getDescription(), multipleNumberString), 50, 8194);
						numbersContainer.addView(numberField);
						numberField.setOnLongClickListener(new NumberItemOnLongClickListener(crl));
					}
					if (inspectionItem.isReadOnly()) {
						setEnabledAll(numbersContainer, false);
					}
					container.append(numbersContainer);
					fields.displayItem = numbersContainer;


					break;
				case 14:
					// The amount field allows 10 characters. The currency is preselected from the
					// item's valueId when that is positive, and otherwise from
					// applicationManager.currencyId, which getCurrencyField sets to the last
					// currency saved. A read-only item disables only the currency choice.
					Container currencyContainer = new Container(this);
					final TextField costField = new TextField(this, getLabel("amount"), inspectionItem.getValueString(), 10, 8194);
					currencyContainer.addView(costField);
					final ChoiceGroup currencyChoice = new ChoiceGroup<MobileSystemReferenceList>(this, getLabel("selectCurrency"));
					List<MobileSystemReferenceList> currencies = MobileSystemReferenceList.getCurrencies();
					currencyChoice.appendAll(currencies);
					currencyContainer.append(currencyChoice);
					currencyChoice.setSelectedModelPk("" + (inspectionItem.getValueId() > 0 ? inspectionItem.getValueId() : applicationManager.currencyId));

					if (inspectionItem.isReadOnly()) {
						setEnabledAll(currencyChoice, false);
					}
					container.append(currencyContainer);
					fields.displayItem = currencyContainer;


					break;

			}
		// Bit value 2 of the inspectionListOptions setting chooses inline instructions. An option
		// value of 3 gives 3&2=2 and, when expanded, shows them inline; a value of 1 gives 0 and
		// adds instructionsCommand instead.
		if(inspectionItem.getInstructionId()>0){
			boolean displayInstructionsOnScreen = ((MobileSetting.getIntValue("inspectionListOptions") & 2) > 0);
			debug("displayInstructionsOnScreen="+displayInstructionsOnScreen);
			if (expanded && displayInstructionsOnScreen) {
				container.append(new StringItem(this, getLabel("instructions"), MobileInspectionInstruction.get(inspectionItem.getInstructionId()).getDescription(),15));
			} else {
				debug("adding instructionsCommand");
				container.addCommand(instructionsCommand);
			}
		}
			// The photos panel shows the count and is enabled whenever the photos label is set or
			// the type is 10; the expanded flag does not change what is done here.
			if (!isLabelBlank("photos") || customFieldTypeId==10) {
				if (expanded && customFieldTypeId!=10 && customFieldTypeId!=16) {

					fields.iconsPanel.setPhotosCount(currentInspectionItem.getWorkImageIds().length);
					fields.iconsPanel.enablePhotos();
				} else {

					fields.iconsPanel.setPhotosCount(currentInspectionItem.getWorkImageIds().length);
					fields.iconsPanel.enablePhotos();
				}
			}


		// The notes panel appears when either the notes label or the cost label is set, and it is
		// marked as filled when notes are not blank.
		if (!isLabelBlank("notes") || !isLabelBlank("cost")) {
			if (expanded) {
				fields.iconsPanel.notesIsSet(!MobileStringUtils.isBlank(inspectionItem.getNotes()));
				fields.iconsPanel.enableNotes();
			} else {
				fields.iconsPanel.notesIsSet(!MobileStringUtils.isBlank(inspectionItem.getNotes()));
				fields.iconsPanel.enableNotes();
			}
		}
		fields.iconsPanel.signatureIsSet(inspectionItem.getSignatureCount()>0);
		// This must follow the enable calls above: a read-only item ends up with all three panels
		// disabled.
		if(inspectionItem.isReadOnly()) {
			fields.iconsPanel.disablePhotos();
			fields.iconsPanel.disableNotes();
			fields.iconsPanel.disableSignatures();
		}
		container.append(fields.iconsPanel);
		// Replaces the inherited submitButton each time this method runs, so that field always
		// refers to the most recently built button.
		submitButton = new Button(this, Labels.get("submitButton"));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		if (inspectionItem.isReadOnly()){

			submitButton.setVisibility(View.GONE);
		}
		container.append(submitButton);
		this.append(container);

		return fields;
		}

	/**
	 * Recurses depth-first, so nested children such as the buttons inside a radio group are
	 * disabled along with their parent; it is used to lock the widgets of read-only items.
	 */
	public static void setEnabledAll(View view, boolean enable) {
		view.setEnabled(enable);
		view.setFocusable(enable);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				setEnabledAll(group.getChildAt(idx), enable);
			}
		}
	}

	/**
	 * Writes the scanned text into the view with the given id; when no view has that id the result
	 * is dropped. saveItem reads the text back from the barcode field.
	 */
	@Override
	public void setBarcodeStringAndExit(int barcodeFieldId, String resultString) {
		Log.d(TAG, "setBarcodeStringAndExit() called with: barcodeFieldId = [" + barcodeFieldId + "], resultString = [" + resultString + "]");
		TextField textField = findViewById(barcodeFieldId);
		if(textField != null){
			textField.setString(resultString);
		}
	}

	/**
	 * Opens one dialog per tree level and calls itself for each entry that has children.
	 * Cancelling at any depth leaves the field text as it was.
	 */
	private void showChildren(final List<MobileCustomReferenceList> childList, final TreeListField tree) {
		AlertDialog.Builder builder = new AlertDialog.Builder(InspectionListItemController.this);
		final String[] itemList = new String[childList.size()];
		for(int i = 0; i<childList.size();i++){
			itemList[i] = childList.get(i).getLabel();
		}
		builder.setTitle("Select an item");
		builder.setItems(itemList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				if(childList.get(which).getChildren().size()>0){
					showChildren(childList.get(which).getChildren(),tree);

				}else{
					tree.setString(itemList[which]);
				}

			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		try {
			dialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		}catch (NullPointerException e){
			Log.e(TAG, "showAlert: ", e);
		}
		dialog.show();
	}

	/**
	 * A blank instruction text shows "No Instructions".
	 */
	private void showItemInstructions(MobileCustomReferenceList crl) {


		showAlert(MobileStringUtils.isBlank(crl.getInstructions())?"No Instructions":crl.getInstructions());
	}

	/**
	 * Clears the tree and rebuilds it from the field's reference list, one root per top-level
	 * entry. The stored selection is marked with a '*' prefix: with valueId 7, the entry with id 7
	 * labelled "Pump" appears as "*Pump".
	 */
	private void populateTree(final TreeItem tree, MobileInspectionListItem item) {
		tree.removeAll();
		final List<MobileCustomReferenceList> list = MobileCustomReferenceList.getReferenceListForFieldId(item.getCustomFieldId());
		for (MobileCustomReferenceList crl : list) {
			StringItem root = new StringItem(this, ((crl.getId()==item.getValueId())?"*":"")+crl.getLabel(), null);
			tree.appendToRoot(root);
			createTreeBranch(item, tree, root, crl);
		}
	}


	/**
	 * Depth-first: each child is appended under its parent's node, and the node returned for it
	 * becomes the parent of its own children.
	 */
	private void createTreeBranch(MobileInspectionListItem item, TreeItem tree, View node, MobileCustomReferenceList crl) {
		for (int i = 0, n = crl.getChildren().size(); i < n; i++) {
			MobileCustomReferenceList child = crl.getChildren().get(i);
			createTreeBranch(item, tree, tree.appendToNode(node, ((child.getId()==item.getValueId())?"*":"")+child.getLabel(), null), child);
		}
	}

	/**
	 * Unlocks rotation and then finishes; the finish override unlocks it again.
	 */
	private void goBack() {
		unlockScreenRotation();
		MobileSetting.getIntValue("inspectionListMode");
		finish();
	}


	/**
	 * Saves every itemFields entry in turn; the first failure shows its warning and stops, leaving
	 * the screen open and later items unsaved. The outstanding count is taken after saving, so the
	 * item just saved is counted in its new state. In capture mode the next screen gets this
	 * group, the flag and newStatusId, and this screen returns newStatusId under NEW_STATUS_ID
	 * with RESULT_OK.
	 */
	@Override
	public void onSubmit() {
		Log.d(TAG, "onSubmit() called");


		for(ItemDisplayFields fields:itemFields.values()) {

			if(!saveItem(fields)){
				return;
			}
		}
		debug("items saved OK");
		MobileSetting.getIntValue("inspectionListMode");
		if (captureOutstanding) {
			if(currentInspectionGroup.countDescendantOutstandingItems()>0){
				Log.d(TAG, "this.newStatusId(2)="+newStatusId);
				Intent intent = new Intent(InspectionListItemController.this,InspectionListItemController.class);


				intent.putExtra("startingIndex",endIndex);
				intent.putExtra("inspectionGroupId",currentInspectionGroup.getId());
				intent.putExtra("captureOutstanding",captureOutstanding);
				intent.putExtra("newStatusId",newStatusId);
				startActivityForResult(intent,InspectionListItemController.RESULT_PROCESS_STATUS);
				Intent extras = new Intent();
				extras.putExtra("NEW_STATUS_ID", newStatusId);
				setResult(RESULT_OK,extras);
				this.finish();

			}else{
				Log.d(TAG, "this.newStatusId(3)="+newStatusId);
				Intent extras = new Intent();
				extras.putExtra("NEW_STATUS_ID", newStatusId);
				setResult(RESULT_OK,extras);

				this.finish();
			}
		} else {
			finish();
		}


		}
	/**
	 * Acts only on RESULT_PROCESS_STATUS with non-null data, and does not check resultCode. It
	 * copies NEW_STATUS_ID (0 if absent) into its own result and finishes, passing the id one step
	 * back along the chain of screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"got activity result");
		if (requestCode == RESULT_PROCESS_STATUS) {
			if(data!=null){
				newStatusId = data.getLongExtra("NEW_STATUS_ID",0);
				Log.d(TAG, "this.newStatusId(4)="+newStatusId);
				Intent extras = new Intent();
				extras.putExtra("NEW_STATUS_ID", newStatusId);
				setResult(RESULT_OK,extras);
				this.finish();
			}
		}

	}

	/**
	 * Copies the widget value into the item according to its type, then checks in order: a
	 * required photo, required notes, then validation. The first failure shows a warning and
	 * returns false without persisting. Types that have no case here, such as 15 or 0, go straight
	 * to the checks.
	 */
	public boolean saveItem(ItemDisplayFields fields){
		MobileInspectionListItem item = fields.item;
		// Without a custom field no case matches, as when the item is shown.
		switch (item.getCustomField() == null ? 0 : item.getCustomField().getCustomFieldTypeId()) {
			case 1:

				// The cast relies on displayItem having been built by the same type case in
				// displayItem.
				item.setValueString(((TextField) fields.displayItem).getString());
				break;
			case 12:
				Log.d(TAG, "saveItem() called with: displayItem = [" + fields + "]");
				get2DBarcodeField(fields);

				break;
			case 2:

				getBooleanField(fields);

				break;
			case 3:
				if (!getDoubleField(fields)) {
					return false;
				}
				break;
			case 6:
			// Date and date-time items are read the same way.
			case 9:

				getDateTimeField(fields);

				break;
			case 5:

				item.setValueString(((GPSField) fields.displayItem).getGpsString());

				break;
			case 4:
				if (!getCheckedCustomReferenceList(fields)) {
					return false;
				}
				break;

			case 10:

				getPhotoField(fields);

				break;
			case 16:

				getSignatureField(fields);

				break;
			case 11:

				getTreeReferenceListField(fields);
				break;
			case 7:
				getCommaSeparatedData(fields);
				break;


			case 8:

				if (!getMultipleQuantityField(fields)) {
					return false;
				}
				break;
			case 14:

				getCurrencyField(fields);

				break;
			case 13:

				try {
					// The calculation is evaluated again when saving; if it fails, the exception
					// is logged and the previous valueString is kept.
					item.setValueString("" + MobileInspectionListItem.evaluateCalculation(item));

				} catch (Exception e) {
					e.printStackTrace();

				}
				break;
		}
		// A photo is required only when the item says so; a count of zero or less fails the check.
		if (item.isRequiresPhoto() && item.getImageCount()<=0) {
			showPrerequisiteWarning("item '" + item.getDescription() + "' must have a photo");
			return false;
		} else if (item.isRequiresNotes() && MobileStringUtils.isBlank(item.getNotes())) {
			showPrerequisiteWarning("item '" + item.getDescription() + "' must have a note");
			return false;
		} else if (item.getCustomField() != null && !MobileInspectionListItem.isValid(item)) {
			showPrerequisiteWarning("item '" + item.getDescriptionField() + "' failed validation");
			return false;
		}
		// The capture time and the checked flag are set before update(true), so the persisted
		// record carries both.
		item.setDateCapturedLong(System.currentTimeMillis());
		item.setChecked(true);
		item.update(true);
		debug("saving item.id="+item.getId()+",value="+item.getValueString()+",isOutstanding="+item.isOutstanding());
		return true;
	}

	/**
	 * Finds the first comma token that contains the description and parses the text before the
	 * first "x". For "2xBolt, 1.5xNut", "Bolt" gives "2" because whole numbers drop ".0", and
	 * "Nut" gives "1.5". No match or a parse failure gives "0".
	 */
	private String getQuantityForItem(final String description, String numberItemList){
		Log.d(TAG, "getQuantityForItem:numberItemList=" + numberItemList);

		try {
			for (String quantityAndDesc : MobileStringUtils.tokenize(numberItemList, ",")) {
				Log.d(TAG, "getQuantityForItem:quantityAndDesc="+quantityAndDesc);
				if (quantityAndDesc.contains(description)) {
					String quantity = MobileStringUtils.tokenize(quantityAndDesc, "x").get(0);
					Log.d(TAG, "getQuantityForItem:quantity="+quantity);
					double quantityNumber = Double.parseDouble(quantity.trim());

					if (quantityNumber == Math.floor(quantityNumber)) {
						return "" + (int) quantityNumber;
					}
					return "" + quantityNumber;
				}
			}
		}catch (Exception e){
			debug("Unable to parse quantity string '"+numberItemList+"'");
		}
		return "0";
	}

	/**
	 * Builds "quantity x label" pairs from each TextField child, formatted without grouping and
	 * with up to 8 fraction digits, with a locale comma turned into a point and spaces removed.
	 * Fields holding "2.50" for Bolt and "3" for Nut give "2.5xBolt, 3xNut". An empty or
	 * non-numeric field throws with the offending text, and an empty container gives "".
	 */
	private String getNumberItemsString(Container multipleNumbersContainer) throws Exception {

		StringBuilder numberItems = new StringBuilder();
		for(int i = 0; i<multipleNumbersContainer.getChildCount();i++) {
			View v = multipleNumbersContainer.getChildAt(i);
			debug("v="+v);
			if (TextField.class.isAssignableFrom(v.getClass())) {
				TextField numberField = (TextField) v;
				debug("numberField="+numberField);
				MobileStringUtils.isBlank(numberField.getString());


				Double d;
				try {
					d = Double.parseDouble(numberField.getString());
				} catch (Exception e) {
					throw new Exception("'" + numberField.getString() + "' is not a valid number");
				}
				if (d != null) {
					DecimalFormat decimalFormat = new DecimalFormat("#");
					decimalFormat.setMaximumFractionDigits(8);

					String quantity = decimalFormat.format(d);
					if (quantity.endsWith(".0")) {
						quantity = quantity.substring(0, quantity.indexOf(".0"));
					}
					quantity = quantity.replace(',', '.');
					quantity = quantity.replace(" ", "");
					numberItems.append(quantity);
					numberItems.append("x");
					numberItems.append(numberField.getLabel());
					numberItems.append(", ");
				}


			}

		}
		// Removes the trailing ", " left by the last pair.
		return (numberItems.length() > 0 ? new StringBuilder(numberItems.substring(0, numberItems.length() - 2)) : numberItems).toString();
	}

	public void back() {
		goBack();
	}



	/**
	 * Only the inherited submit command and instructionsCommand are handled; any other command
	 * does nothing.
	 */
	@Override
	public void commandAction(Command command, View item) {
		Log.d(TAG, "commandAction() called with: command = [" + command + "], item = [" + item + "]");
		if(command.equals(submit)){
			onSubmit();
		}else if(command.equals(instructionsCommand)) {
			showInstructions();
		}
	}

	/**
	 * Shows the instructions of currentInspectionItem, not necessarily the item whose container
	 * holds the command.
	 */
	private void showInstructions() {
		debug("showInstructions()");
		MobileInspectionInstruction instructions = MobileInspectionInstruction.get(currentInspectionItem.getInstructionId());
		showAlert(instructions.getDescription());
	}

	/**
	 * Looks the item up by pk. If it has no entry on this screen, the resulting
	 * NullPointerException is logged and nothing is updated.
	 */
	public void refreshSignatureIcon(MobileInspectionListItem item) {
		try {
			ItemDisplayFields fields = itemFields.get(item.getPk());
			fields.itemLabel.setText(getItemLabel(item));
			fields.iconsPanel.signatureIsSet(item.getSignatureCount() > 0);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	/**
	 * Updates the label and all three icon states for an item shown here. The photo count comes
	 * from getImageCount, whereas displayItem used the length of getWorkImageIds. An item that is
	 * not on this screen makes the lookup fail, and the exception is only logged.
	 */
	public void refreshNotesPhotoCount(MobileInspectionListItem item) {
			debug("starting refreshNotesPhotoCount()");
			try {
				ItemDisplayFields fields = itemFields.get(item.getPk());
				fields.itemLabel.setText(getItemLabel(item));
				Log.d(TAG, "refreshNotesPhotoCount:item=" + item);
				Log.d(TAG, "refreshNotesPhotoCount:item.getImageCount()=" + item.getImageCount());
				Log.d(TAG, "refreshNotesPhotoCount:item.getWorkImageIds()=" + Arrays.toString(item.getWorkImageIds()));


				fields.iconsPanel.setPhotosCount(item.getImageCount());
				fields.iconsPanel.notesIsSet(!MobileStringUtils.isBlank(item.getNotes()));
				fields.iconsPanel.signatureIsSet(item.getSignatureCount()>0);

			}catch (Exception e){
				e.printStackTrace();
			}
	}


	/**
	 * A second pass over the built widgets: single choices are reselected by text, multiple
	 * choices are ticked by containment, and GPS fields request coordinates when they have none.
	 * Other types are left untouched.
	 */
	@Override
	public void postInit(){
		debug("postInit()");
		for(ItemDisplayFields fields:itemFields.values()) {
			MobileInspectionListItem item = fields.item;

			int customFieldTypeId = 0;
			try {
				customFieldTypeId = item.getCustomField().getCustomFieldTypeId();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			switch (customFieldTypeId) {




				case 4:

					getChoiceGroupField(fields);

					break;
				case 7:
					getMultipleChoiceField(fields);
					break;
				case 5:
					getGPSField(fields);
					break;


			}
		}
	}


	/**
	 * With no selection, or any index other than 0 or 1, valueString keeps its previous value.
	 */
	private void getBooleanField(ItemDisplayFields fields) {
		MyRadioGroup displayItem = (MyRadioGroup) fields.displayItem;
		MobileInspectionListItem item = fields.item;
		int index = displayItem.getSelectedIndex();
		debug("selectedIndex="+index);
		if (index == 0) {
			item.setValueString("false");
		}else if (index == 1) {
			item.setValueString("true");
		}

	}

	/**
	 * The text is parsed only to validate it, and the raw text is stored: " 3.50" parses and is
	 * saved as " 3.50". An empty field fails with a warning.
	 */
	private boolean getDoubleField(ItemDisplayFields fields) {
		TextField displayItem = (TextField) fields.displayItem;
		MobileInspectionListItem item = fields.item;
		String value = displayItem.getString();
		try{
			double d = Double.parseDouble(value);
		}catch(NumberFormatException nfe){
			showPrerequisiteWarning("item '" + item.getDescriptionField() + "' must be a valid number");
			return false;
		}

		item.setValueString(value);
		return true;
	}

	/**
	 * A required item whose selected entry has id 0 is refused. An untouched choice (checked
	 * false) keeps the stored values.
	 */
	private boolean getCheckedCustomReferenceList(ItemDisplayFields fields) {
		ChoiceGroup displayItem = (ChoiceGroup)fields.displayItem;
		MobileInspectionListItem item = fields.item;
		MobileCustomReferenceList crl = (MobileCustomReferenceList)displayItem.getSelectedItem();
		if (item.isRequired() && crl.getId() == 0) {
			showPrerequisiteWarning("item '" + item.getDescriptionField() + "' is required, please make a selection");
			return false;
		}
		if(fields.checked) {
			item.setValueId(crl.getId());
			item.setValueString(crl.getDescription());
		}
		return true;
	}



	/**
	 * Stores the group's own string form of the ticked options unchanged.
	 */
	private void getCommaSeparatedData(ItemDisplayFields fields) {
		MultipleChoiceGroup displayItem = (MultipleChoiceGroup) fields.displayItem;
		MobileInspectionListItem item = fields.item;
		item.setValueString(displayItem.getString());
	}

	/**
	 * On a parse error the warning reads "<description field>:'abc' is not a valid number" and the
	 * item keeps its previous value.
	 */
	private boolean getMultipleQuantityField(ItemDisplayFields fields) {
		Container displayItem = (Container) fields.displayItem;
		MobileInspectionListItem item = fields.item;
		try {
			item.setValueString(getNumberItemsString(displayItem));
		} catch (Exception e) {
			showPrerequisiteWarning(item.getDescriptionField() + ":" + e.getMessage());
			return false;
		}
		return true;
	}


	private void get2DBarcodeField(ItemDisplayFields fields){
		Log.d(TAG, "get2DBarcodeField() called with: displayItem = [" + fields + "]");
		BarcodeField barcodeField = (BarcodeField)fields.displayItem;
		MobileInspectionListItem item = fields.item;
		item.setValueString(barcodeField.getString());
	}

	/**
	 * Stores the epoch milliseconds in valueId and the Date.toString text in valueString.
	 */
	private void getDateTimeField(ItemDisplayFields fields) {
		DateField displayItem = (DateField) fields.displayItem;
		MobileInspectionListItem item = fields.item;
		if (displayItem != null) {
			item.setValueId(displayItem.getDate().getTime());
			item.setValueString(displayItem.getDate().toString());
		}
	}

	/**
	 * Three photos give valueId 3 and valueString "3"; with no photos valueString becomes null.
	 */
	private void getPhotoField(ItemDisplayFields fields) {
		debug("item.getImageCount()="+fields.item.getImageCount());
			fields.item.setValueId(fields.item.getImageCount());
			fields.item.setValueString((fields.item.getImageCount() > 0) ? fields.item.getImageCount()+"" : null);
	}
	/**
	 * Same as the photo case, but counting signatures.
	 */
	private void getSignatureField(ItemDisplayFields fields) {
		debug("item.getImageCount()="+fields.item.getSignatureCount());
		fields.item.setValueId(fields.item.getSignatureCount());
		fields.item.setValueString((fields.item.getSignatureCount() > 0) ? fields.item.getSignatureCount()+"" : null);
	}
	private void getTreeReferenceListField(ItemDisplayFields fields) {
		TreeListField displayItem = (TreeListField) fields.displayItem;
		MobileInspectionListItem item = fields.item;
		item.setValueString(displayItem.getString());

	}

	/**
	 * The first loop stores the text of the last TextField child as the amount. The second loop
	 * stores the id of the last ChoiceGroup's selection and also saves it as
	 * applicationManager.currencyId, which becomes the default for the next currency item that has
	 * no value.
	 */
	private void getCurrencyField(ItemDisplayFields fields) {
		MobileInspectionListItem item = fields.item;

		Container displayItem = (Container)fields.displayItem;
		for(int i = 0;i<displayItem.getChildCount();i++){

			View v = displayItem.getChildAt(i);
			if(TextField.class.isAssignableFrom(v.getClass())) {
				item.setValueString(((TextField) v).getString());
			}
		}

		for(int i = 0;i<displayItem.getChildCount();i++) {
			View v = displayItem.getChildAt(i);
			if (ChoiceGroup.class.isAssignableFrom(v.getClass())) {
				final ChoiceGroup currencyChoice = (ChoiceGroup) v;
				item.setValueId(((MobileSystemReferenceList) currencyChoice.getSelectedItem()).getId());
				applicationManager.currencyId=((MobileSystemReferenceList) currencyChoice.getSelectedItem()).getId();
			}
		}


	}


	/**
	 * Selects the first entry whose text equals valueString. With no match or a null valueString,
	 * the selection made by pk in displayItem stays.
	 */
	private void getChoiceGroupField(ItemDisplayFields fields) {
		debug("getChoiceGroupField()");
		ChoiceGroup displayItem = (ChoiceGroup)fields.displayItem;
		MobileInspectionListItem item = fields.item;
		for (int i = 0; i < displayItem.size(); i++) {
			if (displayItem.getString(i).equals(item.getValueString())) {
				((ChoiceGroup) fields.displayItem).setSelectedIndex(i);
				break;
			}
		}
	}
	/**
	 * Only ticks and never unticks, so it adds to whatever displayItem selected; matching is by
	 * substring, like the fallback in displayItem.
	 */
	private void getMultipleChoiceField(ItemDisplayFields fields) {
		debug("getMultipleChoiceField()");
		MultipleChoiceGroup displayItem = (MultipleChoiceGroup)fields.displayItem;
		MobileInspectionListItem item = fields.item;
		if (!MobileStringUtils.isBlank(item.getValueString())) {
			for (int i = 0; i < displayItem.size(); i++) {
				if(item.getValueString().contains(displayItem.getString(i))) {

						((MultipleChoiceGroup) fields.displayItem).setSelected(i, true);
				}

			}
		}
	}
/**
 * Latitude and longitude both exactly 0 count as no fix, and a refresh is requested.
 */
private void getGPSField(ItemDisplayFields fields) {
	debug("getGPSField()");
	GPSField displayItem = (GPSField)fields.displayItem;
	if(displayItem.getLatitude()==0 && displayItem.getLongitude()==0){
		displayItem.performRefreshCoordinates();
	}
}
	/**
	 * When the command fires, the item takes the entry's tree description and id. If the item
	 * already had an id above 0, the tree is rebuilt so that the '*' marker moves to the new
	 * entry; a first selection skips the rebuild.
	 */
	private class TreeCommandListener implements ItemCommandListener {
		private MobileInspectionListItem inspectionItem;
		private MobileCustomReferenceList crl;
		private TreeItem tree;

		public TreeCommandListener(TreeItem tree, MobileInspectionListItem inspectionItem, MobileCustomReferenceList crl) {
			this.tree = tree;
			this.inspectionItem = inspectionItem;
			this.crl = crl;
		}

		@Override
		public void commandAction(Command command, View item) {
			Log.d(TAG, "commandAction() called with: command = [" + command + "], View item = [" + item + "]");
			boolean hadValue = inspectionItem.getValueId()>0;
			inspectionItem.setValueString(crl.getTreeDescription());
			inspectionItem.setValueId(crl.getId());
			if (hadValue) populateTree(tree, inspectionItem);
		}
		
	}

	/**
	 * Reloads the item and the group from their ids on every resume, so counts changed on the
	 * photo or signature screens show up. The reloaded item is a new reference, but
	 * refreshNotesPhotoCount finds the widgets by pk, so the lookup still works.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		View layout = findViewById(R.id.linearLayout);
		layout.invalidate();
		String title = "Inspection Item - " + (captureOutstanding?"Capture Outstanding":"Edit Items");
		if(inspectionItemId==0){
			inspectionItemId = getIntent().getLongExtra("inspectionItemId",0);
		}
		Log.d(TAG, "onResume:this.inspectionItemId="+this.inspectionItemId);
		this.currentInspectionItem = MobileInspectionListItem.get(inspectionItemId);
		Log.d(TAG, "onResume:this.inspectionGroupId="+this.inspectionGroupId);
		this.currentInspectionGroup = MobileInspectionListGroup.get(inspectionGroupId);
		refreshNotesPhotoCount(currentInspectionItem);
	}

	/**
	 * Any non-null error shows the same fixed resolution warning; the error text itself is not
	 * shown.
	 */
	@Override
	public void exitFromCamera(String errorMessage) {
		if(errorMessage!=null){
			showAlert("Warning! The maximum image resolution is 2048x1536, please reduce your camera resolution in your camera settings.");
		}
	}

	private void showPrerequisiteWarning(String invalidMessage) {
		showAlert(invalidMessage);
	}

	/**
	 * Concatenation turns a null description into "null".
	 */
	private static String getItemLabel(MobileInspectionListItem item) {
		return "" + item.getDescription();
	}

	
	/**
	 * Returning true consumes the long press, so no other long-click handling follows.
	 */
	private class NumberItemOnLongClickListener implements View.OnLongClickListener{
		private MobileCustomReferenceList crl;
		
		public NumberItemOnLongClickListener(MobileCustomReferenceList crl){
			this.crl = crl;
		}
		
		@Override
		public boolean onLongClick(View view) {
			showItemInstructions(crl);
			return true;
		}
		
	}
	/**
	 * Edits the note type, notes and cost of currentInspectionItem in a dialog; each part appears
	 * only when its label is not blank. Submitting stores the values, persists them, refreshes the
	 * icons, and calls onSubmit when submitAfter is true, which the true/false listener uses for
	 * required notes.
	 */
	public void showNotesCost(final boolean submitAfter){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getLabel("notesCost"));
			builder.setCancelable(true);

			Container container = new Container(this);

			container.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
			int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
			container.setPadding(padding, padding, padding, 0);

		builder.setView(container);


			MobileInspectionListItem inspectionListItem = this.currentInspectionItem;
			container.append(new StringItem(this, inspectionListItem.getDescription(), null));
			// A stored literal "null" is shown as an empty field.
			String defaultText = "null".equals(inspectionListItem.getNotes())?"":inspectionListItem.getNotes();
			final TextField notesField = new TextField(this, getLabel("notes"), defaultText, 1000, 0);
			final TextField costField = new TextField(this, getLabel("cost"), String.valueOf(inspectionListItem.getCost()), 50, 8194);
			costField.setInputType(8194);
			final ChoiceGroup<MobileReferenceList> noteTypeGroup = new ChoiceGroup<MobileReferenceList>(this, getLabel("noteType"));
			if (!isLabelBlank("notes")) {
				noteTypeGroup.appendAll(MobileReferenceList.getReferenceListForFieldId(MobileReferenceList.FIELD_INSPECTION_NOTE_TYPE));
				// The note type group is added only when the list has entries, but the stored type
				// is still preselected; a noteTypeId of 0 selects the pk "0".
				if (noteTypeGroup.size() > 0) {
					container.append(noteTypeGroup);
				}
				noteTypeGroup.setSelectedModelPk("" + inspectionListItem.getNoteTypeId());
				container.append(notesField);
				debug("added notes field");
			}
			if (!isLabelBlank("cost")) {
				container.append(costField);
				debug("added notes field");
			}


			builder.setPositiveButton(Labels.get("SUBMIT"), (new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!isLabelBlank("notes")) {
						// No selection stores note type 0.
						currentInspectionItem.setNoteTypeId(noteTypeGroup.getSelectedItem() == null ? 0 : noteTypeGroup.getSelectedItem().getId());
						currentInspectionItem.setNotes(notesField.getString());
						// The icon is set here only for non-blank notes; refreshNotesPhotoCount
						// below also clears it when the notes are empty.
						if(!MobileStringUtils.isBlank(currentInspectionItem.getNotes())){
							ItemDisplayFields fields = itemFields.get(currentInspectionItem.getPk());
							fields.iconsPanel.notesIsSet(!MobileStringUtils.isBlank(currentInspectionItem.getNotes()));
							fields.iconsPanel.signatureIsSet(currentInspectionItem.getSignatureCount()>0);

						}

					}
					if (!isLabelBlank("cost")) {
						try {
							// An invalid cost shows an alert and keeps the old cost, but the rest
							// of the handler still runs, including update and any submit.
							currentInspectionItem.setCost(Double.parseDouble(costField.getString()));
						} catch (NumberFormatException nfe) {
							showAlert("Please enter a valid Number", "Invalid Number");
						}
					}
					if (!isLabelBlank("notes") || !isLabelBlank("cost")) {
						currentInspectionItem.update();
						refreshNotesPhotoCount(currentInspectionItem);
					}

					if (dialog != null) {
						dialog.dismiss();
					}
					// onSubmit saves every item; if the notes are still blank, saveItem shows the
					// required-notes warning again.
					if (submitAfter) {
						onSubmit();
					}

				}
			}));
			builder.setNegativeButton(Labels.get("CANCEL"), (new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (dialog != null) {
						dialog.dismiss();
					}


				}
			}));
			// Kept in the inherited alert field before it is shown.
			this.alert = builder.create();
			try {
				alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
			} catch (NullPointerException e) {
				Log.e(TAG, "showAlert: ", e);
			}
			this.alert.show();

	}





	/**
	 * Every path that leaves this screen goes through finish, so rotation is unlocked however the
	 * screen closes.
	 */
	@Override
	public void finish() {
		unlockScreenRotation();
		super.finish();
	}
	/**
	 * Saves both ids: initialize reads the group id from this bundle, and onRestoreInstanceState
	 * reads both.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {


		super.onSaveInstanceState(outState);

		Log.d(TAG, "onSaveInstanceState:this.inspectionItemId="+this.inspectionItemId);
		outState.putLong("inspectionItemId",this.inspectionItemId);
		Log.d(TAG, "onSaveInstanceState:this.inspectionGroupId="+this.inspectionGroupId);
		outState.putLong("inspectionGroupId",this.inspectionGroupId);
	}

	/**
	 * Missing keys read as 0, which onResume treats as "take the item id from the intent".
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {



		this.inspectionItemId = savedInstanceState.getLong("inspectionItemId");
		Log.d(TAG, "onRestoreInstanceState:this.inspectionItemId="+this.inspectionItemId);
		this.currentInspectionItem = MobileInspectionListItem.get(inspectionItemId);
		this.inspectionGroupId =savedInstanceState.getLong("inspectionGroupId");
		Log.d(TAG, "onRestoreInstanceState:this.inspectionGroupId="+this.inspectionGroupId);
		this.currentInspectionGroup = MobileInspectionListGroup.get(inspectionGroupId);


	}

	@Override
	public String getControllerName() {
		return "InspectionListItem";
	}

	/**
	 * Holds the widgets and state of one displayed item. displayItem's concrete class depends on
	 * the type and must match saveItem's casts; it is null for types 10, 16 and items without a
	 * custom field. checked is set by the radio and single-choice listeners, and
	 * customReferenceList is filled for types 4, 7, 8 and 11.
	 */
	public class ItemDisplayFields {
		public ItemInterface displayItem;
		public MobileInspectionListItem item;
		public boolean checked = false;
		public List<MobileCustomReferenceList> customReferenceList;
		public StringItem itemLabel;
		public InspectionListIconsPanel iconsPanel;

	}
}
