/*
 * Edits a title that the launching Intent passes as a string extra. OK returns the field's text
 * under the same key with RESULT_OK, with no checks, so an empty title is returned as "". Cancel
 * finishes without a result, so the caller sees RESULT_CANCELED.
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

public class TitleActivity extends Activity {
	private EditText et_title;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	private String title="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.title_layout);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref_editor = pref.edit();
		// Bundle.getString returns null when the key is missing.
		title =  getIntent().getExtras().getString(ONDistanceActivity.TITLE_NAME);
		et_title = (EditText)this.findViewById(R.id.et_title);
		et_title.setText(title);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onOKTitleClick(View view){
		Intent resultIntent = new Intent();
		// The text goes back exactly as typed, with surrounding spaces kept and no trimming.
		resultIntent.putExtra(ONDistanceActivity.TITLE_NAME, et_title.getText().toString());
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	
	public void onCancelTitleClick(View view){
		finish();
	}
	

}
