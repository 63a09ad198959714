/*
 * Screen for editing the user's profile. On creation it loads the stored UserInfo into the fields
 * in the unit system from Settings, and finish only closes the screen after the fields validate
 * and are saved. The register menu item validates, asks for a password, then runs this activity as
 * a Runnable on a new thread while a progress dialog shows. That thread saves the profile,
 * registers it, stores the result in ok and posts to uploadHandler, which replaces the progress
 * dialog with a success or error dialog on the UI thread.
 */
package com.weldenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenor.controllers.UserInfoController;
import com.weldenor.model.Settings;
import com.weldenor.model.Units;
import com.weldenor.model.UserInfo;

public class ProfileEdit extends Activity implements Runnable{
	
    private EditText mName;
    private EditText mHeight;
    private EditText mHeightInches;
    private EditText mWeight;
    private EditText mEmail;
    private EditText mPassword;
    private TextView tvHeightUnit;
    private TextView tvHeightUnitIn;
    private TextView tvWeightUnit;
    
    /**
     * An id of -1 marks a profile not yet stored, so saveUserChanges inserts it instead of
     * updating it.
     */
    public UserInfo mUser;
    private int unitSystem;
    private ProgressDialog progressDialog;
    private static final int PROGRESS_DIALOG = 0;
    private static final int OK_DIALOG = 1;
    private static final int ERROR_DIALOG = 2;
    private static final int PASSWORD_DIALOG = 3;
    /**
     * Inflated once so the password dialog and registerUser read the same mPassword view.
     */
    private View textEntryView;
    
    /**
     * Written by the registration thread before it posts the message that handleMessage reads it
     * from.
     */
    private boolean ok;
    private Thread uploadThread;
    
	
    /**
     * Created while the activity is being built, so handleMessage runs on the UI thread, where
     * dialogs may be changed.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog(PROGRESS_DIALOG);
        	if (ok) {
        		showDialog(OK_DIALOG);
        	} else {
        		showDialog(ERROR_DIALOG);
        	}
        }
    };

    /**
     * Blank numeric fields become "0" so parseDouble does not fail on them. Non-numeric text sets
     * weight and height to 0, so validateUser rejects it.
     */
    private void bindUserData() {
        String w = mWeight.getText().toString();
        String h = mHeight.getText().toString();
        String h_in = mHeightInches.getText().toString();
        if (w.equals("")) w = "0";
        if (h.equals("")) h = "0";
        if (h_in.equals("")) h_in ="0";
    	mUser.name = mName.getText().toString();
    	try {
    		mUser.setWeight(Double.parseDouble(w), unitSystem);
    		mUser.setHeigth(Double.parseDouble(h),Double.parseDouble(h_in),unitSystem);
    	} catch (NumberFormatException e) {
    		mUser.weight = mUser.height = 0;
    	}
    	mUser.email = mEmail.getText().toString();
	}
	
    /**
     * Both the back key and every other finish call pass through here, so an invalid profile keeps
     * the screen open and shows a toast instead.
     */
    public void finish() {
        if(validateUser()) {
			saveChanges();
			super.finish();
		} else {
            Toast.makeText(this, R.string.validation_message, Toast.LENGTH_SHORT).show();
		}
    }

