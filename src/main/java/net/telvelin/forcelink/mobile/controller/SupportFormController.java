/*
 * Collects a support request from the user and submits it to a support-desk web service.
 * initialize builds six text fields and fills the subscriber and user name from the logged-in
 * user. onSubmit reads the fields, runs isValid, and on success builds a query URL and hands it to
 * LogSupportRequestTask with a dialog title, a message and a listener that closes the form.
 * isValid and onSubmit share the title and message fields.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.tasks.LogSupportRequestTask;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.mobile.util.URLEncoder;

public class SupportFormController extends AbstractFormController {

	private static final String TAG = "SupportFormController";
	private TextField subscriberID;
	private TextField contactEmail;
	private TextField userName;
	private TextField contactName;
	private TextField contactNumber;
	private TextField text;
	String url;
	/**
	 * isValid overwrites the dialog title and message on every check, and onSubmit resets them
	 * before a valid submit.
	 */
	String title = "Support Ticket Reference";
	String message = "";
	String username = "";
	String host = "";
	String subscriber = "";

	RequestParams params = new RequestParams();

	/**
	 * Checks the fields in a fixed order and alerts only the first problem: a blank subscriber,
	 * user name, contact name or email, then an email without "@", then a phone number that is not
	 * exactly ten digits, then blank description text.
	 */
	private boolean isValid(){
		title = "Form Incomplete";
		message = "Please Complete All Fields of the Form";

		if(MobileStringUtils.isBlank(subscriberID.getString())){
			showAlert(message,title);
			return false;
		}else if(MobileStringUtils.isBlank(userName.getString())){
			showAlert(message,title);
			return false;
		}else if(MobileStringUtils.isBlank(contactName.getString())){
			showAlert(message,title);
			return false;
		}else if(MobileStringUtils.isBlank(contactEmail.getString())){
			showAlert(message,title);
			return false;
		}else if(!MobileStringUtils.isBlank(contactEmail.getString()) && !contactEmail.getString().contains("@")){
			message = "Invalid Email Address";
			showAlert("Invalid Email Address",title);
			return false;
		}else if(!contactNumber.getString().matches("\\d{10}")){
			message = "Invalid Phone Number";
			showAlert("Invalid Phone Number",title);
			return false;
		}else if(MobileStringUtils.isBlank(contactNumber.getString())){
			showAlert(message,title);
		}else if(MobileStringUtils.isBlank(text.getString())){
			showAlert(message,title);
			return false;
		}else if(!MobileStringUtils.isBlank(text.getString()) && !MobileStringUtils.isBlank(contactNumber.getString()) && !MobileStringUtils.isBlank(contactEmail.getString()) && !MobileStringUtils.isBlank(contactName.getString())){
		}
		return true;
	}

	@Override
	public void onSubmit() {
		// These defaults are used when a field is blank; the subscriber falls back to "support".
		String sub = "support";
		String un = "";
		String email = "";
		String cn = "";
		String t = "";

		if(!MobileStringUtils.isBlank(subscriberID.getString())){
			sub = subscriberID.getString();
		}
		if(!MobileStringUtils.isBlank(contactName.getString())){
			// The contact name, not the user name field, is what gets sent as the username
			// parameter.
			un = contactName.getString();
		}
		if(!MobileStringUtils.isBlank(contactEmail.getString())){
			email = contactEmail.getString();
		}
		if(!MobileStringUtils.isBlank(contactNumber.getString())){
			cn = contactNumber.getString();
		}
		if(!MobileStringUtils.isBlank(text.getString())){
			t = text.getString();
		}

		// Values are read before validation, but nothing is sent unless isValid passes.
		if(isValid()){
			title = "Support Ticket Reference"; message = "";

			try {
				// Builds a GET query in which each field goes through URLEncoder.encode with
				// UTF-8; subscr is always the literal "support".
				url = "https://support-desk.example/portal/rest/custommanager_support/getCustomerReferenceNumber?text="+ URLEncoder.encode(t,"UTF-8")+"&email="+URLEncoder.encode(email,"UTF-8")+"&subscriberString="+URLEncoder.encode(sub,"UTF-8")+"&contactNumber="+URLEncoder.encode(cn,"UTF-8")+"&username="+URLEncoder.encode(un,"UTF-8")+"&subscr=support";
			} catch (UnsupportedEncodingException e) {
				// shouldn't happen
				this.reportCrashToCrashlytics(e, "Error generating support call url [" + url + "]", this.getClass());
			}

			// The task receives the listener declared below; it is a field initializer, so it is
			// already set when onSubmit runs.
			new LogSupportRequestTask(message, title, positive, url).execute();
		}
	}
	private DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the form when the dialog this listener is attached to is clicked.
			finish();
		}
	};

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		blueBlockTitle.setText(R.string.SupportForm_title);
		blueBlockSubtitle.setText(R.string.SupportForm_subtitle);

		// With no logged-in user, username, host and subscriber stay empty, and the fields start
		// blank.
		if(MobileUser.getCurrentUser() != null){
			username = MobileUser.getCurrentUser().getUsername();
			host = MobileUser.getCurrentUser().getHost();
			subscriber = MobileUser.getCurrentUser().getSubscriber();
		}

		subscriberID= new TextField(SupportFormController.this,getLabel("subscriberID"),"",12, InputType.TYPE_CLASS_TEXT);
		this.append(subscriberID);

		// Fills the field from the user's subscriber; the condition is false only for an empty
		// string, which leaves the field as it was created.
		if(!MobileStringUtils.isBlank(subscriber) || !subscriber.equalsIgnoreCase("")){
			subscriberID.setString(subscriber);
		}

		userName= new TextField(SupportFormController.this,getLabel("userName"),"",50, InputType.TYPE_CLASS_TEXT);
		this.append(userName);
		if(!MobileStringUtils.isBlank(username) || !username.equalsIgnoreCase("")){
			userName.setString(username);
		}

		contactName= new TextField(SupportFormController.this,getLabel("contactName"),"",50, InputType.TYPE_CLASS_TEXT);
		this.append(contactName);

		// The 10 here matches the ten-digit pattern that isValid requires.
		contactNumber= new TextField(SupportFormController.this,getLabel("contactNumber"),"",10, InputType.TYPE_CLASS_PHONE);
		contactNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		this.append(contactNumber);

		contactEmail= new TextField(SupportFormController.this,getLabel("contactEmail"),"",50, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		contactEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		this.append(contactEmail);

		text= new TextField(SupportFormController.this,getLabel("text"),"",5000, InputType.TYPE_CLASS_TEXT);
		this.append(text);

		addSubmitButton(false);
	}
}
