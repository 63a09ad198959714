/*
 * Main menu activity: a four-entry list opens the workout, workouts list, records and profile
 * screens, and the first entry first checks that the GPS provider is enabled. On each start it
 * checks a stored first-run setting, and until that is true it launches a setup activity and
 * finishes itself. Otherwise it shows a nag dialog on each start until the user dismisses it once,
 * with the dismissal kept in a static flag. The options menu opens settings or an about box, and
 * Back asks about switching GPS off when a setting says it was activated. The three int ids below
 * key the managed dialogs built in onCreateDialog.
 */
package com.weldenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.weldenor.controllers.MainMenuListAdapter;
import com.weldenor.model.Settings;
import com.weldenor.view.NagDialog;

import java.util.Calendar;


public class WeldeNor extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog, so each must stay
     * distinct.
     */
    private static final int ENABLE_GPS = 0;
    private static final int ABOUT_DIALOG = 1;
    private static final int NO_GPS = 2;
	
	private View.OnClickListener linkClicked = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try {
				// Hands the web page to whatever app handles ACTION_VIEW; when none exists the
				// exception message is shown as a short toast instead of crashing.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fitness-tracker.example")));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(WeldeNor.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The adapter's rows are matched by position 0 to 3 in onItemClick, so reordering the
		// adapter's entries changes which screen each row opens.
		ListView mMainMenuListView = (ListView) findViewById(R.id.mainMenuList );
        mMainMenuListView.setOnItemClickListener( this );
        mMainMenuListView.setAdapter( new MainMenuListAdapter( this ) );
		
		findViewById(R.id.linkButton).setOnClickListener(linkClicked);
	}
	
	@Override
	/*Menu for settings and about*/
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		
		getMenuInflater().inflate( R.menu.main_menu, menu );
		
		return true;
	}
	
	
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// Positions outside 0 to 3 fall through every branch and do nothing.
		if( position == 0 )
		{
            LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
            // Starting a workout needs the GPS provider; without it the NO_GPS dialog offers
            // location settings, and its No button still opens the workout screen.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    			Intent i = new Intent( WeldeNor.this, WorkoutOptions.class );
    			startActivity( i );
            } else {
                showDialog(NO_GPS);
            }
		}
		
		if( position == 1 )
		{
			Intent i = new Intent( WeldeNor.this, WorkoutsList.class );
			startActivity( i );
		}
		
		if( position == 2 )
		{
			Intent i = new Intent( WeldeNor.this, RecordsList.class );
			startActivity( i );
		}
		
		if( position == 3 )
		{
			Intent i = new Intent( WeldeNor.this, ProfileEdit.class );
			startActivity( i );
		}
	}
	
	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item )
	{
			switch( item.getItemId() )
			{
					case R.id.settings:
					      Intent i = new Intent( this, SettingsEdit.class );
					      startActivity( i );
					      break;
					 case R.id.about:
		                showDialog(ABOUT_DIALOG);
		                break;
			}
			
			// The superclass result is returned for every item, including the two handled above.
			return super.onMenuItemSelected( featureId, item );
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// First-run gate: until the setting reports the app was started, the setup activity is
		// launched and this menu finishes rather than staying on the back stack.
		if(!Settings.getInstance().getStartedApp(this)) {
		    Intent i = new Intent( WeldeNor.this, SettupApp.class );
            startActivity( i );
            finish();
		} else if (!nagDismissed) {
		    NagDialog nagDialog = new NagDialog(this);
		    nagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    nagDismissed = true;
                }
            });
		    // If the nag launches another app, this activity finishes, which also clears the flag
		    // through the finish override.
		    nagDialog.setOnAppLaunchedListener(new Runnable() {
                public void run() {
                    finish();
                }
            });
		    nagDialog.show();
		}
	}
	
	@Override
	public void finish() {
	    // Clearing the flag here makes the nag show again the next time the menu starts after
	    // being finished.
	    nagDismissed = false;
	    super.finish();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
        // While the GPS-activated setting is true, Back is consumed and the ENABLE_GPS dialog
        // decides: Yes opens location settings, No finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && Settings.getInstance().isActivatedGps()) {
            showDialog(ENABLE_GPS);
            handled = true;
        } else {
            try {
                // An IllegalStateException from the default key handling is only logged, and the
                // key is then reported as unhandled.
                handled = super.onKeyDown(keyCode, event);
            } catch (IllegalStateException e) {
                Log.w("WeldeNor", "onKeyDown()");
            }
        }
	    return handled;
	}
	
	private static boolean nagDismissed;

		
	@Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch (id) {
        case ENABLE_GPS:
            dialog = new AlertDialog.Builder(WeldeNor.this)
            .setTitle(R.string.gps_disable_exit)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        // The setting is cleared only after the settings screen starts; if
                        // startActivity throws it stays true, so the next Back asks again.
                        Settings.getInstance().setActivatedGps(false);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(WeldeNor.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            })
            .create();
            break;
        case ABOUT_DIALOG:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setIcon(R.drawable.about)
            .setMessage(aboutMessage())
            .create();
            break;
        case NO_GPS:
            dialog = new AlertDialog.Builder(WeldeNor.this)
            .setTitle(R.string.no_gps_title)
            .setMessage(R.string.no_gps)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(WeldeNor.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Declining the location settings still goes to the workout screen without
                    // GPS.
                    startActivity(new Intent(WeldeNor.this, WorkoutOptions.class));
                }
            })
            .create();
            break;
        default:
            // Unknown ids defer to the superclass, which yields null.
            dialog = super.onCreateDialog(id);
        }
	    return dialog;
	}

	/**
	 * Formats the about text from the installed version name and the current year; if the package
	 * lookup by that fixed name fails, the version line is dropped and the rest kept.
	 */
	private String aboutMessage() {
	    String message = null;
	    try {
	        message = String.format(
                "Version: %s\n\n" +
                "(c) Acme Apps 2008-%d\n" +
                "Visit www.fitness-tracker.example",
                getPackageManager().getPackageInfo("com.weldenor", 0).versionName,
                Calendar.getInstance().get(Calendar.YEAR));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            message = String.format(
                "(c) Acme Apps 2008-%d\n" +
                "Visit www.fitness-tracker.example",
                Calendar.getInstance().get(Calendar.YEAR));
        }
	    return message;
	}
}
