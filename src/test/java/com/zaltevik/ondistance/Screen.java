package com.zaltevik.ondistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a user sees and does on the started app: the drawing view's texts, touches at its controls
 * on Robolectric's 320x470 screen, buttons by their words, and the screens started for a result.
 */
final class Screen {
	/* places of the drawing view's controls on a 320x470 screen (buttons 64 px, side offset 4 px) */
	static final int[] UNIT = {300, 15}, TITLE = {20, 15}, REF_LENGTH = {240, 80}, DISTANCE = {90, 385},
			POINT_2 = {160, 323}, FLASH = {284, 306}, CALIBRATE_OK = {284, 150},
			LOCK_DISTANCE = {284, 211}, LOCK_HEIGHT = {284, 143}, LENS_HEIGHT = {32, 120};

	/** texts that the view draws, in order, and the radius of each circle as "circle r" */
	static List<String> shown(View view) {
		final List<String> drawn = new ArrayList<String>();
		// The canvas matches the 320x470 screen and records texts and circle radii in the order
		// they are drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				drawn.add("circle " + radius);
			}
		};
		view.draw(canvas);
		return drawn;
	}

	/** the value drawn just before its label, e.g. the distance before "Distance" */
	static float valueBefore(View view, String label) {
		List<String> drawn = shown(view);
		int at = drawn.indexOf(label);
		// -1 means the label is absent. 0 means nothing is drawn before it.
		if (at < 1) {
			throw new AssertionError(label + " not shown in " + drawn);
		}
		// Unit letters and other signs are stripped. For example, "2.50 m" becomes 2.50.
		return Float.parseFloat(drawn.get(at - 1).replaceAll("[^0-9.\\-]", ""));
	}

	static void touch(View view, int action, int[] at) {
		long now = SystemClock.uptimeMillis();
		// Every touch is at one instant with no meta state, and so is a single-finger event.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
	}

	static void tap(View view, int[] at) {
		shown(view);	// the drawing view places its controls as it draws
		touch(view, MotionEvent.ACTION_DOWN, at);
		touch(view, MotionEvent.ACTION_UP, at);
	}

	static void drag(View view, int[] from, int[] to) {
		shown(view);
		touch(view, MotionEvent.ACTION_DOWN, from);
		touch(view, MotionEvent.ACTION_MOVE, to);
		touch(view, MotionEvent.ACTION_UP, to);
	}

	/** clicks the view that shows these words */
	static void click(Activity activity, String words) {
		View view = find(activity.getWindow().getDecorView(), words);
		assertNotNull("no " + words + " on " + activity, view);
		view.performClick();
		// Running the main looper lets dialogs and started screens that were posted by the click
		// appear before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View view, String words) {
		// Only the whole text matches, and the search is depth first, so the first match wins.
		if (view instanceof TextView && words.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), words);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void chooseItem(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the screen that the main screen started, as Android starts it */
	static <T extends Activity> T started(Activity main, Class<T> screen) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** a screen started for a result: the user acts on it, and what it returns goes back */
	static <T extends Activity> T startedFor(Activity main, Class<T> screen, Consumer<T> user) {
		T started = started(main, screen);
		user.accept(started);
		// The result goes to the main screen's onActivityResult with the request code from the
		// intent it started.
		shadowOf(main).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
		return started;
	}

	/** an edit screen: its field gets the text, then OK */
	static <T extends Activity> T edit(Activity main, Class<T> screen, final int field, final String text) {
		return startedFor(main, screen, new Consumer<T>() {
			public void accept(T started) {
				((EditText) started.findViewById(field)).setText(text);
				click(started, "OK");
			}
		});
	}

	/** the camera hands over a photo, as a phone's does after takePicture */
	static void photo(ONDistanceActivity activity) {
		// A 640x480 plain picture, compressed to JPEG the way a camera hands it over.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(80, 130, 60));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The camera is null, since the callback is called directly and not by a camera.
		activity.cameraSurfaceView.jpegCallback.onPictureTaken(jpeg.toByteArray(), null);
	}
}
