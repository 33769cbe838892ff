/*
 * Lets the user pick one launchable app from a grid of icons inside a dialog, and saves that app's
 * label and launch intent in preferences as the standing-by top action. On resume it sizes the
 * grid cells from the display. If the "applist_db_update_flag" preference is 0, it rebuilds a
 * cached app list in a database through a background task; otherwise it reads the cached rows
 * straight away. The task writes each launcher activity's label, icon bitmap and intent into the
 * database and sets the flag to 1. Then, on the UI thread, it loads the rows into the shared items
 * list and shows the dialog. The refresh icon in the dialog title sets the flag back to 0 and runs
 * onResume again to force a rebuild.
 */
package com.lansator.unitylock.settings.topaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppListDatabase;
import com.lansator.unitylock.settings.BitmapUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own grid click listener, so a tap on a cell reaches onItemClick, which saves the
 * choice and finishes.
 */
public class ApplicationDialogActivity extends Activity implements AdapterView.OnItemClickListener {
	private Context context;

	// ===================================
	//  Viewer
	// ===================================
	private GridView gridView;

	// ===================================
	//  Item Data
	// ===================================
	private ArrayList<AppItem> items;
	/**
	 * Target size in pixels for each scaled icon, set in onResume; scaleDrawable leaves icons
	 * unscaled while either value is zero or less.
	 */
	private int cellWidth;
	private int cellHeight;
	/**
	 * Created empty in onCreate and filled from the default display in onResume; the adapter reads
	 * its scaledDensity to size icons.
	 */
	DisplayMetrics displayMetrics;

	private boolean needsRefresh;
	/**
	 * Exists only while the load task runs; it is set to null whenever it is dismissed, so later
	 * progress updates and dismissals skip it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * True between onResume and onPause; onPostExecute checks it so that a task finishing after a
	 * pause neither touches the grid nor shows the dialog.
	 */
	private boolean isResumed = false;

	// ===================================
	//  DataBase
	// ===================================
	static AppListDatabase database;

	/**
	 * Kept so onPause can cancel a running rebuild; onResume creates a new task each time it finds
	 * the flag at 0.
	 */
	private LoadAppsTask loadTask = null;

	// ==================================================================================
	//    Inner Class
	// ==================================================================================
	public class LoadAppsTask extends AsyncTask<String, Integer, Long> {
		/**
		 * The context argument is not stored; the task uses the activity's own context field.
		 */
		public LoadAppsTask(Context context) {
			super();
		}

		@Override
		protected Long doInBackground(String... params) {
			// Queries every activity that answers a MAIN/LAUNCHER intent and sorts them by label.
			// It then rewrites the database inside one transaction, deleting all rows before
			// inserting, so the table ends up holding this scan only. The returned value is fixed
			// and unused by onPostExecute.
			Intent mainintent = new Intent(Intent.ACTION_MAIN, null);
			mainintent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(mainintent, 0);
			Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));
			PackageManager pm = context.getPackageManager();

			if (list == null) return 123L;

