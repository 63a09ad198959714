/*
 * First-run setup: onStart shows a licence dialog until it is accepted, then a two-page
 * ViewFlipper collects the unit system and a user profile. Next saves the unit choice and relabels
 * the second page; Finish validates the profile and offers registration, which asks for a password
 * and runs registerUserInfo on a background thread behind a progress dialog. The thread stores its
 * result in ok and posts to uploadHandler, which replaces the progress dialog with a result
 * dialog. Cancelling that, or declining registration, leads to finishSettup, which saves the
 * profile and marks the app as started.
 */
package com.weldenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldenor.controllers.UserInfoController;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;
import com.weldenor.model.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettupApp extends Activity {
	/**
	 * Replaced by a new object on each bindUserData call.
	 */
	public UserInfo mUser;
	private EditText mName;
	private EditText mHeight;
	private EditText mHeightInches;
	private EditText mWeight;
	private EditText mEmail;
	
	private RadioGroup rgMeasurmentSystem;
	private ViewFlipper settupViews;
	
	private TextView tvHeightUnit;
	private TextView tvHeightUnitIn;
	private TextView tvWeightUnit;
	
	/**
	 * Resource id of the selected unit button; unitSystem holds the same choice as a Settings
	 * code.
	 */
	private int checked;
	
	/**
	 * True while the unit page is showing; saved under SCREEN so a recreated activity can return
	 * to the profile page.
	 */
	private boolean firstScreen;

	/**
	 * Inflated once in onCreate and reused as the password dialog's body, so mPassword holds
	 * whatever was typed there.
	 */
	private View textEntryView;
	
	private EditText mPassword;
	
	/**
	 * Written by the registration thread before it posts to uploadHandler, and read only in
	 * handleMessage.
	 */
	private boolean ok;

	private ProgressDialog progressDialog;
	private Thread uploadThread;
	
	/**
	 * Set only when the licence is accepted and carried across recreation under STARTED; a fresh
	 * launch starts at false, so the licence shows again until accepted.
	 */
	private boolean started;
	private boolean isBike;
	
	private int unitSystem;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; Activity builds each managed dialog once and
	 * reuses it on later showDialog calls.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int OK_DIALOG = 1;
	private static final int ERROR_DIALOG = 2;
	private static final int PASSWORD_DIALOG = 3;
	private static final int REGISTER_DIALOG = 4;
	private static final int EULA_DIALOG = 5;
	
	private static final String SCREEN = "SCREEN";
	private static final String STARTED = "STARTED";
	
	private RadioGroup.OnCheckedChangeListener onCheckChanged = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			checked = checkedId;
			if(checkedId==R.id.metric)
				unitSystem = Settings.METRIC;
			else
				unitSystem = Settings.IMPERIAL; 
		}
	};
	
	private Runnable registerTask = new Runnable(){

		@Override
		public void run()
		{
			// Runs on uploadThread. saveUser rebuilds mUser from the fields and stores it locally,
			// then the password is set on that new object before registration is attempted.
			saveUser();
			mUser.password = mPassword.getText().toString();
			ok = UserInfoController.registerUserInfo(SettupApp.this, mUser);
    		// The handler was created with the activity on the UI thread, so handleMessage runs
    		// there and may touch dialogs.
    		uploadHandler.sendEmptyMessage(0);
		}
	};


	private Handler uploadHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			// The progress dialog was shown just before the thread started and cannot be
			// cancelled, so this dismissal is what closes it.
			dismissDialog(PROGRESS_DIALOG);
			if(ok){
				showDialog(OK_DIALOG);
			}else{
				showDialog(ERROR_DIALOG);
			}
		}
	};
	
	/**
	 * Shared by the OK and error dialogs, so setup ends once either result dialog is cancelled,
	 * whatever the registration outcome.
	 */
	DialogInterface.OnCancelListener finishedRegistration = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			finishSettup();
		}
	};
	
	
	private void bindUserData(){
		mUser = new UserInfo();
		String w = mWeight.getText().toString();
		String h = mHeight.getText().toString();
		String h_in = mHeightInches.getText().toString();
		
		// Empty fields become "0", so a blank weight or height parses to 0 and then fails
		// validateUser; the inches text is parsed even when the metric page hides it.
		if(w.equals(""))
			w="0";
		
		if(h.equals(""))
			h="0";
		
		if(h_in.equals(""))
			h_in="0";
		
		
		mUser.name = mName.getText().toString();
		
		// Text that is not a number, such as a lone ".", leaves the value at 0 for validateUser too.
		try {
			mUser.setWeight(Double.parseDouble(w), unitSystem);
			mUser.setHeigth(Double.parseDouble(h), Double.parseDouble(h_in), unitSystem);
		} catch (NumberFormatException e) {
			// A parse failure in any of the three fields zeroes both weight and height.
			mUser.weight = mUser.height = 0;
		}
		mUser.email = mEmail.getText().toString();

	}
	
	public void finishSettup()
	{
		// Set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		// saveUser replaces mUser with a fresh object built from the fields, without setting the
		// password used during registration.
		saveUser();
		Settings.getInstance().setStartedApp(true, SettupApp.this);
				
		// When launched with the WeldeNorBike extra, setup returns to the caller instead of
		// opening the main screen.
		if(isBike)
		{
			finish();
		}
		else
		{
			Intent i = new Intent(SettupApp.this, WeldeNor.class); 
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settup_app);
		settupViews = (ViewFlipper) findViewById(R.id.settupViews);
		firstScreen = true;
		
		Button btnNext = (Button) settupViews.findViewById(R.id.btnNext);
		rgMeasurmentSystem = (RadioGroup) settupViews.findViewById(R.id.menu);
		rgMeasurmentSystem.setOnCheckedChangeListener(onCheckChanged);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The only place this screen writes the unit choice to Settings; Back followed by
				// Next writes it again.
				saveSettings();
				settupViews.showNext();
				firstScreen = false;
				// Only imperial units show the inches field. The Units arrays are indexed by the
				// same code.
				if(unitSystem == Settings.METRIC){
					mHeightInches.setVisibility(View.INVISIBLE);
					tvHeightUnitIn.setVisibility(View.INVISIBLE);
				}else{
					mHeightInches.setVisibility(View.VISIBLE);
					tvHeightUnitIn.setVisibility(View.VISIBLE);
				}
				tvWeightUnit.setText(Units.WEIGHT[unitSystem]);
				tvHeightUnit.setText(Units.HEIGHT[unitSystem]);
			}
		});
		
		mName = (EditText) settupViews.findViewById(R.id.name);
		mHeight = (EditText) settupViews.findViewById(R.id.height);
		mHeightInches = (EditText) settupViews.findViewById(R.id.heightInches);
		mWeight = (EditText) settupViews.findViewById(R.id.weight);
		mEmail = (EditText) settupViews.findViewById(R.id.email);
		tvHeightUnit = (TextView) findViewById(R.id.lblHeightUnit);
		tvHeightUnitIn = (TextView) findViewById(R.id.lblHeightUnitIn);
		tvWeightUnit = (TextView) findViewById(R.id.lblWeightUnit);

		textEntryView = LayoutInflater.from(this).inflate(
		        R.layout.password_dialog, null);
		mPassword = (EditText) textEntryView.findViewById(R.id.password);
		
		Button btnPrev = (Button) settupViews.findViewById(R.id.btnBack);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settupViews.showPrevious();
				firstScreen = true;
			}
		});
		
		Button btnFinish = (Button) settupViews.findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// All four checks must pass; otherwise a toast appears and the profile page stays
				// open.
				if(validateUser())
					showDialog(REGISTER_DIALOG);
					else Toast.makeText(SettupApp.this, R.string.validation_message, Toast.LENGTH_SHORT).show();
			}
		});
				
		// Matches unitSystem's default of METRIC until the user picks another option.
		checked = R.id.metric;
		final Intent intent = getIntent();
		// A missing extra reads as false, so finishing setup then opens the main screen.
		isBike = intent.getBooleanExtra("WeldeNorBike", false);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// An id matching none of the branches returns null.
		Dialog dialog = null;
		
		if(id == PROGRESS_DIALOG){
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.register_progress_title);
			progressDialog.setMessage(getResources().getString(R.string.register_progress_message));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so Back cannot hide it while registration runs.
			progressDialog.setCancelable(false);
			dialog = progressDialog;			
		}else if(id == OK_DIALOG){
			dialog = new AlertDialog.Builder(SettupApp.this)
            .setTitle(R.string.registration_ok_title)
            .setMessage(R.string.registration_ok_message)
            .setOnCancelListener(finishedRegistration)
			.setCancelable(true)
            .create();		
		}else if(id == ERROR_DIALOG){
			dialog = new AlertDialog.Builder(SettupApp.this)
            .setTitle(R.string.registration_error_title)
            .setMessage(R.string.registration_error_message)
            .setCancelable(true)
            .setOnCancelListener(finishedRegistration)
            .create();				
		}else if(id == PASSWORD_DIALOG){	
			dialog = new AlertDialog.Builder(SettupApp.this)
            .setTitle(R.string.password_dialog_title)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    				// The password text is read later, on the thread, by registerTask.
    				showDialog(PROGRESS_DIALOG);
    				uploadThread = new Thread(registerTask);
    				uploadThread.start();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    				// Cancel skips registration but still saves the profile and completes setup.
    				finishSettup();
                }
            })
            .create();
			
		}else if(id == REGISTER_DIALOG){
			dialog = new AlertDialog.Builder(SettupApp.this)
            .setTitle(R.string.registerOnSP)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    				showDialog(PASSWORD_DIALOG);
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
    				finishSettup();
                }
            })
            .create();
		}
		else if(id == EULA_DIALOG)
		{
			// The licence text is read when the dialog is built, which happens once for this id
			// per activity instance.
			String stringLicence = readLicence();		
			dialog = new AlertDialog.Builder(SettupApp.this)
	        .setIcon(R.drawable.alert_dialog_icon)
	        .setTitle(R.string.eula)
	        .setMessage(stringLicence)
	        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Marks acceptance so onStart stops reshowing the licence and the state bundle
	            	// carries it.
	            	started = true;
	            	dismissDialog(EULA_DIALOG);
	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                // Declining closes the screen without saving settings or the profile.
	                finish();
	            }
	        }).create();		
		}
		
		return dialog;
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		started = savedInstanceState.getBoolean(STARTED,false);
		firstScreen = savedInstanceState.getBoolean(SCREEN,true);
		if(started)
			dismissDialog(EULA_DIALOG);
		// Repeats Next's work for the profile page, hiding the inches field for metric and setting
		// the unit labels, then flips forward; unitSystem is not in the bundle, so its current
		// field value decides this.
		if(!firstScreen){
			if(unitSystem == Settings.METRIC){
				mHeightInches.setVisibility(View.INVISIBLE);
				tvHeightUnitIn.setVisibility(View.INVISIBLE);
			}
			tvWeightUnit.setText(Units.WEIGHT[unitSystem]);
			tvHeightUnit.setText(Units.HEIGHT[unitSystem]);
			settupViews.showNext();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(STARTED,started);
		outState.putBoolean(SCREEN,firstScreen);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Every start before acceptance shows the licence, including a return to this screen from
		// elsewhere.
		if(!started)
			showDialog(EULA_DIALOG);
	}

	void saveSettings()
	{
		// Any checked id other than metric saves IMPERIAL.
		boolean metric = checked == R.id.metric;
		if (metric) {
			Settings.getInstance().setMetric(Settings.METRIC, this);
		} else {
			Settings.getInstance().setMetric(Settings.IMPERIAL, this);
		}		
	}
	
	private void saveUser()
	{
		bindUserData();
		UserInfoController.saveUserInfo(this, mUser);
	}
	
	private boolean validateUser()
	{
		bindUserData();
		boolean valid = true;
		// Each check runs; a name or email of only spaces fails after trim, and height or weight
		// fails only when exactly 0.
		if(mUser.name.trim().length() == 0)
			valid = false;
		if(mUser.height == 0.0)
			valid = false;
		if(mUser.weight == 0.0)
			valid = false;
		if(mUser.email.trim().length() == 0)
			valid = false;
		return valid;
	}
	
	
	// joins lines with spaces; empty lines become paragraph breaks
	private String readLicence()
	{
		InputStreamReader isr = new InputStreamReader(getResources().openRawResource(
		        R.raw.licence));
		BufferedReader bis = new BufferedReader(isr);
		String line;

		StringBuilder sb = new StringBuilder();

		try {
			// For example, lines "A", "B", "", "C" give "A B \n\nC "; each non-empty line gets a
			// trailing space.
			while ((line = bis.readLine()) != null) {
				if (TextUtils.isEmpty(line)) {
					sb.append("\n\n");
				} else {
					sb.append(line);
					sb.append(" ");
				}
			}
		} catch (IOException e) {
			// On a read error the text gathered so far is returned.
			e.printStackTrace();
		}

		return sb.toString();		
		
	}


}
