/*
 * Shows the current lens height, taken from the launching intent, with the unit from preferences,
 * and hands the edited value back as a float in the result intent.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LensHeightActivity extends Activity {
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	private TextView tv_unit_lens_height;
	private EditText et_lens_height;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.lens_height_layout);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref_editor = pref.edit();
		String unit = pref.getString(ONDistanceActivity.UNIT_PREF, "m");
		float lens_height = this.getIntent().getExtras().getFloat(
				ONDistanceActivity.LENSHEIGHT_VALUE);
		NumberFormat formatter = DecimalFormat.getInstance(Locale.US);
		// Heights below 1 get three decimals and larger ones two, e.g. 0.8525 shows as 0.852 or
		// 0.853 depending on rounding, and 1.456 shows as 1.46.
		if (lens_height < 1) {
			formatter.setMaximumFractionDigits(3);
		} else {
			formatter.setMaximumFractionDigits(2);
		}
		tv_unit_lens_height = (TextView) findViewById(R.id.tv_unit_lens_height);
		tv_unit_lens_height.setText(unit);
		et_lens_height = (EditText) findViewById(R.id.et_lens_height);
		// Removes the grouping commas that the US format inserts, e.g. 1,234.5 becomes 1234.5, so
		// the text can be parsed as a float again.
		et_lens_height.setText(formatter.format(lens_height).replace(",", ""));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onOKLensHeightClick(View v) {
		// Empty or non-numeric text makes parseFloat throw; the activity then stays open and shows
		// a prompt instead of returning a result.
		try {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(ONDistanceActivity.LENSHEIGHT_VALUE, Float
					.parseFloat(et_lens_height.getText().toString()));
			setResult(RESULT_OK, resultIntent);
			LensHeightActivity.this.finish();
		} catch (Exception e) {
			Toast.makeText(
					this,
					this.getString(R.string.please_key_in_lens_value),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Closes without setting a result, so the caller gets RESULT_CANCELED.
	 */
	public void onCancelLensHeightClick(View v) {
		LensHeightActivity.this.finish();
	}
	
}
