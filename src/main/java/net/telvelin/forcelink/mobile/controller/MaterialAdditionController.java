/*
 * Lets the user pick a material and a quantity and adds it as a bill-of-materials line to the
 * group whose id arrives in the intent. In catalog mode the list shows material types, and once a
 * type is chosen it also shows that type's materials. In code or description mode a dialog takes a
 * search string and SearchMaterialsTask fills the list. Picking a material opens a quantity
 * dialog, and a stock search can switch the store before submitting. The static fields keep the
 * method, last search, type, material and store across activity instances until reset() clears
 * them.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsGroup;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileMaterialStock;
import net.telvelin.forcelink.mobile.model.MobileMaterialSupplier;
import net.telvelin.forcelink.mobile.model.MobileModel;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.service.impl.ForcelinkException;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.ListCommandListener;
import net.telvelin.forcelink.mobile.util.TextField;

public class MaterialAdditionController extends AbstractListController implements ListCommandListener<MobileModel>
{
	/**
	 * Index positions line up with the ADDITION_METHOD_ constants below: 0 catalog, 1 code, 2
	 * description.
	 */
	public static final String[] additionMethodString = new String[] { "Full Catalog", "Code", "Description" };
	private static final String TAG = "MaterialAdditionControl";
	private Spinner preferredSupplier;
	/**
	 * Static, so the chosen method carries over to the next instance of this screen; initialize
	 * and refreshListView branch on it.
	 */
	private static int bomAdditionMethod = MaterialAdditionController.ADDITION_METHOD_CATALOG;
	public static final int ADDITION_METHOD_CATALOG = 0;
	public static final int ADDITION_METHOD_CODE = 1;
	public static final int ADDITION_METHOD_DESCRIPTION = 2;

	/**
	 * commandAction matches incoming commands against this one with equals to start a stock search
	 * instead of the quantity form.
	 */
	private Command stockSearch = new Command(Labels.get("STOCK_SEARCH"), "item", 2);
	private MobileBillOfMaterialsGroup currentBOMGroup;
	private TextField searchText;
	/**
	 * Filled off the UI thread by refreshListView or SearchMaterialsTask, then sorted and handed
	 * to setListObjects; onSubmit looks up the tapped index in this same list.
	 */
	private List<MobileModel> referenceList = null;
	/**
	 * 0 means no store; initialize, reset and a stock selection set it, and submitQuantity copies
	 * it onto the new item.
	 */
	private static long currentStoreId = 0L;
	private static MobileReferenceList currentMaterialType;
	private static MobileMaterial currentMaterial;
	/**
	 * When true, remote material lookups are skipped and catalog types without a matching local
	 * material are hidden.
	 */
	boolean cacheAllMaterials = false;
	/**
	 * Set only for quotation documents and passed to every local material query.
	 */
	boolean quotableOnly = false;

	public static int getBomAdditionMethod()
	{
		return bomAdditionMethod;
	}

	public static void setBomAdditionMethod(int method)
	{
		bomAdditionMethod = method;
	}

	public void initialize(Bundle bundle)
	{
		// With no "id" extra the group is looked up with 0.
		this.currentBOMGroup = MobileBillOfMaterialsGroup.get(getIntent().getLongExtra("id", 0L));
		this.cacheAllMaterials = MobileSetting.getBooleanValue("CACHE_ALL_MATERIALS");
		this.quotableOnly = this.applicationManager.currentDocType == MobileWorkDoc.DOCTYPE_QUOTATION;

		currentStoreId = 0L;
		try
		{
			// A missing or non-numeric setting throws here, the empty catch swallows it, and the
			// store id stays 0.
			currentStoreId = Long.parseLong(MobileSetting.getSettingValue("defaultStoreId"));
		}
		catch (Exception e)
		{
		}

		// The header shows the store only when a default store is configured.
		if (currentStoreId > 0L)
		{
			this.blueBlockTitle.setText(getLabel("storeTitle"));
			this.blueBlockSubtitle.setText(MobileAsset.get(currentStoreId).getDescription());
		}

		// Code and description modes need a search string first. The list loads only after the
		// dialog submits, unless a string is still held from an earlier search: that search then
		// runs again at once.
		if (((bomAdditionMethod == ADDITION_METHOD_CODE) || (bomAdditionMethod == ADDITION_METHOD_DESCRIPTION)) && (materialSearchString == null))
		{
			displaySearchStringScreen();
		}
		else if (bomAdditionMethod != ADDITION_METHOD_CATALOG)
		{
			new SearchMaterialsTask().execute(new String[] { materialSearchString });
		}

		if (bomAdditionMethod == ADDITION_METHOD_CATALOG)
		{
			loading();

			new AsyncTask<Void, Void, Void>()
			{
				protected void onPreExecute()
				{
					loading();
				}

				protected Void doInBackground(Void... as)
				{
					// Runs on a background thread because it reads the local store and may call
					// the mobile service.
					refreshListView();
					return null;
				}

				protected void onPostExecute(Void result)
				{
					if (referenceList.size() > 0)
					{
						Iterator refs = referenceList.iterator();

						MobileModel model;

						while (refs.hasNext())
						{
							model = (MobileModel) refs.next();
							if (model.getClass().equals(MobileMaterial.class))
								break;
						}
					}

					// The sorted list becomes the list content, so tap indices passed to onSubmit
					// refer to this order.
					AbstractMobileModel.sortAlphabetically((List) referenceList);
					setListObjects((List) referenceList);
					ready();
				}
			}.execute();
		}
	}

	protected void onResume()
	{
		super.onResume();
		logScreenViewEvent();
	}

	/**
	 * Any command other than stockSearch is ignored.
	 */
	public void commandAction(Command c, MobileModel model)
	{
		if (c.equals(this.stockSearch))
		{
			processSelection(model, true);
		}
	}

	/**
	 * A plain tap goes to the quantity form rather than the stock search.
	 */
	public void onSubmit(int selectedIndex)
	{
		processSelection(this.referenceList.get(selectedIndex), false);
	}

	/**
	 * Submit dismisses the dialog and starts SearchMaterialsTask with the typed text; the barcode
	 * listener lets a scan feed the same field. Cancel closes it with no search, so nothing is
	 * loaded.
	 */
	public void displaySearchStringScreen()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(bomAdditionMethod == ADDITION_METHOD_CODE ? "Search by Code" : "Search By Description");

		this.searchText = new TextField(this, getLabel("enterSearchString"), "");
		int paddingPX = (int) getResources().getDimension(R.dimen.alertDialogPadding);

		this.searchText.setPadding(paddingPX, paddingPX, paddingPX, 0);
		this.searchText.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
		this.searchText.setBarcodeListener(this);
		builder.setView(this.searchText);
		builder.setCancelable(true);
		
	    builder.setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
	    	dialog.dismiss();
			String searchString = this.searchText.getString();
			new SearchMaterialsTask().execute(new String[] { searchString });
	    });
	    
	    builder.setNegativeButton(Labels.get("Cancel"), (dialog, which) -> {
	    	dialog.cancel();
	    });
		
		builder.show();
	}

	/**
	 * Dispatches on the exact runtime class. A MobileReferenceList is a material type to drill
	 * into, and any class other than the two checked is cast to MobileMaterial.
	 */
	private void processSelection(MobileModel selection, boolean stockSearch)
	{
		Log.d("MaterialAdditionControl", "selection class=" + selection.getClass());

		if (selection.getClass().equals(MobileBillOfMaterialsGroup.class))
		{
		}
		else if (selection.getClass().equals(MobileReferenceList.class))
		{
			// Stored statically so refreshListView lists this type's children and materials when
			// the data refresh runs.
			currentMaterialType = (MobileReferenceList) selection;
			refresh(Refreshable.DATA);
		}
		else
		{
			currentMaterial = (MobileMaterial) selection;
			if (stockSearch)
				searchStock();
			else
				showSupplyQuantityForm();
		}
	}

	/**
	 * Builds the list only in catalog mode. It adds the child types of the current type (0 at top
	 * level), then, if a type is chosen, its materials. For type 7 with no local materials, the
	 * service is asked for type 7 and the local query runs again.
	 */
	public void refreshListView()
	{
		long materialTypeId = currentMaterialType != null ? currentMaterialType.getId() : 0L;
		debug("this.cacheAllMaterials=" + this.cacheAllMaterials);
		if (bomAdditionMethod == ADDITION_METHOD_CATALOG)
		{
			this.referenceList = new ArrayList<MobileModel>();

			for (MobileReferenceList mrl : MobileReferenceList.getMaterialTypes(materialTypeId))
			{
				// With the cache on, a type is listed only if it has a matching material stored
				// locally.
				if (this.cacheAllMaterials)
				{
					if (MobileMaterial.existsForType(mrl, true, this.quotableOnly))
					{
						this.referenceList.add(mrl);
					}
				}
				else
				{
					this.referenceList.add(mrl);
				}

			}

			if (materialTypeId > 0L)
			{
				List<MobileMaterial> materials = MobileMaterial.getMaterialsForTypeId(materialTypeId, true, this.quotableOnly);

				// Nothing is stored locally yet, so the service is called and the local query
				// repeated. A service failure is only printed, and the list gets whatever the
				// second query returns, possibly nothing.
				if (materials.isEmpty())
				{
					try
					{
						this.applicationManager.getMobileService().getMaterialsForTypeId(materialTypeId);
					}
					catch (ForcelinkException e)
					{
						e.printStackTrace();
					}
					materials = MobileMaterial.getMaterialsForTypeId(materialTypeId, true, this.quotableOnly);
				}

				AbstractMobileModel.sortAlphabetically(materials);

				this.referenceList.addAll(materials);
			}
		}
	}

	/**
	 * Builds the quantity dialog from a layout for currentMaterial. The supplier spinner and stock
	 * button appear only when their labels are not blank. The spinner lists the suppliers of
	 * currentMaterial.
	 */
	private void showSupplyQuantityForm()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getLabel("supplyQuantity"));

	    Container container = new Container(this);
	    LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.materialadditionsupplyquantity, null);
		
		TextView messageText = layout.findViewById(R.id.messageText);
		MaterialButton searchStockButton = layout.findViewById(R.id.searchStockButton);
		MaterialButton submitButton = layout.findViewById(R.id.submitButton);
		
		TextInputLayout inputLayout = layout.findViewById(R.id.inputLayout);
		TextInputEditText quantityText = layout.findViewById(R.id.quantityText);
		
		int paddingPX = (int) getResources().getDimension(R.dimen.alertDialogPadding);
		inputLayout.setPadding(paddingPX, paddingPX, paddingPX, 0);
		messageText.setPadding(paddingPX, 1, paddingPX, 0);
		inputLayout.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));

		quantityText.setHighlightColor(ContextCompat.getColor(this, R.color.primary_color));
		quantityText.setHintTextColor(ContextCompat.getColor(this, R.color.primary_color));
		
		// The store line is shown only when a store id is set; otherwise the message text is left
		// as the layout has it.
		if (currentStoreId > 0L)
		{
			MobileAsset store = MobileAsset.get(currentStoreId);
			Log.d("MaterialAdditionControl", "store=" + store + ",dialogText=" + messageText);

			messageText.setText("(" + getLabel("materialStore") + ": " + store.getDescription() + ")");
		}

		if (!(isLabelBlank("preferredSupplier")))
		{
			TextView preferredSupplierLabel = layout.findViewById(R.id.preferredSupplierLabel);
			preferredSupplierLabel.setText(getLabel("preferredSupplier"));
			preferredSupplierLabel.setVisibility(View.VISIBLE);
			// Kept in a field, so once a form with suppliers has been shown, later forms in this
			// activity read this spinner's selection too.
			this.preferredSupplier = layout.findViewById(R.id.preferredSupplier);

			ArrayAdapter<MobileMaterialSupplier> spinnerArrayAdapter = new ArrayAdapter<MobileMaterialSupplier>(this, R.layout.forcelink_simple_dropdown, MobileMaterialSupplier.findMaterialSuppliersForMaterialId(currentMaterial.getId()));

			spinnerArrayAdapter.setDropDownViewResource(R.layout.forcelink_dropdown_item);

			this.preferredSupplier.setAdapter(spinnerArrayAdapter);
			this.preferredSupplier.setVisibility(View.VISIBLE);
		}

		if (!(isLabelBlank("searchStock")))
		{
			searchStockButton.setText(getLabel("searchStock"));
			searchStockButton.setVisibility(View.VISIBLE);
		}
	    
		// The listener is attached even when the button stays hidden; a hidden button cannot be
		// tapped.
		searchStockButton.setOnClickListener(v -> searchStock());
		
		submitButton.setText(getResources().getString(R.string.submitButton));
		submitButton.setOnClickListener(v -> {
										// Passes the raw text and the selected supplier, or null
										// when no spinner was ever set up.
										submitQuantity(quantityText.getText().toString(), this.preferredSupplier == null ? null : ((MobileMaterialSupplier) this.preferredSupplier.getSelectedItem()));
		});

	    container.append(layout);
		
		builder.setView(container);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Builds the line from currentMaterial, the BOM group and the current store. A quantity like
	 * "2.5" becomes 2.5, but "" or "1,5" fails to parse, is printed, and returns with nothing
	 * inserted and the dialog still open.
	 */
	private void submitQuantity(String qty, MobileMaterialSupplier supplier)
	{
		MobileBillOfMaterialsItem item = new MobileBillOfMaterialsItem();

		item.setDescription(currentMaterial.getDescription());
		item.setMaterialId(currentMaterial.getId());
		item.setBomGroupId(this.currentBOMGroup.getId());
		try
		{
			item.setQuantity(Double.parseDouble(qty));
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			return;
		}
		item.setUnitTypeCode(currentMaterial.getUnitTypeCode());
		item.setUnitPrice(currentMaterial.getUnitPrice());
		item.setStoreId(currentStoreId);

		if (supplier != null)
		{
			item.setPreferredSupplierId(supplier.getSupplierId());
		}

		// The item is inserted before the group's reset and before finish.
		item.insert();
		this.currentBOMGroup.reset();
		finish();
	}
	
	/**
	 * Clears all static state so the next screen starts fresh, except that the store id returns to
	 * the configured default; an unparsable setting leaves it 0.
	 */
	public static void reset(){
		materialSearchString = null;
		currentMaterialType = null;
		currentMaterial = null;
		currentStoreId = 0L;
		try
		{
			currentStoreId = Long.parseLong(MobileSetting.getSettingValue("defaultStoreId"));
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Holds the last non-empty search string, which initialize reruns in code or description mode.
	 */
	private static String materialSearchString;

	/**
	 * Searches materials by code or description in the background and shows the sorted results on
	 * the UI thread.
	 */
	private class SearchMaterialsTask extends AsyncTask<String, Void, Void>
	{
		private SearchMaterialsTask()
		{
		}

		protected Void doInBackground(String... searchStrings)
		{
			// A null or empty string stores nothing and leaves referenceList as it was.
			if ((searchStrings[0] != null) && (searchStrings[0].length() > 0))
			{
				materialSearchString = searchStrings[0];

				debug("quotableOnly=" + MaterialAdditionController.this.quotableOnly);
				try
				{
					// The list is replaced before any lookup, so a service failure leaves it empty
					// rather than holding old results.
					MaterialAdditionController.this.referenceList = new ArrayList<MobileModel>();
					List materials;
					if (MaterialAdditionController.bomAdditionMethod == ADDITION_METHOD_CODE)
					{
						// Without the full cache, the service is asked first and the local query
						// runs after. The boolean passed is true for any document type other than
						// a work order.
						if (!(MaterialAdditionController.this.cacheAllMaterials))
						{
							MaterialAdditionController.this.applicationManager.getMobileService().findMaterialsByCode(searchStrings[0], MaterialAdditionController.this.applicationManager.currentDocType != MobileWorkDoc.DOCTYPE_WORKORDER);
						}

						materials = MobileMaterial.findMaterialsByCode(searchStrings[0], MaterialAdditionController.this.applicationManager.currentDocType != MobileWorkDoc.DOCTYPE_WORKORDER, MaterialAdditionController.this.quotableOnly);
						debug("materials=" + materials);
						MaterialAdditionController.this.referenceList.addAll(materials);
					}
					else
					{
						if (!(MaterialAdditionController.this.cacheAllMaterials))
						{
							MaterialAdditionController.this.applicationManager.getMobileService().findMaterialsByDescription(searchStrings[0], MaterialAdditionController.this.applicationManager.currentDocType != MobileWorkDoc.DOCTYPE_WORKORDER);
						}
						materials = MobileMaterial.findMaterialsByDescription(searchStrings[0], MaterialAdditionController.this.applicationManager.currentDocType != MobileWorkDoc.DOCTYPE_WORKORDER, MaterialAdditionController.this.quotableOnly);
						debug("materials=" + materials);
						MaterialAdditionController.this.referenceList.addAll(materials);
					}
				}
				catch (ForcelinkException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPreExecute()
		{
			MaterialAdditionController.this.loading();
		}

		/**
		 * Runs on the UI thread. It sorts, sets the list and notifies the adapter if one exists,
		 * so the new results are shown.
		 */
		protected void onPostExecute(Void result)
		{
			AbstractMobileModel.sortAlphabetically((List) MaterialAdditionController.this.referenceList);
			MaterialAdditionController.this.setListObjects((List) MaterialAdditionController.this.referenceList);
			if (MaterialAdditionController.this.adapter != null)
			{
				MaterialAdditionController.this.adapter.notifyDataSetChanged();
			}
			MaterialAdditionController.this.ready();
		}
	}

	/**
	 * Needs currentMaterial to be set, as processSelection does before calling this.
	 */
	private void searchStock()
	{
		new SearchStockTask().execute(new Long[] { Long.valueOf(currentMaterial.getId()) });
	}

	/**
	 * Shows one row per stock entry, so row index equals the index into stockList; with no entries
	 * it shows a single "no results" row. Only users holding role 35 get a Submit button.
	 */
	private void showStockSearchResultsScreen(Vector<MobileMaterialStock> stockList)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getLabel("stockSearchResult"));

		ChoiceGroup stockGroup = new ChoiceGroup(this, "Stock List");
		int paddingPX = (int) getResources().getDimension(R.dimen.alertDialogPadding);
		stockGroup.setPadding(paddingPX, paddingPX, paddingPX, 0);
		builder.setView(stockGroup);
		builder.setCancelable(true);

		List<String> stockStringList = new ArrayList<String>();

		if (stockList.size() > 0)
		{
			for (MobileMaterialStock stock : stockList)
			{
				stockStringList.add(stock.getListText());
			}
			stockGroup.appendAll(stockStringList);
		}
		else
		{
			stockGroup.append(Labels.get("NO_RESULTS_FOUND"));
		}
		
		if (MobileUser.getCurrentUser().hasRole(35L))
		{
		    builder.setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
						// Submit does nothing when there were no stock entries.
						if (!(stockStringList.isEmpty()))
						{
							if (MobileUser.getCurrentUser().hasRole(35L))
							{
								MobileMaterialStock stock = null;
								try
								{
									// An index outside stockList throws here, and the user gets an
									// alert instead of the quantity form.
									stock = stockList.elementAt(stockGroup.getSelectedIndex());
								}
								catch (ArrayIndexOutOfBoundsException e)
								{
									showAlert("SelectedMaterial Stock was not found", "Item Not Found");
									return;
								}
					
								// The chosen stock's store and material replace the current ones,
								// so the reopened quantity form and the inserted item use them.
								currentStoreId = stock.getStoreId();
								currentMaterial = stock.getMaterial();

								MaterialAdditionController.this.blueBlockTitle.setText("Material Store");
								MaterialAdditionController.this.blueBlockSubtitle.setText(stock.getStore().getDescription());
					
								dialog.dismiss();
					
								showSupplyQuantityForm();
							}
						}
		    });
		}
	    
	    builder.setNegativeButton(Labels.get("Cancel"), (dialog, which) -> {
	    	dialog.cancel();
	    });
		
		builder.show();
	}

	/**
	 * Asks the service to search stock for one material, then always reads stock from the local
	 * store on the UI thread. A service failure is only printed, and the dialog shows whatever is
	 * stored locally.
	 */
	private class SearchStockTask extends AsyncTask<Long, Void, Void>
	{
		private SearchStockTask()
		{
		}

		protected Void doInBackground(Long... materialId)
		{
			try
			{
				MaterialAdditionController.this.applicationManager.getMobileService().searchMaterialStock(materialId[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onPreExecute()
		{
			MaterialAdditionController.this.loading();
		}

		protected void onPostExecute(Void result)
		{
			Vector<MobileMaterialStock> stockList = MobileMaterialStock.searchMaterialStock(MaterialAdditionController.currentMaterial.getId());
			MaterialAdditionController.this.showStockSearchResultsScreen(stockList);
			MaterialAdditionController.this.ready();
		}
	}
}