			if (database == null) database = new AppListDatabase(getApplicationContext());
			if (database != null) {
				database.open();
				database.beginTransaction();
				database.deleteAll();

				int size = list.size();

				// Progress is the loop index as a percentage: with 40 apps, index 10 reports
				// 10*100/40 = 25, and the last index reports 97 rather than 100.
				for (int i = 0; i < size; i++) {
					ResolveInfo info = list.get(i);
					Drawable iconOriginal;

					// A null entry is skipped but still reports progress, so the bar keeps moving.
					if (info == null) {
						publishProgress(i * 100 / size);
						continue;
					}
					final ActivityInfo activityInfo = info.activityInfo;

					String appName;
					if (activityInfo == null) appName = null;
					else appName = activityInfo.loadLabel(pm).toString();

					String packageName;
					if (activityInfo == null) packageName = null;
					else packageName = activityInfo.packageName;

					String activityName;
					if (activityInfo == null) activityName = null;
					else activityName = activityInfo.name;

					//==================================
					//  Icon
					//==================================
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && packageName != null) {
						// From API 26 the application icon may be adaptive. Its background and
						// foreground layers are flattened into a bitmap at their intrinsic size,
						// then cropped to a circle by BitmapUtils, so a plain bitmap drawable is
						// what gets stored.
						iconOriginal = null;
						try {
							iconOriginal = pm.getApplicationIcon(packageName);

							if (iconOriginal instanceof AdaptiveIconDrawable) {
								Drawable backgroundDr = ((AdaptiveIconDrawable) iconOriginal).getBackground();
								Drawable foregroundDr = ((AdaptiveIconDrawable) iconOriginal).getForeground();

								Drawable[] drr = new Drawable[2];
								drr[0] = backgroundDr;
								drr[1] = foregroundDr;

								LayerDrawable layerDrawable = new LayerDrawable(drr);
								Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmap);
								layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);

								Bitmap clipedIcon = BitmapUtils.cropToCircle(bitmap);
								bitmap.recycle();
								iconOriginal = new BitmapDrawable(context.getResources(), clipedIcon);
							}

						} catch (PackageManager.NameNotFoundException e) {
							// If the package lookup fails, the activity's own icon is used
							// instead, and it skips the circle crop.
							if (activityInfo != null) iconOriginal = activityInfo.loadIcon(pm);
						} catch (NullPointerException ne) {
							if (activityInfo != null) iconOriginal = activityInfo.loadIcon(pm);
						}
					} else if (activityInfo != null) {
						iconOriginal = activityInfo.loadIcon(pm);
					} else {
						iconOriginal = null;
					}

					BitmapDrawable iconBmp;
					// Only bitmap icons can be stored. Any other drawable type, such as an
					// adaptive icon from a fallback path, becomes null here and is replaced by the
					// default launcher image below.
					iconBmp = (iconOriginal instanceof BitmapDrawable) ? (BitmapDrawable) iconOriginal : null;
					if (activityInfo == null) iconBmp = null;

					//---------------------------------
					//  Intent
					//---------------------------------
					Intent intent = new Intent(Intent.ACTION_MAIN);
					// Rebuilds the exact component with the launcher action and category; NEW_TASK
					// and RESET_TASK_IF_NEEDED give it the task behaviour of a launcher start.
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setClassName(packageName, activityName);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					//---------------------------------
					//  Save
					//---------------------------------
					Bitmap bmp;
					if (iconBmp == null)
						bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
					else bmp = iconBmp.getBitmap();

					if (bmp != null) {
						// Bitmaps over 40000 pixels are scaled to exactly 200 by 200 before
						// storage. A 432 by 432 icon becomes 200 by 200, a 192 by 192 icon (36864
						// pixels) is stored unchanged, and non-square large icons are stretched to
						// a square.
						if (bmp.getWidth() * bmp.getHeight() > 40000) {
							bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
						}
					}

					database.insertApp(appName, bmp, intent);
					publishProgress(i * 100 / size);
				}

				// Setting the flag to 1 lets the next onResume read the stored rows instead of
				// rebuilding.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putLong("applist_db_update_flag", 1);
				editor.commit();
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
			}

			return 123L;
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(Long result) {
			if (!isResumed) {
				return;
			}

			// Close progress
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Reloads items from the newly written rows and gives the grid a fresh adapter over
			// them before the dialog is shown, so the dialog opens on the loaded list.
			loadItems();
			gridView.setAdapter(new ApplicationListAdapter(getApplicationContext()));
			gridView.invalidateViews();
			showDialog(DIALOG_APP_LIST);
		}

		/**
		 * 途中経過を表示する
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the percentage reported by doInBackground, from 0 to 99.
			if (progressDialog != null)
				progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is only created while the activity is not finishing; otherwise
			// it stays null and progress updates do nothing.
			if (!isFinishing()) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("Please wait");
				progressDialog.setMessage("Updating info...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * One grid entry as read back from the database. The icon is null if there is no blob or
	 * decoding fails, and the intent is null if the stored string cannot be parsed.
	 */
	public class AppItem {
		public CharSequence label;
		public Drawable icon;
		public Intent intent;
	}

	/**
	 * Any exception from dismissDialog, for example when the dialog was never shown, is ignored,
	 * so callers can call this unconditionally.
	 */
	private void hideDialog() {
		try {
			dismissDialog(DIALOG_APP_LIST);
		} catch (Exception e1) {}
	}

	/**
	 * Reads the activity's items field on every call rather than a copy, so it follows whatever
	 * list loadItems last built; a null list counts as empty.
	 */
	public class ApplicationListAdapter extends BaseAdapter {
		private Context context;
		private final LayoutInflater inflater;

		public ApplicationListAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			if (view == null) {
				view = inflater.inflate(R.layout.add_list_itemview, parent, false);
				holder = new ViewHolder();
				holder.label = (TextView) view.findViewById(R.id.add_list_text);
				holder.icon = (ImageView) view.findViewById(R.id.add_list_imageview);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Icons are capped at 50 scaled-density units: at scaledDensity 3.0 that is 150 pixels
			// for both maximum width and height. This relies on onResume having filled
			// displayMetrics.
			float dp = 50;
			int pix = (int) (displayMetrics.scaledDensity * dp);
			holder.icon.setAdjustViewBounds(true);
			holder.icon.setMaxWidth(pix);
			holder.icon.setMaxHeight(pix);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

			// The bounds check stops a reused row from reading past the list. The icon is rescaled
			// on every bind, which creates a new bitmap each time.
			if (items != null && position < items.size()) {
				holder.label.setText(items.get(position).label);
				Drawable itemIcon = items.get(position).icon;
				holder.icon.setImageDrawable(itemIcon != null ? scaleDrawable(itemIcon) : null);
			}

			return view;
		}
	}

	/**
	 * Stored on each row with setTag, so reused rows skip findViewById.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
	}

	/**
	 * Replaces items with a fresh list built from every database row, in cursor order. clearItems
	 * first recycles the old list's bitmaps, so no view may still draw them after this runs. The
	 * cursor is closed in finally even if a row throws.
	 */
	private void loadItems() {
		if (database == null) database = new AppListDatabase(this.getApplicationContext());
		if (database != null) {
			database.open();
			this.clearItems();
			items = null;
			items = new ArrayList<AppItem>();

			Cursor cursor = database.queryAll();
			// An empty table leaves items as an empty list rather than null, so the adapter shows
			// no cells.
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				try {
					for (int i = 0; i < count; i++) {
						String label = cursor.getString(cursor.getColumnIndex("app_name"));
						String intentStr = cursor.getString(cursor.getColumnIndex("intent"));
						byte[] iconBlob = cursor.getBlob(cursor.getColumnIndex("icon"));

						BitmapDrawable icon = null;
						if (iconBlob != null) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							Bitmap bmp = null;
							try {
								// An out-of-memory error while decoding only leaves this row
								// without an icon, instead of aborting the load.
								bmp = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length, options);
							} catch (OutOfMemoryError e) {}

							if (bmp != null) {
								icon = new BitmapDrawable(bmp);
								// Bounds are set to the bitmap's pixel size; scaleDrawable saves
								// and restores them around its own draw.
								icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight());
							}
						}

						Intent intent = null;
						if (intentStr != null) {
							try {
								// Stored intents are parsed back with parseUri; a malformed string
								// is logged and leaves the item's intent null.
								intent = Intent.parseUri(intentStr, 0);
							} catch (URISyntaxException e) {
								e.printStackTrace();
								intent = null;
							}
						}

						AppItem item = new AppItem();
						item.label = label;
						item.intent = intent;
						item.icon = icon;
						item.icon = icon;
						items.add(item);

						cursor.moveToNext();
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			database.close();
		}
	}

	/**
	 * Recycles every bitmap held by the current items before dropping the list, so those bitmaps
	 * must not be drawn afterwards. items ends up null, which the adapter treats as empty.
	 */
	private void clearItems() {
		if (items != null) {
			int count = items.size();
			for (int i = 0; i < count; i++) {
				AppItem item = items.get(i);
				if (item != null) {
					Drawable icon = item.icon;
					if (icon != null) {
						if (icon instanceof BitmapDrawable) {
							Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
							if (bitmap != null) bitmap.recycle();
						}
					}
				}
			}
			items.clear();
			items = null;
		}
	}

	/**
	 * Redraws the icon into a new bitmap that fits the cell while keeping its aspect ratio: the
	 * longer side takes the cell size and the shorter side is scaled down. With a 200 by 200 cell,
	 * a 300 by 150 icon has ratio 2.0, so h becomes 100 and the result is 200 by 100.
	 */
	private Drawable scaleDrawable(Drawable icon) {
		int w = cellWidth;
		int h = cellHeight;

		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();

		if (w > 0 && h > 0) {
			float ratio = (float) iconWidth / iconHeight;
			if (iconWidth > iconHeight) {
				h = (int) (w / ratio);
			} else if (iconHeight > iconWidth) {
				w = (int) (h * ratio);
			}

			Bitmap.Config c;
			// Icons that are not opaque need an alpha channel; opaque ones use the smaller 16-bit
			// RGB_565 format.
			if (icon.getOpacity() != PixelFormat.OPAQUE) c = Bitmap.Config.ARGB_8888;
			else c = Bitmap.Config.RGB_565;

			Bitmap bitmap = null;
			try {
				bitmap = Bitmap.createBitmap(w, h, c);
			} catch (OutOfMemoryError e) {
				// Retry once after garbage collection
				System.gc();
				try {
					bitmap = Bitmap.createBitmap(w, h, c);
				} catch (OutOfMemoryError e1) {
					// We just don't do anytransformation
				}
			}

			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				// This filter clears the dither flag on every paint drawn into the bitmap.
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

				// The bounds are saved and restored because the same drawable stays in items and
				// is drawn again on later binds.
				Rect oldBounds = new Rect();
				oldBounds.set(icon.getBounds());
				icon.setBounds(0, 0, w, h);
				icon.draw(canvas);
				icon.setBounds(oldBounds);

				icon = new BitmapDrawable(bitmap);
			}
		}
		return icon;
	}

	/**
	 * Cancelling the dialog, for example with back, closes the activity without saving a choice.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			hideDialog();
			finish();
		}
	};

	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface arg0) {
		}
	};

	// ==================================================================
	//   Activity life cycle
	// ==================================================================
	private static final int DIALOG_APP_LIST = 1;

	/**
	 * Only the context and an empty metrics object are set here; the grid, cell sizes and dialog
	 * are all built in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		displayMetrics = new DisplayMetrics();
	}

	/**
	 * Called the first time showDialog asks for DIALOG_APP_LIST; later showDialog calls reuse the
	 * managed dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_APP_LIST:
			dialog = createAppDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Recycles the item bitmaps and requests a garbage collection as the activity goes away.
		super.onDestroy();
		this.isResumed = false;
		this.clearItems();
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Saves the tapped item's label and intent URI under the standing-by name and intent keys
		// in the AppConfig preferences and shows a confirmation toast. It then finishes whether or
		// not the position was in range.
		Resources res = getResources();

		hideDialog();

		if (position < items.size()) {
			AppItem info = items.get(position);
			if (info != null) {
				String name = (String) info.label;
				String intent = info.intent.toUri(0);

				SharedPreferences.Editor editor = AppConfig.getPrefs(context).edit();
				editor.putString("lock_top_action_standing_by_name", name);
				editor.putString("lock_top_action_standing_by_intent", intent);
				editor.commit();

				Toast.makeText(context, context.getString(R.string.item_registered, name), Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}

	@Override
	protected void onPause() {
		// Leaving the screen ends the pick: the progress dialog is closed, a running rebuild is
		// cancelled and the activity finishes.
		super.onPause();
		this.isResumed = false;

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (loadTask != null) {
			loadTask.cancel(true);
		}

		finish();
	}

	@Override
	protected void onResume() {
		// Builds a new grid each time it runs, including when the refresh icon calls it directly.
		super.onResume();
		this.isResumed = true;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean toEnglish = pref.getBoolean("change_to_english", false);
		// When change_to_english is set, the default locale and the base context's resources
		// switch to English before any strings are read.
		if (toEnglish) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = winMgr.getDefaultDisplay();
		disp.getMetrics(displayMetrics);

		// numColumns holds the screen width in pixels at first and only becomes a column count at
		// the end.
		int numColumns = displayMetrics.widthPixels;
		Resources resources = getResources();

		// Cells start at 1.85 times the system app icon size; for a 48 pixel icon that is 88
		// pixels.
		cellWidth = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);
		cellHeight = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);

		// The column count is how many such cells fit across the width. If fewer than 4 fit, the
		// grid is forced to 4 columns and cells shrink to a quarter of the width: on a 300 pixel
		// screen with 88 pixel cells, 300/88 = 3, so cells become 75 by 75.
		int tNum = Math.min(cellWidth, cellHeight);
		tNum = numColumns / tNum;

		if (tNum < 4) {
			tNum = 4;
			cellWidth = numColumns / tNum;
			cellHeight = cellWidth;
		}
		numColumns = tNum;

		// Set Grid
		gridView = new GridView(context);
		// Spacing and padding are raw pixels, not scaled by density.
		gridView.setNumColumns(numColumns);
		gridView.setVerticalSpacing(30);
		gridView.setHorizontalSpacing(10);
		gridView.setGravity(Gravity.CENTER);
		gridView.setPadding(10, 50, 10, 10);
		gridView.setBackgroundColor(Color.DKGRAY);

		gridView.setOnItemClickListener(this);
		setLayoutSize(gridView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		//-----------------------------------------------------------------------
		//  Rebuild the app list DB if it is not up to date
		//-----------------------------------------------------------------------
		long lUpdateFlag = pref.getLong("applist_db_update_flag", 0);
		// A flag of 0, which is also the default when the key was never written, means the rows
		// have not been built or a refresh was asked for, so they are rebuilt in the background.
		// Any other value shows the stored rows at once.
		if (lUpdateFlag == 0) {
			loadTask = new LoadAppsTask(this);
			if (loadTask != null) loadTask.execute("Param1");
		} else {
			loadItems();
			gridView.setAdapter(new ApplicationListAdapter(this));
			showDialog(DIALOG_APP_LIST);
		}
	}

	/**
	 * Wraps the current gridView in an alert dialog whose custom title holds the group label and a
	 * refresh icon.
	 */
	Dialog createAppDialog() {
		new ApplicationListAdapter(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(this.getString(R.string.select_item));

		builder.setView(gridView);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);

		//-----------------------------
		//  View
		//-----------------------------
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.add_dialog_custom_title, null);

		dialog.setCustomTitle(v);

		TextView tv = (TextView) v.findViewById(R.id.custom_dialog_title_textview);
		tv.setText(R.string.group_applications);

		ImageView img = (ImageView) v.findViewById(R.id.custom_dialog_title_button_imageview);
		img.setImageResource(R.drawable.ic_menu_refresh);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The refresh icon closes the dialog, sets the flag to 0 and calls onResume
				// directly, which builds a new grid and starts a fresh rebuild task.
				dismissDialog(DIALOG_APP_LIST);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("applist_db_update_flag", 0);
				editor.commit();
				needsRefresh = true;
				onResume();
			}
		});
		return dialog;
	}

	/** Static method for setting layout size of a view. */
	private static void setLayoutSize(View view, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		view.setLayoutParams(params);
	}
}
