/*
 * Asks for a save name, prefilled with the title extra, and returns it to the caller with
 * RESULT_OK; it writes no measurement data itself. Before returning, it checks whether a directory
 * with that name already exists in an ON-Distance folder on external storage, and if so asks the
 * user to confirm replacing it. Each name that is returned also increments a save counter in
 * default shared preferences. tempFileName carries the entered name from the OK click to the
 * confirmation dialog's button.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;

public class SaveActivity extends Activity{
	/**
	 * Dialog id passed to showDialog, removeDialog and onCreateDialog; its only requirement is
	 * that it differs from any other dialog id in this activity.
	 */
	public static int COMFIRM_TO_REPLACE_FILE_DIALOG = 80001;
	private EditText et_save_file_name;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	/**
	 * Holds the name between the OK click and the dialog's positive button, because that listener
	 * runs later and reads it from here.
	 */
	private String tempFileName = "";
	private int saveCount = 0;
	private String title="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.save_layout);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref_editor = pref.edit();
		title =  getIntent().getExtras().getString(ONDistanceActivity.TITLE_NAME);
		// The counter is read once here. saveProcess then increments this in-memory copy and
		// writes it back.
		saveCount = pref.getInt(ONDistanceActivity.SAVE_COUNT_PREF, 0);
		et_save_file_name = (EditText)this.findViewById(R.id.et_savefile_name);
		et_save_file_name.setText(title);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	public void onOKSaveClick(View view){
		tempFileName = et_save_file_name.getText().toString();
		if(checkRepeatability(et_save_file_name.getText().toString())){
			// Rebuild the dialog so the message names the name now entered.
			removeDialog(COMFIRM_TO_REPLACE_FILE_DIALOG);
			showDialog(COMFIRM_TO_REPLACE_FILE_DIALOG);
		}else{
			saveProcess(tempFileName);
			finish();
		}
	}
	
	
	public void onCancelSaveClick(View view){
		finish();
	}
	
	
	
	/**
	 * Sets the result before the caller's finish(), then stores the pre-incremented counter, so a
	 * stored 4 becomes 5. commit writes synchronously. This method does not finish the activity;
	 * both callers do that right after it.
	 */
	public void saveProcess(String filename){
		Intent resultIntent = new Intent();
		resultIntent.putExtra(ONDistanceActivity.SAVEFILE_NAME, filename);
		setResult(Activity.RESULT_OK, resultIntent);
		pref_editor.putInt(ONDistanceActivity.SAVE_COUNT_PREF, ++saveCount);
		pref_editor.commit();
	}
	
	// True if a saved entry (a directory) with this name already exists.
	public boolean checkRepeatability(String filename){
		try{
			File dir;

			// mkdirs creates the folder if it is missing. If listFiles returns null, the loop
			// throws, the catch returns false, and the name is treated as new.
			File sdcard = Environment.getExternalStorageDirectory();
			dir = new File (sdcard.getAbsolutePath() + "/ON-Distance");
			dir.mkdirs();
			File[] filelist = dir.listFiles();
			
			for(int i=0;i<filelist.length;i++){
				// Only directories count, and the match is case-sensitive, so a plain file with
				// the same name, or "Test" against "test", does not trigger the prompt.
				if(filelist[i].isDirectory()){
					if(filelist[i].getName().equals(filename))
						return true;
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}
	
	
	
	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog = null;
		if(id == COMFIRM_TO_REPLACE_FILE_DIALOG){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.replace_confirmation_1)+tempFileName+getString(R.string.replace_confirmation_2));
			builder.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveProcess(tempFileName);
					finish();
				}
			});
			// The empty listener only lets the dialog dismiss. The activity stays open so the user
			// can type a different name.
			builder.setNegativeButton(getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}
}
