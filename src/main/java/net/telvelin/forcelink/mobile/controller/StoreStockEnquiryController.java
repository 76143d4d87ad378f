/*
 * Shows store stock as a drill-down list over three levels: all stores, one store's stock counts,
 * and one material within a store. Every level is this same activity, started with the intent
 * extras storeId, materialId, materialTypeId and showSubMenu. initialize reads them, sets the
 * header, then starts GetEquipmentStock, whose result lands in the shared viewResponse field.
 * onPostExecute chooses which result list to show, onSubmit casts the tapped row by the same
 * precedence and opens the next level, and onBackPressed opens the level above; each finishes the
 * current activity, so the levels replace each other rather than stack.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileLabelValue;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.service.rest.model.EquipmentInStock;
import net.telvelin.forcelink.service.rest.model.GroupedStockCount;
import net.telvelin.forcelink.service.rest.model.StockCount;
import net.telvelin.forcelink.service.rest.model.StockEnquiryResponse;

public class StoreStockEnquiryController extends AbstractListController {

	private static final String TAG = "StoreStockEnquiryCon";

	/**
	 * Zero in these ids means not chosen; initialize and the navigation code test them with > 0 or
	 * == 0 to decide which level is showing.
	 */
	long materialId = 0;
	long storeId = 0;
	long materialTypeId = 0;
	boolean showSubMenu = false;
	StockEnquiryResponse viewResponse = null;

	@Override
	public void initialize(Bundle savedInstanceState) {
		if(this.getIntent().getExtras() != null){
			materialId = this.getIntent().getExtras().getLong("materialId", 0);
			storeId = this.getIntent().getExtras().getLong("storeId", 0);
			showSubMenu = this.getIntent().getExtras().getBoolean("showSubMenu",false);
			// Bundle.getLong without a default returns 0 when the key is absent, which is the case
			// on the intents built by the store branch of onSubmit and by onBackPressed.
			materialTypeId = this.getIntent().getExtras().getLong("materialTypeId");
		} else {
			debug("Activity has no intent extras!");
			materialId = 0;
			storeId = 0;
			showSubMenu = false;
			materialTypeId = 0;
		}
		Log.d(TAG, "storeId=" + storeId + ",materialId=" + materialId);

		// Stays "Global" unless a material is chosen; with a material and a store it becomes the
		// material description, then " - ", then the store description, and a null material
		// description starts from an empty string.
		String subtitle = "Global";
		
		try {
			if(materialId > 0) {
				String materialDescription = MobileMaterial.get(materialId).getDescription();
				if(materialDescription != null) {
					subtitle = MobileMaterial.get(materialId).getDescription();
				} else {
					subtitle = "";
				}
				if(storeId > 0){
					subtitle += (MobileAsset.get(storeId).getDescription() != null ?" - " + MobileAsset.get(storeId).getDescription(): "");
				}
			}
		} catch (NullPointerException e) {
			// If a lookup fails with a null, the subtitle keeps what was built so far, so the
			// header below is still set.
			Log.e(TAG, "initialize: ", e);
		}
		blueBlockTitle.setText(getLabel("title"));
		blueBlockSubtitle.setText(getLabel("subtitle", subtitle));
		
		//Populate High Level Information.
		new GetEquipmentStock().execute();
		loadingAfterPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSubmit(int index) {	
		// index is a position in the list that onPostExecute chose. The cast below depends on which
		// result list is non-empty, in onPostExecute's precedence: stores, equipment, counts.
		if (viewResponse != null){
			// A store row opens that store with no material and showSubMenu true; onPostExecute
			// then reaches its grouped branch and shows counts grouped by material, with a "view
			// all" row first.
			if (!viewResponse.getStoresResults().isEmpty()){
				MobileLabelValue label = (MobileLabelValue) this.getListObjects().get(index);

				Intent i = new Intent(this, StoreStockEnquiryController.class);
				i.putExtra("materialId", 0L);
				i.putExtra("storeId", label.getId());
				i.putExtra("showSubMenu", true);
				this.startActivity(i);
				this.finish();
			} 
			else if (!viewResponse.getViewCountResults().isEmpty() && viewResponse.getEquipmentResults().isEmpty()) {				
				Intent i = new Intent(this, StoreStockEnquiryController.class);
				if (showSubMenu){
					GroupedStockCount countItem = (GroupedStockCount) this.getListObjects().get(index);
					
					// The "view all" row built in onPostExecute has count -1, so only storeId is
					// passed; the next screen then has storeId > 0, showSubMenu false and
					// materialTypeId 0, and shows the flat count list. A real group row passes its
					// material type, which onPostExecute uses as a filter.
					if (countItem.getCount() >= 0){
						i.putExtra("materialId", materialId);
						i.putExtra("materialTypeId",countItem.getMaterialTypeId());
					}					
					i.putExtra("storeId", storeId);
				} else{
					StockCount countItem = (StockCount) this.getListObjects().get(index);
					
					// Counts for materials that are not serialisable are not drilled into, and the
					// tap does nothing.
					if(!countItem.isSerialisable()){
						return;
					}
					
					// A serialisable count opens the material level for that store and material.
					i.putExtra("materialId", countItem.getMaterialId());
					i.putExtra("storeId", countItem.getStoreId());

				}
				this.startActivity(i);
				this.finish();
			} else if (!viewResponse.getEquipmentResults().isEmpty()) {						
				EquipmentInStock item = (EquipmentInStock) this.getListObjects().get(index);
			}
		}
		
	}

	//Step back one level (material -> store -> global) unless already at the global view.
	@Override
	public void onBackPressed(){
	if (storeId == 0){
	super.onBackPressed();

	} else {
	Intent i = new Intent (this, this.getClass());

		// From a material view this goes back to the same store with no material; otherwise it
		// goes to the global view. showSubMenu is not passed, so it arrives as false.
		if (materialId > 0){
			i.putExtra("storeId", storeId);
			i.putExtra("materialId", 0L);
		}		
		else{
			i.putExtra("storeId", 0L);
		}
		this.startActivity(i);
		this.finish();
		}
	}	

	class GetEquipmentStock extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loading();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Runs off the UI thread and writes the field that onPostExecute and onSubmit
				// read. A failure is only printed and leaves viewResponse as it was, so the list
				// is not updated.
				viewResponse = applicationManager.getMobileService().getStoreStock(storeId, materialId);
			} catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ready();

			//Check if no data was returned?
			if (viewResponse != null){
				debug("displaying viewResponse=" + viewResponse);

				if (!viewResponse.getStoresResults().isEmpty()){
					// Sorts in place, so the list that onSubmit indexes into has the same order as
					// the rows shown.
					Collections.sort(viewResponse.getStoresResults());
					setListObjects(viewResponse.getStoresResults());
				}	else if (!viewResponse.getEquipmentResults().isEmpty()) {
					Collections.sort(viewResponse.getEquipmentResults());
					setListObjects(viewResponse.getEquipmentResults());
				} else {
					// The counts are sorted once here, before any of the three ways of showing
					// them below.
					Collections.sort(viewResponse.getViewCountResults());
					// A material type that came from a grouped row shows only that type's counts.
					if (materialTypeId > 0) {
						setListObjects(viewResponse.getViewCountResultsForMaterialType(materialTypeId));
					} else if (storeId > 0 && !showSubMenu && materialTypeId == 0 && materialId ==0) {
						setListObjects(viewResponse.getViewCountResults());
					} else {
						Log.d(TAG, "viewResponse=" + viewResponse);
						List<GroupedStockCount> groupedResults = viewResponse.getStockCountResultsByMaterial();
						// Synthetic first row: a count of -1 marks it as "view all" for onSubmit,
						// which then passes no material type.
						GroupedStockCount countItem = new GroupedStockCount();
						countItem.setCount(-1);
						countItem.setDescription(getString(R.string.view_all));
						groupedResults.add(0, countItem);
						setListObjects(groupedResults);
					}
				}
			}
		}
	}
}
