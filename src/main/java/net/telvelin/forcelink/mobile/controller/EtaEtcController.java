/*
 * Lets the user choose an arrival or completion time for the current work document and returns it
 * to the calling screen as an activity result. initialize reads the document, the "type" and
 * NEW_STATUS_ID extras and two label lists, then adds two menus. onSubmit opens either a list of
 * preset offsets or a time picker, and both paths end in setTime, which sets the result and
 * finishes the screen. The submitted flag lets only the first chosen time be returned.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

public class EtaEtcController extends AbstractMenuListController{
	private static final String TAG = "EtaEtcController";
	public static final int ETA = 0;
	public static final int ETC = 1;
	public static final int REVISE_ETA = 2;
	public static final int REVISE_ETC = 3;
	/**
	 * Display texts of the preset offsets, kept parallel to timesMinutes: the entry at position n
	 * shows times[n] and adds timesMinutes[n] minutes. Both arrays are static and are filled again
	 * from labels on every initialize.
	 */
	private static String[] times = new String[]{};
	private static int[] timesMinutes = new int[]{};
	/**
	 * Menu ids 0 and 1. onSubmit treats any menu other than defaultTimes as the custom time.
	 */
	private static final MenuEnum defaultTimes = new MenuEnum(0, "defaultTimes", R.drawable.defaulttimes);
	private static final MenuEnum customTime = new MenuEnum(1, "customTime", R.drawable.customtime);
	MobileWorkDoc workDoc;
	
	@Override
	public void initialize(Bundle saveInstanceState) {	
		workDoc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
		// Cleared on each initialize so that a newly opened screen can return a time again.
		submitted = false;
		// With no "type" extra this screen works as ETA. ETA and REVISE_ETA ask for the
		// arrival, ETC and REVISE_ETC for the completion.
		type = getIntent().getIntExtra("type", ETA);
		newStatusId = getIntent().getLongExtra("NEW_STATUS_ID", 0l);
		// The list is split on commas with the double quote as quote character, so a quoted entry
		// may itself contain a comma.
		times = MobileStringUtils.tokenize(getLabel("times"), ",", "\"");
		timesMinutes = MobileStringUtils.tokenizeParseInt(getLabel("timesMinutes"), ",");
		blueBlockTitle.setText(workDoc.getCode());
		// The subtitle shows the stored ETA for ETA and REVISE_ETA, the stored ETC otherwise.
		String dateStr = DateUtils.formatToday(type == ETA || type == REVISE_ETA ? workDoc.getEtaLong() : workDoc.getEtcLong());
		// Label keys title0 to title3 follow the ETA, ETC, REVISE_ETA and REVISE_ETC constants.
		blueBlockSubtitle.setText(getLabel("title"+type, dateStr));
		addMenu(defaultTimes,new String []{type==ETA || type==REVISE_ETA? "Arrival":"Completion"});
		addMenu(customTime,new String []{type==ETA || type==REVISE_ETA? "Arrival":"Completion"});
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onSubmit(Menu menu) {
		if(menu.getMenuEnum().equals(defaultTimes)){
			showDefaultEtaEtcList();
		}else {
			showCustomTimeForm();
		}
		
	}
	
	private void showDefaultEtaEtcList(){		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getLabel("title"+type));
		builder.setCancelable(true);
		final ListView view = new ListView(this);
		builder.setView(view);
		// Only one dialog is held in alert, so a visible earlier one is closed before it is
		// replaced.
		if(alert!= null && alert.isShowing()){
			alert.dismiss();
		}
		alert = builder.create();
		try{
			alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		}catch(NullPointerException e){
			Log.e(TAG, "showAlert: ", e);
		}
		ArrayAdapter adapter = new ArrayAdapter(this,R.layout.alert_dialog_item);
		for(String time : times){
			adapter.add(time);
		}
		view.setAdapter(adapter);
		view.setOnItemClickListener((parent, v, pos, id) ->{
			// The offset counts from the moment of the tap, not from when the screen opened. A
			// 30-minute entry gives the current time plus 30 × 60000 = 1,800,000 ms.
			long futureCurrentTimeMillis = System.currentTimeMillis() + ( timesMinutes[pos] * 60000);
			alert.dismiss();
			setTime(futureCurrentTimeMillis);
		});
		alert.show();
	}
	
	private void showCustomTimeForm(){		
		// now starts at the current date and time, and the picker replaces only the hour and
		// minute.
		Calendar now = new GregorianCalendar();
		new TimePickerDialog(this, (view, hour,minute)->{
						now.set(Calendar.HOUR_OF_DAY, hour);
						now.set(Calendar.MINUTE, minute);
						// A picked time that has already passed today is taken as tomorrow. For
						// example, picking 09:15 at 16:00 gives 09:15 on the next day.
						if(now.getTime().before(new Date())){
							now.add(Calendar.DATE, 1);
						}
						setTime(now.getTime().getTime());
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),false)
		.show();			
	}

	boolean submitted = false;
	private int type = ETA;
	private long newStatusId = 0;
	
	private void setTime(long millis){
		// Both dialogs can call this. After the first call the result is set and the screen is
		// finishing, so any later call returns at once.
		if(submitted){
			return;
		}
		submitted = true;
		Intent intent = new Intent();
		// The result key is "eta" for an arrival and "etc" for a completion. NEW_STATUS_ID is
		// passed back as it was received.
		if(type == ETA || type == REVISE_ETA){
			intent.putExtra("eta", millis);
		}else{
			intent.putExtra("etc", millis);
		}
		intent.putExtra("NEW_STATUS_ID", newStatusId);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	

}
