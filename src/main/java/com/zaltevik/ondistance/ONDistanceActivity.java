/*
 * Runs the main screen and coordinates the camera preview, the drawing view and the bottom button
 * pane. It keeps the state that the two views read through their context: camera flags, view
 * angles and picture and preview sizes, loaded from default shared preferences at start and
 * written back by the record methods. Measurement modes 0, 1 and 2 are switched only through
 * changeMode, which first stores the leaving mode's data. Edit, save and open screens are started
 * for a result, and onActivityResult passes each returned value to the drawing view by request
 * code before redrawing it. Dialogs are built on demand in onCreateDialog.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

/**
 * Main screen: the camera preview under the drawing view, with a pane of buttons over the bottom
 * band that the drawing view leaves free. Both views cast their context to this activity.
 */
public class ONDistanceActivity extends Activity {
	/* intent extras */
	public static final String TITLE_NAME = "TitleName";
	public static final String REFLENGTH_VALUE = "RefLengthValue";
	public static final String REFDISTANCE_VALUE = "RefDistanceValue";
	public static final String LENSHEIGHT_VALUE = "LensHeightValue";
	public static final String SAVEFILE_NAME = "SaveFileName";
	public static final String OPENFILE_NAME = "OpenFileName";
	/* preference keys */
	public static final String UNIT_PREF = "UnitPref";
	public static final String NEVER_RATING_PREF = "NeverRatingPref";
	public static final String SAVE_COUNT_PREF = "SaveCountPref";
	public static final String LENS_HEIGHT_PREF = "LensHeightPref";
	public static final String CAL_LENGTH_PREF = "CalLengthPref";
	public static final String MANUAL_LENGTH_PREF = "ManualLengthPref";
	public static final String CALPOINT_1X_PREF = "CalPoint1XPref";
	public static final String CALPOINT_1Y_PREF = "CalPoint1YPref";
	public static final String CALPOINT_2X_PREF = "CalPoint2XPref";
	public static final String CALPOINT_2Y_PREF = "CalPoint2YPref";
	public static final String MANUALPOINT_1X_PREF = "ManualPoint1XPref";
	public static final String MANUALPOINT_1Y_PREF = "ManualPoint1YPref";
	public static final String MANUALPOINT_2X_PREF = "ManualPoint2XPref";
	public static final String MANUALPOINT_2Y_PREF = "ManualPoint2YPref";
	public static final String HVA_PREF = "HVAPref";
	public static final String VVA_PREF = "VVAPref";
	public static final String DEFAULT_HVA_PREF = "DefaultHVAPref";
	public static final String DEFAULT_VVA_PREF = "DefaultVVAPref";
	public static final String PICTURE_WIDTH_PREF = "PictureWidthPref";
	public static final String PICTURE_HEIGHT_PREF = "PictureHeightPref";
	public static final String PREVIEW_WIDTH_PREF = "PreviewWidthPref";
	public static final String PREVIEW_HEIGHT_PREF = "PreviewHeightPref";
	/* request codes */
	public static final int TITLE_ACTIVITY_CODE = 1;
	/**
	 * Each request code selects one branch of onActivityResult, so every code must stay distinct.
	 */
	public static final int CAL_DISTANCE_ACTIVITY_CODE = 2;
	public static final int CAL_LENGTH_ACTIVITY_CODE = 3;
	public static final int MANUAL_DISTANCE_ACTIVITY_CODE = 4;
	public static final int MANUAL_LENGTH_ACTIVITY_CODE = 5;
	public static final int LENS_HEIGHT_ACTIVITY_CODE = 6;
	public static final int SAVE_ACTIVITY_CODE = 7;
	public static final int OPEN_ACTIVITY_CODE = 8;
	public static final int SETTINGS_ACTIVITY_CODE = 9;
	/* dialog ids */
	public static final int SAVE_CALIBRATION_BEFORE_MANUAL_DIALOG = 1;
	/**
	 * Ids 1 and 2 share one branch of onCreateDialog and differ only in the mode chosen after a
	 * Yes.
	 */
	public static final int SAVE_CALIBRATION_BEFORE_AUTO_DIALOG = 2;
	public static final int MODE_DIALOG = 3;
	public static final int UNIT_DIALOG = 4;
	public static final int MENU_DIALOG = 5;
	public static final int LEAVE_WITHOUT_SAVING_DIALOG = 6;

