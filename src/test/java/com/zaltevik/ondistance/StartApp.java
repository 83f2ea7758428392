package com.zaltevik.ondistance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app under Robolectric as Android would, with Robolectric's camera and sensor standing
 * in for the phone's, and writes what the screen shows to target/ondistance-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** the device's part, then the launcher activity, then the preview surface as the window shows */
	static ONDistanceActivity start() {
		// Camera angles and the accelerometer are set before the activity is built, because
		// setup() runs its whole start-up.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("horizontal-view-angle", "60.5");
		parameters.set("vertical-view-angle", "47.1");
		camera.setParameters(parameters);
		camera.release();
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		ONDistanceActivity activity = Robolectric.buildActivity(ONDistanceActivity.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.cameraSurfaceView).getFakeSurfaceHolder();
		// Each surface callback is called by hand, as the window would when it shows the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Runs work posted to the main thread so the screen is complete before the screenshot.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static Bitmap screenshot(ONDistanceActivity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Two draws are needed: the first only lets the drawing view record its title, so the
		// second places the labels correctly.
		screen.draw(canvas);	// the drawing view places some labels below the title of its last draw
		// Clears the first pass, so the saved image holds only the second draw.
		bitmap.eraseColor(Color.BLACK);
		screen.draw(canvas);
		return bitmap;
	}

	@Test
	public void run() throws Exception {
		Bitmap bitmap = screenshot(start());
		try (FileOutputStream out = new FileOutputStream("target/ondistance-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/ondistance-screen.png");
	}
}
