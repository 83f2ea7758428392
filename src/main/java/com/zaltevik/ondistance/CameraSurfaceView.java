/*
 * Opens and drives the device camera behind a preview surface, and keeps its state in fields of
 * the hosting ONDistanceActivity, which the context must be. When the surface is created, the
 * camera is opened, oriented to the screen, and given picture and preview sizes. On the first run
 * (count == 1) those sizes and the view angles are chosen and recorded. The picture-size list is
 * filtered before the best picture size is picked from it. startCamera and stopCamera reopen and
 * release the camera on the same holder, flash changes restart the preview, and a captured JPEG
 * goes to external storage.
 */
package com.zaltevik.ondistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Context context;
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Only this constructor stores the context, reads the screen size used by the size-selection
	 * methods, and registers the surface callback; the other two only call super.
	 */
	public CameraSurfaceView(Context c) {
		super(c);
		context = c;
		Display display = ((ONDistanceActivity) context).getWindowManager()
				.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.addCallback(this);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Once a picture has been taken (imageReady), the camera is reopened on surface
			// creation only in mode 2; in any other mode the captured image stays on screen and
			// the camera stays closed.
			if (((ONDistanceActivity) context).imageReady) {
				int mode = ((ONDistanceActivity) context).getMode();
				if (mode != 2) {
					return;
				}
			}
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			Camera.Parameters parameters = mCamera.getParameters();
			// The camera is turned 90 degrees for any orientation other than landscape, so the
			// preview matches a portrait screen.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				parameters.set("orientation", "portrait");
				mCamera.setDisplayOrientation(90);

			} else {
				parameters.set("orientation", "landscape");
				mCamera.setDisplayOrientation(0);
			}
			// save for later reference
			((ONDistanceActivity) context).pictureSizeList = parameters
					.getSupportedPictureSizes();
			((ONDistanceActivity) context).previewSizeList = parameters
					.getSupportedPreviewSizes();
			// Must run before getBestPictureSize below, because it replaces pictureSizeList with
			// the filtered list that the picture size is then chosen from.
			filterSupportedPictureSize();
			if (((ONDistanceActivity) context).count == 1) {
				if (((ONDistanceActivity) context).defaultVVA == 0
						|| ((ONDistanceActivity) context).defaultHVA == 0) {
					((ONDistanceActivity) context).defaultVVA = parameters
							.getVerticalViewAngle();
					((ONDistanceActivity) context).defaultHVA = parameters
							.getHorizontalViewAngle();
					((ONDistanceActivity) context).recordDefaultViewAngle();
				}
				// in case the view angle has not been set
				if (((ONDistanceActivity) context).HVA == 0
						|| ((ONDistanceActivity) context).VVA == 0) {
					((ONDistanceActivity) context).setViewAngle();
					// fall back to fixed view angles if still not valid
					if (((ONDistanceActivity) context).HVA <= 0
							|| ((ONDistanceActivity) context).VVA <= 0) {
						((ONDistanceActivity) context).HVA = 62.10f;
						((ONDistanceActivity) context).VVA = 48.20f;
					} else {
						((ONDistanceActivity) context).recordViewAngle();
					}
				}
				// set picture size in case it has not been set
				if (((ONDistanceActivity) context).pictureSizeWidth == 0
						|| ((ONDistanceActivity) context).pictureSizeHeight == 0) {
					// getBestPictureSize throws if the filtered list is empty; the catch below
					// then releases the camera and shows the failure message.
					Camera.Size bestPictureSize = getBestPictureSize();
					((ONDistanceActivity) context).pictureSizeWidth = bestPictureSize.width;
					((ONDistanceActivity) context).pictureSizeHeight = bestPictureSize.height;
					((ONDistanceActivity) context).recordUsedPictureSize(); // record the picture size into Preference
				}
				// set preview size in case it has not been set
				if (((ONDistanceActivity) context).previewSizeWidth == 0
						|| ((ONDistanceActivity) context).previewSizeHeight == 0) {
					Camera.Size bestPreviewSize = getBestPreviewSize();
					((ONDistanceActivity) context).previewSizeWidth = bestPreviewSize.width;
					((ONDistanceActivity) context).previewSizeHeight = bestPreviewSize.height;
					((ONDistanceActivity) context).recordUsedPreviewSize();
				}
			}
			// set the best picture AND preview size
			parameters.setPictureSize(
					((ONDistanceActivity) context).pictureSizeWidth,
					((ONDistanceActivity) context).pictureSizeHeight);
			parameters
					.setPreviewSize(((ONDistanceActivity) context).previewSizeWidth,
							((ONDistanceActivity) context).previewSizeHeight);

			// Parameters take effect only here, after picture size, preview size and orientation
			// are all set; startPreview follows so the preview starts with them.
			mCamera.setParameters(parameters);
			((ONDistanceActivity) context).cameraSurfaceBuildComplete();

			mCamera.startPreview();
			((ONDistanceActivity) context).cameraOn = true;
			((ONDistanceActivity) context).redrawLiveButton();
			((ONDistanceActivity) context).startVerticalitySensor();
		} catch (Exception e) {
			// Releasing the camera on failure lets a later open succeed.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
				e.printStackTrace();
			}
			Toast
					.makeText(
							context,
							context
									.getString(R.string.fail_to_connect_to_camera),
							Toast.LENGTH_LONG).show();
			Toast
					.makeText(
							context,
							context
									.getString(R.string.fail_to_connect_to_camera),
							Toast.LENGTH_LONG).show();
			((ONDistanceActivity) context).disableRatingPopupInFuture();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			((ONDistanceActivity) context).cameraOn = false;
			((ONDistanceActivity) context).redrawLiveButton();
			((ONDistanceActivity) context).stopVerticalitySensor();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	/**
	 * Does nothing if a camera is already held; otherwise it reopens the camera on the stored
	 * holder with the sizes saved in the activity, without choosing them again.
	 */
	public void startCamera() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(mHolder);
				Camera.Parameters parameters = mCamera.getParameters();
				// set the best picture and preview size
				parameters
						.setPictureSize(
								((ONDistanceActivity) context).pictureSizeWidth,
								((ONDistanceActivity) context).pictureSizeHeight);
				parameters
						.setPreviewSize(
								((ONDistanceActivity) context).previewSizeWidth,
								((ONDistanceActivity) context).previewSizeHeight);

				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					parameters.set("orientation", "portrait");
					mCamera.setDisplayOrientation(90);
				} else {
					parameters.set("orientation", "landscape");
					mCamera.setDisplayOrientation(0);
				}
				mCamera.setParameters(parameters);
				mCamera.startPreview();
				((ONDistanceActivity) context).cameraOn = true;
				((ONDistanceActivity) context).redrawLiveButton();
				((ONDistanceActivity) context).startVerticalitySensor();
				((ONDistanceActivity) context).clearViewsBackground();
			} catch (Exception e) {
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
					e.printStackTrace();
				}
				((ONDistanceActivity) context).disableRatingPopupInFuture();
			}
		}
	}

	/**
	 * Errors while stopping are ignored, so cameraOn and the button, sensor and background updates
	 * after a failing call are skipped.
	 */
	public void stopCamera() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				((ONDistanceActivity) context).cameraOn = false;
				((ONDistanceActivity) context).redrawLiveButton();
				((ONDistanceActivity) context).stopVerticalitySensor();
				((ONDistanceActivity) context).setViewsBackground();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The preview is stopped, given the torch flash mode, and started again; cameraFlashOn changes
	 * only when all of that succeeds.
	 */
	public void onFlashLight() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
				((ONDistanceActivity) context).cameraFlashOn = true;
			} catch (Exception e) {
				Toast.makeText(
						context,
						context
								.getString(R.string.fail_to_switch_on_flash_light),
						Toast.LENGTH_SHORT).show();
				((ONDistanceActivity) context).disableRatingPopupInFuture();
			}
		}
	}

	/**
	 * Unlike onFlashLight, a failure here shows no message.
	 */
	public void offFlashLight() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
				((ONDistanceActivity) context).cameraFlashOn = false;
			} catch (Exception e) {
				((ONDistanceActivity) context).disableRatingPopupInFuture();
			}
		}
	}

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	/**
	 * Writes the JPEG bytes to ON-Distance/TempImage.jpg under external storage, replacing the
	 * previous image each time.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			File sdcard = Environment.getExternalStorageDirectory();
			File storageDirectory = new File(sdcard.getAbsolutePath(),
					"/ON-Distance");
			storageDirectory.mkdirs();
			File file = new File(storageDirectory, "TempImage.jpg");
			try {
				try (FileOutputStream outStream = new FileOutputStream(file)) {
					outStream.write(data);
					outStream.flush();
				}
				((ONDistanceActivity) context).imageReady = true;
				((ONDistanceActivity) context).modified = true;
				((ONDistanceActivity) context).noSdCard = false;
				// Releases the camera after a successful save so the captured image stays on
				// screen; because imageReady is now true, surfaceCreated will not reopen the
				// camera unless the mode is 2.
				stopCamera();
			} catch (Exception e) {
				// On a write failure imageReady is still set, and noSdCard tells the activity that
				// the image was not stored.
				e.printStackTrace();
				((ONDistanceActivity) context).imageReady = true;
				((ONDistanceActivity) context).cameraOn = false;
				((ONDistanceActivity) context).noSdCard = true;
				((ONDistanceActivity) context).redrawLiveButton();
			}
		}
	};

	public void takePicture() {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference defaults to true, so autofocus is used unless the user turned it off.
		boolean autoFocus = pref
				.getBoolean("CameraAutoFocusPref", true);
		if (mCamera != null) {
			// focus first when the device supports it and the user enabled it
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_AUTOFOCUS)
					&& autoFocus == true) {
				try {
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
						// The picture is taken whether focusing succeeded or not.
						public void onAutoFocus(boolean success, Camera camera) {
							mCamera.takePicture(shutterCallback, rawCallback,
									jpegCallback);
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
					// If autofocus cannot start, the picture is taken without focusing.
					mCamera.takePicture(shutterCallback, rawCallback,
							jpegCallback);
				}

			} else {
				mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);

			}
		}
	}

	public void autoFocus() {
		try {
			if (mCamera != null) {
				// Focuses once, with no callback.
				mCamera.autoFocus(null);
			}
		} catch (Exception e) {
			((ONDistanceActivity) context).disableRatingPopupInFuture();
		}
	}

	/**
	 * Looks for sizes whose width/height equals the screen's height/width, with at least the
	 * screen's pixel count, and returns the smallest of them. Example: a 720x1280 screen and a
	 * 1280x720 size give 720*1280 == 1280*720 and 921600 >= 921600, so it matches.
	 */
	public Camera.Size getBestPreviewSize() {
		List<Camera.Size> supportedPreviewSize = ((ONDistanceActivity) context).previewSizeList;
		float wideScreenRatio = screenHeight / (1.0f * screenWidth);
		float screenResolution = screenHeight * screenWidth;
		ArrayList<Float> ratioDifference = new ArrayList<Float>(5);
		ArrayList<Float> resolution = new ArrayList<Float>(5);
		ArrayList<Integer> ratioMatchSize = new ArrayList<Integer>(5);
		Camera.Size defaultPreviewSize = null;
		for (int i = 0; i < supportedPreviewSize.size(); i++) {
			int width = supportedPreviewSize.get(i).width;
			int height = supportedPreviewSize.get(i).height;
			float currentRatio = width / (1.0f * height);
			float dRatio = Math.abs(currentRatio - wideScreenRatio);
			ratioDifference.add(dRatio);
			float res = width * height;
			resolution.add(res);
			// The exact match compares integer cross products, so rounding in the float ratio
			// cannot cause a false match.
			if (screenWidth * width == screenHeight * height) {
				if (res >= screenResolution) {
					ratioMatchSize.add(i);
				}
			}
		}
		if (ratioMatchSize.size() > 0) {// and appropriate resolution
			int bestIndex = ratioMatchSize.get(0);
			// choose the one with apt resolution
			for (int i = 1; i < ratioMatchSize.size(); i++) {
				int currentItem = ratioMatchSize.get(i);
				if (resolution.get(currentItem) < resolution.get(bestIndex)) {
					// smaller resolution but still greater than screen
					// resolution
					bestIndex = currentItem;
				}
			}
			defaultPreviewSize = supportedPreviewSize.get(bestIndex);
		} else {
			// find the one that is closest to the screen ratio
			int bestScreenIndex = 0;
			// Fallback: the candidate with the smallest ratio difference among those above 80% of
			// the screen's pixels. Index 0 is the starting choice even if it fails the pixel test,
			// and is returned if no other size passes.
			for (int i = 1; i < supportedPreviewSize.size(); i++) {
				if (resolution.get(i) > screenResolution * 0.8f
						&& ratioDifference.get(i) < ratioDifference
								.get(bestScreenIndex)) {
					bestScreenIndex = i;
				}
			}
			defaultPreviewSize = supportedPreviewSize.get(bestScreenIndex);
		}
		return defaultPreviewSize;
	}

	/**
	 * Takes three tiers in order and returns from the first that has a candidate. First, sizes
	 * with the largest size's aspect ratio and between the screen's pixel count and 40% of the
	 * largest; next, sizes with the screen's ratio, up to 70%; in both tiers the largest candidate
	 * wins. Last, the size nearest the screen ratio. Example: largest 4000x3000 (12,000,000, cap
	 * 4,800,000) on a 1080x1920 screen (2,073,600): 2048x1536 (3,145,728) qualifies, while
	 * 2560x1920 (4,915,200) is over the cap.
	 */
	public Camera.Size getBestPictureSize() {
		List<Camera.Size> supportedPictureSize = ((ONDistanceActivity) context).pictureSizeList;
		float wideScreenRatio = screenHeight / (1.0f * screenWidth);
		float screenResolution = screenHeight * screenWidth;
		float largestRes = 0;
		float largestResWidth = 0;
		float largestResHeight = 0;
		for (int i = 0; i < supportedPictureSize.size(); i++) {
			int newWidth = supportedPictureSize.get(i).width;
			int newHeight = supportedPictureSize.get(i).height;
			float newRes = newWidth * newHeight;
			if (newRes > largestRes) {
				largestRes = newRes;
				largestResWidth = newWidth;
				largestResHeight = newHeight;
			}
		}
		ArrayList<Float> ratioDifference = new ArrayList<Float>(5);
		ArrayList<Float> resolution = new ArrayList<Float>(5);
		ArrayList<Integer> defaultRatioMatchResSize = new ArrayList<Integer>(5);
		ArrayList<Integer> screenRatioMatchResSize = new ArrayList<Integer>(5);
		for (int i = 0; i < supportedPictureSize.size(); i++) {
			int width = supportedPictureSize.get(i).width;
			int height = supportedPictureSize.get(i).height;
			float currentRatio = width / (1.0f * height);
			float dRatio = Math.abs(currentRatio - wideScreenRatio);
			ratioDifference.add(dRatio);
			float res = width * height;
			resolution.add(res);
			// Float cross products, so 2048x1536 matches 4000x3000 exactly: 2048*3000 ==
			// 1536*4000.
			if (width * largestResHeight == height * largestResWidth) {
				if (res >= screenResolution && res <= (int) (0.4 * largestRes)) {
					defaultRatioMatchResSize.add(i);
				}
			}
			if (screenWidth * width == screenHeight * height) {
				if (res >= screenResolution && res <= (int) (0.7 * largestRes)) {
					screenRatioMatchResSize.add(i);
				}
			}
		}
		if (defaultRatioMatchResSize.size() > 0) {
			int bestIndex = defaultRatioMatchResSize.get(0);
			for (int i = 1; i < defaultRatioMatchResSize.size(); i++) {
				if (resolution.get(defaultRatioMatchResSize.get(i)) > resolution
						.get(bestIndex)) {
					bestIndex = defaultRatioMatchResSize.get(i);
				}
			}
			return supportedPictureSize.get(bestIndex);
		} else if (screenRatioMatchResSize.size() > 0) {
			int bestIndex = screenRatioMatchResSize.get(0);
			for (int i = 1; i < screenRatioMatchResSize.size(); i++) {
				if (resolution.get(screenRatioMatchResSize.get(i)) > resolution
						.get(bestIndex)) {
					bestIndex = screenRatioMatchResSize.get(i);
				}
			}
			return supportedPictureSize.get(bestIndex);
		} else {
			int bestScreenIndex = 0;
			for (int i = 0; i < supportedPictureSize.size(); i++) {
				if (resolution.get(i) > screenResolution * 0.8f
						&& ratioDifference.get(i) < ratioDifference
								.get(bestScreenIndex)) {
					bestScreenIndex = i;
				}
			}
			return supportedPictureSize.get(bestScreenIndex);
		}
	}

	/**
	 * Keeps sizes with the largest size's aspect ratio, with the screen's ratio, or with a ratio
	 * strictly between those two. Example: largest 4000x3000 (1.333) on a 1080x1920 screen
	 * (1.778): 1600x1200 and 1280x720 are kept, 1920x1280 (1.5) is kept as in between, and
	 * 1000x1000 (1.0) is dropped.
	 */
	public void filterSupportedPictureSize() {
		List<Camera.Size> supportedPictureSize = ((ONDistanceActivity) context).pictureSizeList;
		ArrayList<Camera.Size> tempList = new ArrayList<Camera.Size>(5);
		float wideScreenRatio = screenHeight / (1.0f * screenWidth);
		float screenResolution = screenHeight * screenWidth;
		float largestRes = 0;
		float largestResWidth = 0;
		float largestResHeight = 0;
		float largestResRatio = 0;
		float actualRatio = 0;
		for (int i = 0; i < supportedPictureSize.size(); i++) {
			int newWidth = supportedPictureSize.get(i).width;
			int newHeight = supportedPictureSize.get(i).height;
			float newRes = newWidth * newHeight;
			if (newRes > largestRes) {
				largestRes = newRes;
				largestResWidth = newWidth;
				largestResHeight = newHeight;
				largestResRatio = largestResWidth / (1.0f * largestResHeight);
			}
		}
		for (int i = 0; i < supportedPictureSize.size(); i++) {
			int newWidth = supportedPictureSize.get(i).width;
			int newHeight = supportedPictureSize.get(i).height;
			actualRatio = newWidth / (1.0f * newHeight);
			// Order matters: the two exact-ratio tests come first, so the matching sizes are kept
			// even though they sit at the ends that the strict range tests below exclude.
			if (newWidth * largestResHeight == newHeight * largestResWidth) {
				// 1. matching the size with the highest resolution
				tempList.add(supportedPictureSize.get(i));
			} else if (screenWidth * newWidth == screenHeight * newHeight) {
				// 2. same aspect ratio of screen
				tempList.add(supportedPictureSize.get(i));
			} else if (wideScreenRatio > largestResRatio) {
				// 3. wider than the highest resolution
				if (actualRatio <= largestResRatio || actualRatio >= wideScreenRatio) {
					// Sizes not strictly between the two ratios are left out.
					continue;
				}
				tempList.add(supportedPictureSize.get(i));
			} else if (wideScreenRatio < largestResRatio) {
				// screen narrower
				if (actualRatio <= wideScreenRatio || actualRatio >= largestResRatio) {
					continue;
				}
				tempList.add(supportedPictureSize.get(i));
			}
		}
		// everything complete
		((ONDistanceActivity) context).pictureSizeList = tempList;
	}
}
