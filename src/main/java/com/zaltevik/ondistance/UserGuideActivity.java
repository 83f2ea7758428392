/*
 * Shows the user guide as a vertically scrolling list of images in a window sized to 95% of the
 * display. onCreate fills itemList with page drawables plus one final entry. ManualAdapter builds
 * one row per entry. For the last position it inflates an OK button that finishes the activity
 * instead of an image, so the guide's pages are every entry except the last.
 */
package com.zaltevik.ondistance;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class UserGuideActivity extends Activity {


	private ListView listView;
	private ArrayList<ManualItem> itemList;
	private ManualAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_guide_layout);

	    
		Display display = getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();  			// deprecated
	    int height = display.getHeight();  			// deprecated
		// Same sizing as the recommended-apps screen: a 1080x1920 display gives a 1026x1824
		// window.
		getWindow().setLayout((int)(width*0.95), (int)(height*0.95));
	    
		itemList = new ArrayList<ManualItem>();
		itemList.add(new ManualItem(R.drawable.manual_split_1));
		itemList.add(new ManualItem(R.drawable.manual_split_2));
		itemList.add(new ManualItem(R.drawable.manual_split_3));
		itemList.add(new ManualItem(R.drawable.manual_split_4));
		itemList.add(new ManualItem(R.drawable.manual_split_5));
		// This entry's image is never displayed, because getView replaces the last row with the OK
		// button; the entry only reserves that row.
		itemList.add(new ManualItem(R.drawable.btn_ok));
		adapter = new ManualAdapter(getBaseContext(),R.layout.manual_item_layout,itemList);
		listView = (ListView)findViewById(R.id.app_list);
		listView.setAdapter(adapter);
		// With a divider height of 0, consecutive page images touch with no gap between them.
		listView.setDividerHeight(0);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Wraps one drawable resource id for a guide page.
	 */
	public class ManualItem{
		private int imageId;
		
		public ManualItem(int imageId){
			this.imageId = imageId;
		}
		
		public int getImage(){
			return this.imageId;
		}
	}
	public class ManualAdapter extends ArrayAdapter<ManualItem> {
		
		private Context context;
		private int resource;
		/**
		 * The initial list is replaced in the constructor by the list passed in, which is the same
		 * list the base ArrayAdapter counts rows from.
		 */
		private ArrayList<ManualItem> itemList = new ArrayList<ManualItem>();
		
		public ManualAdapter(Context context, int resource, ArrayList<ManualItem> objects) {
			super(context, resource, objects);
			this.context = context;
			this.resource = resource;
			this.itemList = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new LinearLayout is built on every call and convertView is ignored, so rows are
			// never reused while scrolling.
			LinearLayout layout = new LinearLayout(context);
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater)context.getSystemService(inflater);
			
			// The last row shows the OK button instead of a manual page.
			if(position == itemList.size()-1){
				li.inflate(R.layout.manual_ok_layout, layout, true);
				Button btn_ok = (Button)layout.findViewById(R.id.btn_guide_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() 
				{
				    @Override
				    public void onClick(View arg0)
				    {
				    	// ManualAdapter is an inner class, so finish() closes the enclosing
				    	// UserGuideActivity.
				    	finish();
				    }
				});
			}else{
				li.inflate(resource, layout, true);
				
				// The item is read only for page rows; the last position never looks up its entry.
				ManualItem item = itemList.get(position);
				
				
				ImageView iv = (ImageView)layout.findViewById(R.id.iv_manual_item);
				iv.setImageResource(item.getImage());
			}
			return layout;
		}
	}
}
