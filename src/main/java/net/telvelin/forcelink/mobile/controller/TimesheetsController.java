/*
 * Lists the user's timesheets, fetched from the mobile service in the background, and opens
 * TimesheetsEntryController for the tapped one, passing it as the "timesheet" extra.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.Serializable;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.service.rest.model.TimesheetsViewResponse;

public class TimesheetsController extends AbstractListController {

	private static final String TAG = "TimesheetsController";
	TimesheetsViewResponse timeSheetResponse;

	@Override
	public void initialize(Bundle savedInstanceState) {

		TextView text = findViewById(R.id.header_title);
		text.setText("Timesheet");

		loadingAfterPause();

		//Populate High Level Information.
		new GetTimeSheetsView().execute();

	}

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
	}

	@Override
	public void onSubmit(int id) {
		//Start Timesheet Entry View.
		Intent i = new Intent(this, TimesheetsEntryController.class);
		// id is a list position, and the timesheet object itself is passed, so every list element
		// must be Serializable for the cast to hold.
		i.putExtra("timesheet", (Serializable) listObjects.get(id));
		this.startActivity(i);
	}

	class GetTimeSheetsView extends AsyncTask<Void, Void, TimesheetsViewResponse> {

		@Override
		protected void onPreExecute() {
			loading();
			isBackgroundTaskBusy = true;
		}

		@Override
		protected TimesheetsViewResponse doInBackground(Void... params) {
			try{
				return applicationManager.getMobileService().getTimesheets();

			} catch (Exception e){
				e.printStackTrace();
			}
			// A failed call returns null, which onPostExecute turns into an alert instead of a
			// list.
			return null;
		}

		@Override
		protected void onPostExecute(TimesheetsViewResponse result) {
			timeSheetResponse = result;
			Log.d(TAG, "Result = " + result);
			if(timeSheetResponse != null) {
				setListObjects(timeSheetResponse.getTimesheets());
			} else {
				showAlert("Unable to get results from server");
			}
			ready();
		}
	}
}
