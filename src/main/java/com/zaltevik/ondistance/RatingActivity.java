/*
 * Shows a window sized to the screen that offers to rate the app in the market, to ask again
 * later, to never ask again, or to send feedback by email. Each handler takes a View and finishes
 * the activity. Rating and email set ONDistanceActivity.NEVER_RATING_PREF to true only when their
 * activity starts. Never sets it at once, and later leaves it as it was.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class RatingActivity extends Activity {

  private SharedPreferences pref;
  private SharedPreferences.Editor pref_editor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The app-wide default preferences; the single editor is kept for the handlers to write the
    // rating flag.
    pref =
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    pref_editor = pref.edit();

    // Hide the title bar.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Get the information about the size of the screen.
    Display display = getWindowManager().getDefaultDisplay();
    int screen_width = display.getWidth();
    int screen_height = display.getHeight();
    // Content is set after the no-title request, since window features must be requested before
    // content is added. The window is then sized to 85% each way, e.g. 720x1280 becomes 612x1088.
    setContentView(R.layout.rating_layout);

    getWindow().setLayout((int) (screen_width * 0.85),
        (int) (screen_height * 0.85));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

  public void onRateItClick(View v) {

    Uri uri =
        Uri.parse("market://details?id=" + this.getPackageName());
    Intent go_to_market = new Intent(Intent.ACTION_VIEW, uri);
    try {
      // The flag is written only if startActivity succeeds. If no app handles the market link,
      // ActivityNotFoundException skips the write, so the prompt can appear again.
      startActivity(go_to_market);
      pref_editor.putBoolean(ONDistanceActivity.NEVER_RATING_PREF,
          true);
      pref_editor.commit();
      Toast.makeText(this, getString(R.string.thank_you_string),
          Toast.LENGTH_LONG).show();
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, getString(R.string.launch_market_fail_string),
          Toast.LENGTH_LONG).show();
    }
    finish();
  }

  public void onLaterClick(View v) {
    finish();
  }

  public void onNeverClick(View v) {

    pref_editor.putBoolean(ONDistanceActivity.NEVER_RATING_PREF, true);
    pref_editor.commit();
    finish();
  }

  public void onEmailUsClick(View v) {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setData(Uri.parse("mailto:"));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_string));
    emailIntent.putExtra(Intent.EXTRA_EMAIL,
        new String[] {"feedback@developer.example"});
    emailIntent.setType("message/rfc822");
    try {
      // As with rating, the flag and the thank-you toast follow only when an app accepts the send;
      // otherwise a failure toast is shown and the flag is left unchanged.
      startActivity(emailIntent);
      pref_editor.putBoolean(ONDistanceActivity.NEVER_RATING_PREF, true);
      pref_editor.commit();
      Toast.makeText(this, getString(R.string.thank_you_string),
          Toast.LENGTH_LONG).show();
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, getString(R.string.launch_email_fail_string),
          Toast.LENGTH_LONG).show();
    }
    finish();
  }
}
