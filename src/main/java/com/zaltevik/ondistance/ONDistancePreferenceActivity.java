/*
 * Shows the app's settings screen from a preference layout and keeps the summaries of three list
 * preferences in step with their stored values. onCreate looks up the preferences by key. onResume
 * fills in their summaries, sets a click handler that opens the online privacy policy in a viewing
 * activity, and registers for change callbacks. onPause drops that registration, so summaries
 * refresh live only while the screen is in front. Text size and point size summaries turn the
 * stored English choices into localized strings, while line width shows its raw stored value.
 */
package com.zaltevik.ondistance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
* This preference activity allows user to store the preferences of the
* application. The preferences can be saved across instances and will be
* restored in subsequent opened instance.
*
*/
public class ONDistancePreferenceActivity extends PreferenceActivity implements
				SharedPreferences.OnSharedPreferenceChangeListener{
				
	private ListPreference textSizePref;
	private ListPreference lineWidthPref;
	private ListPreference pointSizePref;
	private PreferenceScreen policyPrivacyPref;
	
	/**
	* Main method when this activity is first launched.
	*/				
				
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preference_layout);
		
	    // The casts assume each key names a ListPreference (or a PreferenceScreen for the privacy
	    // entry) in the layout; a key of another type throws ClassCastException here.
	    textSizePref = (ListPreference) getPreferenceScreen().findPreference("TextSizePref");
	    lineWidthPref = (ListPreference) getPreferenceScreen().findPreference("LineWidthPref");
	    pointSizePref = (ListPreference) getPreferenceScreen().findPreference("PointSizePref");
	    policyPrivacyPref = (PreferenceScreen) getPreferenceScreen().findPreference("PrivacyPolicyPref");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Set up the summary information in the preference screen.
		textSizePref.setSummary(getTextSizeString());
		// Line width needs no localizing, so its stored value becomes the summary as is; before
		// anything is stored, the default prompt text is shown.
		lineWidthPref.setSummary(lineWidthPref.getSharedPreferences().getString("LineWidthPref", "Set the line width"));
		pointSizePref.setSummary(getPointSizeString());
		
		// Launch the online privacy policy.
	    policyPrivacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	public boolean onPreferenceClick(Preference preference){
	    		String url = "https://developer.example/privacy_on_distance.html";
	    		Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
	    		return true;
	    	}
	    });
	    // Registered here and removed in onPause, so each resume and pause pair adds and drops
	    // exactly one registration.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}
				
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference, 
											String key){
		// Only the three keys looked up in onCreate update a summary; changes to any other key are
		// ignored.
		if (key.equals("TextSizePref"))
			textSizePref.setSummary(getTextSizeString());
		else if (key.equals("LineWidthPref"))
			lineWidthPref.setSummary(lineWidthPref.getSharedPreferences().getString("LineWidthPref", "Set the line width"));
		else if (key.equals("PointSizePref"))
			pointSizePref.setSummary(getPointSizeString());
	}
	
	/**
	* Get the text size string.
	*
	* @return textSize Text size string.
	*/
	
	public String getTextSizeString(){
		// If nothing is stored yet, the default prompt matches none of the branches below and
		// comes back unchanged as the summary.
		String textSize = 
				textSizePref.getSharedPreferences().getString("TextSizePref", "Set the text size of all display text");
		// Matches are exact: a stored "Small" becomes the localized small string, while any other
		// value, say "small", is shown verbatim.
		if (textSize.equals("Small"))
			textSize = getString(R.string.small_size_string);
		else if (textSize.equals("Normal"))
			textSize = getString(R.string.normal_size_string);
		else if (textSize.equals("Large"))
			textSize = getString(R.string.large_size_string);
		return textSize;
	}
	
	/**
	* Get the point size string.
	*
	* @return pointSize Point size string.
	*/
	
	public String getPointSizeString(){
		String pointSize = 
				pointSizePref.getSharedPreferences().getString("PointSizePref", "Set the point size");
		// Uses the same mapping as getTextSizeString, plus a "Very Small" level; since equals is
		// exact, the order of the checks does not change the result.
		if (pointSize.equals("Very Small"))
			pointSize = getString(R.string.very_small_size_string);
		else if (pointSize.equals("Small"))
			pointSize = getString(R.string.small_size_string);
		else if (pointSize.equals("Normal"))
			pointSize = getString(R.string.normal_size_string);
		else if (pointSize.equals("Large"))
			pointSize = getString(R.string.large_size_string);
		return pointSize;
	}
}
