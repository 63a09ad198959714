package com.weldenor.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldenor.R;
import com.weldenor.model.Settings;

public class NewVersionDialog extends Dialog {

	private Runnable clickListener;

	public NewVersionDialog(Context context) {
		super(context);
		init();
	}

	public void setOnLinkClickedListener(Runnable onLinkClicked) {
		this.clickListener = onLinkClicked;
	}

	public NewVersionDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public NewVersionDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	private void init() {
		// setContentView must run before the findViewById calls below, or they find no views.
		setContentView(R.layout.new_version_dialog);
		setCancelable(true);

		setTitle("WeldeNor Pro");

		((TextView) findViewById(R.id.market_link)).setText(
			Html.fromHtml("<a href=\"market://details?id=com.sportypalpro\">"
			+ getContext().getString(R.string.nag_try) + "</a>"));

		findViewById(R.id.link_click_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {					
					getContext().startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.sportypalpro")));
				} catch (ActivityNotFoundException e) {
					Log.e("New version", "Device doesn't seem to have Market installed", e);
				} finally {
					// The finally block runs the listener and dismisses even when no activity
					// could handle the intent.
					if (clickListener != null)
						clickListener.run();
					dismiss();
				}
			}
		});

		((CheckBox) findViewById(R.id.remind)).
			setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean on) {
					// Each toggle is saved at once, so the choice holds however the dialog is
					// later closed.
					Settings.getInstance().setNagEnabled(getContext(), buttonView.isChecked());
				}
			});

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
}
