/*
 * Robolectric tests of saving, opening and deleting measurements, and of the menu's settings,
 * guide, other-apps and rating screens. Saves go through the Save button and SaveActivity, and
 * each one writes a folder named after the measurement under external storage. The open and delete
 * tests choose the first saved entry on the Open screen and then act on it. The drawing is read
 * back through Screen.shown, both its texts and the circle radii it records. A fresh activity
 * comes from StartApp.start before each test, and one test starts a second instance to check that
 * a saved measurement survives a new start.
 */
package com.zaltevik.ondistance;

import static com.zaltevik.ondistance.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedMeasurementsAndMenuTest {
	private ONDistanceActivity main;
	private CustomView view;

	@Before
	public void start() {
		main = StartApp.start();
		view = main.customView;
	}

	private void save(String name) {
		click(main, "Save");
		edit(main, SaveActivity.class, R.id.et_savefile_name, name);
	}

	private static File folder(String name) {
		// Each saved measurement's files live in its own folder under ON-Distance, named as the
		// user typed it.
		return new File(Environment.getExternalStorageDirectory(), "ON-Distance/" + name);
	}

	/** on the Open screen, the first measurement is chosen and the button with these words clicked */
	private static void onFirstSaved(ONDistanceActivity main, final String words) {
		click(main, "Open");
		startedFor(main, OpenActivity.class, new Consumer<OpenActivity>() {
			public void accept(OpenActivity open) {
				// Clicks the first item of the first row in the image list, then the button
				// carrying the given words.
				ViewGroup row = (ViewGroup) ((ViewGroup) open.findViewById(R.id.ll_images)).getChildAt(0);
				((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
				click(open, words);
			}
		});
	}

	@Test
	public void aSaveWritesItsFolderAndASecondUnderTheSameNameAsks() {
		// A photo is taken first, because a save without a picture fails before its thumbnail is
		// written.
		photo(main);
		save("Fence");
		for (String file : new String[] {"unit.txt", "title.txt", "manualPoint1_x.txt", "manualLength.txt",
				"ScreenImage.jpg", "OriginalImage.jpg", "ThumbnailImage.jpg"}) {
			assertTrue(file, new File(folder("Fence"), file).isFile());
		}
		assertFalse(main.modified);
		// One successful save moves the count from 1 to 2.
		assertEquals(2, main.count);

		save("Gate");
		click(main, "Save");
		SaveActivity again = edit(main, SaveActivity.class, R.id.et_savefile_name, "Fence");
		assertFalse(again.isFinishing());
		assertEquals("A measurement named Fence already exists. Replace it?",
				shadowOf(dialog()).getMessage().toString());
		// After a No the screen stays open, and a second taken name gets its own question with
		// that name in it.
		answer(AlertDialog.BUTTON_NEGATIVE);	// then another name that is taken too
		((EditText) again.findViewById(R.id.et_savefile_name)).setText("Gate");
		click(again, "OK");
		assertEquals("A measurement named Gate already exists. Replace it?",
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aSavedValueOfAnotherKindIsNotRead() throws Exception {
		File other = new File(main.getCacheDir(), "manualLength.txt");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
			// A file named like a saved value but holding a Date must be refused, and the read
			// returns null.
			out.writeObject(new Date(0));
		}
		assertNull(view.deserializationProcess(other));
	}

	@Test
	public void anOpenRestoresTheSavedMeasurementOnAFreshStart() {
		photo(main);
		tap(view, UNIT);
		chooseItem(1);	// cm
		tap(view, REF_LENGTH);
		edit(main, RefLengthActivity.class, R.id.et_ref_length, "400");
		tap(view, TITLE);
		edit(main, TitleActivity.class, R.id.et_title, "Fence");
		save("Fence");

		ONDistanceActivity fresh = StartApp.start();
		tap(fresh.customView, UNIT);
		// Switching to metres on the fresh start shows the default reference length of 2.5, so the
		// 400 seen after opening can only come from the saved measurement.
		chooseItem(2);	// m
		assertEquals(2.5f, valueBefore(fresh.customView, "Reference length"), 0.01f);
		assertFalse(shown(fresh.customView).contains("Fence"));
		onFirstSaved(fresh, "Open");
		assertTrue(shown(fresh.customView).contains("Fence"));
		assertTrue(shown(fresh.customView).contains("Unit: cm"));
		assertEquals(400f, valueBefore(fresh.customView, "Reference length"), 0.01f);
		// Opening stops the preview, shows the saved picture, switches to manual mode and clears
		// the modified flag.
		assertFalse(fresh.cameraOn);
		assertTrue(fresh.customView.getBackground() instanceof BitmapDrawable);
		assertEquals(1, fresh.getMode());
		assertFalse(fresh.modified);
	}

	@Test
	public void aDeleteRemovesTheFolderOnceConfirmed() {
		photo(main);
		save("Fence");
		onFirstSaved(main, "Delete");
		assertTrue(shadowOf(dialog()).getMessage().toString().equals("Delete the measurement Fence?"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(folder("Fence").exists());
	}

	@Test
	public void aSaveThatFailedLeavesAFolderThatCanStillBeDeleted() {
		save("Fence");	// no picture yet: the save fails before its thumbnail
		// The toast shows that the save failed; a missing thumbnail must still leave the folder
		// listed and removable.
		assertEquals("Could not save the measurement", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder("Fence"), "ThumbnailImage.jpg").exists());
		onFirstSaved(main, "Delete");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(folder("Fence").exists());
	}

	private float largestCircle() {
		float largest = 0;
		for (String drawn : shown(view)) {
			if (drawn.startsWith("circle ")) {
				// Each recorded circle has the form "circle r"; the radius starts after its
				// seven-character prefix.
				largest = Math.max(largest, Float.parseFloat(drawn.substring(7)));
			}
		}
		return largest;
	}

	@Test
	public void aChangedSettingChangesTheDrawing() {
		// Integer division: 320/6/2 gives 26 for the default size, and the Large setting gives
		// 320/4/2 = 40.
		assertEquals(320 / 6 / 2, largestCircle(), 0.5f);
		click(main, "Menu");
		chooseItem(1);
		startedFor(main, ONDistancePreferenceActivity.class, new Consumer<ONDistancePreferenceActivity>() {
			public void accept(ONDistancePreferenceActivity settings) {
				((ListPreference) settings.findPreference("PointSizePref")).setValue("Large");
				// The settings screen finishes without setting a result, which the main screen
				// still has to handle to reload its settings.
				settings.finish();
			}
		});
		assertEquals(320 / 4 / 2, largestCircle(), 0.5f);
	}

	@Test
	public void theGuideShowsItsPagesAndOkClosesIt() {
		click(main, "Menu");
		chooseItem(2);
		UserGuideActivity guide = started(main, UserGuideActivity.class);
		ListView list = (ListView) guide.findViewById(R.id.app_list);
		ListAdapter pages = list.getAdapter();
		// There are six pages: five that each show an image, and a last one that holds the OK
		// button.
		assertEquals(6, pages.getCount());
		for (int page = 0; page < 5; page++) {
			assertNotNull(((android.widget.ImageView) pages.getView(page, null, list)
					.findViewById(R.id.iv_manual_item)).getDrawable());
		}
		pages.getView(5, null, list).findViewById(R.id.btn_guide_ok).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void anOtherAppsButtonOpensItsStorePage() {
		click(main, "Menu");
		chooseItem(3);
		RecommendedActivity apps = started(main, RecommendedActivity.class);
		click(apps, "Ruler");
		Intent market = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The button opens a market URI for the app it names.
		assertEquals("market://details?id=com.zaltevik.onruler", market.getDataString());
	}

	@Test
	public void theFifthSaveAsksForARatingUntilNever() {
		photo(main);
		for (int saves = 1; saves <= 4; saves++) {
			save("Measurement " + saves);
			// Saves 1 to 4 start nothing; the fifth starts the rating screen.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		save("Measurement 5");
		RatingActivity rating = started(main, RatingActivity.class);
		click(rating, "Never");
		assertTrue(rating.isFinishing());
		// After Never, no later save asks again, including the tenth, which is also a multiple of
		// five.
		for (int saves = 6; saves <= 10; saves++) {
			save("Measurement " + saves);
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void mailingUsWithNoMailAppSaysSo() {
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
		// Robolectric now fails to start any activity that nothing resolves, so the mail intent
		// finds no app.
		shadowOf(rating.getApplication()).checkActivities(true);
		click(rating, "E-mail us");
		assertEquals("Could not launch an e-mail app", ShadowToast.getTextOfLatestToast());
		assertTrue(rating.isFinishing());
	}

	@Test
	public void backAsksWhileThereAreUnsavedChangesAndLeavesOnceSaved() {
		// Dragging a point is enough to leave unsaved changes.
		drag(view, POINT_2, new int[] {160, 250});
		main.onBackPressed();
		assertEquals("Leave without saving the measurement?", shadowOf(dialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		photo(main);
		save("Fence");
		main.onBackPressed();
		// A save clears the modified flag, so back now finishes without asking.
		assertTrue(main.isFinishing());
	}
}
