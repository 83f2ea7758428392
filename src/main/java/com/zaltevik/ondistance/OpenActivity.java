/*
 * Shows each subfolder of an ON-Distance folder on external storage as a grid cell holding a
 * rounded thumbnail and its name, lets the user select one, and either returns its name to the
 * caller or deletes it after confirmation. onCreate sorts the folders newest first by a timestamp
 * serialized inside each folder, builds rows of perRow cells, and fills the first fileLength
 * cells. folderList, itemList and ivList share index positions, and itemSelected indexes all
 * three. Selection is shown by redrawing the clicked thumbnail with a highlight border and the
 * previous one with a plain border. Deleting removes the folder from disk and from the lists,
 * rebinds the click handlers, and refreshLayout reflows the remaining cells into rows.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OpenActivity extends Activity{

	/**
	 * Dialog id used by showDialog and removeDialog in onDeleteOpenClick and matched in
	 * onCreateDialog.
	 */
	public static int COMFIRM_TO_DELETE_FILE_DIALOG = 70001;

	private LinearLayout ll_images;
	private ScrollView sv_images;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Index of the highlighted thumbnail in folderList and ivList, or -1 when nothing is selected;
	 * a delete resets it to -1.
	 */
	private int itemSelected = -1;
	/**
	 * Cells per grid row; it also divides the screen width and height to size every thumbnail.
	 */
	private int perRow = 3;
	/**
	 * Count of folders shown; each delete lowers it by one, and refreshLayout places only this
	 * many cells.
	 */
	private int fileLength = 0;
	/**
	 * One cell per grid slot in creation order, so cell i holds folder i until deletes shift the
	 * indices.
	 */
	private ArrayList<LinearLayout> itemList;
	private ArrayList<LinearLayout> rowList;
	private File files[];
	private ArrayList<File> folderList;
	private ArrayList<ImageView> ivList;

	/**
	 * Each comparison deserializes last_modified.txt from both folders. For example, f1 holding
	 * 200 and f2 holding 100 gives Long.compare(100, 200) = -1, which puts f1 first.
	 */
	private Comparator<File> comparator = new Comparator<File>(){
		public int compare(File f1, File f2){
			File f1_last_modified = new File(f1, "last_modified.txt");
			File f2_last_modified = new File(f2, "last_modified.txt");
			Long last_modified_1 = (Long) deserializationProcess(f1_last_modified);
			Long last_modified_2 = (Long) deserializationProcess(f2_last_modified);
			// newest first; a folder without its time counts as the oldest
			return Long.compare(last_modified_2 != null ? last_modified_2 : 0, last_modified_1 != null ? last_modified_1 : 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Hide the title bar and go full screen.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
																				 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Pixel size of the display, used both for the window size and for each thumbnail's size.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int densityDPI = metrics.densityDpi;

		setContentView(R.layout.open_layout);

		// The window takes 95% of the screen each way, e.g. 1080x1920 becomes 1026x1824.
		getWindow().setLayout((int) (screenWidth * 0.95), (int) (screenHeight * 0.95));

		itemList = new ArrayList<LinearLayout>(8);
		rowList = new ArrayList<LinearLayout>(8);
		folderList = new ArrayList<File>(8);
		ivList = new ArrayList<ImageView>(8);

		ll_images = (LinearLayout) findViewById(R.id.ll_images);
		sv_images = (ScrollView) findViewById(R.id.sv_images);

		// Load file from the ONDistance folder.
		try{
			// Any exception in this block shows the no-sdcard toast, including files.length
			// throwing when listFiles returns null; folderList then keeps what was added so far,
			// which may be nothing.
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File(sdcard.getAbsolutePath(), "/ON-Distance");
			dir.mkdirs();
			files = dir.listFiles();
			for (int i = 0; i < files.length; i++){
				if (files[i].isDirectory()){
					folderList.add(files[i]);
				}
			}
			Collections.sort(folderList, comparator);
		}catch (Exception e){
			Toast.makeText(this, getString(R.string.no_sdcard_found), Toast.LENGTH_SHORT).show();
		}
		
		fileLength = folderList.size();
		if (fileLength == 0){
			sv_images.setBackgroundResource(R.drawable.empty_folder);
		}
		// Builds fileLength / perRow + 1 rows, so there is always at least one: 7 folders give 3
		// rows (9 cells), 6 give 3 rows with the last one empty, and 0 gives one empty row. Each
		// row gets perRow cells with weight 1 so they split the width evenly.
		for (int i = 0; i <= fileLength / perRow; i++){
			LinearLayout ll_row = new LinearLayout(this);
			ll_row.setLayoutParams(new LinearLayout.LayoutParams(
																															 LinearLayout.LayoutParams.FILL_PARENT,
																															 LinearLayout.LayoutParams.WRAP_CONTENT));
			ll_row.setOrientation(LinearLayout.HORIZONTAL);
			ll_images.addView(ll_row);
			rowList.add(ll_row);
			for (int j = 0; j < perRow; j++){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
																																		 LinearLayout.LayoutParams.FILL_PARENT,
																																		 LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;

				LinearLayout ll_item = new LinearLayout(this);
				ll_item.setLayoutParams(lp);
				ll_item.setPadding(1, 1, 1, 1);
				ll_item.setOrientation(LinearLayout.VERTICAL);
				ll_row.addView(ll_item);
				itemList.add(ll_item);
			}
		}

		// Only the first fileLength cells get a thumbnail and a name; the rest stay as empty
		// placeholders.
		for (int i = 0; i < fileLength; i++){

			// Copies i into a final local so the listener keeps this thumbnail's index.
			final int click = i;

			LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(
																																			LinearLayout.LayoutParams.FILL_PARENT,
																																			LinearLayout.LayoutParams.FILL_PARENT);
			iv_lp.weight = 0.25f;

			LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(
																																			LinearLayout.LayoutParams.FILL_PARENT,
																																			LinearLayout.LayoutParams.FILL_PARENT);
			tv_lp.weight = 0.75f;
			tv_lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

			Typeface typeface = Typeface.create((String) null, Typeface.BOLD_ITALIC);

			// decodeFile returns null when ThumbnailImage.jpg is missing or cannot be decoded; a
			// blank ARGB_8888 bitmap of cell size stands in so scaling and rounding still work.
			Bitmap bit = BitmapFactory
																				 .decodeFile(new File(folderList.get(i).getAbsolutePath(),
																															"/ThumbnailImage.jpg").getAbsolutePath());
			if (bit == null) bit = Bitmap.createBitmap(screenWidth / perRow, screenHeight / perRow, Bitmap.Config.ARGB_8888);

			// Scaled to screenWidth / perRow by screenHeight / perRow, e.g. 360x640 on a 1080x1920
			// screen with 3 per row.
			bit = Bitmap.createScaledBitmap(bit, screenWidth / perRow, screenHeight / perRow, true);
			bit = getRoundedCornerBitmap(bit, false);
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(iv_lp);
			iv.setAdjustViewBounds(true);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bit);

			iv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){

					// The old selection is decoded again and redrawn with the plain border before
					// the new one is highlighted. Clicking the already selected item redraws it
					// plain and then selected, so it stays highlighted.
					if (itemSelected != -1){
						Bitmap bit = BitmapFactory
																						 .decodeFile(new File(folderList.get(itemSelected)
																																										 .getAbsolutePath(),
																																									"/ThumbnailImage.jpg")
																																			 .getAbsolutePath());
						if (bit == null) bit = Bitmap.createBitmap(screenWidth / perRow, screenHeight / perRow, Bitmap.Config.ARGB_8888);
						bit = Bitmap.createScaledBitmap(bit, screenWidth / perRow, screenHeight / perRow,
																						true);
						bit = getRoundedCornerBitmap(bit, false);
						ivList.get(itemSelected).setImageBitmap(bit);
					}

					itemSelected = click;
					Bitmap bit = BitmapFactory
																					 .decodeFile(new File(folderList.get(itemSelected).getAbsolutePath(),
																																"/ThumbnailImage.jpg").getAbsolutePath());
					if (bit == null) bit = Bitmap.createBitmap(screenWidth / perRow, screenHeight / perRow, Bitmap.Config.ARGB_8888);
					bit = Bitmap.createScaledBitmap(bit, screenWidth / perRow, screenHeight / perRow, true);
					bit = getRoundedCornerBitmap(bit, true);
					ivList.get(itemSelected).setImageBitmap(bit);
				}

			});
			// Adding to itemList cell i and to ivList at i keeps both aligned with folderList
			// index i.
			itemList.get(i).addView(iv);
			ivList.add(iv);

			TextView tv = new TextView(this);
			tv.setLayoutParams(tv_lp);
			tv.setPadding(4, 0, 4, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setText(folderList.get(i).getName());
			tv.setTextSize(13.5f);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(typeface);
			tv.setShadowLayer(3, 2, 2, Color.BLACK);
			tv.setSingleLine();
			itemList.get(i).addView(tv);

		}

	}

	/**
	 * Returns a new bitmap of the same size. Input pixels are kept only inside a rounded rect
	 * inset 10 px, and a 6 px stroked rounded border inset 12 px is drawn over them, in a fixed
	 * highlight color when selected and black otherwise. The corner radius uses integer width / 6,
	 * e.g. 60 for a 360-wide input.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, boolean selected){
		Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(10, 10, input.getWidth() - 10, input.getHeight() - 10);
		RectF rectF = new RectF(rect);
		Rect border_rect = new Rect(12, 12, input.getWidth() - 12, input.getHeight() - 12);
		RectF borderRectF = new RectF(border_rect);
		float roundPx = input.getWidth() / 6;

		paint.setAntiAlias(true);
		paint.setColor(0xff424242);

		// Starts from fully transparent pixels, so everything outside the rounded rect stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);

		// The grey rounded rect acts only as a mask. SRC_IN then keeps source pixels only where
		// this mask was drawn, which cuts the corners.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Source and destination rects are the same, so pixels are copied unscaled and the outer
		// 10 px margin stays transparent.
		canvas.drawBitmap(input, rect, rect, paint);

		if (selected){
			Paint selected_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selected_paint.setStrokeWidth(6);
			selected_paint.setStyle(Paint.Style.STROKE);
			selected_paint.setShadowLayer(5, 3, 3, Color.BLACK);
			selected_paint.setColor(0x995db7f6);
			canvas.drawRoundRect(borderRectF, roundPx, roundPx, selected_paint);
		}else{
			Paint not_selected_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			not_selected_paint.setStrokeWidth(6);
			not_selected_paint.setStyle(Paint.Style.STROKE);
			not_selected_paint.setShadowLayer(5, 3, 3, Color.BLACK);
			not_selected_paint.setColor(Color.BLACK);
			canvas.drawRoundRect(borderRectF, roundPx, roundPx, not_selected_paint);
		}

		return output;
	}

	/**
	 * Reads one object through CustomView.SavedValueInputStream. Any failure, such as a missing
	 * file or bad data, is swallowed and returns null, which the comparator treats as time 0.
	 * Try-with-resources closes both streams.
	 */
	public Object deserializationProcess(File src){

		Object save = null;
		try (FileInputStream fileIn = new FileInputStream(src);
				ObjectInputStream in = new CustomView.SavedValueInputStream(fileIn)){
			save = in.readObject();
		}catch (Exception i){
		}
		return save;
	}
	
	/**
	 * Deletes each direct child of the folder and then the folder itself, then removes the index
	 * from the three parallel lists so they stay aligned. The cell views stay in their rows until
	 * refreshLayout rebuilds them.
	 */
	public void deleteSelectedItem(int selected){
	
		File delete_folder = folderList.get(selected);
		File[] delete_files = delete_folder.listFiles();
		
		for (int i = 0; i < delete_files.length; i++)
			delete_files[i].delete();
		delete_folder.delete();
		
		itemList.remove(selected);
		folderList.remove(selected);
		ivList.remove(selected);	

		// Handlers are rebound because indices after the removed one shift down; e.g. deleting
		// index 1 of 4 makes the old index 3 become 2, and its listener must now hold 2.
		for (int i = 0; i < ivList.size(); i++){

			final int click = i;
			ivList.get(i).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){

					if (itemSelected != -1){
						Bitmap bit = BitmapFactory
																						 .decodeFile(new File(folderList.get(itemSelected)
																																										 .getAbsolutePath(),
																																									"/ThumbnailImage.jpg")
																																			 .getAbsolutePath());
						if (bit == null) bit = Bitmap.createBitmap(screenWidth / perRow, screenHeight / perRow, Bitmap.Config.ARGB_8888);
						bit = Bitmap.createScaledBitmap(bit, screenWidth / perRow, screenHeight / perRow,
																						true);
						bit = getRoundedCornerBitmap(bit, false);
						ivList.get(itemSelected).setImageBitmap(bit);
					}

					itemSelected = click;
					Bitmap bit = BitmapFactory
																					 .decodeFile(new File(folderList.get(itemSelected).getAbsolutePath(),
																																"/ThumbnailImage.jpg").getAbsolutePath());
					if (bit == null) bit = Bitmap.createBitmap(screenWidth / perRow, screenHeight / perRow, Bitmap.Config.ARGB_8888);
					bit = Bitmap.createScaledBitmap(bit, screenWidth / perRow, screenHeight / perRow, true);
					bit = getRoundedCornerBitmap(bit, true);
					ivList.get(itemSelected).setImageBitmap(bit);
				}

			});
		}
		// The selected item is gone, so the selection is cleared and nothing is highlighted.
		itemSelected = -1;
		fileLength--;
	}

	/**
	 * Empties every row, then puts cell i into row i / perRow; e.g. 5 cells fill row 0 with cells
	 * 0 to 2 and row 1 with cells 3 and 4. The last used row is padded with empty weighted layouts
	 * up to three children so its cells keep the width of cells in a full row; with 5 cells, one
	 * filler is added.
	 */
	public void refreshLayout(){

		for (int i = 0; i < rowList.size(); i++)
			rowList.get(i).removeAllViews();

		for (int i = 0; i < fileLength; i++){
			rowList.get(i / perRow).addView(itemList.get(i));
			if (i == fileLength - 1){
				if (rowList.get(i / perRow).getChildCount() == 1){
					rowList.get(i / perRow).addView(createEmptyLayout());
					rowList.get(i / perRow).addView(createEmptyLayout());
				}else if (rowList.get(i / perRow).getChildCount() == 2){
					rowList.get(i / perRow).addView(createEmptyLayout());
				}
			}
		}
		
		
	}

	/**
	 * Uses the same layout params as the grid cells built in onCreate, so a filler takes the same
	 * share of the row width.
	 */
	public LinearLayout createEmptyLayout(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
																																 LinearLayout.LayoutParams.FILL_PARENT,
																																 LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		LinearLayout ll_item = new LinearLayout(this);
		ll_item.setLayoutParams(lp);
		ll_item.setPadding(1, 1, 1, 1);
		ll_item.setOrientation(LinearLayout.VERTICAL);
		return ll_item;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the selected folder's name under ONDistanceActivity.OPENFILE_NAME with RESULT_OK and
	 * closes; with no selection it shows a toast and stays open.
	 */
	public void onOKOpenClick(View v){
		if (itemSelected != -1){
			Intent resultIntent = new Intent();
			resultIntent.putExtra(ONDistanceActivity.OPENFILE_NAME, folderList.get(itemSelected)
																																				.getName());
			setResult(RESULT_OK, resultIntent);
			finish();
		}else
			Toast.makeText(this, getString(R.string.please_select_item_to_open), Toast.LENGTH_LONG).show();
	}

	public void onDeleteOpenClick(View v){
		if (itemSelected != -1){
			// Rebuild the dialog so the message names the currently selected item.
			removeDialog(COMFIRM_TO_DELETE_FILE_DIALOG);
			showDialog(COMFIRM_TO_DELETE_FILE_DIALOG);
		}else
			Toast.makeText(this, getString(R.string.please_select_item_to_delete), Toast.LENGTH_LONG).show();
	}

	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog = null;
		if (id == COMFIRM_TO_DELETE_FILE_DIALOG){
			String fileTitle = folderList.get(itemSelected).getName();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.delete_confirmation_1) + fileTitle
																								+ getString(R.string.delete_confirmation_2));
			builder.setPositiveButton(getString(R.string.ok_string),
																new DialogInterface.OnClickListener(){
																	public void onClick(DialogInterface dialog,
																											int whichButton){
																		// The delete must run before refreshLayout, which
																		// reads the reduced fileLength and the shortened
																		// itemList.
																		deleteSelectedItem(itemSelected);
																		refreshLayout();
																	}
																});
			builder.setNegativeButton(getString(R.string.cancel_string),
																new DialogInterface.OnClickListener(){
																	public void onClick(DialogInterface dialog,
																											int whichButton){
																	}
																});
			dialog = builder.create();
		}
		return dialog;
	}

}
