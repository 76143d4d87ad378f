/*
 * Creates or edits one timesheet entry. initialize takes the entry from the intent and sets up an
 * activity-type spinner, a start-time picker held at the entry's start, an end-time picker and a
 * notes box. Each listener writes its value straight into the shared timesheetEntry. The save
 * button copies the notes and runs UpdateTimesheetEntryTask, which creates the entry when its id
 * was 0 and updates it otherwise, then closes the screen on success.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.service.rest.model.Timesheet;
import net.telvelin.forcelink.service.rest.model.TimesheetEntry;

public class TimesheetEntryFormController extends AbstractController  {

	String actType;
	boolean isNewEntry;
	Timesheet timesheet;
	TimesheetEntry timesheetEntry;
	List<MobileReferenceList> activityTypes = new ArrayList<>();
	List<String> activityTypeDescriptions = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize, because initialize looks up its views with
		// findViewById.
		setContentView(R.layout.new_timesheet_entry);

		this.initialize(savedInstanceState);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		TextView title = findViewById(R.id.header_title);
		timesheet = (Timesheet) getIntent().getSerializableExtra("timesheet");
		// Required extra: the entry's id, start date and notes are read below.
		timesheetEntry = (TimesheetEntry) getIntent().getSerializableExtra("newEntry");

		//Populate List.
		activityTypes = MobileReferenceList.getTimesheetActivityTypes();

		//Set Title
		title.setText("Create Activity");
		// Id 0 marks an unsaved entry, and this flag later chooses create or update when saving.
		isNewEntry = timesheetEntry.getId() == 0 ? true : false;

		//Layout Views.
		Spinner actTypeSpinner = findViewById(R.id.activityType);
		MaterialButton saveButton = findViewById(R.id.new_timesheet_entry_button);
		EditText notes = findViewById(R.id.editText_new_entry_notes_input);

		Boolean is24Hour = Boolean.TRUE;

		// Create Activity Spinner:
		activityTypeDescriptions.add(0,"Select Activity Types");

		for (MobileReferenceList activityType : this.activityTypes){
			activityTypeDescriptions.add(activityType.getDescription());
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,activityTypeDescriptions);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actTypeSpinner.setAdapter(arrayAdapter);

		if(isNewEntry) {
			actTypeSpinner.setSelection(0);
		} else {
			for (int j = 0; j < this.activityTypes.size(); j++ ){
				// Selects the entry's current activity type; if none matches, the spinner stays on
				// the placeholder, which is its first item.
				if(this.activityTypes.get(j).getId() == timesheetEntry.getActivityTypeId()){
					actTypeSpinner.setSelection(j + 1);
				}
			}
		}

		actTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The placeholder is ignored, so the entry keeps its previous activity type until
				// a real one is chosen.
				if(position > 0) {
					actType = (String) actTypeSpinner.getSelectedItem();
					timesheetEntry.setDescription(actType);
					timesheetEntry.setActivityTypeId(activityTypes.get(position - 1).getId());
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				actTypeSpinner.setSelection(0);
			}
		});

		((TimePicker) findViewById(R.id.timePickerStart)).setIs24HourView(is24Hour);

		TimePicker startTime = findViewById(R.id.timePickerStart);
		startTime.setIs24HourView(is24Hour);
		// set the hour and minutes on the timepicker
		int hour = Integer.parseInt(new SimpleDateFormat("HH").format(timesheetEntry.getStartDate()));
		startTime.setHour(hour);

		int minute = Integer.parseInt(new SimpleDateFormat("mm").format(timesheetEntry.getStartDate()));
		startTime.setMinute(minute);

		timesheetEntry.setStartDate(timesheetEntry.getStartDate());

		startTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				// keep the start picker fixed on the entry's start time
				int startHour = Integer.parseInt(new SimpleDateFormat("HH").format(timesheetEntry.getStartDate()));
				view.setHour(startHour);

				int startMinute = Integer.parseInt(new SimpleDateFormat("mm").format(timesheetEntry.getStartDate()));
				view.setMinute(startMinute);
			}
		});

		TimePicker endTime = findViewById(R.id.timePickerEnd);
		endTime.setIs24HourView(is24Hour);

		// Starts at the current hour. The entry's end date is set only when this picker changes,
		// so saving without touching it keeps whatever end date the entry already had.
		endTime.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

		endTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				view.setHour(view.getHour());
				view.setMinute(view.getMinute());
				// The end date is built on the start date's day with only the hour and minute
				// replaced; the seconds and milliseconds come from the start date.
				Date date = new Date(timesheetEntry.getStartDate());

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				cal.set(Calendar.HOUR_OF_DAY, endTime.getHour());

				view.getHour();
				int minuteOfHour = view.getMinute();

				// round the end time down to the half hour
				if(minuteOfHour < 30) {
					// Minutes 0 to 29 give :00, so 9:12 becomes 9:00; minutes 30 to 59 give :30,
					// so 14:47 becomes 14:30.
					cal.set(Calendar.MINUTE, 0);
				} else{
					cal.set(Calendar.MINUTE, 30);
				}

				timesheetEntry.setEndDate(cal.getTimeInMillis());
			}
		});

		notes.setText(timesheetEntry.getNotes());

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Notes are read only on save; the activity type and end time were already written
				// by the listeners.
				timesheetEntry.setNotes(String.valueOf(notes.getText()));
				timesheetEntry.setTimesheetId(timesheetEntry.getTimesheetId());
				new UpdateTimesheetEntryTask().execute(timesheetEntry);
			}
		});
	}
	//Save Timesheet Entry on this Screen
	class UpdateTimesheetEntryTask extends AsyncTask<TimesheetEntry, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			loading();
		}

		@Override
		protected Boolean doInBackground(TimesheetEntry... params) {
			try{
				if(isNewEntry){
					// isNewEntry from initialize chooses create or update, and the service's
					// Boolean result decides whether onPostExecute closes the screen.
					return applicationManager.getMobileService().createTimesheetEntry(params[0]);
				}else{
					return  applicationManager.getMobileService().updateTimesheetEntry(params[0]);
				}
			} catch (Exception e){
				// Any exception falls through to false, which onPostExecute reports with a generic
				// alert while keeping the form open.
				Log.d("Exception Timesheet", "doInBackground: e");
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ready();
			if (result) {
				finish();
			} else {
				showAlert("Error");
			}
		}
	}
}
