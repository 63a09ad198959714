package com.weldenor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.weldenor.R;
import com.weldenor.util.SystemUtils;

/**
 * A dialog asking the user to switch to the WeldeNor Pro application,
 * either launching it if installed or opening its Market page
 */
public class NagDialog extends AlertDialog {
	/** This callback will be called when the WeldeNor Pro app is launched, if it's installed */
	private Runnable onAppLaunched;

	/** This callback will be called when the user goes to the application's Market page */
	private Runnable onMarketLaunched;

	public NagDialog(final Activity context) {
		super(context);

		final Context ctx = getContext();

		setTitle(R.string.update);

		boolean isWeldeNorProInstalled = false;
		// A failed package-manager query is swallowed here, so the dialog falls back to the
		// store-page branch.
		try {
			isWeldeNorProInstalled =
				SystemUtils.isPackageInstalled("com.sportypalpro", context);
		} catch(IllegalStateException ise) {}
		
		if(isWeldeNorProInstalled) {
			setMessage(ctx.getString(R.string.unsupported_version_installed));

			setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.new_app_installed), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ctx.startActivity(ctx.getPackageManager().getLaunchIntentForPackage("com.sportypalpro"));

						// Reached only if startActivity did not throw, so the callback means the
						// launch was handed off.
						if(onAppLaunched != null) {
							onAppLaunched.run();
						}
					} catch(ActivityNotFoundException ex) {
						Log.w("WeldeNor", "WeldeNor Pro doesn't seem to be installed even though we determined that it was");
					} finally {
						// The finally block dismisses the dialog whether the launch succeeded or
						// failed.
						dialog.dismiss();
					}
				}
			});
		} else {
			setMessage(ctx.getString(R.string.unsupported_version));

			setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.new_app), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.sportypalpro")));

						if(onMarketLaunched != null) {
							onMarketLaunched.run();
						}
					} catch(ActivityNotFoundException ex) {
						// With no activity to handle the URI the user sees a toast instead, and
						// onMarketLaunched is not run.
						Log.w("WeldeNor", "Device doesn't seem to have Market installed");
						Toast.makeText(ctx, R.string.no_market, Toast.LENGTH_LONG).show();
					} finally {
						dialog.dismiss();
					}
				}
			});
		}

		setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.this_one), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel() rather than dismiss(), so any cancel listener attached to the dialog
				// also fires.
				cancel();
			}
		});
	}

	public void setOnAppLaunchedListener(Runnable onAppLaunched) {
		this.onAppLaunched = onAppLaunched;
	}

	public void setOnMarketLaunchedListener(Runnable onMarketLaunched) {
		this.onMarketLaunched = onMarketLaunched;
	}
}
