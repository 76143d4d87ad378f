/*
 * Form for adding a miscellaneous bill-of-materials line: the user picks a listed item or "Custom
 * Text", then units, quantity, unit price and tax type. On submit it builds a
 * MobileBillOfMaterialsItem from the selections, inserts it into the current work document's BOM
 * group and closes the screen.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsGroup;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSystemReferenceList;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.TextField;

public class MiscItemController extends AbstractFormController
{
	private TextField customItem;
	private TextField unitPrice;
	private TextField quantity;
	private ChoiceGroup<MobileReferenceList> lineItemsGroup;
	/**
	 * Each list backs the choice group above it by index. lineItems is offset by one because the
	 * group starts with the custom entry; units and taxTypes line up directly.
	 */
	private List<MobileReferenceList> lineItems;
	private ChoiceGroup<MobileReferenceList> unitsGroup;
	private List<MobileSystemReferenceList> units;
	private ChoiceGroup<MobileReferenceList> taxTypesGroup;
	private List<MobileReferenceList> taxTypes;
	MobileWorkDoc currentWorkDoc;
	
	/**
	 * Loaded from the intent, but onSubmit takes the group id from currentWorkDoc instead.
	 */
	private MobileBillOfMaterialsGroup currentBOMGroup;
	
	public void initialize(Bundle b)
	{
		this.currentWorkDoc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
		this.currentBOMGroup = MobileBillOfMaterialsGroup.get(getIntent().getLongExtra("id", 0L));
	
		this.blueBlockTitle.setText("Add");
		this.blueBlockSubtitle.setText("Misc Line Item");
		
		this.lineItems = MobileReferenceList.getMiscellaneousItems();
		this.units = MobileSystemReferenceList.getUnitTypes();
		this.taxTypes = MobileReferenceList.getTaxTypes();
		this.lineItemsGroup = new ChoiceGroup(this, "Select Misc Item");
		
		// Placeholder entry at index 0 with id -1; choosing it shows the custom text field.
		MobileReferenceList mrl = new MobileReferenceList();
		mrl.setDescription("Custom Text");
		mrl.setId(-1L);
		this.lineItemsGroup.append(mrl);
		for(MobileReferenceList lineItem : lineItems)
		{
			this.lineItemsGroup.append(lineItem);
		}
		
		append(lineItemsGroup);
		
		// Shows the custom field only while the id -1 entry is selected and hides it for any
		// listed item.
		lineItemsGroup.setItemStateListener((selected, index) -> {
			if(selected.getId() == -1L)
			{
				customItem.setVisibility(View.VISIBLE);
			}
			else
			{
				customItem.setVisibility(View.GONE);
			}
		});
		
		this.customItem = new TextField(this, "Custom Item", "", 50, 0);
		append(customItem);
		
		this.unitsGroup = new ChoiceGroup(this, "Select Units");
		for(MobileReferenceList unit : units)
		{
			this.unitsGroup.append(unit);
		}
		
		append(this.unitsGroup);
		
		// Quantity starts at "1" and unit price at "0.0"; both are parsed as doubles on submit.
		this.quantity = new TextField(this, "Supply Quantity", "1", 10, 8194);
		append(quantity);
		
		this.unitPrice = new TextField(this, "Unit Price", "0.0", 10, 8194);
		append(unitPrice);		
		
		this.taxTypesGroup = new ChoiceGroup(this, "Select Tax Type");
		for(MobileReferenceList taxType : taxTypes)
		{
			this.taxTypesGroup.append(taxType);
		}
		append(this.taxTypesGroup);
		
		addSubmitButton(false);
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSubmit()
	{
		try
		{
			MobileBillOfMaterialsItem item = new MobileBillOfMaterialsItem();
			// Index 0 is the custom entry, so only indices above 0 take the listed item's text.
			// With index 0, or any lower index, the typed custom text is used.
			if(this.lineItemsGroup.getSelectedIndex() > 0)
			{
				item.setDescription(lineItemsGroup.getString(lineItemsGroup.getSelectedIndex()));
			}
			else
			{
				item.setDescription(customItem.getString());
			}
			// A non-numeric quantity or price throws NumberFormatException to the outer catch,
			// which prints it and inserts nothing.
			item.setQuantity(Double.parseDouble(quantity.getString()));
			try
			{
				// A selected index outside units throws and shows an alert without inserting.
				item.setUnitTypeId(units.get(unitsGroup.getSelectedIndex()).getId());
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				showAlert("SelectedUnit Type was not found", "Item Not Found");
				return;
			}
			try
			{
				item.setUnitTypeCode(units.get(unitsGroup.getSelectedIndex()).getCode());
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				showAlert("SelectedUnit Type Code was not found", "Item Not Found");
				return;
			}
			item.setUnitPrice(Double.parseDouble(unitPrice.getString()));
			try
			{
				// A tax selection outside taxTypes stops the submit with an alert, so nothing is
				// inserted.
				item.setTaxTypeId(taxTypes.get(taxTypesGroup.getSelectedIndex()).getId());
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				showAlert("SelectedTax Type was not found", "Item Not Found");
				return;
			}
			item.setBomGroupId(currentWorkDoc.getBillOfMaterialsGroupId());
			item.insert();
			finish();
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
	}
}
