/*
 * Edits a reference distance that the launching Intent passes as a float extra. onCreate shows
 * that value next to the unit read from default shared preferences, which is "m" when unset. OK
 * parses the text and returns it under the same extra key with RESULT_OK. Cancel finishes without
 * setResult, so the caller sees RESULT_CANCELED.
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

public class RefDistanceActivity extends Activity{
	private TextView tv_unit_ref_distance;
	private EditText et_ref_distance;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The fullscreen flag hides the status bar while the value is being edited.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ref_distance_layout);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref_editor = pref.edit();
		String unit = pref.getString(ONDistanceActivity.UNIT_PREF, "m");
		// Bundle.getFloat returns 0 when the key is absent, and the field then shows "0".
		float refDistance = getIntent().getExtras().getFloat(ONDistanceActivity.REFDISTANCE_VALUE);
		// US formatting with at most two decimals, whatever the device's locale, e.g. 1234.567
		// becomes "1,234.57" and then "1234.57" once grouping commas are removed, so parseFloat
		// can read it back.
		NumberFormat numberFormat = DecimalFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		tv_unit_ref_distance = (TextView)this.findViewById(R.id.tv_unit_ref_distance);
		tv_unit_ref_distance.setText(unit);
		et_ref_distance = (EditText)this.findViewById(R.id.et_ref_distance);
		et_ref_distance.setText(numberFormat.format(refDistance).replace(",", ""));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Float.parseFloat throws on empty or malformed text such as "" or "1,5". The catch shows a
	 * short toast and keeps the activity open, so the user can correct the value and press OK
	 * again.
	 */
	public void onOKRefDistanceClick(View view){
		try{
			Intent resultIntent = new Intent();
			resultIntent.putExtra(ONDistanceActivity.REFDISTANCE_VALUE,Float.parseFloat(et_ref_distance.getText().toString()));
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.please_key_in_distance_value), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * No result is set here, so the caller receives RESULT_CANCELED and keeps its old distance.
	 */
	public void onCancelRefDistanceClick(View view){
		finish();
	}
}
