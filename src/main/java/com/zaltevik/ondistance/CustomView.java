/*
 * Draws and handles touch for a measuring screen with three modes picked by the mode field: 0
 * calibration, 1 manual two-point measurement, 2 tilt-based automatic measurement. The
 * one-argument constructor builds all paints, scaled button bitmaps and fixed touch rectangles.
 * onDraw recomputes the value boxes every frame, and getPressKey hit-tests touches against
 * whatever rectangles the last frame stored. Calibration drags derive temporary view angles that
 * finalizeCalibrationChanges copies into the activity's HVA and VVA, which manual mode uses to
 * turn a reference length into a distance and back. Auto mode turns accelerometer readings and
 * lens height into distance and height estimates, and measurements save to and load from
 * serialized files on external storage.
 */
package com.zaltevik.ondistance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Custom view for drawing the scene
 * View of calibration, measurement, auto-measurement mode is done in one class
 * Simple handling of view of each mode is done by checking its mode
 *
 */

public class CustomView extends View implements Serializable {
	/**
	 * Methods throughout cast this to ONDistanceActivity to read fields such as HVA, VVA, cameraOn
	 * and adOffset, so the view only works when that activity is its context.
	 */
	private Context context;
	/**
	 * Selects what onDraw, getPressKey, onTouchEvent and the sensor listener do: 0 calibration, 1
	 * manual measurement, 2 automatic measurement; any other value skips every mode-specific
	 * block.
	 */
	public int mode = 1;
	/**
	 * Read only when the calibration OK button is pressed with unsaved changes: 1 opens the save
	 * dialog that leads back to manual mode, 2 the one that leads to auto mode, and other values
	 * open no dialog.
	 */
	public int tempMode = 1;	// temporary mode value in manual, calibrate mode
	/**
	 * Resolved inside the ON-Distance folder on external storage by setBackground;
	 * deserializeCustomView replaces it with the saved folder name plus /ScreenImage.jpg, a path
	 * relative to that same folder.
	 */
	public String bitFileName = "TempImage.jpg";	// image file name for the scene background image
	/**
	 * bit_original keeps the full-resolution image after cropping and rotating and is the source
	 * for the point zoom; bit_screen is that image scaled to exactly the screen size and becomes
	 * the view background. The zoom and its touch box exist only once bit_screen is non-null.
	 */
	private Bitmap bit_original, bit_screen;	// background images
	public String title = "";	// title of measurement
	private int screenWidth = 0, screenHeight = 0;	// size of screen
	private int btnWidth = 0, btnHeight = 0;	// size of buttons
	private int paneWidth = 0, paneHeight = 0;	// size of view task bar at bottom
	private int sideOffset = 0;		// offset value from screen sides
	private int pointDiameter = 0;	// diameter of measurement points
	/**
	 * bit_original width divided by screen width, used to turn a screen coordinate into a
	 * bit_original pixel; e.g. a 2250-pixel-wide image on a 720-pixel screen gives 3.125.
	 */
	private float bitOriginalScreenRatio = 0;	// ratio of image size and screen size
	private String unit = "m";		// unit for measurement (default: meter)
	/**
	 * Square region of bit_original around the selected point, rebuilt each frame in calibration
	 * and manual mode before the zoom is drawn.
	 */
	private Rect srcRect;			// rectangle for drawing the point zoom
	/**
	 * Touch position at the last processed event. Each move adds the difference since this
	 * position and then overwrites it, so a drag moves a point by exactly the finger's travel
	 * instead of accumulating it.
	 */
	private int tempx = 0, tempy = 0;	// temporary coordinates of touched points
	/* calibration point coordinates (these values being loaded into the following point coordinates and values may be empty before initialization) */
	public float calPoint1_x = 0, calPoint1_y = 0;
	/**
	 * Mirror the calibration point preferences loaded by setCalibrationData; the drawn and dragged
	 * points are calibratePoint_1 and calibratePoint_2.
	 */
	public float calPoint2_x = 0, calPoint2_y = 0;
	/**
	 * Stored in the current unit; setUnit and deserializeCustomView convert it when the unit
	 * changes.
	 */
	private float cal_length = 0;	// calibration reference length
	/**
	 * Together with cal_length and the point spacing it determines tempHVA and tempVVA. It is
	 * never written to preferences; setCalibrationData recomputes it from cal_length.
	 */
	private float cal_distance = 0;	// calibration reference distance
	/**
	 * Computed by renewTempCalibrationData while calibrating; the activity's HVA and VVA change
	 * only when finalizeCalibrationChanges copies these.
	 */
	private float tempHVA = 0, tempVVA = 0;		// temporary horizontal and vertical view angle during calibration
	/**
	 * Shown on screen only; as derived in renewTempCalibrationData it works out to screenHeight
	 * divided by screenWidth, e.g. 1.78 on a 720 by 1280 screen.
	 */
	private float tempWHRatio = 0;	// temporary width and height ratio of value during calibration
	/* manual measurement point coordinates (these values being loaded into the following point coordinates and values may be empty before initialization) */
	public float manualPoint1_x = 0, manualPoint1_y = 0;
	/**
	 * Mirror the manual point preferences loaded by setManualData; manualPoint_1 and manualPoint_2
	 * are the objects actually drawn, dragged and saved.
	 */
	public float manualPoint2_x = 0, manualPoint2_y = 0;
	/**
	 * manual_length drives manual_distance during drags; only updateManualRefDistance goes the
	 * other way and recomputes the length from a typed distance.
	 */
	private float manual_length = 0;	// manual measurement reference length
	private float manual_distance = 0;	// manual measurement reference distance
	/**
	 * lensPoint_y is the screen y of the lens icon centre and lensHeight the same position
	 * expressed in the current unit. getLensHeightPixel and getLensHeightLength convert one into
	 * the other, so changing either must refresh the other.
	 */
	private float lensPoint_y = 0, lensHeight = 0;	// camera lens pixel position and height value
	/**
	 * In the current unit. When the angle is outside the range a formula can handle, 1000000000 or
	 * its negative is assigned instead, and each value keeps its last result while its lock is on.
	 */
	private float auto_distance = 0, auto_height = 0;	// auto measurement distance and height
	/* flags of pointer touching */
	private boolean pointerScrolling = false;
	/**
	 * Drag flags are set on touch down from the pressed key and all cleared together on touch up;
	 * the move handling checks each one independently.
	 */
	private boolean pointerMoving = false;	// moving the points
	private boolean lineMoving = false;	// moving the line between the points
	private boolean lensMoving = false;	// moving the camera lens guide
	/* flags of modification */
	public boolean calibrateModified = false;	// whether calibration is modified
	/**
	 * heightLock can only be turned on while distanceLock is on, and unlocking the distance also
	 * clears heightLock, so heightLock implies distanceLock.
	 */
	private boolean distanceLock = false, heightLock = false;	// flag for locking distance and height
	/* variables for keeping track of selected object */
	private String calibrateClicked = "Point";	// default object: point, alternative: line
	private String manualClicked = "Point";	// default object: point, alternative: line
	/* different sizes of views */
	private int unitTextSize = 10;
	private int dimensionTextSize = 10;
	private int angleResultTextSize = 10;
	private int titleTextSize = 10;
	private int refLengthTextSize = 10;
	private int refDistanceTextSize = 10;
	private int labelTextSize = 10;
	private int VATextSize = 10;
	private int lensHeightTextSize = 10;
	private int instructionTextSize = 10;
	/* whether to show components */
	private boolean showInstruction = true;	// whether to show instruction message
	private boolean showPointZoom = true;	// whether to show point zoom
	private boolean showTitle = true;	// whether to show title
	/* string value loaded from preference */
	private String textSize = "Normal";	// text size of components
	private String lineWidth = "3";	// line width
	private String pointSize = "Normal"; // point diameter
	private int lineWidthValue = 2;	// value of line width
	
	/**
	 * The listener replaces accelerometerValues with the event's own array on every reading; both
	 * arrays start as three zeros in the constructor.
	 */
	private float[] accelerometerValues, magneticFieldValues;
	
	/**
	 * Guards startSensor and stopSensor so repeated calls register or unregister the listener only
	 * once.
	 */
	private boolean onSensor = false; // whether sensor is on
	
	private float o_x = 0, o_y = 0, o_z = 0;
	private float new_o_x = 0, new_o_y = 0, new_o_z = 0;
	private float acc_1 = 0, acc_2 = 0, acc_3 = 0;	// accelerometer values
	private float acc_inclination = 0, acc_tilt = 0;	// inclination and tilt calculated from accelerometer
	private float real_inclination = 0, real_tilt = 0;	// angle of real inclination and real tilt (in the world)
	
	/**
	 * Degrees from 0 to 360 used to rotate the aim graphics about the screen centre; left
	 * unchanged while heightLock is on.
	 */
	private float aimAngleRotation = 0;	// degree value of aim arrow rotation
	/**
	 * Incremented on every accelerometer event and tested with modulo so the auto values update
	 * only on every 20th event.
	 */
	private float sensorUpdateCounter = 0;	// counter of sensor updates, used to throttle value refreshes
	
	/**
	 * calibrateSelectedPoint refers to one of the two point objects rather than a copy, so moving
	 * it moves that point; getPressKey switches which one it refers to.
	 */
	private PointF calibratePoint_1, calibratePoint_2, calibrateSelectedPoint;	// calibration point instances
	/**
	 * manualSelectedPoint likewise refers to one of the two manual points and is the point the
	 * zoom box centres on.
	 */
	private PointF manualPoint_1, manualPoint_2, manualSelectedPoint;	// manual measurement point instances
	
	private Paint unitTextPaint;
	private Paint rlTextPaint;
	private Paint dimensionTextPaint;
	private Paint calDimensionTextPaint;
	private Paint verticalityTextPaint;
	private Paint titleTextPaint;
	private Paint calLengthTextPaint;
	private Paint calDistanceTextPaint;
	private Paint manualLengthTextPaint;
	private Paint manualDistanceTextPaint;
	private Paint labelTextPaint;
	private Paint VATextPaint;
	private Paint lensHeightTextPaint;
	private Paint autoHeightTextPaint;
	private Paint instructionTextPaint;
	
	private Paint unitFillPaint;
	private Paint whiteFillPaint;
	private Paint instructionFillPaint;
	
	private Paint scrollBorderPaint;
	
	private Paint pointPaint, centerPointPaint, manualSelectedPointPaint, calibrateSelectedPointPaint;
	private Paint linePaint, blackLinePaint, aimLinePaint, thinLinePaint, calibrateLinePaint, manualSelectedLinePaint, calibrateSelectedLinePaint;
	
	private Paint smoothPaint;
	
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	private NumberFormat numberFormat;
	private Resources res;
	
	/**
	 * Decoded once in the constructor and scaled to the sizes of the rectangles they are drawn
	 * into.
	 */
	private Bitmap bit_capture, bit_flash, bit_flash_selected, bit_focus, bit_scroll_bound, bit_lens, bit_ground,
	bit_calibrate_ok, bit_aim, bit_lock_distance, bit_unlock_distance, bit_lock_height, bit_unlock_height, bit_menu;
	
	/**
	 * The constructor lays out the first group; unitRect, titleRect, the reference rects,
	 * lensHeightRect, calibrateOkRect and lensRect are replaced during onDraw, so touch tests use
	 * the last frame's layout.
	 */
	private Rect captureRect, flashRect, focusRect, scrollRect, lensRect, groundRect, calibrateOkRect, aimRect,
	lockDistanceRect, lockHeightRect, menuRect, unitRect, titleRect, refDistanceRect, refLengthRect, refHeightRect, lensHeightRect;
	