	/* state shared with the two views */
	public boolean imageReady = false;	// a captured or opened picture is shown
	/**
	 * Sets the Live button's text in redrawLiveButton and decides in onLiveClick whether the
	 * preview stops or starts.
	 */
	public boolean cameraOn = false;
	public boolean cameraFlashOn = false;
	public boolean modified = false;	// unsaved changes
	public boolean noSdCard = false;
	/**
	 * Both selecting flags are set before their dialog shows and are cleared together by the
	 * dismiss listener that onCreateDialog attaches to every dialog it builds.
	 */
	public boolean modeSelecting = false;
	public boolean unitSelecting = false;
	public boolean adAppear = false;	// no ad service is bundled
	public int adOffset = 0, adHeight = 0;
	public int count = 1;	// number of the measurement in hand
	/**
	 * Working angles used for measuring; the default pair is what setViewAngle copies back into
	 * them. All four stay 0 until a stored or camera value arrives.
	 */
	public float HVA = 0, VVA = 0, defaultHVA = 0, defaultVVA = 0;
	public List<Camera.Size> pictureSizeList, previewSizeList;
	public int pictureSizeWidth = 0, pictureSizeHeight = 0;
	public int previewSizeWidth = 0, previewSizeHeight = 0;

	/**
	 * Package-private, so code in the same package can reach the two views directly.
	 */
	CameraSurfaceView cameraSurfaceView;
	CustomView customView;
	private LinearLayout pane;
	private Button liveButton;
	private SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The zero defaults mean nothing is stored yet, as on a first start.
		HVA = pref.getFloat(HVA_PREF, 0);
		VVA = pref.getFloat(VVA_PREF, 0);
		defaultHVA = pref.getFloat(DEFAULT_HVA_PREF, 0);
		defaultVVA = pref.getFloat(DEFAULT_VVA_PREF, 0);
		pictureSizeWidth = pref.getInt(PICTURE_WIDTH_PREF, 0);
		pictureSizeHeight = pref.getInt(PICTURE_HEIGHT_PREF, 0);
		previewSizeWidth = pref.getInt(PREVIEW_WIDTH_PREF, 0);
		previewSizeHeight = pref.getInt(PREVIEW_HEIGHT_PREF, 0);
		// The stored count is of finished saves, so the measurement in hand is one past it: no
		// saves yet gives 1.
		count = pref.getInt(SAVE_COUNT_PREF, 0) + 1;

