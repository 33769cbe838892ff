/*
 * Shows a translucent full-screen grid of the status bar icons listed in AppConfig.iconResIds and
 * saves the one the user taps. onCreate builds the grid and works out the cell size, and each
 * onResume decodes the icons and binds a fresh adapter. getView shrinks each icon to fit a cell. A
 * tap stores the icon's position, asks MainService to show it and closes the screen. onPause
 * recycles every bitmap and finishes, so the grid never outlives one visit; onCreate must run
 * before onResume because the adapter reads gridView, displayMetrics and the cell size set there.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.MainService;

import java.util.ArrayList;
import java.util.Locale;

public class StatusbarIconChangeDialogActivity extends Activity implements
AdapterView.OnItemClickListener{
	
	private Context context;
	private GridView gridView;
	/**
	 * Shared by loadIcons, the adapter and onPause; the adapter reads it directly, so clearing it
	 * in onPause empties the grid.
	 */
	private ArrayList<IconItem> icons;
	/**
	 * Target box for scaleDrawable and the basis of the column count; while it is still zero,
	 * scaleDrawable returns icons unscaled.
	 */
	private int cellWidth;
	private int cellHeight;
	/**
	 * Filled in onCreate; getView reads its scaledDensity to cap the image size.
	 */
	DisplayMetrics displayMetrics;
	
    static class ViewHolder {
        ImageView imageView;
    }
    
    /**
     * Keeps the decoded bitmap next to the drawable wrapping it, so onPause can recycle the
     * pixels.
     */
    public class IconItem {
    	public int resourceId;
    	public BitmapDrawable drawable;
        public Bitmap bitmap;        
    }
    
	/**
	 * Builds one item per resource id in array order, so a grid position equals an index into
	 * AppConfig.iconResIds, which is the value onItemClick saves.
	 */
	private void loadIcons(){
		icons = null;
		icons = new ArrayList<IconItem>();

		int[] resIds = AppConfig.iconResIds;
		for (int i=0; i < resIds.length ; i++) {
			IconItem item = new IconItem();
			item.resourceId = resIds[i];
			item.bitmap = BitmapFactory.decodeResource(getResources(), item.resourceId);
			// Bounds are set to the bitmap's own pixel size; scaleDrawable saves and restores them
			// around its drawing.
			item.drawable = new BitmapDrawable(item.bitmap); 
			if(item.drawable != null)
				item.drawable.setBounds(0, 0, 
							item.drawable.getBitmap().getWidth(), 
							item.drawable.getBitmap().getHeight());
			
			icons.add(item);
		}		
	}

    public class IconAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;
        
        public IconAdapter(Context c) {
            this.context = c;
            this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
        	return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_list_itemview, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.add_list_imageview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set the imageView size
            float scale = displayMetrics.scaledDensity;
            // For example, a scaledDensity of 2.0 caps the image at 100 by 100 pixels.
            int size = (int) (scale * 50.0F);
            holder.imageView.setAdjustViewBounds(true);
            holder.imageView.setMaxWidth(size);
            holder.imageView.setMaxHeight(size);
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            
        	// Set imageView
        	holder.imageView.setImageDrawable(scaleDrawable(icons.get(position).drawable));
        	return convertView;
        }

    }
    
    /**
     * Create a scaled drawable with the cell size.
     * @param drawable The original drawable
     * @return The scaled drawable
     */
   private Drawable scaleDrawable(Drawable drawable) {
    	// Fits the icon inside the cell while keeping its aspect ratio: a 144 by 144 cell and a 64
    	// by 32 icon give a ratio of 2.0, so dh becomes 72 and the result is 144 by 72, while a
    	// square icon fills the whole cell.
    	int dw = cellWidth;
    	int dh = cellHeight;
        int sw = drawable.getIntrinsicWidth();
        int sh = drawable.getIntrinsicHeight();
    	if(dw > 0 && dh > 0) {
	        float scaleW = (float) sw / sh;
	        if(sw > sh)
	        	dh = (int)((float) dw / scaleW);
	        else if(sh > sw)
	        	dw = (int)((float) dh * scaleW);
	    	
	    	// Opaque icons use RGB_565, which takes half the memory; anything with transparency
	    	// keeps its alpha in ARGB_8888.
	    	Bitmap.Config c;
	    	if (drawable.getOpacity() != PixelFormat.OPAQUE)
	    		c = Bitmap.Config.ARGB_8888;
	    	else
	    		c = Bitmap.Config.RGB_565;
	    	Bitmap dst = null;
	    	
	    	// After one out-of-memory failure it collects garbage and tries once more; if both
	    	// fail, dst stays null and the unscaled drawable is returned.
	    	try {
	    		dst = Bitmap.createBitmap(dw, dh, c);
	    	} catch (OutOfMemoryError exception) {
	    		System.gc();
	    		try {
	    			// second trial
	    			dst = Bitmap.createBitmap(dw, dh, c);
	    		} catch (OutOfMemoryError e) {
	    		}
	    	}
	    	
	    	if(dst != null) {
	    		final Canvas canvas = new Canvas(dst);
	    		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
	    		final Rect rect = new Rect();
	    		// Drawing needs the bounds set to the target size; the old bounds are restored
	    		// because the same drawable is scaled again on every later bind.
	    		rect.set(drawable.getBounds());
	    		drawable.setBounds(0, 0, dw, dh);
	    		drawable.draw(canvas);
	    		drawable.setBounds(rect);
	    		return new BitmapDrawable(dst);
	    	}
    	}
    	return drawable;
    }

	private static void setViewSize(View view, int width, int height) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				height);
		view.setLayoutParams(lp);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// in case of English language
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		Boolean bEnglish = prefs.getBoolean("change_to_english", false);
		if(bEnglish) {
			Locale loc = Locale.ENGLISH;
			Locale.setDefault(loc);
			Configuration config = new Configuration();
			config.locale = loc;
			getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());
		}
		
		this.setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.argb(0xbe, 0x1f, 0x1f, 0x1f));
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		displayMetrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager) 
				this.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
        int screenWidth = displayMetrics.widthPixels;
		Resources r = context.getResources();
		// With a 48dp app icon on a density-3 screen, 144 px times 1.85 gives 266 px, and a 1080
		// px wide screen then gets 1080 / 266 = 4 columns.
		cellWidth = (int) (1.85 * r.getDimension(android.R.dimen.app_icon_size));
		cellHeight = (int) (1.85 * r.getDimension(android.R.dimen.app_icon_size));
		int columns = screenWidth / Math.min(cellWidth, cellHeight);
		
		gridView = new GridView(context);
		gridView.setNumColumns(columns);
		gridView.setVerticalSpacing(30);
		gridView.setHorizontalSpacing(10);
		gridView.setGravity(Gravity.CENTER);
		gridView.setPadding(10, 50, 10, 10);
        gridView.setOnItemClickListener(this);
		setViewSize(gridView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layout.addView(gridView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IconItem item = (IconItem)parent.getItemAtPosition(position);
		
		SharedPreferences pref = AppConfig.getPrefs(this);
		final SharedPreferences.Editor editor;
		editor = pref.edit();		
		// The position works as an index into AppConfig.iconResIds because loadIcons keeps the
		// array order.
		editor.putInt("statusbar_icon_index", position);
		editor.commit();

		// Start service to show the new icon 
		Intent service = new Intent(this, MainService.class);
    	service.setAction("com.lansator.unitylock.lockcontroller.MainService.show_statusbar_icon");
    	// From API 26 the service is started as a foreground service, which obliges it to call
    	// startForeground shortly after starting.
    	if(Build.VERSION.SDK_INT < 26) {
    		startService(service);
    	} else {
    		startForegroundService(service);
    	}

    	Toast.makeText(this, "New Icon is registerd", Toast.LENGTH_SHORT).show();
		
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Recycles each icon's pixels, clears the list and finishes, so leaving the screen always
		// closes it.
		for(int i=0; i < icons.size(); i++) {
			IconItem item = icons.get(i);
			if(item != null && item.bitmap != null) {
				item.bitmap.recycle();
				item.bitmap = null;
			}
			if(item != null && item.drawable != null &&
					item.drawable.getBitmap() != null){
				item.drawable.getBitmap().recycle();
				item.drawable = null;
			}
		}
		icons.clear();			
		finish();
		System.gc(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Icons are decoded again on each resume because onPause freed them.
		loadIcons();
		IconAdapter adapter = new IconAdapter(this);
		gridView.setAdapter(adapter);
	}
}
