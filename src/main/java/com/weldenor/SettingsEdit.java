/*
 * Edits the app preferences kept by the Settings singleton: the unit system, whether to ask before
 * sharing, voice notifications with their type, and the distance and time thresholds. onCreate
 * loads each stored value into its view. The checkbox and notification-type listeners write to
 * Settings at once, while the unit choice and the two text fields are written only by saveSettings
 * when finish runs. The unit listener keeps the checked field and the distance-unit label in step
 * with the radio group.
 */
package com.weldenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weldenor.model.Settings;
import com.weldenor.model.Units;

public class SettingsEdit extends Activity
{
	private RadioGroup rgMeasurmentSystem;
	/**
	 * Resource id of the selected unit button; saveSettings turns it back into METRIC or IMPERIAL.
	 */
	private int checked;
	private TextView mUnitSystemText;

	private CheckBox cbVoiceNotification;
	private CheckBox cbAskSharing;

	private RadioGroup rgNotificationType;
	private EditText mTimeText;
	private EditText mDistanceText;

	/**
	 * Last loaded or parsed values; saveSettings always writes these, so they are what is kept
	 * when the text will not parse.
	 */
	private float mDistance;
	private int mTime;

	private RadioGroup.OnCheckedChangeListener onUnitSystemChanged = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			checked = checkedId;
			// The check calls in onCreate fire this listener before mUnitSystemText is looked up,
			// so the label is skipped then and set directly at the end of onCreate.
			if (mUnitSystemText != null) {
				mUnitSystemText.setText(Units.DISTANCE_KM[checkedId == R.id.metric ? Settings.METRIC : Settings.IMPERIAL]);
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener onNotificationTypeChanged = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// An id matching neither button, such as -1 when the group is cleared, writes nothing.
			if (checkedId == R.id.rbDistance) {
				Settings.getInstance().setVoiceNotificationType(SettingsEdit.this,
				        Settings.NOTIFICATION_TYPE.DISTANCE);
			}
			if (checkedId == R.id.rbTime) {
				Settings.getInstance().setVoiceNotificationType(SettingsEdit.this, Settings.NOTIFICATION_TYPE.TIME);
			}
		};
	};

	private CompoundButton.OnCheckedChangeListener onVoiceNotificationChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// When onCreate checks the box for a stored true value, this runs and writes the same
			// value back; INVISIBLE hides the group but keeps its space in the layout.
			Settings.getInstance().setVoiceNotification(SettingsEdit.this, isChecked);

			if (isChecked) {
				rgNotificationType.setVisibility(View.VISIBLE);
			} else {
				rgNotificationType.setVisibility(View.INVISIBLE);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener onSharingChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Attached before setChecked in onCreate, so loading a stored true value writes it
			// straight back.
			Settings.getInstance().setSharingAsk(SettingsEdit.this, isChecked);
		}
	};

	@Override
	public void finish()
	{
		// saveSettings runs after super.finish and still reads the radio choice and text fields,
		// so every exit through this method saves, including the default Back handling.
		super.finish();
		saveSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_edit);

		rgMeasurmentSystem = (RadioGroup) findViewById(R.id.menu);
		rgMeasurmentSystem.setOnCheckedChangeListener(onUnitSystemChanged);

		cbAskSharing = (CheckBox) findViewById(R.id.tbAskSharing);
		cbAskSharing.setOnCheckedChangeListener(onSharingChanged);
		cbAskSharing.setChecked(Settings.getInstance().getSharingAsk(this));

		// Only IMPERIAL checks imperial; any other stored value selects metric.
		if (Settings.getInstance().getMetric(this) == Settings.IMPERIAL) {
			rgMeasurmentSystem.check(R.id.imperial);
			checked = R.id.imperial;
		} else {
			rgMeasurmentSystem.check(R.id.metric);
			checked = R.id.metric;
		}

		rgNotificationType = (RadioGroup) findViewById(R.id.rgNotificationType);

		cbVoiceNotification = (CheckBox) findViewById(R.id.cbVoiceNotification);
		cbVoiceNotification.setOnCheckedChangeListener(onVoiceNotificationChanged);
		boolean voiceNotification = Settings.getInstance().getVoiceNotification(this);
		cbVoiceNotification.setChecked(voiceNotification);

		if (voiceNotification) {
			rgNotificationType.setVisibility(View.VISIBLE);
		} else {
			rgNotificationType.setVisibility(View.INVISIBLE);
		}

		rgNotificationType.setEnabled(voiceNotification);
		// Attached before the check below, so loading the stored type also writes it back through
		// setVoiceNotificationType.
		rgNotificationType.setOnCheckedChangeListener(onNotificationTypeChanged);

		mDistanceText = (EditText) findViewById(R.id.etDistance);
		mDistance = Settings.getInstance().getNotificationDistance(SettingsEdit.this);
		mDistanceText.setText(String.valueOf(mDistance));

		// stored in seconds, shown in minutes
		mTimeText = (EditText) findViewById(R.id.etTime);
		mTime = Settings.getInstance().getNotificationTime(SettingsEdit.this);
		// For example, 90 stored seconds shows as "1.5"; the double division keeps the fraction.
		mTimeText.setText(String.valueOf((double) mTime / 60));

		// The type is stored as an enum ordinal; any value other than DISTANCE's ordinal selects
		// the time button.
		int type = Settings.getInstance().getVoiceNotificationType(this);
		if (type == Settings.NOTIFICATION_TYPE.DISTANCE.ordinal()) {
			rgNotificationType.check(R.id.rbDistance);
		} else {
			rgNotificationType.check(R.id.rbTime);
		}

		mUnitSystemText = (TextView) findViewById(R.id.tvDistanceUnit);
		// Reads the stored code rather than the checked field; right after loading, both agree.
		mUnitSystemText.setText(Units.DISTANCE_KM[Settings.getInstance().getMetric(this)]);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if (item.getItemId() == R.id.resetSettings) {
			Settings.getInstance().resetSettings(this);
			// The screen opens again with the defaults; Activity's own finish writes nothing back.
			startActivity(new Intent(this, SettingsEdit.class));
			super.finish();
		}

		return super.onMenuItemSelected(featureId, item);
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

		// invalid input keeps the previously loaded values
		try {
			mDistance = Float.parseFloat(mDistanceText.getText().toString());
			// Minutes back to seconds, truncated: "1.5" gives 90 and "0.51" gives 30. Distance is
			// parsed first, so valid distance text with bad time text updates mDistance while
			// mTime stays as loaded.
			mTime = (int) (Float.parseFloat(mTimeText.getText().toString()) * 60);
		} catch (NumberFormatException e) {

		}
		Settings.getInstance().setNotificationDistance(SettingsEdit.this, mDistance);
		Settings.getInstance().setNotificationTime(SettingsEdit.this, mTime);
	}

}
