/*
 * Shows a form for first name, last name and email, widening the three fields to a share of the
 * screen width chosen by device type, and handles two buttons: submit checks that no field is
 * blank and warns with a toast otherwise, while the decline button closes the screen. Analytics
 * sessions open in onStart and close in onStop.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class DataCaptureScreen extends Activity implements View.OnClickListener{
	
	private Button submit;
	private Button noThanks;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	
	private boolean isTablet;
	private int width;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.selretra.artist.R.layout.datacapturescreen);
	
		// Read from a boolean resource, so the value follows the resource qualifiers the device
		// matches; initUI reads both this and width, so both must be set before that call.
		isTablet = getResources().getBoolean(com.selretra.artist.R.bool.isTablet);
		
		DisplayMetrics metrics= getResources().getDisplayMetrics();
		width  = metrics.widthPixels;
		
		CustomPDFViewerActivity.LOG.info("In Data Capture Screen");
		initUI();
	}
	
	private void initUI() {
		firstName = (EditText)findViewById(com.selretra.artist.R.id.firstName);
		lastName = (EditText)findViewById(com.selretra.artist.R.id.lastName);
		email = (EditText)findViewById(com.selretra.artist.R.id.emailid);
		/** Dynamic view sizing, based on window width **/
		if(isTablet){
			// Tablets use half the screen width and phones 80 percent; on a 1280 px tablet each
			// field is 640 px wide, and on a 720 px phone 576 px.
			firstName.getLayoutParams().width = (int)(width*0.5);
			lastName.getLayoutParams().width = (int)(width*0.5);
			email.getLayoutParams().width = (int)(width*0.5);
		}else{
			firstName.getLayoutParams().width = (int)(width*0.8);
			lastName.getLayoutParams().width = (int)(width*0.8);
			email.getLayoutParams().width = (int)(width*0.8);
		}
		submit = (Button)findViewById(com.selretra.artist.R.id.btn_submit);
		submit.setOnClickListener(this);
		noThanks = (Button)findViewById(com.selretra.artist.R.id.btn_nothanks);
		noThanks.setOnClickListener(this);
	}
	@Override
    protected void onStart() {
            super.onStart();

            FlurryAgent.setReportLocation(true); //--Flurry reports the app's location
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
            super.onStop();
            FlurryAgent.onEndSession(this);
    }
	@Override
	public void onClick(View v) {
		if(v==submit){
			String fName = firstName.getText().toString().trim();
			String lName = lastName.getText().toString().trim();
			String emailId = email.getText().toString().trim();
			// Checked after trimming, so a field holding only spaces counts as empty.
			if(fName.length() <=0 || lName.length() <=0 || emailId.length() <=0)
				Toast.makeText(DataCaptureScreen.this, "All fields are mandatory", Toast.LENGTH_LONG).show();
		}
		else if(v==noThanks){
			finish();
		}
	}

}
