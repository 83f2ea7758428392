/*
 * Shows a dialog-sized list of recommended apps. onCreate sizes the window to 95% of the display
 * and wires the OK button to close the screen. Every other public method takes a View, the
 * signature an android:onClick attribute in a layout requires. Each one opens a store details page
 * through a market: URI and falls back to a toast when nothing can handle that URI. The handlers
 * share no state, so they can run in any order and any number of times.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class RecommendedActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws an
		// AndroidRuntimeException, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The deprecated getters still return the display size in pixels, and that size is the
		// base for the window's own size.
		Display display = getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();  			// deprecated
	    int height = display.getHeight();  			// deprecated
		setContentView(R.layout.recommended_layout);
		// The window is sized after setContentView, and the casts truncate: a 1080x1920 display
		// gives a 1026x1824 window.
		getWindow().setLayout((int)(width*0.95), (int)(height*0.95));
		
		// The OK button only finishes the activity, so no result is set and a caller waiting on a
		// result gets RESULT_CANCELED.
		Button btn_ok = (Button)findViewById(R.id.btn_welcome_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v)
		    {
		    	finish();
		    }
		});
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onClickMyEmoticons(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.myemoticons");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	/**
	 * Same store-opening pattern as onClickMyEmoticons, with its own package id.
	 */
	public void onClickONRuler(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.onruler");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONProtractor(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.onprotractor");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONMeasureTape(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.onmeasuretape");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONDiameter(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.ondiameter");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONCompass(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.oncompass");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	/**
	 * This handler targets the package that this app's own code lives in, so it opens this app's
	 * own listing.
	 */
	public void onClickONDistance(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.ondistance");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONLevel(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.onlevel");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	
	/**
	 * The handler name is shorter than the package id it opens; keep the two paired by hand when
	 * editing.
	 */
	public void onClickON2D(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.on2dcamerameasure");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickON3D(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.on3dcamerameasure");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONDimensionStore(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.ondimensionstore");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	public void onClickONTimer(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.ontimer");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}
	/**
	 * Like every handler here, it builds a fresh Uri and Intent on each click and keeps nothing
	 * afterwards.
	 */
	public void onClickONColorMeasure(View view)
	{
		Uri uri = Uri.parse("market://details?id=com.zaltevik.oncolormeasure");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
		} 
	}

}
