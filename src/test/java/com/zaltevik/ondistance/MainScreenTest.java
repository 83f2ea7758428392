/*
 * Robolectric tests that drive a freshly started main screen the way a user would: taps at fixed
 * control positions, edit screens filled in and confirmed, and dialog choices. They read the
 * results back from the texts the drawing view paints. Each test gets a new activity from
 * StartApp.start in the before method, along with its drawing view and the default preferences.
 * The tests cover start-up state, manual and automatic measuring, calibration, camera controls,
 * unit and title, and how the edit screens handle comma decimals and empty input.
 */
package com.zaltevik.ondistance;

import static com.zaltevik.ondistance.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	private ONDistanceActivity main;
	private CustomView view;
	private SharedPreferences pref;

	@Before
	public void start() {
		main = StartApp.start();
		view = main.customView;
		pref = PreferenceManager.getDefaultSharedPreferences(main);
	}

	@Test
	public void startsWithTheCameraPreviewingUnderTheDrawingAndThePane() {
		assertTrue(main.cameraOn);
		assertEquals(60.5f, main.HVA, 0.001f);	// the camera's own angles, stored for later starts
		assertEquals(60.5f, pref.getFloat(ONDistanceActivity.HVA_PREF, 0), 0.001f);
		assertEquals(1, main.getMode());
		assertTrue(shown(view).contains("Distance 1"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_pane).getVisibility());
		assertNotNull(find(main.getWindow().getDecorView(), "Live: on"));
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.fl_main);
		assertTrue(frame.indexOfChild(view) > frame.indexOfChild(main.cameraSurfaceView));
	}

	@Test
	public void manualMeasurementFollowsItsReferencesAndPoints() {
		// The distance on display before any edit serves as the baseline, so the checks below hold
		// whatever the starting reference length is.
		float distance = valueBefore(view, "Distance");
		tap(view, REF_LENGTH);
		edit(main, RefLengthActivity.class, R.id.et_ref_length, "5");
		// Distance scales with the reference length, so setting it to 5 doubles the distance,
		// which means the starting length is half of 5.
		assertEquals(2 * distance, valueBefore(view, "Distance"), 0.02f);

		tap(view, DISTANCE);
		edit(main, RefDistanceActivity.class, R.id.et_ref_distance, "4");
		assertEquals(4f, valueBefore(view, "Distance"), 0.001f);
		// Setting the distance directly recomputes the length at the same ratio: with a baseline
		// distance d, length 5 at distance 2d becomes 5·4/(2d) at distance 4.
		assertEquals(5 * 4 / (2 * distance), valueBefore(view, "Reference length"), 0.02f);

		// Moving the second point to x 160, y 250 brings it closer to the first, so fewer pixels
		// span the same length.
		drag(view, POINT_2, new int[] {160, 250});	// the same length over fewer pixels is farther
		assertTrue(valueBefore(view, "Distance") > 4.5f);
		assertTrue(main.modified);
	}

	@Test
	public void calibrationIsDiscardedOrKeptAsTheUserSays() {
		float distance = valueBefore(view, "Distance");
		// Calibration runs twice: the first pass is discarded, which the angle check at the top of
		// the second pass confirms, and the second pass is kept.
		for (int answer : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			assertEquals(60.5f, main.HVA, 0.001f);
			click(main, "Mode");
			chooseItem(0);
			assertEquals(0, main.getMode());
			tap(view, DISTANCE);
			edit(main, RefDistanceActivity.class, R.id.et_ref_distance, "3");
			tap(view, CALIBRATE_OK);
			answer(answer);
			assertEquals(1, main.getMode());
		}
		// 0.75 m over 147 of 470 pixels at 3 m
		assertEquals(43.6f, main.HVA, 0.1f);
		assertEquals(43.6f, pref.getFloat(ONDistanceActivity.HVA_PREF, 0), 0.1f);
		// The vertical angle changes along with the horizontal one and is stored with it.
		assertNotEquals(47.1f, main.VVA, 0.1f);
		assertEquals(main.VVA, pref.getFloat(ONDistanceActivity.VVA_PREF, 0), 0.001f);
		assertTrue(valueBefore(view, "Distance") > distance + 1);	// measured again with the new angles
	}

	private void tilt(float degreesBelowHorizon) {
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		double tilt = Math.toRadians(degreesBelowHorizon);
		// Gravity is split between the y and z axes by the tilt angle; e.g. 30 degrees gives about
		// 8.50 on y and 4.905 on z.
		float[] gravity = {0, (float) (9.81 * Math.cos(tilt)), (float) (9.81 * Math.sin(tilt))};
		for (int i = 0; i < 20; i++) {	// the view takes one reading in twenty
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, gravity).build());
		}
	}

	@Test
	public void automaticModeMeasuresFromTheTiltAndTheLensHeight() {
		click(main, "Mode");
		chooseItem(2);
		assertEquals(View.GONE, main.findViewById(R.id.ll_pane).getVisibility());
		tilt(30);
		// Distance is lens height over the tangent of the tilt: with the starting height of 1.75,
		// 1.75/tan 30° ≈ 3.03.
		assertEquals(1.75f / Math.tan(Math.toRadians(30)), valueBefore(view, "Estimated distance"), 0.01f);

		tap(view, LENS_HEIGHT);
		edit(main, LensHeightActivity.class, R.id.et_lens_height, "2");
		// The tilt is sent again so the view measures anew with the new height.
		tilt(30);
		assertEquals(2f / Math.tan(Math.toRadians(30)), valueBefore(view, "Estimated distance"), 0.01f);

		tap(view, LOCK_DISTANCE);
		tilt(-10);
		// With the distance locked at 2/tan 30° ≈ 3.46, tilting 10° upward adds 3.46·tan 10° ≈
		// 0.61 to the lens height of 2, giving about 2.61.
		float height = 2f + 2f / (float) Math.tan(Math.toRadians(30)) * (float) Math.tan(Math.toRadians(10));
		assertEquals(height, valueBefore(view, "Estimated height"), 0.01f);
		assertEquals(2f / Math.tan(Math.toRadians(30)), valueBefore(view, "Estimated distance"), 0.01f);

		tap(view, LOCK_HEIGHT);
		tilt(-20);
		// A locked height stays at the same value after a different tilt.
		assertEquals(height, valueBefore(view, "Estimated height"), 0.01f);
	}

	@Test
	public void cameraCapturesFlashesAndGoesLiveAgain() {
		tap(view, FLASH);
		assertTrue(main.cameraFlashOn);
		tap(view, FLASH);
		assertFalse(main.cameraFlashOn);

		// A photo handed over by the camera ends the preview and becomes the view's bitmap
		// background.
		photo(main);
		assertFalse(main.cameraOn);
		assertTrue(main.imageReady);
		assertTrue(view.getBackground() instanceof BitmapDrawable);
		assertNotNull(find(main.getWindow().getDecorView(), "Live: off"));

		click(main, "Live: off");
		assertTrue(main.cameraOn);
		assertFalse(main.imageReady);
		assertFalse(view.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void unitAndTitleChangesShow() {
		float distance = valueBefore(view, "Distance");
		tap(view, UNIT);
		chooseItem(1);	// cm
		// Metres to centimetres scales the shown value by 100; the tolerance covers rounding in
		// the drawn text.
		assertEquals(100 * distance, valueBefore(view, "Distance"), 1f);
		assertTrue(shown(view).contains("Unit: cm"));

		tap(view, TITLE);
		edit(main, TitleActivity.class, R.id.et_title, "Garden fence");
		assertTrue(shown(view).contains("Garden fence"));
	}

	/** OK on an edit screen returns the value that it was handed, as the field shows it */
	private <T extends Activity> void returnsWhatItShows(Class<T> screen, String key) {
		T edit = startedFor(main, screen, new Consumer<T>() {
			public void accept(T started) {
				click(started, "OK");
			}
		});
		// The value given to the screen must come back unchanged after passing through the text
		// field and its parsing.
		assertEquals(edit.getIntent().getFloatExtra(key, 0), shadowOf(edit).getResultIntent().getFloatExtra(key, 0), 0.01f);
	}

	@Test
	public void editScreensKeepTheirValuesWhereTheDecimalMarkIsAComma() {
		// In German formatting the decimal mark is a comma, so each screen has to read back the
		// text it formatted itself.
		Locale.setDefault(Locale.GERMANY);
		tap(view, REF_LENGTH);
		returnsWhatItShows(RefLengthActivity.class, ONDistanceActivity.REFLENGTH_VALUE);
		tap(view, DISTANCE);
		returnsWhatItShows(RefDistanceActivity.class, ONDistanceActivity.REFDISTANCE_VALUE);
		// The lens height control is reached only in automatic mode, hence the mode switch first.
		click(main, "Mode");
		chooseItem(2);
		tap(view, LENS_HEIGHT);
		returnsWhatItShows(LensHeightActivity.class, ONDistanceActivity.LENSHEIGHT_VALUE);
	}

	@Test
	public void anEditScreenWithAnEmptyFieldStaysOpenAndReturnsNothing() {
		float distance = valueBefore(view, "Distance");
		tap(view, REF_LENGTH);
		Activity screen = edit(main, RefLengthActivity.class, R.id.et_ref_length, "");
		// An empty field keeps the screen open, with no result code and no intent, so the
		// measurement stays unchanged.
		assertFalse(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
		assertEquals(distance, valueBefore(view, "Distance"), 0.001f);
	}
}