	// accelerometer sensor listener
	private SensorEventListener accelerateListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		// Runs for each accelerometer reading. It normalises gravity and derives inclination and
		// tilt in whole degrees. In auto mode it also updates the distance or height estimate and
		// the aim angle. Each reading ends with a redraw request.
		public void onSensorChanged(SensorEvent event) {
			accelerometerValues = event.values;
			acc_1 = accelerometerValues[0];
			acc_2 = accelerometerValues[1];
			acc_3 = accelerometerValues[2];
			/* calculate inclination and tilt of phone */
			
			float[] g = event.values.clone();
			// A zero reading makes every component NaN; Math.round then returns 0 for both angles,
			// so real_inclination becomes 90 and an unlocked auto distance becomes 0.
			float norm_Of_g = (float) Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
			// Normalize the accelerometer vector
			g[0] = g[0]/norm_Of_g;
			g[1] = g[1]/norm_Of_g;
			g[2] = g[2]/norm_Of_g;
			
			// calculate the angles
			acc_inclination = Math.round(Math.toDegrees(Math.acos(g[2]))); // angle between the z-axis and the gravity
			// acos of the normalised z component is the angle between the screen's normal and
			// gravity: lying face up gives 0, held upright gives 90. atan2 of x over y gives 0 for
			// an upright portrait phone and grows as it turns sideways.
			acc_tilt = Math.round(Math.toDegrees(Math.atan2(g[0], g[1]))); // angle between the y-axis and the gravity
			
			// get real inclination (90 degree when perpendicular to the gravity)
			real_inclination = 90 - acc_inclination;
			// real_inclination is how far the back of the phone faces below the horizon: upright
			// gives 0, face up gives 90, and acc_inclination 60 gives 30. The tilt sign is flipped
			// before it feeds aimAngleRotation.
			real_tilt = -acc_tilt;
			++sensorUpdateCounter;				
			if(mode == 2) {	// measurement auto mode
				// The aim angle further down is still updated on every event; only the distance
				// and height estimates wait for the 20th.
				if(sensorUpdateCounter % 20 == 0) {	// avoiding too rapid update of the values (once every 20 sensor updates)
					if(distanceLock == false) {	// not distance locked? then update auto distance
						// Only strictly between 0 and 90 does tan give a finite positive distance;
						// e.g. lens height 1.5 at 30 degrees gives 1.5 / 0.577 = 2.6.
						if(real_inclination > 0 && real_inclination < 90) {	// if it can estimate the distance
							auto_distance = getAutoDistance(real_inclination);
						} else if(real_inclination >= 90) {
							// Facing straight down or past it, the distance is reported as 0.
							auto_distance = 0;
						} else if(real_inclination <= 0) {
							// At or above the horizon tan is zero or negative, so 1000000000 is
							// assigned instead of a distance.
							auto_distance = 1000000000;
						}
					} else if(heightLock == false) {	// not height locked? then update auto height
						// Runs only with distance locked and uses the frozen auto_distance; the
						// range excludes ±90, where tan is unbounded. e.g. lens 1.5, distance 10,
						// angle -10 (looking up) gives 1.5 + 10 × 0.176 = 3.26.
						if(real_inclination > -90 && real_inclination < 90) {	// if it can estimate the height
							auto_height = getAutoHeight(real_inclination);
						} else if(real_inclination <= -90) {
							auto_height = 1000000000;
						} else if(real_inclination >= 90) {
							auto_height = -1000000000;
						}
					}
				}
				/* update aim arrow angle */
				if(heightLock == false) {
					// Maps tilt into 0 to 360: real_tilt -30 gives 30, real_tilt 20 gives 340.
					// Skipped while heightLock holds, so the graphics stay where they were when
					// locked.
					if(real_tilt <= 0) {
						aimAngleRotation = -real_tilt;
					} else if(real_tilt > 0) {
						aimAngleRotation = 360 - real_tilt;
					}
				}
			}
			
			if(sensorUpdateCounter % 3 == 0) {
				invalidate();	// refresh the scene every third update
			}
			
			invalidate();	// refresh every time
		}
	};
	
	/** Constructor **/
	public CustomView(Context c) {
		// The title uses the activity's count field, and the screen size comes from the activity
		// window's default display.
		super(c);
		context = c;
		/* set measurement title name */
		title = "Distance " + ((ONDistanceActivity) context).count;
		/* set screen and buttons size */
		Display display = ((ONDistanceActivity) context).getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Every size in this view derives from screen width; e.g. 720 wide gives 144-pixel square
        // buttons, a bottom pane 144 high and sideOffset 10.
        btnWidth = screenWidth/5;
        btnHeight = btnWidth;
        paneWidth = screenWidth;
        paneHeight = btnHeight;
        sideOffset = screenWidth/72;
        /* import xml preference values (for this drawing and for use by other classes) */
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Display preferences are read before any paint exists, so setTextSize, setLineWidth and
        // setPointSize only store sizes here; the paints built below take those stored values.
        pref_editor = pref.edit();
        showInstruction = pref.getBoolean("ShowInstructionPref", true);
        showPointZoom = pref.getBoolean("ShowPointZoomPref", true);
        showTitle = pref.getBoolean("ShowTitlePref", true);
        textSize = pref.getString("TextSizePref", "Normal");
        lineWidth = pref.getString("LineWidthPref", "3");
        pointSize = pref.getString("PointSizePref", "Normal");
        setTextSize();
        setLineWidth();
        setPointSize();
        /* set number format */
        numberFormat = DecimalFormat.getInstance();
        // Uses the default locale, so decimal and grouping separators follow the device language.
        numberFormat.setMaximumFractionDigits(2);
        
        /* initialize some preferences and values */
        accelerometerValues = new float[3];
        accelerometerValues[0] = 0; accelerometerValues[1] = 0; accelerometerValues[2] = 0;
        magneticFieldValues = new float[3];
        magneticFieldValues[0] = 0; magneticFieldValues[1] = 0; magneticFieldValues[2] = 0;
        // The unit must be known before getLensHeightPixel, which converts its 2500 mm limit into
        // this unit.
        unit = pref.getString(ONDistanceActivity.UNIT_PREF, "m");	// default as meter
        calibratePoint_1 = new PointF(0,0);
        calibratePoint_2 = new PointF(0,0);
        calibrateSelectedPoint = calibratePoint_1;
        manualPoint_1 = new PointF(0,0);
        manualPoint_2 = new PointF(0,0);
        manualSelectedPoint = manualPoint_1;
        // Stored in the current unit, but the 1.75 default applies whatever the unit is.
        lensHeight = pref.getFloat(ONDistanceActivity.LENS_HEIGHT_PREF, 1.75f);	// default camera height as 1.75
        // Needs screenHeight, btnHeight, unit and the activity's adOffset already set.
        lensPoint_y = getLensHeightPixel();
        
        /* set paint objects for various drawing */
        unitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Text paints start at the sizes from setTextSize; onDraw's shrink loops later overwrite
		// some of these sizes on every frame.
		unitTextPaint.setTextSize(unitTextSize);
		unitTextPaint.setColor(Color.WHITE);
		unitTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		rlTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rlTextPaint.setTextSize(unitTextSize);
		rlTextPaint.setColor(0xfffbc5fe);
		rlTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		dimensionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimensionTextPaint.setTextSize(dimensionTextSize);
		dimensionTextPaint.setColor(Color.WHITE);
		dimensionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calDimensionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calDimensionTextPaint.setTextSize(dimensionTextSize);
		calDimensionTextPaint.setColor(0xffd3f2ff);
		calDimensionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		verticalityTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		verticalityTextPaint.setTextSize(VATextSize);
		verticalityTextPaint.setColor(Color.GREEN);
		verticalityTextPaint.setTextSkewX(-0.25f);
		verticalityTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titleTextPaint.setTextSize(titleTextSize);
		titleTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		titleTextPaint.setColor(Color.WHITE);
		titleTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calLengthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calLengthTextPaint.setTextSize(refLengthTextSize);
		calLengthTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		calLengthTextPaint.setColor(0xffff5757);
		calLengthTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calDistanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calDistanceTextPaint.setTextSize(refDistanceTextSize);
		calDistanceTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		calDistanceTextPaint.setColor(0xffd3f2ff);
		calDistanceTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		manualLengthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualLengthTextPaint.setTextSize(refLengthTextSize);
		manualLengthTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		manualLengthTextPaint.setColor(0xffff5757);
		manualLengthTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		manualDistanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualDistanceTextPaint.setTextSize(refDistanceTextSize);
		manualDistanceTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		manualDistanceTextPaint.setColor(Color.GREEN);
		manualDistanceTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelTextPaint.setTextSize(labelTextSize);
		labelTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		labelTextPaint.setColor(Color.WHITE);
		labelTextPaint.setTextSkewX(-0.25f);
		labelTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		VATextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		VATextPaint.setTextSize(VATextSize);
		VATextPaint.setColor(Color.WHITE);
		VATextPaint.setTextSkewX(-0.25f);
		VATextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		lensHeightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lensHeightTextPaint.setTextSize(lensHeightTextSize);
		lensHeightTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		lensHeightTextPaint.setColor(Color.WHITE);
		lensHeightTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		autoHeightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		autoHeightTextPaint.setTextSize(refDistanceTextSize);
		autoHeightTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		autoHeightTextPaint.setColor(0xffffee33);
		autoHeightTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		instructionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		instructionTextPaint.setTextSize(instructionTextSize);
		instructionTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		instructionTextPaint.setColor(Color.WHITE);
		instructionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);

		unitFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitFillPaint.setStyle(Paint.Style.FILL);
		unitFillPaint.setColor(0x66000000);
		
		whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteFillPaint.setStyle(Paint.Style.FILL);
		whiteFillPaint.setColor(Color.WHITE);
		
		instructionFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		instructionFillPaint.setStyle(Paint.Style.FILL);
		instructionFillPaint.setColor(0x88a02222);
		
		scrollBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollBorderPaint.setStyle(Paint.Style.STROKE);
		scrollBorderPaint.setStrokeWidth(2);
		scrollBorderPaint.setColor(Color.WHITE);
		
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setColor(0x66ffffff);
		
		centerPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPointPaint.setStyle(Paint.Style.FILL);
		centerPointPaint.setColor(0x55000000);
		
		manualSelectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualSelectedPointPaint.setStyle(Paint.Style.FILL);
		manualSelectedPointPaint.setColor(0x668cf254);
		
		calibrateSelectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateSelectedPointPaint.setStyle(Paint.Style.FILL);
		calibrateSelectedPointPaint.setColor(0x666cc6f9);
		
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidthValue);
		linePaint.setColor(Color.WHITE);
		
		blackLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackLinePaint.setStyle(Paint.Style.STROKE);
		blackLinePaint.setStrokeWidth(lineWidthValue);
		blackLinePaint.setColor(Color.BLACK);
		
		aimLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		aimLinePaint.setStyle(Paint.Style.STROKE);
		aimLinePaint.setStrokeWidth(lineWidthValue);
		aimLinePaint.setColor(Color.RED);
		
		thinLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thinLinePaint.setStyle(Paint.Style.STROKE);
		// Half the line width, e.g. 3 gives 1.5; setLineWidth keeps this ratio when preferences
		// change.
		thinLinePaint.setStrokeWidth((float) (lineWidthValue/2.0));
		thinLinePaint.setColor(Color.WHITE);
		
		calibrateLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateLinePaint.setStyle(Paint.Style.STROKE);
		calibrateLinePaint.setStrokeWidth(lineWidthValue);
		calibrateLinePaint.setColor(0xffd3f2ff);
		
		manualSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualSelectedLinePaint.setStyle(Paint.Style.STROKE);
		manualSelectedLinePaint.setStrokeWidth(lineWidthValue);
		manualSelectedLinePaint.setColor(0xff8cf254);
		
		calibrateSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateSelectedLinePaint.setStyle(Paint.Style.STROKE);
		calibrateSelectedLinePaint.setStrokeWidth(lineWidthValue);
		calibrateSelectedLinePaint.setColor(0xff70cff7);
		
		// Bitmap filtering smooths the aim, scroll bound and menu bitmaps when they are stretched
		// or rotated.
		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		smoothPaint.setFilterBitmap(true);
		smoothPaint.setDither(true);
		/* resource item object for getting picture resources */
		res = ((ONDistanceActivity)context).getResources();
		/* get preloaded pictures and resize it properly */
		bit_capture = BitmapFactory.decodeResource(res, R.drawable.btn_capture);
		// Each resource is decoded and then replaced by a copy scaled to its drawn size; button
		// bitmaps match the btnWidth square.
		bit_capture = Bitmap.createScaledBitmap(bit_capture, btnWidth, btnHeight, true);
		bit_flash = BitmapFactory.decodeResource(res, R.drawable.btn_flash);
		bit_flash = Bitmap.createScaledBitmap(bit_flash, btnWidth, btnHeight, true);
		bit_flash_selected = BitmapFactory.decodeResource(res, R.drawable.btn_flash_selected);
		bit_flash_selected = Bitmap.createScaledBitmap(bit_flash_selected, btnWidth, btnHeight, true);
		bit_focus = BitmapFactory.decodeResource(res, R.drawable.btn_focus);
		bit_focus = Bitmap.createScaledBitmap(bit_focus, btnWidth, btnHeight, true);
		bit_scroll_bound = BitmapFactory.decodeResource(res, R.drawable.round_bound);
		bit_scroll_bound = Bitmap.createScaledBitmap(bit_scroll_bound, btnWidth*5/3, btnHeight*5/3, true);
		bit_lens = BitmapFactory.decodeResource(res, R.drawable.lens_icon);
		bit_lens = Bitmap.createScaledBitmap(bit_lens, btnWidth, btnHeight, true);
		bit_ground = BitmapFactory.decodeResource(res, R.drawable.ground_icon);
		bit_ground = Bitmap.createScaledBitmap(bit_ground, btnWidth, btnHeight, true);
		bit_calibrate_ok = BitmapFactory.decodeResource(res, R.drawable.btn_calibrate_ok);
		bit_calibrate_ok = Bitmap.createScaledBitmap(bit_calibrate_ok, btnWidth, btnHeight, true);
		bit_aim = BitmapFactory.decodeResource(res, R.drawable.round_bound);
		// Reuses the round bound drawable at 10/16 of screen width, the same side length as
		// aimRect.
		bit_aim = Bitmap.createScaledBitmap(bit_aim, screenWidth*10/16, screenWidth*10/16, true);
		bit_lock_distance = BitmapFactory.decodeResource(res, R.drawable.btn_lock_distance);
		bit_lock_distance = Bitmap.createScaledBitmap(bit_lock_distance, btnWidth, btnHeight, true);
		bit_unlock_distance = BitmapFactory.decodeResource(res, R.drawable.btn_unlock_distance);
		bit_unlock_distance = Bitmap.createScaledBitmap(bit_unlock_distance, btnWidth, btnHeight, true);
		bit_lock_height = BitmapFactory.decodeResource(res, R.drawable.btn_lock_height);
		bit_lock_height = Bitmap.createScaledBitmap(bit_lock_height, btnWidth, btnHeight, true);
		bit_unlock_height = BitmapFactory.decodeResource(res, R.drawable.btn_unlock_height);
		bit_unlock_height = Bitmap.createScaledBitmap(bit_unlock_height, btnWidth, btnHeight, true);
		bit_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
		bit_menu = Bitmap.createScaledBitmap(bit_menu, btnWidth*5/6, btnHeight*5/6, true);
		/* setting rects for determine touch region and final drawing */
        captureRect = new Rect(screenWidth-sideOffset-btnWidth, screenHeight-paneHeight-sideOffset-btnHeight*3, screenWidth-sideOffset, screenHeight-paneHeight-sideOffset-btnHeight*2);
        // Camera buttons stack upward from the bottom pane in the right column: focus, flash, then
        // capture. With 720 by 1280, btn 144 and sideOffset 10, focus spans y 982 to 1126, flash
        // 838 to 982 and capture 694 to 838.
        flashRect = new Rect(screenWidth-sideOffset-btnWidth, screenHeight-paneHeight-sideOffset-btnHeight*2, screenWidth-sideOffset, screenHeight-paneHeight-sideOffset-btnHeight);
        focusRect = new Rect(screenWidth-sideOffset-btnWidth, screenHeight-paneHeight-sideOffset-btnHeight, screenWidth-sideOffset, screenHeight-paneHeight-sideOffset);
        // A square of 5/3 button minus sideOffset per side in the bottom-right corner, over the
        // same area as the camera buttons; getPressKey tests it only while the camera is off.
        scrollRect = new Rect(screenWidth-sideOffset-btnWidth*5/3, screenHeight-paneHeight-sideOffset-btnHeight*5/3, screenWidth-sideOffset*2, screenHeight-paneHeight-sideOffset*2);
        // groundRect sits above the bottom-left menu button; lensRect is rebuilt in onDraw to
        // follow lensPoint_y.
        groundRect = new Rect(0, screenHeight-btnHeight*5/2, btnWidth, screenHeight-btnHeight*3/2);
        lensRect = new Rect(0, btnHeight*3/2, btnWidth, btnHeight*5/2);
        // A square of side 10/16 screen width centred on the screen; e.g. 720 by 1280 gives
        // corners (135,415) and (585,865).
        aimRect = new Rect(screenWidth/2-screenWidth*5/16, screenHeight/2-screenWidth*5/16, screenWidth/2+screenWidth*5/16, screenHeight/2+screenWidth*5/16);
        lockDistanceRect = new Rect(screenWidth-sideOffset-btnWidth, btnHeight*14/5, screenWidth-sideOffset, btnHeight*19/5);
        // The height button sits one button above the distance button on the right; onDraw moves
        // both down for good if the ad view reaches over them.
        lockHeightRect = new Rect(screenWidth-sideOffset-btnWidth, btnHeight*9/5-sideOffset, screenWidth-sideOffset, btnHeight*14/5-sideOffset);
        // A 5/6-button square centred half a button in from the bottom-left corner.
        menuRect = new Rect(btnWidth/2-btnWidth*5/12, screenHeight-btnWidth/2-btnHeight*5/12, btnWidth/2+btnWidth*5/12, screenHeight-btnWidth/2+btnHeight*5/12);
        /* no coordinates on creation for the"rest" rects */
        unitRect = new Rect();
        // Empty until onDraw lays them out, and an empty Rect contains no point, so these cannot
        // be pressed before the first frame.
        titleRect = new Rect();
        refLengthRect = new Rect();
        refDistanceRect = new Rect();
        refHeightRect = new Rect();
        lensHeightRect = new Rect();
        calibrateOkRect = new Rect();
	}
	
	
	/**
	 * Only context is set here; points, paints, rects and preferences stay null, so drawing and
	 * touch handling need the one-argument constructor.
	 */
	public CustomView(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
	}
	
	
	/**
	 * As with the two-argument form, nothing but context is initialised.
	 */
	public CustomView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		context = c;
	}
	
	
	/* function that handles on drawing */
	public void onDraw(Canvas canvas) {
		// Draws the mode layer first, then camera buttons or the point zoom, then title and unit
		// boxes for modes 0 and 1, and last the ad backdrop so it covers what lies beneath; the
		// value rectangles stored here are what the next touch is tested against.
		if(mode == 0) {	// calibration mode
			// The selected point gets the highlight fill and an outer ring only while a point, not
			// the line, was last pressed; otherwise both points use the plain style.
			if(calibratePoint_1.equals(calibrateSelectedPoint) && calibrateClicked.equals("Point")) {
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/2, calibrateSelectedPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6, thinLinePaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/2, calibrateLinePaint);
			} else {
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/2, pointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6, thinLinePaint);
			}
			if(calibratePoint_2.equals(calibrateSelectedPoint) && calibrateClicked.equals("Point")) {
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/2, calibrateSelectedPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6, thinLinePaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/2, calibrateLinePaint);
			} else {
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/2, pointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6, thinLinePaint);
			}
			/* decide color of the line between the two points by the selected object */ 
			if(calibrateClicked.equals("Point")) {
				canvas.drawLine(calibratePoint_1.x, calibratePoint_1.y, calibratePoint_2.x, calibratePoint_2.y, calibrateLinePaint);
			} else {
				canvas.drawLine(calibratePoint_1.x, calibratePoint_1.y, calibratePoint_2.x, calibratePoint_2.y, calibrateSelectedLinePaint);
			}
			/* write the calibration distance value in the center */
			/* change number format rules */
			if(cal_distance < 1) {
				// Fraction digits follow magnitude: below 1 three digits (0.4567 gives 0.457),
				// above 1000 one, otherwise two; exactly 1000 keeps two here, while the length
				// block below switches at 1000.
				numberFormat.setMaximumFractionDigits(3);
			} else if(cal_distance > 1000) {
				numberFormat.setMaximumFractionDigits(1);
			} else {
				numberFormat.setMaximumFractionDigits(2);
			}
			/* fix text size of text paints */
			int maxWidth = screenWidth*3/5-sideOffset*10;
			// Width limit for the value text; e.g. 720 wide with sideOffset 10 gives 332 pixels.
			String distanceText = numberFormat.format(cal_distance) + unit;
			Rect distanceTextBounds = new Rect();
			// Starting 2 above the base size makes the first pass use the base size itself; each
			// later pass shrinks by 2 until the text fits or the size reaches 2. e.g. base 51 with
			// text 360 pixels wide against a 332 limit tries 51, 49, 47 and so on.
			int textSize = refDistanceTextSize+2, distanceTextWidth, distanceTextHeight;
			do {
				textSize -= 2;
				calDistanceTextPaint.setTextSize(textSize);
				calDistanceTextPaint.getTextBounds(distanceText, 0, distanceText.length(), distanceTextBounds);
				distanceTextWidth = distanceTextBounds.width(); distanceTextHeight = distanceTextBounds.height();
			} while(distanceTextWidth > maxWidth && textSize > 2);
			/* draw round rect for text showing distance */
			int distanceLeft = sideOffset*3;
	        // The box hugs the text: distanceTextHeight plus four sideOffsets tall, ending three
	        // sideOffsets above the bottom pane.
	        int distanceTop = screenHeight-paneHeight-sideOffset*7-distanceTextHeight;
	        int distanceRight = screenWidth*3/5-sideOffset*3;
	        int distanceBottom = screenHeight-paneHeight-sideOffset*3;
	        refDistanceRect = new Rect(distanceLeft, distanceTop, distanceRight, distanceBottom);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, linePaint);
			/* draw text */
			canvas.drawText(distanceText, (screenWidth*3/10-distanceTextWidth/2), (screenHeight-paneHeight-sideOffset*5), calDistanceTextPaint);
			/* draw label text */
			String labelDistanceText = context.getString(R.string.distance_string);
			Rect labelDistanceTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelDistanceText, 0, labelDistanceText.length(), labelDistanceTextBounds);
			int labelDistanceTextWidth = labelDistanceTextBounds.width();
			int labelDistanceTextHeight = labelDistanceTextBounds.height();
			// Value and label are both centred on 3/10 of the width, the box's centre, since the
			// box spans 3 sideOffsets to 3/5 width minus 3 sideOffsets; the label baseline sits
			// one box height above the value baseline.
			canvas.drawText(labelDistanceText, (screenWidth*3/10-labelDistanceTextWidth/2), (screenHeight-paneHeight-sideOffset*5-refDistanceRect.height()), labelTextPaint);
			/* change number format rules */
			if(cal_length < 1) {
				numberFormat.setMaximumFractionDigits(3);
			} else if(cal_length >= 1000) {
				numberFormat.setMaximumFractionDigits(1);
			} else {
				numberFormat.setMaximumFractionDigits(2);
			}
			/* fix text size of text paints */
			maxWidth = screenWidth/2-sideOffset*8;
			String lengthText = numberFormat.format(cal_length) + unit;
			Rect lengthTextBounds = new Rect();
			textSize = refLengthTextSize+2; int lengthTextWidth, lengthTextHeight;
			do {
				textSize -= 2;
				calLengthTextPaint.setTextSize(textSize);
				calLengthTextPaint.getTextBounds(lengthText, 0, lengthText.length(), lengthTextBounds);
				lengthTextWidth = lengthTextBounds.width(); lengthTextHeight = lengthTextBounds.height();
			} while(lengthTextWidth > maxWidth && textSize > 2);
			/* draw round rect for length text display */
			int lengthLeft = screenWidth/2+sideOffset*2;
	        // Top boxes shift down by 1.25 times the activity's adOffset, the same shift used for
	        // the title, unit and angle texts, so they clear the ad view.
	        int lengthTop = paneHeight+sideOffset+(int)(((ONDistanceActivity) context).adOffset*1.25);
	        int lengthRight = screenWidth-sideOffset*2;
	        int lengthBottom = paneHeight+sideOffset*5+lengthTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25);
	        refLengthRect = new Rect(lengthLeft, lengthTop, lengthRight, lengthBottom);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, linePaint);
			/* draw text of actual reference length value */
			canvas.drawText(lengthText, (screenWidth*3/4-lengthTextWidth/2), (paneHeight+sideOffset*3+lengthTextHeight)+(int)(((ONDistanceActivity) context).adOffset*1.25), calLengthTextPaint);
			/* draw labeling text for length */
			String labelLengthText = context.getString(R.string.ref_length_string);
			Rect labelLengthTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelLengthText, 0, labelLengthText.length(), labelLengthTextBounds);
			int labelLengthTextWidth = labelLengthTextBounds.width();
			int labelLengthTextHeight = labelLengthTextBounds.height();
			canvas.drawText(labelLengthText, (screenWidth*3/4-labelLengthTextWidth/2), (paneHeight-sideOffset)+(int)(((ONDistanceActivity) context).adOffset*1.25), labelTextPaint);
			/* reset usual number format */
			numberFormat.setMaximumFractionDigits(2);
			/* draw text for horizontal view angle on screen */
			String HVAText = "HVA: " + numberFormat.format(tempHVA) + "\u00B0";
			Rect HVATextBounds = new Rect();
			VATextPaint.getTextBounds(HVAText, 0, HVAText.length(), HVATextBounds);
			int HVATextWidth = HVATextBounds.width();
			int HVATextHeight = HVATextBounds.height();
			// Angle lines stack below the title box using titleRect from the previous frame, since
			// titleRect is rebuilt later in onDraw; on the first frame it is empty and adds 0.
			canvas.drawText(HVAText, (sideOffset*2), titleRect.height()+sideOffset*5+HVATextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), VATextPaint);
			/* draw text for vertical view angle on screen */
			String VVAText = "VVA: " + numberFormat.format(tempVVA) + "\u00B0";
			Rect VVATextBounds = new Rect();
			VATextPaint.getTextBounds(VVAText, 0, VVAText.length(), VVATextBounds);
			int VVATextWidth = VVATextBounds.width();
			int VVATextHeight = VVATextBounds.height();
			canvas.drawText(VVAText, (sideOffset*2), titleRect.height()+sideOffset*7+HVATextHeight+VVATextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), VATextPaint);
			/* draw text for width/height ratio on screen */
			String WHText = "W/H: " + numberFormat.format(tempWHRatio);
			Rect WHTextBounds = new Rect();
			VATextPaint.getTextBounds(WHText, 0, WHText.length(), WHTextBounds);
			int WHTextWidth = WHTextBounds.width();
			int WHTextHeight = WHTextBounds.height();
			canvas.drawText(WHText, (sideOffset*2), titleRect.height()+sideOffset*9+HVATextHeight+VVATextHeight+WHTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), VATextPaint);
			/* draw dimension according to two selected points */
			drawDimension(canvas, calDimensionTextPaint, calibratePoint_1, calibratePoint_2, cal_length);
			/* draw calibration confirming button */
            calibrateOkRect = new Rect(screenWidth-sideOffset-btnWidth, refLengthRect.bottom+sideOffset*3, screenWidth-sideOffset, refLengthRect.bottom+sideOffset*3+btnHeight);
            // calibrateOkRect is rebuilt under the length box every frame, so the OK button
            // follows that box's height.
            canvas.drawBitmap(bit_calibrate_ok, null, calibrateOkRect, null);
		} else if(mode == 1) {	// manual measurement mode
			/* decide color and shape of two points by the selected object */ 
			if(manualPoint_1.equals(manualSelectedPoint) && manualClicked.equals("Point")) {
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/2, manualSelectedPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6, thinLinePaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/2, linePaint);
			} else {
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/2, pointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6, thinLinePaint);
			}
			/* decide color and shape of two points by the selected object */ 
			if(manualPoint_2.equals(manualSelectedPoint) && manualClicked.equals("Point")) {
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/2, manualSelectedPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6, thinLinePaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/2, linePaint);
			} else {
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/2, pointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6, centerPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6, thinLinePaint);
			}
			/* decide color of the line between the two points by the selected object */ 
			if(manualClicked.equals("Point")) {
				canvas.drawLine(manualPoint_1.x, manualPoint_1.y, manualPoint_2.x, manualPoint_2.y, linePaint);
			} else {
				canvas.drawLine(manualPoint_1.x, manualPoint_1.y, manualPoint_2.x, manualPoint_2.y, manualSelectedLinePaint);
			}
			/* write the manual measurement distance value in the center */
			/* change number format rules */
			if(manual_distance < 1) {
				numberFormat.setMaximumFractionDigits(3);
			} else if(manual_distance >= 1000) {
				numberFormat.setMaximumFractionDigits(1);
			} else {
				numberFormat.setMaximumFractionDigits(2);
			}
			/* fix text size of text paints */
			int maxWidth = screenWidth*3/5-sideOffset*10;
			String distanceText = numberFormat.format(manual_distance) + unit;
			Rect distanceTextBounds = new Rect();
			int textSize = refDistanceTextSize+2, distanceTextWidth, distanceTextHeight;
			do {
				textSize -= 2;
				manualDistanceTextPaint.setTextSize(textSize);
				manualDistanceTextPaint.getTextBounds(distanceText, 0, distanceText.length(), distanceTextBounds);
				distanceTextWidth = distanceTextBounds.width(); distanceTextHeight = distanceTextBounds.height();
			} while(distanceTextWidth > maxWidth && textSize > 2);
			/* draw round rect for text showing distance */
			int distanceLeft = sideOffset*3;
	        int distanceTop = screenHeight-paneHeight-sideOffset*7-distanceTextHeight;
	        int distanceRight = screenWidth*3/5-sideOffset*3;
	        int distanceBottom = screenHeight-paneHeight-sideOffset*3;
	        refDistanceRect = new Rect(distanceLeft, distanceTop, distanceRight, distanceBottom);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, linePaint);
			/* draw text */
			canvas.drawText(distanceText, (screenWidth*3/10-distanceTextWidth/2), (screenHeight-paneHeight-sideOffset*5), manualDistanceTextPaint);
			/* draw label text */
			String labelDistanceText = context.getString(R.string.distance_string);
			Rect labelDistanceTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelDistanceText, 0, labelDistanceText.length(), labelDistanceTextBounds);
			int labelDistanceTextWidth = labelDistanceTextBounds.width();
			int labelDistanceTextHeight = labelDistanceTextBounds.height();
			canvas.drawText(labelDistanceText, (screenWidth*3/10-labelDistanceTextWidth/2), (screenHeight-paneHeight-sideOffset*5-refDistanceRect.height()), labelTextPaint);
			/* change number format rules */
			if(manual_length < 1) {
				numberFormat.setMaximumFractionDigits(3);
			} else if(manual_length > 1000) {
				numberFormat.setMaximumFractionDigits(1);
			} else {
				numberFormat.setMaximumFractionDigits(2);
			}
			/* fix text size of text paints */
			maxWidth = screenWidth/2-sideOffset*8;
			String lengthText = numberFormat.format(manual_length) + unit;
			Rect lengthTextBounds = new Rect();
			textSize = refLengthTextSize+2; int lengthTextWidth, lengthTextHeight;
			do {
				textSize -= 2;
				manualLengthTextPaint.setTextSize(textSize);
				manualLengthTextPaint.getTextBounds(lengthText, 0, lengthText.length(), lengthTextBounds);
				lengthTextWidth = lengthTextBounds.width(); lengthTextHeight = lengthTextBounds.height();
			} while(lengthTextWidth > maxWidth && textSize > 2);
			/* draw round rect for length text display */
			int lengthLeft = screenWidth/2+sideOffset*2;
	        int lengthTop = paneHeight+sideOffset+(int)(((ONDistanceActivity) context).adOffset*1.25);
	        int lengthRight = screenWidth-sideOffset*2;
	        int lengthBottom = paneHeight+sideOffset*5+lengthTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25);
	        refLengthRect = new Rect(lengthLeft, lengthTop, lengthRight, lengthBottom);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, linePaint);
			/* draw text of actual reference length value */
			canvas.drawText(lengthText, (screenWidth*3/4-lengthTextWidth/2), (paneHeight+sideOffset*3+lengthTextHeight)+(int)(((ONDistanceActivity) context).adOffset*1.25), manualLengthTextPaint);
			/* draw labeling text for length */
			String labelLengthText = context.getString(R.string.ref_length_string);
			Rect labelLengthTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelLengthText, 0, labelLengthText.length(), labelLengthTextBounds);
			int labelLengthTextWidth = labelLengthTextBounds.width();
			int labelLengthTextHeight = labelLengthTextBounds.height();
			canvas.drawText(labelLengthText, (screenWidth*3/4-labelLengthTextWidth/2), (paneHeight-sideOffset)+(int)(((ONDistanceActivity) context).adOffset*1.25), labelTextPaint);
			/* reset usual number format */
			numberFormat.setMaximumFractionDigits(2);
			/* draw text for horizontal view angle on screen */
			String HVAText = "HVA: " + numberFormat.format(((ONDistanceActivity)context).HVA) + "\u00B0";
			// Manual mode shows the committed HVA and VVA held by the activity, not the temporary
			// calibration angles.
			Rect HVATextBounds = new Rect();
			VATextPaint.getTextBounds(HVAText, 0, HVAText.length(), HVATextBounds);
			int HVATextWidth = HVATextBounds.width();
			int HVATextHeight = HVATextBounds.height();
			canvas.drawText(HVAText, (sideOffset*2), titleRect.height()+sideOffset*5+HVATextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), VATextPaint);
			/* draw text for vertical view angle on screen */
			String VVAText = "VVA: " + numberFormat.format(((ONDistanceActivity)context).VVA) + "\u00B0";
			Rect VVATextBounds = new Rect();
			VATextPaint.getTextBounds(VVAText, 0, VVAText.length(), VVATextBounds);
			int VVATextWidth = VVATextBounds.width();
			int VVATextHeight = VVATextBounds.height();
			canvas.drawText(VVAText, (sideOffset*2), titleRect.height()+sideOffset*7+HVATextHeight+VVATextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), VATextPaint);
			/* draw text for verticality angle on screen */
			if(((ONDistanceActivity) context).cameraOn) {
				// Verticality is 90 minus the absolute inclination: upright gives 90, facing 40
				// degrees down gives 50 and draws yellow, and below 30 draws red. The paint is set
				// back to green after each coloured draw because it persists across frames.
				double verticality = 90-Math.abs(real_inclination);
				numberFormat.setMaximumFractionDigits(1); numberFormat.setMinimumFractionDigits(1);
				String verticalityText = context.getString(R.string.verticality_string) + numberFormat.format(verticality) + "\u00B0";
				String sampleText = context.getString(R.string.verticality_sample_text);
				Rect verticalityBounds = new Rect();
				// Height is measured from a fixed sample string, so the line spacing does not
				// change with the digits shown.
				verticalityTextPaint.getTextBounds(sampleText, 0, sampleText.length(), verticalityBounds);
				int verticalityTextWidth = verticalityBounds.width();
				int verticalityTextHeight = verticalityBounds.height();
				if(verticality < 30) {
					verticalityTextPaint.setColor(0xffff2929);
					canvas.drawText(verticalityText, (sideOffset*2), titleRect.height()+sideOffset*9+HVATextHeight+VVATextHeight+verticalityTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), verticalityTextPaint);
					verticalityTextPaint.setColor(Color.GREEN);
				} else if(verticality < 75) {
					verticalityTextPaint.setColor(Color.YELLOW);
					canvas.drawText(verticalityText, (sideOffset*2), titleRect.height()+sideOffset*9+HVATextHeight+VVATextHeight+verticalityTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), verticalityTextPaint);
					verticalityTextPaint.setColor(Color.GREEN);
				} else {
					canvas.drawText(verticalityText, (sideOffset*2), titleRect.height()+sideOffset*9+HVATextHeight+VVATextHeight+verticalityTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), verticalityTextPaint);
				}
				// Restores the two-digit maximum and zero minimum that the one-decimal verticality
				// format changed.
				numberFormat.setMaximumFractionDigits(2); numberFormat.setMinimumFractionDigits(0);		
			}
			/* draw dimension according to two selected points */
			drawDimension(canvas, dimensionTextPaint, manualPoint_1, manualPoint_2, manual_length);
		} else if(mode == 2) {	// automatic measurement mode
			// Aim graphics are drawn in a frame rotated about the screen centre by
			// aimAngleRotation; the restore below returns to the upright frame before any text is
			// drawn.
			canvas.save();
			canvas.rotate(aimAngleRotation, screenWidth/2, screenHeight/2);
			/* draw aim arrow */
			canvas.drawBitmap(bit_aim, null, aimRect, smoothPaint);
			/* draw aim arrow pointing lines*/
			canvas.drawLine(screenWidth/2, screenHeight/2-screenWidth*4/16, screenWidth/2, screenHeight/2+screenWidth*4/16, aimLinePaint);
			canvas.drawLine(screenWidth*4/16, screenHeight/2, screenWidth*12/16, screenHeight/2, aimLinePaint);
			/* draw thick half arc around the center */
			aimLinePaint.setStrokeWidth(screenWidth/20);
			// aimLinePaint is widened and made translucent for the arc only, then restored, since
			// the crosshair lines and later frames use it at normal width.
			aimLinePaint.setColor(0x77ff0000);
			float arcLeft = screenWidth/2-screenWidth*3/16;
			float arcTop = screenHeight/2-screenWidth*3/16;
			float arcRight = screenWidth/2+screenWidth*3/16;
			float arcBottom = screenHeight/2+screenWidth*3/16;
			RectF arcRect = new RectF(arcLeft, arcTop, arcRight, arcBottom);
			// Angles run clockwise from 3 o'clock, so 0 to 180 covers the lower half of the circle
			// in the rotated frame.
			canvas.drawArc(arcRect, 0, 180, false, aimLinePaint);
			aimLinePaint.setStrokeWidth(lineWidthValue);
			aimLinePaint.setColor(Color.RED);
			/* draw center circle */
			linePaint.setStyle(Paint.Style.FILL);
			// linePaint is switched to fill for the centre dot and back to stroke, as its other
			// uses draw outlines.
			canvas.drawCircle(screenWidth/2, screenHeight/2, 4, linePaint);
			linePaint.setStyle(Paint.Style.STROKE);
			/* outer dark bounding area */
			unitFillPaint.setStyle(Paint.Style.STROKE);
			// A stroke straddles its circle, so width screenHeight/2 at radius screenHeight covers
			// radii from 0.75 to 1.25 screen heights around the centre; the paint then returns to
			// fill at line width.
			unitFillPaint.setStrokeWidth(screenHeight/2);
			canvas.drawCircle(screenWidth/2, screenHeight/2, screenHeight, unitFillPaint);
			unitFillPaint.setStyle(Paint.Style.FILL);
			unitFillPaint.setStrokeWidth(lineWidthValue);
			canvas.restore();
			
			/* adjust the number format */
			if(auto_distance < 1) {
				// A fixed minimum of decimals keeps the text width steady as the value changes; at
				// 100 or more, including 1000000000, it prints a whole number. e.g. 12.345 gives
				// 12.3.
				numberFormat.setMaximumFractionDigits(2); numberFormat.setMinimumFractionDigits(2);	// 2 decimals
			} else if(auto_distance < 10) {
				numberFormat.setMaximumFractionDigits(2); numberFormat.setMinimumFractionDigits(2);	// decimal point causes position change hence should maintain 2 decimals
			} else if(auto_distance < 100) {
				numberFormat.setMaximumFractionDigits(1); numberFormat.setMinimumFractionDigits(1);	// 1 decimal
			} else if(auto_distance >= 100) {
				numberFormat.setMaximumFractionDigits(0); numberFormat.setMinimumFractionDigits(0);	// always integer
			}
			
			/* fix text size of text paints */
			int maxWidth = screenWidth*3/5-sideOffset*10;
			String distanceText = numberFormat.format(auto_distance) + unit;
			Rect distanceTextBounds = new Rect();
			int textSize = refDistanceTextSize+2, distanceTextWidth, distanceTextHeight;
			do {
				textSize -= 2;
				manualDistanceTextPaint.setTextSize(textSize);
				manualDistanceTextPaint.getTextBounds(distanceText, 0, distanceText.length(), distanceTextBounds);
				distanceTextWidth = distanceTextBounds.width(); distanceTextHeight = distanceTextBounds.height();
			} while(distanceTextWidth > maxWidth && textSize > 2);
			
			/* below distance */
			String labelDistanceText = context.getString(R.string.est_distance_string);
			Rect labelDistanceTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelDistanceText, 0, labelDistanceText.length(), labelDistanceTextBounds);
			int labelDistanceTextWidth = labelDistanceTextBounds.width();
			int labelDistanceTextHeight = labelDistanceTextBounds.height();
			
			// Both distance boxes use a corner radius of a quarter button height instead of a
			// quarter of their own height.
			int fillet = btnHeight/4;
			/* draw distance rect */
			int autoLeft = screenWidth/2-screenWidth*3/10+sideOffset*3;
	        // The first box covers only the label band, and the second, stacked box spans label
	        // and value. The fill is translucent, so the overlapping label band is painted twice
	        // and shows darker.
	        int autoTop = screenHeight-paneHeight-sideOffset*11-distanceTextHeight-labelDistanceTextHeight;
	        int autoRight = screenWidth/2+screenWidth*3/10-sideOffset*3;
	        int autoBottom = screenHeight-paneHeight-sideOffset*7-distanceTextHeight;
	        refDistanceRect = new Rect(autoLeft, autoTop, autoRight, autoBottom);
			canvas.drawRoundRect(new RectF(refDistanceRect), fillet, fillet, unitFillPaint);
			/* stack distance rect */
			int stackedLeft = screenWidth/2-screenWidth*3/10+sideOffset*3;
	        int stackedTop = screenHeight-paneHeight-sideOffset*11-distanceTextHeight-labelDistanceTextHeight;
	        int stackedRight = screenWidth/2+screenWidth*3/10-sideOffset*3;
	        int stackedBottom = screenHeight-paneHeight-sideOffset*3;
	        // refDistanceRect ends up as the full stacked box; getPressKey does not test it in
	        // this mode.
	        refDistanceRect = new Rect(stackedLeft, stackedTop, stackedRight, stackedBottom);
			canvas.drawRoundRect(new RectF(refDistanceRect), fillet, fillet, unitFillPaint);
			/* draw distance text */
			canvas.drawText(distanceText, (screenWidth/2-distanceTextWidth/2), (screenHeight-paneHeight-sideOffset*5), manualDistanceTextPaint);
			/* draw label text */
			canvas.drawText(labelDistanceText, (screenWidth/2-labelDistanceTextWidth/2), (screenHeight-paneHeight-refDistanceRect.height()-sideOffset*3+sideOffset*2+labelDistanceTextHeight), labelTextPaint);
			/* draw ground icon rect */
			canvas.drawBitmap(bit_ground, null, groundRect, null);
			/* draw lens icon icon rect */
			int lensTop = (int) (lensPoint_y-btnHeight/2);
	        // lensRect is rebuilt around lensPoint_y each frame, so the touch area follows the
	        // icon while it is dragged.
	        int lensRight = btnWidth;
	        int lensBottom = (int) (lensPoint_y+btnHeight/2);
			lensRect = new Rect(0, lensTop, lensRight, lensBottom);
			canvas.drawBitmap(bit_lens, null, lensRect, null);
			/* draw arrow that changes length when lensHeight changes */
			Path arrowPath = new Path();
			// A vertical arrow with heads at both ends, from just under the lens icon down to two
			// buttons above the bottom edge, so its length tracks the lens height; the path is
			// filled white first.
			arrowPath.moveTo(btnWidth/2, lensPoint_y+btnHeight*3/10);
			arrowPath.lineTo(btnWidth*11/16, lensPoint_y+btnHeight*3/10+btnHeight*2/5);
			arrowPath.lineTo(btnWidth*9/16, lensPoint_y+btnHeight*3/10+btnHeight*2/5);
			arrowPath.lineTo(btnWidth*9/16, screenHeight-btnHeight*2-btnHeight*2/5);
			arrowPath.lineTo(btnWidth*11/16, screenHeight-btnHeight*2-btnHeight*2/5);
			arrowPath.lineTo(btnWidth/2, screenHeight-btnHeight*2);
			arrowPath.lineTo(btnWidth*5/16, screenHeight-btnHeight*2-btnHeight*2/5);
			arrowPath.lineTo(btnWidth*7/16, screenHeight-btnHeight*2-btnHeight*2/5);
			arrowPath.lineTo(btnWidth*7/16, lensPoint_y+btnHeight*3/10+btnHeight*2/5);
			arrowPath.lineTo(btnWidth*5/16, lensPoint_y+btnHeight*3/10+btnHeight*2/5);
			canvas.drawPath(arrowPath, whiteFillPaint);
			// The closing segment is added only after the fill, which closes the shape by itself,
			// so the black outline stroke also traces the last edge.
			arrowPath.lineTo(btnWidth/2, lensPoint_y+btnHeight*3/10);
			canvas.drawPath(arrowPath, blackLinePaint);
			/* draw lens height description text */
			if(lensHeight < 1) {
				// Lens height digits: below 1 three, 100 or more none, 10 or more one, otherwise
				// two; the 100 test comes before the 10 test, so 150 prints as 150.
				numberFormat.setMaximumFractionDigits(3);
			} else if(lensHeight >= 100) {
				numberFormat.setMaximumFractionDigits(0);
			} else if(lensHeight >= 10) {
				numberFormat.setMaximumFractionDigits(1);
			} else {
				numberFormat.setMaximumFractionDigits(2);
			}
			/* fix text size of text paints */
			maxWidth = btnWidth-sideOffset*4;
			String lensHeightText = numberFormat.format(lensHeight) + unit;
			Rect lensHeightTextBounds = new Rect();
			textSize = lensHeightTextSize+2;
			int lensHeightTextWidth, lensHeightTextHeight;
			do {
				textSize -= 2;
				lensHeightTextPaint.setTextSize(textSize);
				lensHeightTextPaint.getTextBounds(lensHeightText, 0, lensHeightText.length(), lensHeightTextBounds);
				lensHeightTextWidth = lensHeightTextBounds.width(); lensHeightTextHeight = lensHeightTextBounds.height();
			} while(lensHeightTextWidth > maxWidth && textSize > 2);
			/* draw round rect */
			int lensHeightRectTop = (int) (lensPoint_y-btnHeight/2-sideOffset*3-lensHeightTextHeight);
	        // lensHeightRect sits directly above the lens icon and moves with it; tapping it opens
	        // the lens height editor.
	        int lensHeightRectRight = btnWidth-sideOffset;
			int lensHeightRectBottom = (int) (lensPoint_y-btnHeight/2);
			lensHeightRect = new Rect(sideOffset, lensHeightRectTop, lensHeightRectRight, lensHeightRectBottom);
			canvas.drawRoundRect(new RectF(lensHeightRect), lensHeightRect.height()/4, lensHeightRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(lensHeightRect), lensHeightRect.height()/4, lensHeightRect.height()/4, linePaint);
			/* draw the lengthText */
			canvas.drawText(lensHeightText, (btnWidth/2-lensHeightTextWidth/2), (int) (lensPoint_y-btnHeight/2-1.5f*sideOffset), lensHeightTextPaint);
			/* reset usual number format */
			numberFormat.setMaximumFractionDigits(2);
			/* write "Camera Lens Height" words */
			dimensionTextPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
			// dimensionTextPaint is made bold and slanted only for this label and set back to
			// normal upright text right after, because manual mode draws its dimension text with
			// the same paint.
			dimensionTextPaint.setTextSkewX(-0.25f);
			String lensLabelText = context.getString(R.string.lens_height_string);
			Rect lensLabelTextBounds = new Rect();
			dimensionTextPaint.getTextBounds(lensLabelText, 0, lensLabelText.length(), lensLabelTextBounds);
			int lensLabelTextWidth = lensLabelTextBounds.width();
			int lensLabelTextHeight = lensLabelTextBounds.height();
			
			// The label is drawn only if its width fits between the arrow heads minus two
			// sideOffsets, so a short arrow from a low lens shows no label.
			if(lensLabelTextWidth < (screenHeight-btnHeight*2-(lensPoint_y+btnHeight*3/10)-btnHeight*2*2/5-sideOffset*2)) {
				canvas.save();
				// Rotating by -90 about the arrow's midpoint writes the label reading bottom to
				// top alongside the shaft.
				canvas.rotate(-90, btnWidth/2, (screenHeight-btnHeight*2+(lensPoint_y+btnHeight*3/10))/2.0f);
				canvas.drawText(lensLabelText, (btnWidth/2-lensLabelTextWidth/2), (screenHeight-btnHeight*2+(lensPoint_y+btnHeight*3/10))/2.0f-btnHeight/16-sideOffset*2, dimensionTextPaint);
				canvas.restore();
			}
			
			dimensionTextPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
			dimensionTextPaint.setTextSkewX(0);
			
			// If the ad view's scaled height reaches below the height button's top, both lock
			// buttons move to start just under it. The change stays in the fields, so later frames
			// keep it; e.g. adHeight 200 gives a top of 250.
			if(lockHeightRect.top < ((ONDistanceActivity) context).adHeight*1.25) {
				lockHeightRect.top = (int) (((ONDistanceActivity) context).adHeight*1.25);
				lockHeightRect.bottom = lockHeightRect.top + btnHeight;
				lockDistanceRect.top = lockHeightRect.bottom;
				lockDistanceRect.bottom = lockDistanceRect.top + btnHeight;
			}
			
			// While unlocked the lock picture shows, and while locked the unlock picture, matching
			// what a tap does.
			if(distanceLock == false) {
				/* draw distance lock icon rect */
				canvas.drawBitmap(bit_lock_distance, null, lockDistanceRect, null);
			} else {
				/* draw distance unlock icon rect */
				canvas.drawBitmap(bit_unlock_distance, null, lockDistanceRect, null);
			}
			
			// The height button is drawn only while distance is locked; onTouchEvent likewise
			// ignores it otherwise.
			if(distanceLock == true) {
				if(heightLock == false) {
					/* draw height lock icon rect */
					canvas.drawBitmap(bit_lock_height, null, lockHeightRect, null);
				} else {
					/* draw height unlock icon rect */
					canvas.drawBitmap(bit_unlock_height, null, lockHeightRect, null);
				}
			}
			
			/* if distance locked, shows the estimated height from ground */
			if(distanceLock) {
				/* adjust the number format */
				if(auto_height < 1) {
					// Same magnitude rules as for distance; a negative height is below 1 and gets
					// two decimals.
					numberFormat.setMaximumFractionDigits(2); numberFormat.setMinimumFractionDigits(2);	// 2 decimals
				} else if(auto_height < 10) {
					numberFormat.setMaximumFractionDigits(2); numberFormat.setMinimumFractionDigits(2);	// decimal point causes position change hence should maintain 2 decimals
				} else if(auto_height < 100) {
					numberFormat.setMaximumFractionDigits(1); numberFormat.setMinimumFractionDigits(1);	// 1 decimal
				} else if(auto_height >= 100) {
					numberFormat.setMaximumFractionDigits(0); numberFormat.setMinimumFractionDigits(0);	// always integer
				}
			
				/* fix text size of text paints */
				maxWidth = screenWidth*3/5-sideOffset*10;
				String heightText = numberFormat.format(auto_height) + unit;
				Rect heightTextBounds = new Rect();
				textSize = refDistanceTextSize+2; int heightTextWidth, heightTextHeight;
				do {
					textSize -= 2;
					autoHeightTextPaint.setTextSize(textSize);
					autoHeightTextPaint.getTextBounds(heightText, 0, heightText.length(), heightTextBounds);
					heightTextWidth = heightTextBounds.width(); heightTextHeight = heightTextBounds.height();
				} while(heightTextWidth > maxWidth && textSize > 2);
				
				/* above heigh */
				String labelHeightText = context.getString(R.string.est_height_string);
				Rect labelHeightTextBounds = new Rect();
				labelTextPaint.getTextBounds(labelHeightText, 0, labelHeightText.length(), labelHeightTextBounds);
				int labelHeightTextWidth = labelHeightTextBounds.width();
				int labelHeightTextHeight = labelHeightTextBounds.height();
				/* draw height rect */
				int topSpacing = (int) Math.max(btnHeight, ((ONDistanceActivity) context).adHeight*1.25);
				// Height boxes start below the larger of one button and 1.25 times the ad height,
				// so they clear whichever reaches lower.
				fillet = btnHeight/4;
				int heightRectLeft = screenWidth/2-screenWidth*3/10+sideOffset*3;
				int heightRectRight = screenWidth/2+screenWidth*3/10-sideOffset*3;
				int heightRectBottom = topSpacing+sideOffset*4+heightTextHeight;
				refHeightRect = new Rect(heightRectLeft, topSpacing, heightRectRight, heightRectBottom);
				canvas.drawRoundRect(new RectF(refHeightRect), fillet, fillet, unitFillPaint);
				/* stack height rect */
				int heightRect1Left = screenWidth/2-screenWidth*3/10+sideOffset*3;
				int heightRect1Right = screenWidth/2+screenWidth*3/10-sideOffset*3;
				// As with distance, this second box spans label and value and overlaps the first.
				int heightRect1Bottom = topSpacing+sideOffset*8+labelHeightTextHeight+heightTextHeight;
				refHeightRect = new Rect(heightRect1Left, topSpacing, heightRect1Right, heightRect1Bottom);
				canvas.drawRoundRect(new RectF(refHeightRect), fillet, fillet, unitFillPaint);
				/* draw height text */
				canvas.drawText(heightText, (screenWidth/2-heightTextWidth/2), topSpacing+sideOffset*6+labelHeightTextHeight+heightTextHeight, autoHeightTextPaint);
				/* draw label text */
				canvas.drawText(labelHeightText, (screenWidth/2-labelHeightTextWidth/2), topSpacing+sideOffset*2+labelHeightTextHeight, labelTextPaint);
				/* reset usual number format */
				numberFormat.setMaximumFractionDigits(2);
			}
			
			// The instruction banner appears only before distance is locked and when the
			// preference allows it.
			if(distanceLock == false && showInstruction) {
				/* Instruction box */
				String instruction1_Text = context.getString(R.string.auto_instruction_1);
				int topSpacing = (int) Math.max(btnHeight, ((ONDistanceActivity) context).adHeight*1.25);
				Rect instruction1_TextBounds = new Rect();
				instructionTextPaint.getTextBounds(instruction1_Text, 0, instruction1_Text.length(), instruction1_TextBounds);
				int instruction1_TextWidth = instruction1_TextBounds.width();
				int instruction1_TextHeight = instruction1_TextBounds.height();
				String instruction2_Text = context.getString(R.string.auto_instruction_2);
				Rect instruction2_TextBounds = new Rect();
				instructionTextPaint.getTextBounds(instruction2_Text, 0, instruction2_Text.length(), instruction2_TextBounds);
				int instruction2_TextWidth = instruction2_TextBounds.width();
				int instruction2_TextHeight = instruction2_TextBounds.height();
				Rect instructionRect = new Rect();
				instructionRect.left = 0;
				instructionRect.right = screenWidth;
				instructionRect.top = topSpacing;
				// Banner height is both text heights plus four sideOffsets, across the full width.
				instructionRect.bottom = topSpacing+sideOffset*4+instruction1_TextHeight+instruction2_TextHeight;
				
				// ascent is negative, so descent minus ascent is the full line height, used to
				// place the second line under the first.
				int textHeight = (int) (instructionTextPaint.descent() - instructionTextPaint.ascent());
				// Subtracting half of descent plus ascent shifts the baseline so the first line is
				// vertically centred on a point half its height below the top padding.
				int instruction1_y = instructionRect.top+sideOffset*2+instruction1_TextHeight/2 - (int)(instructionTextPaint.descent() + instructionTextPaint.ascent()) / 2;
				int instruction2_y = instruction1_y + textHeight;
				
				canvas.drawRect(instructionRect, instructionFillPaint);
				canvas.drawText(instruction1_Text, (screenWidth/2-instruction1_TextWidth/2), instruction1_y, instructionTextPaint);
				canvas.drawText(instruction2_Text, (screenWidth/2-instruction2_TextWidth/2), instruction2_y, instructionTextPaint);
			}
			/* draw menu button */
			canvas.drawBitmap(bit_menu, null, menuRect, smoothPaint);
		}
		/* if camera is on, draw the camera buttons */
		if(((ONDistanceActivity) context).cameraOn) {
			/* do not show capture in auto mode */
			if(mode != 2) {
				/* draw capture button */
				canvas.drawBitmap(bit_capture, null, captureRect, null);
			}
			/* draw flash button */
			if(((ONDistanceActivity) context).cameraFlashOn == false) {
				// The flash icon reflects the activity's cameraFlashOn state; the capture button
				// above is left out in auto mode, and getPressKey ignores its area there.
				canvas.drawBitmap(bit_flash, null, flashRect, null);
			} else {
				canvas.drawBitmap(bit_flash_selected, null, flashRect, null);
			}
			canvas.drawBitmap(bit_focus, null, focusRect, null);
		} else if(bit_screen != null && showPointZoom == true) {	// draw scroll point circular screen
			if(mode == 0) {	// calibration mode
				// The source square reaches ratio × btnWidth / 5 to each side of the selected
				// point in bit_original pixels; e.g. ratio 3.125 and btnWidth 144 give 90 pixels
				// each side, a 180-pixel square.
				int srcLeft = (int) (bitOriginalScreenRatio*calibrateSelectedPoint.x)-(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				int srcTop = (int) (bitOriginalScreenRatio*calibrateSelectedPoint.y)-(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				int srcRight = (int) (bitOriginalScreenRatio*calibrateSelectedPoint.x)+(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				int srcBottom = (int) (bitOriginalScreenRatio*calibrateSelectedPoint.y)+(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);
			}
			if(mode == 1) {	// manual measurement mode
				int srcLeft = (int) (bitOriginalScreenRatio*manualSelectedPoint.x)-(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				int srcTop = (int) (bitOriginalScreenRatio*manualSelectedPoint.y)-(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				int srcRight = (int) (bitOriginalScreenRatio*manualSelectedPoint.x)+(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				int srcBottom = (int) (bitOriginalScreenRatio*manualSelectedPoint.y)+(int)(bitOriginalScreenRatio*btnWidth/5.0f);
				srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);
			}
			/* create a bitmap for drawing circular screen zoom for scroll */
			Bitmap bit_zoom = Bitmap.createBitmap(scrollRect.width(), scrollRect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas_zoom = new Canvas(bit_zoom);
			int zoomWidth = scrollRect.width();
			// scrollRect is square, 5/3 button minus sideOffset on each side, so taking the width
			// for both sides is exact.
			int zoomHeight = scrollRect.width();
			final Rect rect = new Rect(0, 0, zoomWidth, zoomHeight);
			final Paint paint_zoom = new Paint();
			paint_zoom.setAntiAlias(true);
			paint_zoom.setColor(0xff424242);
			// Clearing to fully transparent leaves only the masked circle visible.
			canvas_zoom.drawARGB(0, 0, 0, 0);
			// A radius of 96% of half the width leaves a margin inside the bound ring drawn next.
			canvas_zoom.drawCircle(scrollRect.width()/2, scrollRect.height()/2, (int)(0.96*scrollRect.width()/2.0), paint_zoom);	// circle
			paint_zoom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// Magnifies srcRect onto the whole zoom bitmap; e.g. a 180-pixel source onto a
			// 230-pixel square.
			canvas_zoom.drawBitmap(bit_original, srcRect, rect, paint_zoom);	// source screen capture bitmap
			/* draw circular zoom */
			canvas.drawBitmap(bit_zoom, null, scrollRect, null);
			// scroll bound
			canvas.drawBitmap(bit_scroll_bound, null, scrollRect, smoothPaint);
			// scroll locating crosslines
			canvas.drawLine(scrollRect.centerX()-scrollRect.width()/3, scrollRect.centerY(), scrollRect.centerX()+scrollRect.width()/3, scrollRect.centerY(), thinLinePaint);
			canvas.drawLine(scrollRect.centerX(), scrollRect.centerY()-scrollRect.height()/3, scrollRect.centerX(), scrollRect.centerY()+scrollRect.height()/3, thinLinePaint);
		}
		/* draw title, unit rect */
		if(mode == 0 || mode == 1) {
			if(showTitle == true) {
				/* draw title text */
				int maxWidth = screenWidth-sideOffset*8-unitRect.width();
				String titleText = "" + title;
				Rect titleTextBounds = new Rect();
				int textSize = titleTextSize+2, titleTextWidth, titleTextHeight;
				do {
					textSize -= 2;
					titleTextPaint.setTextSize(textSize);
					titleTextPaint.getTextBounds(titleText, 0, titleText.length(), titleTextBounds);
					titleTextWidth = titleTextBounds.width(); titleTextHeight = titleTextBounds.height();
				} while(titleTextWidth > maxWidth && textSize > 2);
				/* draw round rect for title display */
        		int titleLeft = sideOffset*2;
        		int titleTop = sideOffset*2+(int)(((ONDistanceActivity) context).adOffset*1.25);
        		int titleRight = sideOffset*6+titleTextWidth;
        		int titleBottom = sideOffset*6+titleTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25);
        		titleRect = new Rect(titleLeft, titleTop, titleRight, titleBottom);
				canvas.drawRoundRect(new RectF(titleRect), titleRect.height()/4, titleRect.height()/4, unitFillPaint);
				canvas.drawRoundRect(new RectF(titleRect), titleRect.height()/4, titleRect.height()/4, linePaint);
				canvas.drawText(titleText, sideOffset*4, sideOffset*4+titleTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), titleTextPaint);
			}
			/* draw unit text */
			String unitText = context.getString(R.string.unit_string) + unit;
			Rect unitTextBounds = new Rect();
			unitTextPaint.getTextBounds(unitText, 0, unitText.length(), unitTextBounds);
			int unitTextWidth = unitTextBounds.width();
			int unitTextHeight = unitTextBounds.height();
			/* draw round rect for unit display */
	        int unitLeft = screenWidth-sideOffset*6-unitTextWidth;
	        int unitTop = sideOffset*2+(int)(((ONDistanceActivity) context).adOffset*1.25);
	        int unitRight = screenWidth-sideOffset*2;
	        int unitBottom = sideOffset*6+unitTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25);
	        unitRect = new Rect(unitLeft, unitTop, unitRight, unitBottom);
			canvas.drawRoundRect(new RectF(unitRect), unitRect.height()/4, unitRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(unitRect), unitRect.height()/4, unitRect.height()/4, linePaint);
			canvas.drawText(unitText, screenWidth-sideOffset*4-unitTextWidth, sideOffset*4+unitTextHeight+(int)(((ONDistanceActivity) context).adOffset*1.25), unitTextPaint);
		}
		/* draw an opaque background behind ad view */
		if(((ONDistanceActivity)context).adAppear) {
			// While the ad shows, its backdrop is decoded and scaled on every frame to full width
			// and 1.3 times adOffset, drawn last so it covers the top of everything else.
			Bitmap bit_ad_bg = BitmapFactory.decodeResource(res, R.drawable.ad_black_bg);
	        bit_ad_bg = Bitmap.createScaledBitmap(bit_ad_bg, screenWidth, (int)(((ONDistanceActivity) context).adOffset*1.3), true);
	        Rect adBackgroundRect = new Rect(0, 0, screenWidth, (int)(((ONDistanceActivity) context).adOffset*1.3));
	        canvas.drawBitmap(bit_ad_bg, null, adBackgroundRect, null);
		}
		super.onDraw(canvas);
	}
	
	/* function that handles on touching events */
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event, so the view keeps receiving the move and up events of a
		// gesture. Touch down picks an action through getPressKey, moves apply the active drag
		// flags, and touch up clears them.
		super.onTouchEvent(event);
		
		// Only single-pointer action codes match below; a second finger's down and up events carry
		// pointer-index bits and fall through to the final redraw.
		int action = event.getAction();
		int actionMasked = action & MotionEvent.ACTION_MASK;
		int x = (int) event.getX();
		int y = (int) event.getY();
		if(action == MotionEvent.ACTION_DOWN) {	// pressed
			// getPressKey may also change which point is selected, before the key is acted on
			// here.
			String keyString = getPressKey(x, y);
			// Keys are compared as literal strings, so each must match getPressKey's return values
			// exactly.
			if(keyString.equals("Camera Capture")) {
				((ONDistanceActivity) context).startCameraCapture();
			} else if(keyString.equals("Camera Flash")) {
				((ONDistanceActivity) context).startCameraFlash();
			} else if(keyString.equals("Camera Focus")) {
				((ONDistanceActivity) context).startCameraFocus();
			} else if(keyString.equals("Change Unit")) {
				((ONDistanceActivity) context).triggerUnitSelection();
			} else if(keyString.equals("Change Title")) {
				// The edited title comes back through the activity's result handling under
				// TITLE_ACTIVITY_CODE, not here.
				Intent titleIntent = new Intent(context, TitleActivity.class);
				titleIntent.putExtra(ONDistanceActivity.TITLE_NAME, title);
				((ONDistanceActivity) context).startActivityForResult(titleIntent, ONDistanceActivity.TITLE_ACTIVITY_CODE);
			} else if(keyString.equals("Scroll Box")) {
				pointerScrolling = true;
				tempx = x; tempy = y;
			} else if(keyString.equals("Open Menu")) {
				((ONDistanceActivity) context).startMenu();
			} else if(keyString.equals("Calibrate Point Clicked")) {
				// Only the drag start is recorded; getPressKey has already pointed the selected
				// point at the one touched.
				pointerMoving = true;
				tempx = x; tempy = y;
				calibrateClicked = "Point";
			} else if(keyString.equals("Calibrate Line Clicked")) {
				lineMoving = true;
				tempx = x; tempy = y;
				calibrateClicked = "Line";
			} else if(keyString.equals("Change Calibrate Distance")) {
				// Each editor receives the current value in the current unit and returns to the
				// activity under its own request code.
				Intent distanceIntent = new Intent(context, RefDistanceActivity.class);
				distanceIntent.putExtra(ONDistanceActivity.REFDISTANCE_VALUE, cal_distance);
				((ONDistanceActivity) context).startActivityForResult(distanceIntent, ONDistanceActivity.CAL_DISTANCE_ACTIVITY_CODE);
			} else if(keyString.equals("Change Calibrate Length")) {
				Intent lengthIntent = new Intent(context, RefLengthActivity.class);
				lengthIntent.putExtra(ONDistanceActivity.REFLENGTH_VALUE, cal_length);
				((ONDistanceActivity) context).startActivityForResult(lengthIntent, ONDistanceActivity.CAL_LENGTH_ACTIVITY_CODE);
			} else if(keyString.equals("Manual Point Clicked")) {
				pointerMoving = true;
				tempx = x; tempy = y;
				manualClicked = "Point";
			} else if(keyString.equals("Manual Line Clicked")) {
				lineMoving = true;
				tempx = x; tempy = y;
				manualClicked = "Line";
			} else if(keyString.equals("Change Manual Distance")) {
				Intent distanceIntent = new Intent(context, RefDistanceActivity.class);
				distanceIntent.putExtra(ONDistanceActivity.REFDISTANCE_VALUE, manual_distance);
				((ONDistanceActivity) context).startActivityForResult(distanceIntent, ONDistanceActivity.MANUAL_DISTANCE_ACTIVITY_CODE);
			} else if(keyString.equals("Change Manual Length")) {
				Intent lengthIntent = new Intent(context, RefLengthActivity.class);
				lengthIntent.putExtra(ONDistanceActivity.REFLENGTH_VALUE, manual_length);
				((ONDistanceActivity) context).startActivityForResult(lengthIntent, ONDistanceActivity.MANUAL_LENGTH_ACTIVITY_CODE);
			} else if(keyString.equals("Lens Height Moving")) {
				lensMoving = true;
				// tempy starts at the icon centre rather than the finger, so the first move jumps
				// the centre to the finger: centre 500, finger down at 520 and moved to 530 gives
				// lensPoint_y 530.
				tempy = (int) lensPoint_y;
			} else if(keyString.equals("Change Lens Height")) {
				Intent heightIntent = new Intent(context, LensHeightActivity.class);
				heightIntent.putExtra(ONDistanceActivity.LENSHEIGHT_VALUE, lensHeight);
				((ONDistanceActivity) context).startActivityForResult(heightIntent, ONDistanceActivity.LENS_HEIGHT_ACTIVITY_CODE);
			} else if(keyString.equals("Lock Unlock Distance")) {
				// Unlocking distance also drops the height lock, so height stays locked only under
				// a distance lock.
				if(distanceLock == false) {
					distanceLock = true;
				} else {
					distanceLock = false;
					if(heightLock == true) {
						heightLock = false;
					}
				}
			} else if(keyString.equals("Lock Unlock Height")) {
				// Ignored unless distance is locked.
				if(distanceLock == true) {
					if(heightLock == false) {
						heightLock = true;
					} else {
						heightLock = false;
					}
				}
			} else if(keyString.equals("Calibrate OK")) {
				// With changes pending, tempMode picks which save dialog to show; unchanged
				// calibration closes at once.
				if(calibrateModified) {
					if(tempMode == 1) {
						((ONDistanceActivity) context).showDialog(ONDistanceActivity.SAVE_CALIBRATION_BEFORE_MANUAL_DIALOG);
					} else if(tempMode == 2) {
						((ONDistanceActivity) context).showDialog(ONDistanceActivity.SAVE_CALIBRATION_BEFORE_AUTO_DIALOG);
					}
				} else {
					((ONDistanceActivity) context).dismissCalibration();
				}
			}
		} else if(action == MotionEvent.ACTION_MOVE) {	// touch moving
			if(pointerScrolling) {
				// The zoom drag acts only while the finger stays inside scrollRect and moves the
				// point by a fifth of the finger's travel for fine placement: 25 pixels becomes 5.
				if(scrollRect.contains(x, y)) {
					if(mode == 0) {	// calibration mode
						calibrateSelectedPoint.x += ((float)(x-tempx))/5;
						calibrateSelectedPoint.y += ((float)(y-tempy))/5;
						tempx = x; tempy = y;
						renewTempCalibrationData();	// compute the consequent calibrate data
						calibrateModified = true;
						((ONDistanceActivity) context).modified = true;
					} else if(mode == 1) {	// manual measurement mode
						manualSelectedPoint.x += ((float)(x-tempx))/5;
						manualSelectedPoint.y += ((float)(y-tempy))/5;
						tempx = x; tempy = y;
						renewManualData();
						((ONDistanceActivity) context).modified = true;
					}
				}
			}
			if(pointerMoving) {
				if(mode == 0) {	// calibration mode
					// Direct drag moves the selected point by the full finger travel.
					calibrateSelectedPoint.x += x-tempx;
					calibrateSelectedPoint.y += y-tempy;
					tempx = x; tempy = y;
					renewTempCalibrationData();	// compute the consequent calibrate data
					calibrateModified = true;
					((ONDistanceActivity) context).modified = true;
				} else if(mode == 1) {	// manual mode
					manualSelectedPoint.x += x-tempx;
					manualSelectedPoint.y += y-tempy;
					tempx = x; tempy = y;
					renewManualData();
					((ONDistanceActivity) context).modified = true;
				}
			}
			if(lineMoving) {
				if(mode == 0) {	// calibration mode
					// Line drag shifts both points equally, keeping their spacing, so the derived
					// angles or distance stay the same.
					calibratePoint_1.x += x-tempx;
					calibratePoint_1.y += y-tempy;
					calibratePoint_2.x += x-tempx;
					calibratePoint_2.y += y-tempy;
					tempx = x; tempy = y;
					renewTempCalibrationData();	// compute the consequent calibrate data
					calibrateModified = true;
					((ONDistanceActivity) context).modified = true;
				} else if(mode == 1) {	// manual mode
					manualPoint_1.x += x-tempx;
					manualPoint_1.y += y-tempy;
					manualPoint_2.x += x-tempx;
					manualPoint_2.y += y-tempy;
					tempx = x; tempy = y;
					renewManualData();
					((ONDistanceActivity) context).modified = true;
				}
			}
			if(lensMoving) {
				// Same topSpacing as getLensHeightPixel, so the drag range maps exactly onto
				// heights from 0 to the 2500 mm limit.
				int topSpacing = (int) Math.max(btnHeight*2, ((ONDistanceActivity) context).adOffset*1.45+btnHeight);
				// Positions outside the band are clamped to its edge before moving; e.g. with
				// topSpacing 288 a finger at y 100 puts the icon at 288.
				if(y >= topSpacing && y <= screenHeight-3.5*btnHeight) {
					lensPoint_y += y-tempy;
					tempy = y;
					lensHeight = getLensHeightLength();
				} else if(y < topSpacing) {
					y = topSpacing;
					lensPoint_y += y-tempy;
					tempy = y;
					lensHeight = getLensHeightLength();
				} else if(y > screenHeight-3.5f*btnHeight) {
					y = screenHeight-(int)(3.5f*btnHeight);
					lensPoint_y += y-tempy;
					tempy = y;
					lensHeight = getLensHeightLength();
				}
			}
		} else if(action == MotionEvent.ACTION_UP) {	// touch release
			pointerScrolling = false;
			pointerMoving = false;
			lineMoving = false;
			lensMoving = false;
		}
		
		// Every event redraws, including presses that hit nothing.
		invalidate();
		return true;
	}
	
	/* function that check which button/rect is pressed */
	public String getPressKey(int x, int y) {
		// Test order sets priority: the unit box first, then nothing while the activity is
		// selecting a mode or unit, then camera buttons or zoom, the title, and mode targets.
		// Pressing a point also makes it the selected point.
		String pressKey;
		// unitRect keeps its last coordinates after leaving modes 0 and 1, where it is drawn,
		// hence the mode check.
		if(unitRect.contains(x, y) && (mode != 2)) {
			pressKey = "Change Unit";
		}  else if(((ONDistanceActivity) context).modeSelecting || ((ONDistanceActivity) context).unitSelecting) {
			pressKey = "Nothing";
		} else {
			if(((ONDistanceActivity) context).cameraOn) {
				if(captureRect.contains(x, y) && (mode != 2))
					return "Camera Capture";
				if(flashRect.contains(x, y))
					return "Camera Flash";
				if(focusRect.contains(x, y))
					return "Camera Focus";
			} else {
				// The zoom box is pressable only when it is drawn: camera off, background loaded
				// and zoom preference on.
				if(scrollRect.contains(x, y) && bit_screen != null && showPointZoom == true)
					return "Scroll Box";
			}
			if(titleRect.contains(x, y) && showTitle == true && mode != 2) {
				return "Change Title";
			}
			if(mode == 0) {	// calibration mode
				// Boxes are tested before points, so a point lying under a box can only be picked
				// up outside the box's area.
				if(refDistanceRect.contains(x, y)) {
					return "Change Calibrate Distance";
				}
				if(refLengthRect.contains(x, y)) {
					return "Change Calibrate Length";
				}
				if(calibrateOkRect.contains(x, y)) {
					return "Calibrate OK";
				}
				// Point 1 is tested first, so where the two circles overlap point 1 wins; the
				// radius, not the diameter, is passed as the limit.
				if(isPointClicked(calibratePoint_1, x, y, pointDiameter/2)) {
					calibrateSelectedPoint = calibratePoint_1;
					return "Calibrate Point Clicked";
				} else if(isPointClicked(calibratePoint_2, x, y, pointDiameter/2)) {
					calibrateSelectedPoint = calibratePoint_2;
					return "Calibrate Point Clicked";
				} else if(isLineClicked(calibratePoint_1, calibratePoint_2, x, y)) {
					return "Calibrate Line Clicked";
				}
			} else if(mode == 1) {	// measurement mode
				if(refDistanceRect.contains(x, y)) {
					return "Change Manual Distance";
				}
				if(refLengthRect.contains(x, y)) {
					return "Change Manual Length";
				}
				if(isPointClicked(manualPoint_1, x, y, pointDiameter/2)) {
					manualSelectedPoint = manualPoint_1;
					return "Manual Point Clicked";
				} else if(isPointClicked(manualPoint_2, x, y, pointDiameter/2)) {
					manualSelectedPoint = manualPoint_2;
					return "Manual Point Clicked";
				} else if(isLineClicked(manualPoint_1, manualPoint_2, x, y)) {
					return "Manual Line Clicked";
				}
			} else if(mode == 2) {	// automatic measurement mode
				// In auto mode the lens icon, its height box, both lock buttons and the menu are
				// tested, in that order.
				if(lensRect.contains(x, y)) {
					return "Lens Height Moving";
				}
				if(lensHeightRect.contains(x, y)) {
					return "Change Lens Height";
				}
				if(lockDistanceRect.contains(x, y)) {
					return "Lock Unlock Distance";
				}
				if(lockHeightRect.contains(x, y)) {
					return "Lock Unlock Height";
				}
				if(menuRect.contains(x, y)) {
					return "Open Menu";
				}
			}
			pressKey = "Nothing";
		}
		return pressKey;
	}
	
	/* decide whether the pressed point is within the given distance from the point */
	public boolean isPointClicked(PointF p, int x, int y, int diameter) {
		// Straight-line distance must be strictly below the limit: point (100,100) and touch
		// (103,104) are 5 apart, which counts for any limit above 5.
		float pLength = (float) Math.sqrt(Math.pow(p.x-x, 2)+Math.pow(p.y-y, 2));
		return pLength < diameter;
	}
	
	/* decide whether the pressed point is on the line between the 2 points */
	public boolean isLineClicked(PointF p1, PointF p2, int x, int y) {
		// Endpoints are truncated to whole pixels. The line is written as a·x + b·y + c = 0 and
		// the foot of the perpendicular from the touch is found. The touch counts when it is under
		// 30 pixels from the line and the foot lies within about 9 pixels of the segment.
		int ax = (int) p1.x, ay = (int) p1.y, bx = (int) p2.x, by = (int) p2.y;
		float line_a, line_b, line_c, normal_x, normal_y;
		// Vertical line x = ax: the distance is |x − ax| and the foot is (ax, y).
		if(ax == bx) {	// case line is parallel to y axis
			line_a = 1; line_b = 0;
			line_c = -1 * ax;
			normal_x = ax; normal_y = y;
		} else if(ay == by) {	// case line is parallel to x axis
			// Horizontal line: a 0, b −1, c ay gives distance |ay − y| and foot (x, ay).
			line_a = 0; line_b = -1;
			line_c = ay;
			normal_x = x; normal_y = ay;
		} else {
			// Slope form y = a·x + c with b = −1; the foot's x solves a·X + c = −(X − x)/a + y.
			line_a = ((float)(ay - by))/(ax - bx);
			line_b = -1;
			line_c = ay-ax*line_a;
			normal_x = ((y+1/line_a*x-line_c)/(1/line_a+line_a));
			normal_y = line_a*normal_x+line_c;
		}
		// The foot lies on the segment when its distances to both ends add up to the segment
		// length; a foot outside the segment adds extra.
		double total_distance = Math.sqrt(Math.pow(normal_x-ax, 2)+Math.pow(normal_y-ay, 2))+Math.sqrt(Math.pow(bx-normal_x, 2)+Math.pow(by-normal_y, 2));
		double point_distance = Math.sqrt(Math.pow(bx-ax, 2)+Math.pow(by-ay, 2));
		// e.g. from (0,100) to (200,100): touch (50,120) is 20 away with foot (50,100) summing to
		// 200, so it hits; touch (250,100) sums to 300 and misses.
		return (Math.abs((x*line_a+y*line_b+line_c)/(float) Math.sqrt(Math.pow(line_a,2)+Math.pow(line_b,2))) < 30 && (total_distance > (point_distance-9) && total_distance < (point_distance+9)));
	}
	
	/* draw the dimension value between the 2 points, rotated along the line */
	public void drawDimension(Canvas canvas, Paint usedPaint, PointF p1, PointF p2, float value) {
		// Writes the value at the segment's midpoint, rotated along the segment and drawn
		// sideOffset above it in the rotated frame.
		float x1 = p1.x, y1 = p1.y, x2 = p2.x, y2 = p2.y;
		float center_x = (x1+x2)/(float)2.0;
		float center_y = (y1+y2)/(float)2.0;
		float rotateAngle;
		if(x1 == x2) {	// line vertical
			rotateAngle = (float) 90.0;
		} else if(y1 == y2) {	// line horizontal
			rotateAngle = (float) 0.0;
		} else {
			float gradient =  (y1-y2)/(x1-x2);
			// atan keeps the angle between −90 and 90, so the text never turns upside down; e.g.
			// (0,0) to (100,100) gives gradient 1 and 45 degrees.
			rotateAngle = (float) (Math.atan(gradient)*180.0/Math.PI);
		}
		// Uses numberFormat's settings at call time, so the caller decides the digits.
		String dimensionText = numberFormat.format(value) + unit;
		Rect dimensionTextBounds = new Rect();
		usedPaint.getTextBounds(dimensionText, 0, dimensionText.length(), dimensionTextBounds);
		int dimensionTextWidth = dimensionTextBounds.width();
		int dimensionTextHeight = dimensionTextBounds.height();
		
		canvas.save();
		canvas.rotate(rotateAngle, center_x, center_y);
		canvas.drawText(dimensionText, (center_x-dimensionTextWidth/2), (center_y-sideOffset), usedPaint);
		canvas.restore();
	}
	
	
	/** set the background into view **/
	public void setBackground() {
		// Loads bitFileName from the ON-Distance folder, fits a landscape image to the screen's
		// portrait shape and rotates it, scales the result to the screen and installs it as the
		// background. Any exception, such as the NullPointerException when decodeFile finds no
		// image, is caught and printed.
		try {
			Matrix mat = new Matrix();
			// The 90-degree rotation is applied only to landscape images.
			mat.postRotate(90);
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard.getAbsolutePath(), "/ON-Distance");
			file.mkdirs();
			File dest = new File(file, bitFileName);
			bit_original = BitmapFactory.decodeFile(dest.getAbsolutePath());
			int bitWidth = bit_original.getWidth();
			int bitHeight = bit_original.getHeight();
			float bitRatio = (float) bitWidth/(1.0f*bitHeight);	// ratio of image
			// Compared with bitWidth/bitHeight because rotation turns the image's width into its
			// height; e.g. a 720 by 1280 screen gives 1.778 against 1.333 for a 4000 by 3000
			// image.
			float screenRatio = (float)screenHeight/(1.0f*screenWidth);	// ratio of screen
			/* a landscape image is cropped to the screen ratio and rotated 90 degree */
			if(bitRatio > 1) {
				/* crop only if the image does not already match the screen ratio */
				if((screenWidth*bitWidth) != (screenHeight*bitHeight)) {
					// An exact match is checked above by cross-multiplying integers, avoiding
					// float error. An image relatively too tall keeps its full width and trims
					// height evenly; e.g. 4000 by 3000 at 1.778 keeps about 4000 by 2250 starting
					// about 375 rows down.
					if(bitRatio < screenRatio) {
						int newWidth = bitWidth;
						int newHeight = (int) (newWidth/screenRatio);
						bit_original = Bitmap.createBitmap(bit_original, 0, (bitHeight-newHeight)/2, newWidth, newHeight);
					} else {
						// An image relatively too wide keeps its full height and trims width
						// evenly to height × screenRatio.
						int newHeight = bitHeight;
						int newWidth = (int) (newHeight*screenRatio);
						bit_original = Bitmap.createBitmap(bit_original, (bitWidth-newWidth)/2, 0, newWidth, newHeight);
					}
				}
				// Rotation with filtering turns the cropped landscape image into portrait.
				bit_original = Bitmap.createBitmap(bit_original, 0, 0, bit_original.getWidth(), bit_original.getHeight(), mat, true);
			}
			// Portrait images skip cropping and are only scaled, so a different aspect ratio
			// stretches them.
			bit_screen = Bitmap.createScaledBitmap(bit_original, screenWidth, screenHeight, true);
			// Computed after rotation from widths only; it matches the height ratio only when the
			// aspect ratios agree.
			bitOriginalScreenRatio = (float) bit_original.getWidth()/(1.0f*bit_screen.getWidth());
			setBackgroundDrawable(new BitmapDrawable(res, bit_screen));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/** clear the background into view **/
	public void clearBackground() {
		/* use fully transparent white as the background */
		this.setBackgroundColor(0xffffff);
	}
	
	
	/** set unit to convert the reference value in position **/
	public void setUnit(String newUnit) {
		// Converts every stored length from the old unit before unit is reassigned, which is why
		// the order matters; e.g. lensHeight 1.75 m becomes 1750 / 304.8 = 5.74 ft. cal_distance
		// and manual_distance are converted but not written to preferences.
		cal_length = convertUnit(unit, newUnit, cal_length);
		cal_distance = convertUnit(unit, newUnit, cal_distance);
		manual_length = convertUnit(unit, newUnit, manual_length);
		manual_distance = convertUnit(unit, newUnit, manual_distance);
		lensHeight = convertUnit(unit, newUnit, lensHeight);
		pref_editor.putFloat(ONDistanceActivity.CAL_LENGTH_PREF, cal_length);
		pref_editor.putFloat(ONDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
		pref_editor.putFloat(ONDistanceActivity.LENS_HEIGHT_PREF, lensHeight);
		unit = newUnit;
		pref_editor.putString(ONDistanceActivity.UNIT_PREF, unit);
		pref_editor.commit();
		
		invalidate();
	}
	
	
	/** convert the value according to the unit of the reference length **/
	public float convertUnit(String unit_1, String unit_2, float value) {
		/* convert value into mm (millimetre) first */
		float mm_value = value;
		// Converts through millimetres; any unit name not listed, mm included, passes through
		// unchanged, which getLensHeightPixel uses for its mm input. e.g. 3 ft gives 914.4 mm,
		// then 0.9144 m.
		if(unit_1.equals("cm")) {
			mm_value = value*10;
		} else if(unit_1.equals("m")) {
			mm_value = value*1000;
		} else if(unit_1.equals("yd")) {
			mm_value = value*914.4f;
		} else if(unit_1.equals("ft")) {
			mm_value = value*304.8f;
		} else if(unit_1.equals("in")) {
			mm_value = value*25.4f;
		} else if(unit_1.equals("km")) {
			mm_value = value*1000000;
		}
		/* convert mm into final unit */
		float new_value = mm_value;
		if(unit_2.equals("cm")) {
			new_value = mm_value/10;
		} else if(unit_2.equals("m")) {
			new_value = mm_value/1000;
		} else if(unit_2.equals("yd")) {
			new_value = mm_value/914.4f;
		} else if(unit_2.equals("ft")) {
			new_value = mm_value/304.8f;
		} else if(unit_2.equals("in")) {
			new_value = mm_value/25.4f;
		} else if(unit_2.equals("km")) {
			new_value = mm_value/1000000;
		}
		return new_value;
	}
	
	
	/** set text size in each components **/
	public void setTextSize() {
		// Sizes scale with screen width using integer division: Normal on a 720-pixel screen gives
		// unit 37, reference values 51 and instruction 40. An unrecognised textSize leaves the
		// previous sizes.
		if(textSize.equals("Small")) {
			unitTextSize = screenWidth/22;
			dimensionTextSize = screenWidth/25;
			angleResultTextSize = screenWidth/23;
			titleTextSize = screenWidth/19;
			refLengthTextSize = screenWidth/18;
			refDistanceTextSize = screenWidth/18;
			labelTextSize = screenWidth/23;
			VATextSize = screenWidth/23;
			lensHeightTextSize = screenWidth/23;
			instructionTextSize = screenWidth*2/41;
		} else if(textSize.equals("Normal")) {
			unitTextSize = screenWidth/19;
			dimensionTextSize = screenWidth/20;
			angleResultTextSize = screenWidth/18;
			titleTextSize = screenWidth/16;
			refLengthTextSize = screenWidth/14;
			refDistanceTextSize = screenWidth/14;
			labelTextSize = screenWidth/20;
			VATextSize = screenWidth/21;
			lensHeightTextSize = screenWidth/20;
			instructionTextSize = screenWidth*2/36;
		} else if(textSize.equals("Large")) {
			unitTextSize = screenWidth/16;
			dimensionTextSize = screenWidth/16;
			angleResultTextSize = screenWidth/14;
			titleTextSize = screenWidth/14;
			refLengthTextSize = screenWidth/11;
			refDistanceTextSize = screenWidth/11;
			labelTextSize = screenWidth/17;
			VATextSize = screenWidth/19;
			lensHeightTextSize = screenWidth/18;
			instructionTextSize = screenWidth*2/28;
		}
		// Paints are still null during the constructor's call, so each is checked; later calls
		// update the live paints.
		if(unitTextPaint != null) {
			unitTextPaint.setTextSize(unitTextSize);
		}
		if(rlTextPaint != null) {
			rlTextPaint.setTextSize(unitTextSize);
		}
		if(dimensionTextPaint != null) {
			dimensionTextPaint.setTextSize(dimensionTextSize);
		}
		if(calDimensionTextPaint != null) {
			calDimensionTextPaint.setTextSize(dimensionTextSize);
		}
		if(verticalityTextPaint != null) {
			verticalityTextPaint.setTextSize(VATextSize);
		}
		if(titleTextPaint != null) {
			titleTextPaint.setTextSize(titleTextSize);
		}
		if(calLengthTextPaint != null) {
			calLengthTextPaint.setTextSize(refLengthTextSize);
		}
		if(calDistanceTextPaint != null) {
			calDistanceTextPaint.setTextSize(refDistanceTextSize);
		}
		if(manualLengthTextPaint != null) {
			manualLengthTextPaint.setTextSize(refLengthTextSize);
		}
		if(manualDistanceTextPaint != null) {
			manualDistanceTextPaint.setTextSize(refDistanceTextSize);
		}
		if(labelTextPaint != null) {
			labelTextPaint.setTextSize(labelTextSize);
		}
		if(VATextPaint != null) {
			VATextPaint.setTextSize(VATextSize);
		}
		if(lensHeightTextPaint != null) {
			lensHeightTextPaint.setTextSize(lensHeightTextSize);
		}
		if(autoHeightTextPaint != null) {
			autoHeightTextPaint.setTextSize(refDistanceTextSize);
		}
		if(instructionTextPaint != null) {
			instructionTextPaint.setTextSize(instructionTextSize);
		}
	}
	
	
	/** set line width of each line paints **/
	public void setLineWidth() {
		// The preference string must be a whole number; anything else throws NumberFormatException
		// from here.
		lineWidthValue = Integer.parseInt(lineWidth);
		if(linePaint != null) {
			linePaint.setStrokeWidth(lineWidthValue);
		}
		if(blackLinePaint != null) {
			blackLinePaint.setStrokeWidth(lineWidthValue);
		}
		if(thinLinePaint != null) {
			thinLinePaint.setStrokeWidth((float) (lineWidthValue/2.0));
		}
		if(calibrateLinePaint != null) {
			calibrateLinePaint.setStrokeWidth(lineWidthValue);
		}
		if(calibrateSelectedLinePaint != null) {
			calibrateSelectedLinePaint.setStrokeWidth(lineWidthValue);
		}
		if(manualSelectedLinePaint != null) {
			manualSelectedLinePaint.setStrokeWidth(lineWidthValue);
		}
		if(aimLinePaint != null) {
			aimLinePaint.setStrokeWidth(lineWidthValue);
		}
	}
	
	
	/** set point size of the measurement/calibration point **/
	public void setPointSize() {
		// Diameter from screen width: Normal on 720 pixels is 120, giving a hit radius of 60. An
		// unrecognised name keeps the previous value, which is 0 before the first call.
		if(pointSize.equals("Very Small")) {
			pointDiameter = screenWidth/12;
		} else if(pointSize.equals("Small")) {
			pointDiameter = screenWidth/9;
		} else if(pointSize.equals("Normal")) {
			pointDiameter = screenWidth/6;
		} else if(pointSize.equals("Large")) {
			pointDiameter = screenWidth/4;
		}
	}
	
	
	/** start sensor service **/
	public void startSensor() {
		// Registers only when not already on and the camera is showing. The flag is set even when
		// no accelerometer exists, so the warning toast shows once until stopSensor clears the
		// flag.
		if(onSensor == false && (((ONDistanceActivity)context).cameraOn)) {	// if the sensor is off (not feeding values)
			SensorManager s_manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometerSensor = s_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(accelerometerSensor != null) {
				// Fastest delivery; the listener throttles its own work by counting events.
				s_manager.registerListener(accelerateListener, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
				
			} else {
				Toast.makeText(context, context.getString(R.string.could_not_detect_sensor), Toast.LENGTH_LONG).show();
			}
			onSensor = true;	// now the sensor is feeding values
		}
	}
	
	
	/** stop sensor service **/
	public void stopSensor() {
		if(onSensor) {	// if the sensor is feeding values
			SensorManager s_manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometerSensor = s_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Unregisters the same listener for the same default sensor that startSensor used.
			s_manager.unregisterListener(accelerateListener, accelerometerSensor);
			onSensor = false;	// stop feeding values
		}
	}
	
	
	/** refresh values from shared preference and save it to object variables **/
	public void renewData() {
		// pref is null when the view came from the attribute constructors, and then nothing
		// happens; otherwise display settings are reread and reapplied before a redraw.
		if(pref != null) {
			showInstruction = pref.getBoolean("ShowInstructionPref", true);
	        showPointZoom = pref.getBoolean("ShowPointZoomPref", true);
	        showTitle = pref.getBoolean("ShowTitlePref", true);
	        textSize = pref.getString("TextSizePref", "Normal");
	        lineWidth = pref.getString("LineWidthPref", "3");
	        pointSize = pref.getString("PointSizePref", "Normal");
			setTextSize();
			setLineWidth();
	        setPointSize();
	        invalidate();
		}
	}
	
	
	/** save the customView object to file **/
	public void serializeCustomView(String name) {
		// Each value goes into its own file under ON-Distance/name as a single Java-serialized
		// object, followed by three images. Any failure shows the error toast and may leave a
		// partly written folder.
		try {
			final File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard.getAbsolutePath(), "/ON-Distance/" + name);
			file.mkdirs();
			File unit_file = new File(file, "unit.txt");	// writing unit String
			File bitFileName_file = new File(file, "bitFileName.txt");	// writing image filename String
			File title_file = new File(file, "title.txt");	// writing title String
			File manualPoint1_x_file = new File(file, "manualPoint1_x.txt");
			File manualPoint1_y_file = new File(file, "manualPoint1_y.txt");
			File manualPoint2_x_file = new File(file, "manualPoint2_x.txt");
			File manualPoint2_y_file = new File(file, "manualPoint2_y.txt");
			File manualLength_file = new File(file, "manualLength.txt");
			File last_modified_file = new File(file, "last_modified.txt");
			/* serialize the component objects */
			serializationProcess(unit_file, unit);
			// Stores a path relative to the ON-Distance folder, the same base setBackground
			// resolves bitFileName against.
			serializationProcess(bitFileName_file, name + "/ScreenImage.jpg");
			serializationProcess(title_file, title);
			// Floats are boxed to Float and the time below to Long, the classes
			// SavedValueInputStream accepts when reading back.
			serializationProcess(manualPoint1_x_file, manualPoint_1.x);
			serializationProcess(manualPoint1_y_file, manualPoint_1.y);
			serializationProcess(manualPoint2_x_file, manualPoint_2.x);
			serializationProcess(manualPoint2_y_file, manualPoint_2.y);
			serializationProcess(manualLength_file, manual_length);
			serializationProcess(last_modified_file, System.currentTimeMillis());
			/* serialize the image to png file */
			File bitScreenFile = new File(file, "ScreenImage.jpg");
			// Written as PNG data despite the .jpg names; BitmapFactory detects the format from
			// the content when loading.
			try (FileOutputStream screen_fout = new FileOutputStream(bitScreenFile)) {
				bit_screen.compress(Bitmap.CompressFormat.PNG, 100, screen_fout);
				screen_fout.flush();
			}
			File bitOriginalFile = new File(file, "OriginalImage.jpg");
			try (FileOutputStream original_fout = new FileOutputStream(bitOriginalFile)) {
				bit_original.compress(Bitmap.CompressFormat.PNG, 100, original_fout);
				original_fout.flush();
			}
			/* serialize and save the file png form into thumbnail image file */
			Bitmap bit_thumbnail = Bitmap.createScaledBitmap(bit_screen, bit_screen.getWidth()/4, bit_screen.getHeight()/4, true);
			File bitThumbnailFile = new File(file, "ThumbnailImage.jpg");
			try (FileOutputStream thumbnail_fout = new FileOutputStream(bitThumbnailFile)) {
				bit_thumbnail.compress(Bitmap.CompressFormat.PNG, 100, thumbnail_fout);
				thumbnail_fout.flush();
			}
			((ONDistanceActivity) context).modified = false;
			// The activity's modified flag is cleared only after all files are written.
			Toast.makeText(context, context.getString(R.string.measurement_saved_string), Toast.LENGTH_SHORT).show();
			((ONDistanceActivity) context).serializeSuccessful();
		} catch(Exception e) {
			Toast.makeText(context, context.getString(R.string.saving_error_string), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	
	/** load the customView data from the saved files **/
	public void deserializeCustomView(String name) {
		// Reads values in a fixed order. A missing or refused Float file yields null, and unboxing
		// that null throws NullPointerException, which is caught and reported with the loading
		// error toast. String values may come back null without failing.
		try {
			final File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard.getAbsolutePath(), "/ON-Distance/" + name);
			file.mkdirs();
			File unit_file = new File(file, "unit.txt");	// reading unit String
			File bitFileName_file = new File(file, "bitFileName.txt");	// reading image filename String
			File title_file = new File(file, "title.txt");	// reading title String
			File manualPoint1_x_file = new File(file, "manualPoint1_x.txt");
			File manualPoint1_y_file = new File(file, "manualPoint1_y.txt");
			File manualPoint2_x_file = new File(file, "manualPoint2_x.txt");
			File manualPoint2_y_file = new File(file, "manualPoint2_y.txt");
			File manualLength_file = new File(file, "manualLength.txt");
			File last_modified_file = new File(file, "last_modified.txt");
			/* deserialize the object and load them into current status */
			bitFileName = (String)deserializationProcess(bitFileName_file);
			title = (String)deserializationProcess(title_file);
			manualPoint_1.x = (Float)deserializationProcess(manualPoint1_x_file);
			manualPoint_1.y = (Float)deserializationProcess(manualPoint1_y_file);
			manualPoint_2.x = (Float)deserializationProcess(manualPoint2_x_file);
			manualPoint_2.y = (Float)deserializationProcess(manualPoint2_y_file);
			manual_length = (Float)deserializationProcess(manualLength_file);
			// Recomputed before the unit switch: manual_length is already in the saved unit, so
			// only the calibration values and lens height are converted from the current unit.
			renewManualData();
			String newUnit = (String)deserializationProcess(unit_file);
			/* set unit with recomputing the length by 2 units */
			cal_length = convertUnit(unit, newUnit, cal_length);
			cal_distance = convertUnit(unit, newUnit, cal_distance);
			lensHeight = convertUnit(unit, newUnit, lensHeight);
			pref_editor.putFloat(ONDistanceActivity.CAL_LENGTH_PREF, cal_length);
			pref_editor.putFloat(ONDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
			pref_editor.putFloat(ONDistanceActivity.LENS_HEIGHT_PREF, lensHeight);
			unit = newUnit;
			pref_editor.putString(ONDistanceActivity.UNIT_PREF, unit);
			pref_editor.commit();
			/* load the pictures */
			bit_screen = BitmapFactory.decodeFile(new File(file, "ScreenImage.jpg").getAbsolutePath());
			// The saved screen image is rescaled to this device's screen size, and
			// bitOriginalScreenRatio below is recomputed from it.
			bit_screen = Bitmap.createScaledBitmap(bit_screen, screenWidth, screenHeight, true);
			bit_original = BitmapFactory.decodeFile(new File(file, "OriginalImage.jpg").getAbsolutePath());
			bitOriginalScreenRatio = (float) bit_original.getWidth()/(1.0f*bit_screen.getWidth());
			setBackgroundDrawable(new BitmapDrawable(res, bit_screen));
			((ONDistanceActivity) context).deserializeSuccessful();
		} catch(Exception e) {
			Toast.makeText(context, context.getString(R.string.loading_error_string), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/** get separate list of PointF object's axis (1 for x and 2 for y) **/
	public ArrayList<Float> getSeparateListFromPointList(ArrayList<PointF> list, int number) {
		// number 1 collects x and 2 collects y; any other number returns an empty list. The
		// capacity 5 is only an initial size.
		ArrayList<Float> separateList = new ArrayList<Float>(5);
		for(int i=0; i<list.size(); ++i) {
			if(number == 1) {
				separateList.add(list.get(i).x);
			} else if(number == 2) {
				separateList.add(list.get(i).y);
			}
		}
		return separateList;
	}
	
	
	/** combine Float arrayList to PointF arrayList, mixing the counterpart elements **/
	public ArrayList<PointF> combineArrayList(ArrayList<Float> list_x, ArrayList<Float> list_y) {
		ArrayList<PointF> combineList = new ArrayList<PointF>(5);
		// Lists of different lengths give an empty list rather than a partial one.
		if(list_x.size() == list_y.size()) {
			for(int i=0; i<list_x.size(); ++i) {
				combineList.add(new PointF(list_x.get(i), list_y.get(i)));
			}
		}
		return combineList;
	}
	
	
	/** process that actually does the serialization **/
	public void serializationProcess(File dest, Object obj) throws IOException {
		// Both streams close when the block ends; any IOException goes to the caller.
		try (FileOutputStream fileOutputStream = new FileOutputStream(dest);
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
			objectOutputStream.writeObject(obj);
		}
	}
	
	
	/** process that actually does the deserialization **/
	public Object deserializationProcess(File src) {
		Object result;
		// Any failure, whether a missing file, bad data or a class refused by
		// SavedValueInputStream, becomes null instead of an exception.
		try (FileInputStream fileInputStream = new FileInputStream(src);
				ObjectInputStream objectInputStream = new SavedValueInputStream(fileInputStream)) {
			result = objectInputStream.readObject();
		} catch(Exception e) {
			result = null;
		}
		return result;
	}
	
	
	/** object stream that reads only the kinds of value a save writes: String, Float and Long **/
	static class SavedValueInputStream extends ObjectInputStream {
		SavedValueInputStream(InputStream in) throws IOException {
			super(in);
		}
		
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Reading a Float or Long also resolves their superclass Number, so all three must be
			// allowed; any other class is refused before it is loaded. Strings are written with
			// their own stream record and never reach resolveClass.
			if (!Arrays.asList("java.lang.Float", "java.lang.Long", "java.lang.Number").contains(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "not a saved value");
			}
			return super.resolveClass(desc);
		}
	}
	
	
	/** set the title of the customView **/
	public void setTitle(String newTitle) {
		// Only stores the title; the next onDraw shows it.
		title = newTitle;
	}
	
	
	/** get the lens pixel position from the lens height value **/
	public float getLensHeightPixel() {
		// Linear map: height 0 sits 3.5 buttons above the bottom and the limit at topSpacing. e.g.
		// 1280 high, btn 144, no ad: topSpacing 288, span 488; 1.75 of 2.5 gives 341.6, so y =
		// 1280 − 845.6 = 434.4.
		float baseLimit = 2500;	// max lens height from ground is 2.5 meter
		// 2500 mm converted into the current unit, e.g. 2.5 m or about 8.2 ft.
		baseLimit = convertUnit("mm", unit, baseLimit);
		// The larger of two buttons and the ad offset plus one button marks the top of the range.
		int topSpacing = (int) Math.max(btnHeight*2, ((ONDistanceActivity) context).adOffset*1.45+btnHeight);
		float lensHeightPixel;
		if(lensHeight <= baseLimit) {
			lensHeightPixel = screenHeight-(lensHeight/baseLimit*(screenHeight-btnHeight*3.5f-topSpacing)+btnHeight*3.5f);	// from screenHeight-3.5*btnHeight (zero height) up to topSpacing (baseLimit)
		} else {
			// Heights above the limit pin the icon at topSpacing.
			lensHeightPixel = topSpacing;	// to the very top of the screen considering the ad view height
		}
		return lensHeightPixel;
	}
	
	
	/** get the lens height value from the lens pixel position **/
	public float getLensHeightLength() {
		float baseLimit = 2500;	// max lens height from ground is 2.5 meter
		baseLimit = convertUnit("mm", unit, baseLimit);
		int topSpacing = (int) Math.max(btnHeight*2, ((ONDistanceActivity) context).adOffset*1.45+btnHeight);
		// Inverse of getLensHeightPixel: y 434.4 gives (1280 − 504 − 434.4) × 2.5 / 488 = 1.75.
		float lensHeightLength = (screenHeight-btnHeight*3.5f-lensPoint_y)*baseLimit/(screenHeight-btnHeight*3.5f-topSpacing);
		// Positions below the zero line give 0; the drag in onTouchEvent already keeps the icon at
		// or below the limit position.
		if(lensHeightLength < 0) {
			lensHeightLength = 0;
		}
		return lensHeightLength;
	}
	
	
	/** update the calibration reference length value and apply it immediately **/
	public void updateCalibrateRefLength(float newLength) {
		// With the points and distance fixed, a new length changes the derived view angles, not
		// the distance.
		cal_length = newLength;
		calibrateModified = true;
		renewTempCalibrationData();
	}
	
	
	/** update the calibration reference distance value and apply it immediately **/
	public void updateCalibrateRefDistance(float newDistance) {
		// A new distance likewise changes only the derived angles.
		cal_distance = newDistance;
		calibrateModified = true;
		renewTempCalibrationData();
	}
	
	
	/** update the manual measurement reference length value and apply it immediately **/
	public void updateManualRefLength(float newLength) {
		manual_length = newLength;
		// Length drives distance here, using the committed angles.
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ONDistanceActivity)context).HVA, ((ONDistanceActivity)context).VVA);
	}
	
	
	/** update the manual measurement reference distance value and apply it immediately **/
	public void updateManualRefDistance(float newDistance) {
		manual_distance = newDistance;
		// Here the typed distance drives the length instead.
		manual_length = calculateLength(manual_distance, manualPoint_1, manualPoint_2, ((ONDistanceActivity)context).HVA, ((ONDistanceActivity)context).VVA);
	}
	
	
	/** update the camera lens height value and align it immediately **/
	public void updateLensHeight(float newHeight) {
		// Moves the icon to match; a height above the limit pins it at the top.
		lensHeight = newHeight;
		lensPoint_y = getLensHeightPixel();
	}
	
	
	/** set the calibration data to user's **/
	public void setCalibrationData() {
		// Defaults put both points on the vertical centre line at 6/16 and 11/16 of the height,
		// e.g. y 480 and 880 on a 1280-pixel screen.
		calPoint1_x = pref.getFloat(ONDistanceActivity.CALPOINT_1X_PREF, screenWidth/2);
		calPoint1_y = pref.getFloat(ONDistanceActivity.CALPOINT_1Y_PREF, screenHeight*6/16);
		calPoint2_x = pref.getFloat(ONDistanceActivity.CALPOINT_2X_PREF, screenWidth/2);
		calPoint2_y = pref.getFloat(ONDistanceActivity.CALPOINT_2Y_PREF, screenHeight*11/16);
		calibratePoint_1.x = calPoint1_x;
		calibratePoint_1.y = calPoint1_y;
		calibratePoint_2.x = calPoint2_x;
		calibratePoint_2.y = calPoint2_y;
		cal_length = pref.getFloat(ONDistanceActivity.CAL_LENGTH_PREF, 0.75f);
		// The distance comes from the committed HVA and VVA; tempHVA and tempVVA are not
		// recomputed here and hold whatever the last calibration change left.
		cal_distance = calculateDistance(cal_length, calibratePoint_1, calibratePoint_2, ((ONDistanceActivity)context).HVA, ((ONDistanceActivity)context).VVA);
	}
	
	
	/** set the manual measurement data to user's **/
	public void setManualData() {
		manualPoint1_x = pref.getFloat(ONDistanceActivity.MANUALPOINT_1X_PREF, screenWidth/2);
		manualPoint1_y = pref.getFloat(ONDistanceActivity.MANUALPOINT_1Y_PREF, screenHeight*6/16); 
		manualPoint2_x = pref.getFloat(ONDistanceActivity.MANUALPOINT_2X_PREF, screenWidth/2);
		manualPoint2_y = pref.getFloat(ONDistanceActivity.MANUALPOINT_2Y_PREF, screenHeight*11/16);
		manualPoint_1.x = manualPoint1_x;
		manualPoint_1.y = manualPoint1_y;
		manualPoint_2.x = manualPoint2_x;
		manualPoint_2.y = manualPoint2_y;
		manual_length = pref.getFloat(ONDistanceActivity.MANUAL_LENGTH_PREF, 2.5f);	
		// Same defaults as calibration but with length 2.5; the distance comes from the stored
		// length and committed angles.
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ONDistanceActivity)context).HVA, ((ONDistanceActivity)context).VVA);
	}
	
	
	/** function that does the actual calculation of calibration between length and distance **/
	public float calculateDistance(float length, PointF p1, PointF p2, float usedHVA, float usedVVA) {
		// Splits the segment into vertical and horizontal parts and uses the longer one. Its real
		// length per pixel gives the real extent of the whole screen in that direction, and half
		// of that divided by tan of half the matching view angle is the distance. Coincident
		// points divide 0 by 0 and give NaN.
		float verticalPixel = Math.abs(p1.y-p2.y);
		float horizontalPixel = Math.abs(p1.x-p2.x);
		float linePixel = (float) Math.sqrt(Math.pow(verticalPixel, 2)+Math.pow(horizontalPixel, 2));
		float verticalLength = (verticalPixel*length/linePixel);
		float horizontalLength = (horizontalPixel*length/linePixel);
		float distance;
		if(verticalPixel >= horizontalPixel) {
			// Vertical spans pair HVA with screenHeight; e.g. 400 vertical pixels for 1 m on 1280
			// pixels at HVA 60: extent 3.2, half 1.6, divided by 0.577 gives 2.77.
			distance = (verticalLength*screenHeight/verticalPixel/2)/(float)Math.tan(Math.toRadians(usedHVA/2));
		} else {
			// Horizontal spans pair VVA with screenWidth.
			distance = (horizontalLength*screenWidth/horizontalPixel/2)/(float)Math.tan(Math.toRadians(usedVVA/2));
		}
		return distance;
	}
	
	
	/** function that does the actual calculation of calibration between distance and length **/
	public float calculateLength(float distance, PointF p1, PointF p2, float usedHVA, float usedVVA) {
		float verticalPixel = Math.abs(p1.y-p2.y);
		float horizontalPixel = Math.abs(p1.x-p2.x);
		float linePixel = (float) Math.sqrt(Math.pow(verticalPixel, 2)+Math.pow(horizontalPixel, 2));
		float length;
		if(verticalPixel >= horizontalPixel) {
			// Inverse of calculateDistance: distance 2.77 at HVA 60 gives a 3.2 extent, 400 of
			// 1280 pixels is 1.0 vertically, and scaling back to the full segment gives length
			// 1.0.
			float screenTotalVerticalLength = (float) Math.tan(Math.toRadians(usedHVA/2))*distance*2;
			float verticalLength = screenTotalVerticalLength*verticalPixel/(float)screenHeight;
			length = linePixel*verticalLength/verticalPixel;
		} else {
			float screenTotalHorizontalLength = (float) Math.tan(Math.toRadians(usedVVA/2))*distance*2;
			float horizontalLength = screenTotalHorizontalLength*horizontalPixel/(float)screenWidth;
			length = linePixel*horizontalLength/horizontalPixel;
		}
		return length;
	}
	
	
	/** get the estimated distance from the camera position at ground according to the tilt angle **/
	public float getAutoDistance(float angle) {
		// Right triangle with the lens height as the vertical side: distance = height / tan of the
		// angle below the horizon. Only called with angles strictly between 0 and 90.
		float distance = lensHeight/(float)Math.tan(Math.toRadians(angle));
		return distance;
	}
	
	
	/** get the estimated height from the ground at camera position according to the tilt angle and the distance **/
	public float getAutoHeight(float angle) {
		// Subtracts the rise along the locked distance from the lens height; looking up gives a
		// negative angle and so adds. e.g. looking 5 degrees down: 1.5 − 10 × 0.0875 = 0.63.
		float height = (lensHeight-auto_distance*(float)Math.tan(Math.toRadians(angle)));
		return height;
	}
	
	
	/** renew the calibration data according to user's draggining **/
	public void renewTempCalibrationData() {
		// Solves calculateDistance for the angle: the known length, pixels and distance give the
		// dominant axis's view angle, and the other angle follows from the screen's aspect ratio.
		float verticalPixel = Math.abs(calibratePoint_1.y-calibratePoint_2.y);
		float horizontalPixel = Math.abs(calibratePoint_1.x-calibratePoint_2.x);
		float linePixel = (float) Math.sqrt(Math.pow(verticalPixel, 2)+Math.pow(horizontalPixel, 2));
		float verticalLength = (cal_length*verticalPixel/linePixel);
		float horizontalLength = (cal_length*horizontalPixel/linePixel);
		if(verticalPixel >= horizontalPixel) {
			// e.g. 0.75 over 500 vertical pixels on 1280 at distance 1.5: extent 1.92, half 0.96,
			// divided by 1.5 gives 0.64, atan 32.6, so HVA 65.2. A zero cal_distance gives atan of
			// infinity, so HVA 180.
			tempHVA = (float)Math.toDegrees(2*Math.atan(((verticalLength*screenHeight/verticalPixel)/2)/cal_distance));
			// tan(VVA/2) = tan(HVA/2) × width / height: 0.64 × 720 / 1280 = 0.36, giving VVA 39.6.
			tempVVA = (float)(2*Math.toDegrees(Math.atan(Math.tan(Math.toRadians(tempHVA/2))*screenWidth/(1.0f*screenHeight))));
			tempWHRatio = (float) (Math.tan(Math.toRadians(tempHVA/2))/Math.tan(Math.toRadians(tempVVA/2)));
		} else {
			// The horizontal branch mirrors this, deriving VVA from the width first and HVA from
			// it.
			tempVVA = (float)Math.toDegrees(2*Math.atan(((horizontalLength*screenWidth/horizontalPixel)/2)/cal_distance));
			tempHVA = (float) (2*Math.toDegrees(Math.atan(Math.tan(Math.toRadians(tempVVA/2))*screenHeight/(1.0f*screenWidth))));
			tempWHRatio = (float) (Math.tan(Math.toRadians(tempHVA/2))/Math.tan(Math.toRadians(tempVVA/2)));
		}
	}
	
	
	/** renew the manual measurement data according to user's draggining **/
	public void renewManualData() {
		// Length stays fixed while dragging; only the distance follows the point spacing.
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ONDistanceActivity)context).HVA, ((ONDistanceActivity)context).VVA);
	}
	
	
	/** apply the changes in the temporary calibration data into the actual calibration data **/
	public void finalizeCalibrationChanges() {
		((ONDistanceActivity)context).HVA = tempHVA;
		((ONDistanceActivity)context).VVA = tempVVA;
		// The activity's angles change first, so manual drawing uses them at once; cal_distance is
		// not stored, as setCalibrationData rederives it.
		pref_editor.putFloat(ONDistanceActivity.HVA_PREF, tempHVA);
        pref_editor.putFloat(ONDistanceActivity.VVA_PREF, tempVVA);
		pref_editor.putFloat(ONDistanceActivity.CAL_LENGTH_PREF, cal_length);
		pref_editor.putFloat(ONDistanceActivity.CALPOINT_1X_PREF, calibratePoint_1.x);
		pref_editor.putFloat(ONDistanceActivity.CALPOINT_1Y_PREF, calibratePoint_1.y);
		pref_editor.putFloat(ONDistanceActivity.CALPOINT_2X_PREF, calibratePoint_2.x);
		pref_editor.putFloat(ONDistanceActivity.CALPOINT_2Y_PREF, calibratePoint_2.y);
		pref_editor.commit();
	}
	
	
	/** apply the changes in the manual data to the preference **/
	public void finalizeManualChanges() {
		// manual_distance is not stored; setManualData rederives it from length and points.
		pref_editor.putFloat(ONDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
		pref_editor.putFloat(ONDistanceActivity.MANUALPOINT_1X_PREF, manualPoint_1.x);
		pref_editor.putFloat(ONDistanceActivity.MANUALPOINT_1Y_PREF, manualPoint_1.y);
		pref_editor.putFloat(ONDistanceActivity.MANUALPOINT_2X_PREF, manualPoint_2.x);
		pref_editor.putFloat(ONDistanceActivity.MANUALPOINT_2Y_PREF, manualPoint_2.y);
		pref_editor.commit();
	}


	/** apply the changes in the auto measurement data to the preference **/
	public void finalizeAutoChanges() {
		// Only the lens height is kept for auto mode; the distance and height estimates are not
		// stored.
		pref_editor.putFloat(ONDistanceActivity.LENS_HEIGHT_PREF, lensHeight);
		pref_editor.commit();
	}

	
	/** refresh after ad view disappered **/
	public void refreshAfterAdDisappear() {
		// adOffset enters topSpacing, so the icon position is recomputed from the unchanged
		// height.
		lensPoint_y = getLensHeightPixel();
	}
	
	
}