	private void loadUserFromDb() {
		// A null result means no stored profile, and the else branch then makes an empty one
		// marked with id -1.
		mUser = UserInfoController.getUserInfo(this);
		if (mUser != null) {
			mName.setText(mUser.name);
			mEmail.setText(mUser.email);
			mWeight.setText(String.valueOf(mUser.getWeight(unitSystem)));
			double h = mUser.getHeightCMFT(unitSystem);
			// For imperial units, height is split into feet plus inches, and each full 12 inches
			// carries into feet. For example, 5 and 14 become 6 and 2.
			if (unitSystem == Settings.IMPERIAL ){
				double in = mUser.getHeightInches(h);
				while (in >= 12) {
					in -=12;
					h++;
				}
				mHeightInches.setText(String.valueOf(in));
			}
			mHeight.setText(String.valueOf(h));
		} else {
			mUser = new UserInfo();
			mUser.id = -1L;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.profile_edit);
		mName=(EditText) findViewById(R.id.name);
		mHeight=(EditText) findViewById(R.id.height);
		mHeightInches =(EditText) findViewById(R.id.heightInches);
		mWeight=(EditText) findViewById(R.id.weight);
		mEmail=(EditText) findViewById(R.id.email);
		tvHeightUnit=(TextView)findViewById(R.id.lblHeightUnit);
		tvHeightUnitIn=(TextView)findViewById(R.id.lblHeightUnitIn);
		tvWeightUnit=(TextView)findViewById(R.id.lblWeightUnit);
        unitSystem = Settings.getInstance().getMetric(this);
        // Metric units have no inches field, so both inch views are hidden.
        if (unitSystem==Settings.METRIC){mHeightInches.setVisibility(View.INVISIBLE);tvHeightUnitIn.setVisibility(View.INVISIBLE);}
        tvWeightUnit.setText(Units.WEIGHT[unitSystem]);
        tvHeightUnit.setText(Units.HEIGHT[unitSystem]);
        // Inflated without a parent because it becomes the password dialog's content view later.
        textEntryView = LayoutInflater.from(this).inflate(R.layout.password_dialog, null);
        // field used later for password
		mPassword =(EditText) textEntryView.findViewById(R.id.password);
		
		loadUserFromDb();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs opened with showDialog are built once per id and then reused, so the password
        // text stays between openings.
        switch (id) {
        case PROGRESS_DIALOG:
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setTitle(R.string.register_progress_title);
        	progressDialog.setMessage(getResources().getString(R.string.register_progress_message));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setCancelable(false);
            return progressDialog;

        case OK_DIALOG:
            return new AlertDialog.Builder(this)
                .setTitle(R.string.registration_ok_title)
                .setMessage(R.string.registration_ok_message)
                .setCancelable(true)
            .create();

        case ERROR_DIALOG:
        	return new AlertDialog.Builder(this)
            .setTitle(R.string.registration_error_title)
            .setMessage(R.string.registration_error_message)
            .setCancelable(true)
        .create();
        
        case PASSWORD_DIALOG:
        	return new AlertDialog.Builder(this)
            .setTitle(R.string.password_dialog_title)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The progress dialog is shown before the thread starts, so it exists when
                	// uploadHandler dismisses it.
                	showDialog(PROGRESS_DIALOG);
                	uploadThread = new Thread(ProfileEdit.this);
                	uploadThread.start();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
        .create();
        }
        // Any other id gives no dialog.
        return null;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_menu, menu);
		return true;
	}
    
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(item.getItemId()==R.id.register)  	{
            // validateUser copies the fields into mUser first, so registration later uses the
            // values checked here.
            if(validateUser()) {
            	showDialog(PASSWORD_DIALOG);        	
            } else {
                Toast.makeText(this, R.string.validation_message, Toast.LENGTH_SHORT).show();
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on the registration thread. The local save comes first so mUser has a stored id, and ok
	 * is set before the message is sent.
	 */
	private void registerUser() {
		saveUserChanges();
		mUser.password = mPassword.getText().toString();
		this.ok = UserInfoController.registerUserInfo(this, mUser);
		uploadHandler.sendEmptyMessage(0);
	}
    
	public void run() {
        registerUser();
	}

	public void saveChanges(){
		// The result is set before saving so the caller receives RESULT_OK once the screen closes.
		this.setResult(RESULT_OK);
		saveUserChanges();
	}

	private void saveUserChanges() {
		bindUserData();
		// For example, a new profile has id -1, and if saveUserInfo returns 5 then later saves
		// update row 5. A return of 0 or less leaves -1, so the next save tries to insert again.
		if (mUser.id == -1) {
			long id = UserInfoController.saveUserInfo(this, mUser);
			if (id > 0) {
				mUser.id = id;
			}
		} else {
			UserInfoController.updateUserInfo(this, mUser);
		}
	}

	private boolean validateUser() {
		// Rebinding here means mUser always reflects the fields, even when validation fails.
		bindUserData();
		boolean valid = true;
		if (mUser.name.trim().length() == 0) {
			valid = false;
		}
		// Blank or non-numeric fields reach here as 0, so they fail this check and the weight
		// check.
		if (mUser.height == 0) {
			valid = false;
		}
		if (mUser.weight == 0) {
			valid = false;
		}
		if (mUser.email.trim().length() == 0) {
			valid = false;
		}
		return valid;
	}

}
