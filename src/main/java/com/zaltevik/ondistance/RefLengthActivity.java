/*
 * Edits a reference length in the same way the distance screen edits its value. The length comes
 * in as a float extra and is shown with the unit from default shared preferences. OK returns the
 * parsed number under the same key with RESULT_OK, and Cancel leaves the result as
 * RESULT_CANCELED. Values below 1 get one more decimal, so small lengths keep their precision.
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

public class RefLengthActivity extends Activity{
	private TextView tv_unit_ref_length;
	private EditText et_ref_length;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ref_length_layout);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref_editor = pref.edit();
		String unit = pref.getString(ONDistanceActivity.UNIT_PREF, "m");
		float refLength = getIntent().getExtras().getFloat(ONDistanceActivity.REFLENGTH_VALUE);
		NumberFormat numberFormat = DecimalFormat.getInstance(Locale.US);
		// The precision depends on the size of the value: 0.1234 shows as "0.123", while 3.14159
		// shows as "3.14".
		if(refLength < 1){
			numberFormat.setMaximumFractionDigits(3);
		}else{
			numberFormat.setMaximumFractionDigits(2);
		}
		tv_unit_ref_length = (TextView)this.findViewById(R.id.tv_unit_ref_length);
		tv_unit_ref_length.setText(unit);
		et_ref_length = (EditText)this.findViewById(R.id.et_ref_length);
		// Grouping commas are stripped so that the OK handler's parseFloat can read the text back:
		// 1234.5 formats as "1,234.5" and is shown as "1234.5".
		et_ref_length.setText(numberFormat.format(refLength).replace(",", ""));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Text that parseFloat rejects, for example an empty field, is caught here. A toast asks for a
	 * value, and the activity stays open for another try.
	 */
	public void onOKRefLengthClick(View view){
		try{
			Intent resultIntent = new Intent();
			resultIntent.putExtra(ONDistanceActivity.REFLENGTH_VALUE,Float.parseFloat(et_ref_length.getText().toString()));
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.please_key_in_length_value), Toast.LENGTH_SHORT).show();
		}
	}
	public void onCancelRefLengthClick(View view){
		finish();
	}
}