		setContentView(R.layout.main_layout);
		cameraSurfaceView = new CameraSurfaceView(this);
		customView = new CustomView(this);
		// The camera preview goes in at index 0 and the drawing view at index 1, so the drawing is
		// painted over the preview.
		FrameLayout frame = (FrameLayout) findViewById(R.id.fl_main);
		frame.addView(cameraSurfaceView, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(customView, 1, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pane = (LinearLayout) findViewById(R.id.ll_pane);
		// The pane is a fifth of the display width tall, e.g. 64 px on a 320 px wide display.
		pane.getLayoutParams().height = getWindowManager().getDefaultDisplay().getWidth() / 5;
		liveButton = (Button) findViewById(R.id.btn_live);
		// Both data sets are computed before the mode is set, so whichever mode is entered later
		// finds its values ready.
		customView.setCalibrationData();
		customView.setManualData();
		customView.mode = 1;	// starts in manual mode; the camera opens with the surface
	}

	@Override
	public void onPause() {
		super.onPause();
		// Storing here means pending edits in manual or automatic mode are kept even when the
		// activity does not come back.
		keepModeData();
	}

	@Override
	public void onBackPressed() {
		// Unsaved changes ask first, through the leave dialog, whose Yes finishes the activity.
		if (modified) {
			showDialog(LEAVE_WITHOUT_SAVING_DIALOG);
		} else {
			finish();
		}
	}

	public int getMode() {
		return customView.mode;
	}

	/** store the current mode's data, so a later start or mode finds it */
	private void keepModeData() {
		// Mode 0 stores nothing here; calibration changes are kept only through the Yes answer of
		// a save-calibration dialog.
		if (customView.mode == 1) {
			customView.finalizeManualChanges();
		} else if (customView.mode == 2) {
			customView.finalizeAutoChanges();
		}
	}

	/** switch the drawing view to mode 0 (calibration), 1 (manual) or 2 (automatic) */
	public void changeMode(int newMode) {
		int oldMode = customView.mode;
		// Returning early skips the store and redraw, so re-selecting the current mode changes
		// nothing.
		if (newMode == oldMode) {
			return;
		}
		// The leaving mode is stored before the view's mode changes, because finalizeManualChanges
		// or finalizeAutoChanges is picked from the mode the view is still in.
		keepModeData();
		if (newMode == 0) {
			// Calibration remembers the mode it was entered from, so dismissCalibration and the
			// dialogs can return there; the working copy is then rebuilt from the stored data and
			// starts unmodified.
			customView.tempMode = oldMode;
			customView.setCalibrationData();
			customView.renewTempCalibrationData();
			customView.calibrateModified = false;
		} else if (newMode == 2) {
			// Automatic mode works from the live preview, so any shown picture is dropped and the
			// camera is started.
			imageReady = false;
			cameraSurfaceView.startCamera();
		}
		customView.mode = newMode;
		// The pane is hidden only in automatic mode and shown again on every other mode.
		pane.setVisibility(newMode == 2 ? View.GONE : View.VISIBLE);
		customView.invalidate();
	}

	public void recordDefaultViewAngle() {
		// commit writes synchronously, so the values are stored once this returns.
		pref.edit().putFloat(DEFAULT_HVA_PREF, defaultHVA)
				.putFloat(DEFAULT_VVA_PREF, defaultVVA).commit();
	}

	public void recordViewAngle() {
		pref.edit().putFloat(HVA_PREF, HVA).putFloat(VVA_PREF, VVA).commit();
	}

	public void recordUsedPictureSize() {
		pref.edit().putInt(PICTURE_WIDTH_PREF, pictureSizeWidth)
				.putInt(PICTURE_HEIGHT_PREF, pictureSizeHeight).commit();
	}

	public void recordUsedPreviewSize() {
		pref.edit().putInt(PREVIEW_WIDTH_PREF, previewSizeWidth)
				.putInt(PREVIEW_HEIGHT_PREF, previewSizeHeight).commit();
	}

	public void setViewAngle() {
		// Only the working fields change; the angles stay unstored until recordViewAngle runs.
		HVA = defaultHVA;
		VVA = defaultVVA;
	}

	/** the camera's angles and sizes are known now: compute the view's data with them */
	public void cameraSurfaceBuildComplete() {
		// Recomputed now because the values from onCreate were built with whatever angles and
		// sizes were known at that moment.
		customView.setCalibrationData();
		customView.setManualData();
		customView.invalidate();
	}

	public void redrawLiveButton() {
		liveButton.setText(cameraOn ? R.string.live_on_string : R.string.live_off_string);
		// The missing-card notice shows on every button redraw while the flag is set.
		if (noSdCard) {
			Toast.makeText(this, getString(R.string.no_sdcard_found), Toast.LENGTH_LONG).show();
		}
		customView.invalidate();
	}

	public void startVerticalitySensor() {
		customView.startSensor();
	}

	public void stopVerticalitySensor() {
		customView.stopSensor();
	}

	public void clearViewsBackground() {
		customView.clearBackground();
	}

	public void setViewsBackground() {
		customView.setBackground();
	}

	public void disableRatingPopupInFuture() {
		pref.edit().putBoolean(NEVER_RATING_PREF, true).commit();
	}

	public void startCameraCapture() {
		// The view's file name is set before the capture starts.
		customView.bitFileName = "TempImage.jpg";
		cameraSurfaceView.takePicture();
	}

	public void startCameraFlash() {
		// Turns the light off when the flag says it is on and on otherwise; this method does not
		// change the flag.
		if (cameraFlashOn) {
			cameraSurfaceView.offFlashLight();
		} else {
			cameraSurfaceView.onFlashLight();
		}
	}

	public void startCameraFocus() {
		cameraSurfaceView.autoFocus();
	}

	public void triggerUnitSelection() {
		unitSelecting = true;
		showDialog(UNIT_DIALOG);
	}

	public void startMenu() {
		showDialog(MENU_DIALOG);
	}

	/** leave calibration without changes, back to the mode it came from */
	public void dismissCalibration() {
		// Reloads the stored calibration over the edited copy and clears its modified flag before
		// leaving, so the discarded edits do not reach the next mode.
		customView.setCalibrationData();
		customView.calibrateModified = false;
		changeMode(customView.tempMode);
	}

	/** after a save: the next measurement's number, and now and then the rating prompt */
	public void serializeSuccessful() {
		// Read after the save, so e.g. a stored count of 5 gives count 6 and starts the rating
		// screen unless the user chose never; a count of 4 gives 5 and no prompt.
		int saveCount = pref.getInt(SAVE_COUNT_PREF, 0);
		count = saveCount + 1;
		if (!pref.getBoolean(NEVER_RATING_PREF, false) && saveCount % 5 == 0) {
			startActivity(new Intent(this, RatingActivity.class));
		}
	}

	/** after an open: the opened picture stays, in manual mode */
	public void deserializeSuccessful() {
		// changeMode returns at once if manual mode is already on; modified is cleared afterwards
		// because the opened measurement has no unsaved changes.
		changeMode(1);
		modified = false;
		customView.invalidate();
	}

	/* pane buttons */
	public void onMenuClick(View v) {
		startMenu();
	}

	public void onModeClick(View v) {
		modeSelecting = true;
		showDialog(MODE_DIALOG);
	}

	public void onLiveClick(View v) {
		if (cameraOn) {
			cameraSurfaceView.stopCamera();
		} else {
			// Starting the preview drops any captured or opened picture.
			imageReady = false;
			cameraSurfaceView.startCamera();
		}
	}

	public void onSaveClick(View v) {
		Intent saveIntent = new Intent(this, SaveActivity.class);
		// The save screen receives the current title.
		saveIntent.putExtra(TITLE_NAME, customView.title);
		startActivityForResult(saveIntent, SAVE_ACTIVITY_CODE);
	}

	public void onOpenClick(View v) {
		startActivityForResult(new Intent(this, OpenActivity.class), OPEN_ACTIVITY_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Settings are handled before the result check because that screen may finish without
		// RESULT_OK or data, and the view must still reload its settings.
		if (requestCode == SETTINGS_ACTIVITY_CODE) {
			customView.renewData();
		}
		// A cancelled screen or a missing intent leaves every value as it was.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case TITLE_ACTIVITY_CODE:
			customView.setTitle(data.getStringExtra(TITLE_NAME));
			break;
		case CAL_DISTANCE_ACTIVITY_CODE:
			// A missing extra yields 0.
			customView.updateCalibrateRefDistance(data.getFloatExtra(REFDISTANCE_VALUE, 0));
			break;
		case CAL_LENGTH_ACTIVITY_CODE:
			customView.updateCalibrateRefLength(data.getFloatExtra(REFLENGTH_VALUE, 0));
			break;
		case MANUAL_DISTANCE_ACTIVITY_CODE:
			customView.updateManualRefDistance(data.getFloatExtra(REFDISTANCE_VALUE, 0));
			break;
		case MANUAL_LENGTH_ACTIVITY_CODE:
			customView.updateManualRefLength(data.getFloatExtra(REFLENGTH_VALUE, 0));
			break;
		case LENS_HEIGHT_ACTIVITY_CODE:
			customView.updateLensHeight(data.getFloatExtra(LENSHEIGHT_VALUE, 0));
			break;
		case SAVE_ACTIVITY_CODE:
			customView.serializeCustomView(data.getStringExtra(SAVEFILE_NAME));
			break;
		case OPEN_ACTIVITY_CODE:
			// The picture is marked as ready and the preview is stopped before the file is read,
			// so the opened picture is not replaced by live frames.
			imageReady = true;
			cameraSurfaceView.stopCamera();
			customView.deserializeCustomView(data.getStringExtra(OPENFILE_NAME));
			break;
		}
		// One redraw covers every case that reaches the switch, including request codes it does
		// not match.
		customView.invalidate();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == SAVE_CALIBRATION_BEFORE_MANUAL_DIALOG || id == SAVE_CALIBRATION_BEFORE_AUTO_DIALOG) {
			// Id 1 leads on to manual mode and id 2 to automatic mode.
			final int nextMode = (id == SAVE_CALIBRATION_BEFORE_MANUAL_DIALOG) ? 1 : 2;
			builder.setMessage(getString(R.string.save_calibration_string));
			builder.setPositiveButton(getString(R.string.yes_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Yes stores the calibration and rebuilds the manual data from it before the
					// mode switch, because changeMode stores nothing while in mode 0.
					customView.finalizeCalibrationChanges();
					customView.calibrateModified = false;
					customView.renewManualData();
					changeMode(nextMode);
				}
			});
			builder.setNegativeButton(getString(R.string.no_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissCalibration();	// the dialog's mode is the view's tempMode
				}
			});
		} else if (id == MODE_DIALOG) {
			builder.setTitle(getString(R.string.select_mode_string));
			builder.setItems(R.array.mode_array, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The item index is used directly as the mode number, so the mode list must
					// stay in the order 0, 1, 2.
					changeMode(which);
				}
			});
		} else if (id == UNIT_DIALOG) {
			final String[] units = getResources().getStringArray(R.array.unit_array);
			builder.setTitle(getString(R.string.select_unit_string));
			builder.setItems(units, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The unit chosen is the string at the tapped index of the same array the list
					// shows.
					customView.setUnit(units[which]);
				}
			});
		} else if (id == MENU_DIALOG) {
			builder.setItems(R.array.menu_array, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Menu items by position: 0 opens mode selection, 1 the settings (started for
					// a result so onActivityResult can reload them), 2 the guide and 3 the other
					// apps.
					if (which == 0) {
						onModeClick(null);
					} else if (which == 1) {
						startActivityForResult(new Intent(ONDistanceActivity.this,
								ONDistancePreferenceActivity.class), SETTINGS_ACTIVITY_CODE);
					} else if (which == 2) {
						startActivity(new Intent(ONDistanceActivity.this, UserGuideActivity.class));
					} else if (which == 3) {
						startActivity(new Intent(ONDistanceActivity.this, RecommendedActivity.class));
					}
				}
			});
		} else if (id == LEAVE_WITHOUT_SAVING_DIALOG) {
			builder.setMessage(getString(R.string.leave_without_saving_string));
			builder.setPositiveButton(getString(R.string.yes_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// A null listener only closes the dialog, so the activity stays.
			builder.setNegativeButton(getString(R.string.no_string), null);
		} else {
			// An id this method does not know gets no dialog.
			return null;
		}
		Dialog dialog = builder.create();
		// Clearing both flags on any dismissal resets them however the dialog closes, whether by
		// an item, a button or back.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				modeSelecting = false;
				unitSelecting = false;
			}
		});
		return dialog;
	}
}
