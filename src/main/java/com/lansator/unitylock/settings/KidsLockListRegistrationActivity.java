/*
 * Settings screen for the kids-lock list: the user picks one of three groups, and each group holds
 * registered launcher activities, each with an enabled flag and a color. Each group is stored as
 * one comma-separated preference string under its own key, and the in-memory registeredApps list
 * is rebuilt from it by loadRegisteredApps and turned into rows by refreshRegisteredRows. Every
 * change is written back by saveRegisteredApps, which also sends an update intent to MainService.
 * Adding an app opens a picker fed from AppListDatabase; if the preference flag shows the database
 * has not been filled, LoadAppsTask fills it first in the background and then opens the picker.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.MainService;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class KidsLockListRegistrationActivity  extends Activity {
	/**
	 * Set to this in onCreate and used as the context for dialogs and the progress task.
	 */
	Activity hostActivity;
	private LayoutInflater inflater;		// Viewを構築するinflater
	LinearLayout appListLayout;				// 登録済みアプリのレイアウト

	RadioGroup radioGroup;
	/**
	 * Group number 0, 1 or 2, saved under kids_lock_list_selected_group and kept in step with
	 * groupKey.
	 */
	private int selectedGroup = 0;
	Button addButton;

	/**
	 * Preference key of the group being edited; every load, count and save reads or writes only
	 * this key.
	 */
	private String groupKey = "kids_lock_list_group1"; // キー
	/**
	 * Mirror of the current group's saved string; each entry's index field must equal its position
	 * here, because listeners look entries up by that index.
	 */
	List<RegisteredApp> registeredApps = new ArrayList<RegisteredApp>();
	private List<AppEntry> appEntries;			// アプリのリスト
	/**
	 * Static, so it is shared across activity instances and with LoadAppsTask; it is opened and
	 * closed around each use.
	 */
	static AppListDatabase appDatabase = null;	// データベース
	/**
	 * Cleared in onPause so a finishing background load does not open the picker on a hidden
	 * activity.
	 */
	private boolean visible = false;			// Activityが表示中=true

	// ProgressDialog
	private ProgressDialog progressDialog = null;

	/**
	 * Default row colors by position; new and loaded entries past the sixth take the first color.
	 */
	private int[] presetColors =
	{
		0xFFFF4455,
		0xFF00AD11,
		0xFF0044FF,
		0xFFAA44AA,
		0xFFAEAC15,
		0xFF00AACC
	};

	/**
	 * ドロワブル画像をアプリアイコンのサイズにリサイズする。
	 */
	final Drawable scaleIcon(Drawable base) {
		// Both limits start from the platform launcher icon size and are then narrowed to keep the
		// icon's aspect ratio.
		Resources resources = getResources();
		int maxWidth  = (int)resources.getDimension(android.R.dimen.app_icon_size);
		int maxHeight = (int)resources.getDimension(android.R.dimen.app_icon_size);

		final int iconWidth = base.getIntrinsicWidth();
		final int iconHeight = base.getIntrinsicHeight();
		// A non-positive size means there is nothing to scale to, so the drawable is returned
		// unchanged.
		if (maxWidth <= 0 || maxHeight <= 0) {
			return base ;
		}

		// Example: with a 48 px limit, a 100x50 icon has ratio 2, so the height becomes 48/2 = 24
		// and the bitmap is 48x24; a 50x100 icon gives a width of 48*0.5 = 24; a square icon stays
		// 48x48.
		final float ratio = (float) iconWidth / iconHeight;
		if (iconWidth > iconHeight) {
			maxHeight = (int) (maxWidth / ratio);
		} else if (iconHeight > iconWidth) {
			maxWidth = (int) (maxHeight * ratio);
		}

		// Drawables that are not opaque need the alpha channel of ARGB_8888; opaque ones can use
		// the smaller RGB_565.
		Bitmap.Config c =
			(base.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
		Bitmap thumb = null;
		try {
			thumb = Bitmap.createBitmap(maxWidth, maxHeight, c);
		} catch (OutOfMemoryError e) {
			// One retry after a garbage-collection request; if that also fails, the unscaled
			// drawable is returned.
			System.gc();
			try {
				thumb = Bitmap.createBitmap(maxWidth, maxHeight, c);
			}catch(OutOfMemoryError ex){
			}
		}
		if (thumb == null) {
			return base;
		}
		Canvas canvas = new Canvas(thumb);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
		Rect oldBounds = new Rect();
		// The drawable's bounds are saved and restored so that drawing it into the thumbnail does
		// not change how the caller later draws it.
		oldBounds.set(base.getBounds());
		base.setBounds(0,0,maxWidth,maxHeight);
		base.draw(canvas);
		base.setBounds(oldBounds);
		return new BitmapDrawable(thumb);
	}
	/**
	 * カスタムダイアログ
	 */
	class ThemedDialog extends AlertDialog {
		protected ThemedDialog( Context context, int theme ) {
			super( context, theme );
		}
	}
	/**
	 * アプリのアイコンを保持するビューのホルダ
	 */
	static class ViewHolder {
		TextView labelView;
		ImageView iconView;
	}
	/**
	 * アプリピッカー用アダプタ
	 */
	public class AppPickerAdapter extends ArrayAdapter<AppEntry> {
		/**
		 * The picker dialog, dismissed once an app is chosen.
		 */
		private ThemedDialog dialog;
		private Button addButton = null;

		public AppPickerAdapter(Context context, List<AppEntry> appEntries, ThemedDialog dialog, Button button) {
			super(context, 0, appEntries);
			this.dialog = dialog;
			this.addButton = button;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// Rows are inflated only when the list has none to recycle; a recycled row keeps
				// its holder in the tag.
				convertView = inflater.inflate(R.layout.add_list_itemview_horizontal, parent, false);
				holder = new ViewHolder();
				holder.labelView = (TextView) convertView.findViewById(R.id.add_list_text);
				holder.iconView = (ImageView) convertView.findViewById(R.id.add_list_imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DisplayMetrics metrics = new DisplayMetrics();
	    	WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
	    	windowManager.getDefaultDisplay().getMetrics(metrics);
	    	float app_icon_pixel_size = 50;
			// Icon limit in pixels, e.g. 50 at a scaledDensity of 2.0 gives 100 px.
			int app_icon_suface_pixel = (int) (app_icon_pixel_size * metrics.scaledDensity);

			holder.iconView.setAdjustViewBounds(true);
			holder.iconView.setMaxWidth(app_icon_suface_pixel);
			holder.iconView.setMaxHeight(app_icon_suface_pixel);
			holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

			// Guards against a position past the list, which would leave a recycled row showing
			// its old content.
			if(position < appEntries.size()) {

				AppEntry entry = appEntries.get(position);
				String label = entry == null ? null : (String) entry.label;
				String packageName = entry == null ? null : entry.intent.getComponent().getPackageName();
			    Drawable icon = entry.icon;
			    BitmapDrawable bitmapDrawable = (icon instanceof BitmapDrawable) ? (BitmapDrawable) icon :  null;

				// TODO ここをinflaterするほうがシンプル？
				if(bitmapDrawable == null) {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
					bitmapDrawable = new BitmapDrawable(bitmap);
				}

			    holder.labelView.setText(label);
				holder.iconView.setImageDrawable(scaleIcon(bitmapDrawable));
			}

			convertView.setBackgroundColor(Color.WHITE);
			// Gives the row an orange highlight while pressed and restores white on release or
			// cancel; returning false lets the click listener still fire.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					int action = motionEvent.getAction();

					switch (action) {
					case MotionEvent.ACTION_DOWN:
						if(view == null) {
							return false;
						}
						view.setBackgroundColor(Color.rgb(255,102,0));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:	// スクロールした時に到達する
						if(view == null) {
							return false;
						}
						view.setBackgroundColor(Color.WHITE);
						break;
					}

					return false;
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(appEntries != null){
						AppEntry appEntry = appEntries.get(position);
						ComponentName componentName = appEntry == null ? null : appEntry.intent.getComponent();
						String packageName  = appEntry == null ? null : appEntry.intent.getComponent().getPackageName();
						if(packageName != null){
							// 登録してある数を取得
							int regsitedAppsNum = getRegisteredCount();
							int num = regsitedAppsNum;
							// Keeps the preset color index in range: the 1st to 6th apps get
							// colors 0 to 5, and any later one gets color 0.
							if(regsitedAppsNum >= 6){
								num = 0;
							}
							// The new entry's index is the list size before adding, which is
							// exactly the position it is added at.
							RegisteredApp registeredApp = new RegisteredApp(registeredApps.size(), packageName, componentName, true, presetColors[num]);
							registeredApps.add(registeredApp);
						}
						// Saving also notifies MainService of the new list.
						saveRegisteredApps();
						// 画面をリロードする
						if(appListLayout!=null){
							appListLayout.removeAllViews();
							loadRegisteredApps();		// 登録されたリストから復元する
							refreshRegisteredRows();	// 各行に登録済みアプリ名、チェックボックス、色を表示する
						}

						// This is the activity's add button, passed in through the constructor, so
						// it hides once six apps are registered.
						if(addButton != null){
							addButton.setVisibility(getRegisteredCount() >= 6 ? View.INVISIBLE : View.VISIBLE);
						}

					}
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			return convertView;
		}

	}

	class RegisteredApp {
		/**
		 * Whether the lock applies to this app; saved as 1 or 0.
		 */
		protected boolean enabled = false;
		protected int color = presetColors[0];
		/**
		 * Position in registeredApps, used by the row listeners to find and replace this entry.
		 */
		protected int index;
		protected String packageName;
		protected ComponentName componentName;

		private RegisteredApp(int index, String packageName, ComponentName componentName, boolean enabled, int color){
			this.index = index;
			this.packageName = packageName;
			this.componentName = componentName;
			this.enabled = enabled;
			this.color = color;
		}
	}

	/**
	 * One picker row taken from the app database: display label, icon, and the launch intent whose
	 * component names the activity.
	 */
	public class AppEntry {
	    public CharSequence label;
	    public Drawable icon;
	    public Intent intent;
	}

	private void showAppPicker() {
		final Activity activity = hostActivity;

		// Loaded fresh on each opening so apps registered since the last opening are left out.
		appEntries = loadSortedApps();

		ListView listView = new ListView(getApplicationContext());
		ThemedDialog dialog = null;

		// The Holo light dialog theme needs API 11; older versions use the plain light theme.
		if(Build.VERSION.SDK_INT >= 11) {
			dialog = new ThemedDialog(activity, android.R.style.Theme_Holo_Light_Dialog);
		} else {
			dialog = new ThemedDialog(activity, android.R.style.Theme_Light);
		}

		AppPickerAdapter appPickerAdapter = new AppPickerAdapter(getApplicationContext(), appEntries, dialog, addButton);
		listView.setAdapter(appPickerAdapter);
		listView.setItemsCanFocus(false);

		// AlertDialogのタイトル
		dialog.setTitle(R.string.kids_lock_app_list_registration_title);
		// Not cancelable, so a tap outside does nothing; the key listener below still closes the
		// dialog on back.
		dialog.setCancelable(false);
		dialog.setView(listView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	dialog.dismiss();
		    }
		});
		dialog.setOnKeyListener( new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
			        return false;
			    }
				dialog.dismiss();
				// Returning false lets the dialog also receive the back key after it has been
				// dismissed.
				return false;
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				// cancel() triggers the cancel listener above, which dismisses the dialog.
				dialog.cancel();
			}
		});
		dialog.show();
	}

	private List<AppEntry> loadSortedApps() {
		List<AppEntry> appEntries = loadAppEntries();

		Collections.sort(appEntries,
		         new Comparator<AppEntry>() {
		             @Override
		             public int compare(
		                 final AppEntry appEntry,
		                 final AppEntry appEntry2
		             ) {
		                 // A plain String compare, so the order is case-sensitive: every label
		                 // starting with an uppercase letter sorts before any starting with a
		                 // lowercase one.
		                 return ((String)appEntry.label).compareTo((String)appEntry2.label);
		             }
		         }
		);

		return appEntries;
	}
	/**
	 * 登録済みのアプリ数を取得する
	 */
	final int getRegisteredCount(){
		// Counts the entries in the saved string rather than in registeredApps, so it can be
		// called before the list is loaded.
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());

		String packedList = prefs.getString(groupKey, null);
		String[] packedEntries = null;
		if(packedList != null && !packedList.isEmpty()){
			// Example: "a:A:1:-16777216,b:B:0:-16777216" splits into 2 entries; split with limit 0
			// drops trailing empty parts, and an empty string skips splitting and gives 0.
			packedEntries = packedList.trim().split("," , 0);
		}
		return packedEntries == null ? 0 : packedEntries.length;
	}
	/**
	 * インストールされているアプリケーションのリストを取得する
	 * @return 一覧
	 */
	@SuppressWarnings("deprecation")
	private List<AppEntry> loadAppEntries() {
		// Created on first use; LoadAppsTask may already have created it.
		if (null == appDatabase) {
			appDatabase = new AppListDatabase(this.getApplicationContext());
		}
		appDatabase.open();

		List<AppEntry> apps = new ArrayList<AppEntry>();
		final Cursor cu = appDatabase.queryAll();
		// An empty table or a null cursor gives an empty list.
		if(cu != null && cu.moveToFirst()){
			int count = cu.getCount();
			String packageName = null;
			try {
				for(int i = 0; i < count; i++){
					String appName = cu.getString(cu.getColumnIndex("app_name"));
					String sIntent = cu.getString(cu.getColumnIndex("intent"));
				    // The icon blob is decoded into a bitmap whose bounds are set to its own size;
				    // a null blob leaves the icon null, and the picker then shows the default
				    // image.
				    byte[] icon = cu.getBlob(cu.getColumnIndex("icon"));
				    BitmapDrawable bitmapDrawable = null;
				    if (icon != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bmp = BitmapFactory.decodeByteArray(icon, 0, icon.length, options);
						bitmapDrawable = new BitmapDrawable(bmp);
						bitmapDrawable.setBounds(0, 0, bitmapDrawable.getBitmap().getWidth(), bitmapDrawable.getBitmap().getHeight());
				    }

				    Intent intent = null;
					if(sIntent != null) {
						try {
							// A string that fails to parse leaves intent null, so the entry has no
							// package and is only checked against nothing.
							intent = Intent.parseUri(sIntent, 0);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}

					ComponentName componentName = (intent == null) ? null : intent.getComponent();
					if(componentName != null) {
						packageName = componentName.getPackageName();
					}else {
						packageName = null;
					}
				    // An activity is left out of the picker when a registered entry already has
				    // the same package and class name, and so is this app's own package.
				    boolean skip = packageName != null && packageName.equals(this.getPackageName());
				    if(packageName != null) {
					    for (int j = 0; (j < registeredApps.size()) && !skip; j++) {
							RegisteredApp registApp = registeredApps.get(j);
							if(registApp != null && registApp.packageName != null &&
								!registApp.packageName.isEmpty()){
								if(packageName.equals(registApp.packageName) && componentName != null){
									String className1 = componentName.getClassName();
							    	if(className1 != null && !className1.isEmpty()){
										String className2 = registApp.componentName.getClassName();
								    	if(className2 != null && !className2.isEmpty()){
											if(className1.equals(className2)){
												skip = true;
											}
								    	}
							    	}

								}
							}
						}
				    }

					if(!skip) {
						AppEntry entry = new AppEntry();
						entry.label = appName;
						entry.intent = intent;

						entry.icon = bitmapDrawable;
						entry.icon = bitmapDrawable;

						apps.add(entry);
					}

				    // The cursor is advanced at the end of each pass, because count was taken once
				    // and the loop does not use moveToNext as its condition.
				    cu.moveToNext();
				}
			} finally {
				if (cu != null) {
					cu.close();
				}
			}
		}

		// The database is closed after each load; LoadAppsTask reopens it when it needs it.
		appDatabase.close();
		return apps;
	}
	/**
	 * 保存された文字列から登録済みアプリのリストを復元する
	 */
	final void loadRegisteredApps(){
		// Cleared first so repeated calls, such as after a group switch, do not append to the old
		// list.
		registeredApps.clear();

		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());

		String packedList = prefs.getString(groupKey, null);
		String[] packedEntries = null;
		if(packedList != null && !packedList.isEmpty()){
			packedEntries = packedList.trim().split("," , 0);
		}

		if(packedEntries!=null){
		for(int i = 0; i < packedEntries.length; i++ ){
			String packedEntry = packedEntries[i];
			if(packedEntry == null){
				continue;
			}
			// Each entry is "package:class:enabled:color", for example "a.b:a.b.Main:1:-16777216";
			// an entry with fewer than two parts is skipped.
			String[] packedElement = packedEntry.split(":" , 0);
			if(packedElement == null || packedElement[0]==null || packedElement.length < 2){
				continue;
			}
			int length = packedElement.length;
			String packageName = packedElement[0];
			ComponentName componentName = new ComponentName(packageName, packedElement[1]);
			// The preset color applies only when the entry has no saved color; i counts positions
			// in the string, including skipped entries.
			int color = i < 6 ? presetColors[i] : presetColors[0];
			boolean enabled = false;
			// Entries with four parts override the defaults; a non-numeric enabled or color part
			// throws NumberFormatException out of this method.
			if(length >= 4){
				enabled = Integer.parseInt(packedElement[2]) == 1 ? true : false;
				color = Integer.parseInt(packedElement[3]);
			}

			// The index is the list size before adding, so skipped entries leave no gaps in the
			// indices.
			RegisteredApp registeredApp = new RegisteredApp(registeredApps.size(), packageName, componentName, enabled, color);
			registeredApps.add(registeredApp);
		}
		}
	}

	/**
	 * enabledのチェックボックスと色のボタン、色選択ダイアログで色選択したらリロードするbutton制御
	 * 行の表示する内容を更新する。
	 */
	@SuppressWarnings("deprecation")
	final void refreshRegisteredRows(){
		LinearLayout row = null;

		if(registeredApps == null){
			return;
		}

		for(int i = 0; i < registeredApps.size(); i++){
			// Rows are only appended to appListLayout, so callers must clear the layout first or
			// rows are duplicated.
			row = (LinearLayout)inflater.inflate(R.layout.kids_lock_list_item, null);

			TextView textViewAppNumber = (TextView)row.findViewById(R.id.textViewAppNumber);
			TextView textViewAppName   = (TextView)row.findViewById(R.id.add_app_name);
			CheckBox checkBoxEnable    = (CheckBox)row.findViewById(R.id.checkBoxEnableLock);
			ImageView imageViewAppIcon = (ImageView)row.findViewById(R.id.imageview_app_icon);
			ImageView imageViewColor   = (ImageView)row.findViewById(R.id.imageview_color);

			final RegisteredApp registeredApp = registeredApps.get(i);

			// Numbers are shown starting from 1.
			textViewAppNumber.setText(String.valueOf(i + 1));

			// アプリ名とアイコンを取得する
			String appName = "Unknown";
			Drawable draIcon = null;
			PackageManager packageManager = getPackageManager();
			// The label and icon come from the stored component; if the activity is not installed,
			// the row shows "Unknown" and no icon.
			if(packageManager != null && registeredApp.componentName != null) {
				ActivityInfo actInfo = null;
				try {
					actInfo = packageManager.getActivityInfo(registeredApp.componentName, PackageManager.GET_ACTIVITIES);
				} catch (final PackageManager.NameNotFoundException e) {
				}
				if(actInfo != null) {
					appName = actInfo.loadLabel(packageManager).toString();

					// Android Oreo以上ならForegroundとBackgroundを合成した画像を表示させる
					if(Build.VERSION.SDK_INT >= 26 && registeredApp.packageName != null){
						try {
							Drawable drawable = packageManager.getApplicationIcon(registeredApp.packageName);
							draIcon = drawable;
							if (drawable instanceof AdaptiveIconDrawable) {
								Drawable[] layers = new Drawable[2];
								layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
								layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();

								LayerDrawable layerDrawable = new LayerDrawable(layers);

								Bitmap baseBitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(baseBitmap);
								int width  = canvas.getWidth();
								int height = canvas.getHeight();
								layerDrawable.setBounds(0, 0, width, height);
								layerDrawable.draw(canvas);

								Bitmap circleBitmap = BitmapUtils.cropToCircle(baseBitmap);
								baseBitmap.recycle();
								draIcon = new BitmapDrawable(getResources(), circleBitmap);
							}
						}catch (PackageManager.NameNotFoundException e) {
							// If the package lookup fails, the activity's own icon is used
							// instead.
							draIcon = actInfo.loadIcon(packageManager);
						}catch(java.lang.NullPointerException e){
							draIcon = actInfo.loadIcon(packageManager);
						}
					}else{
						draIcon = actInfo.loadIcon(packageManager);
					}
				}
			}

			textViewAppName.setText(appName);

			if(draIcon != null){
				// Only bitmap icons are shown, scaled to launcher size; other drawable types leave
				// the image view empty.
				BitmapDrawable bitmapDrawable = (draIcon instanceof BitmapDrawable) ? (BitmapDrawable)scaleIcon(draIcon) : null;
				imageViewAppIcon.setImageDrawable(bitmapDrawable);
			}

			checkBoxEnable.setChecked(registeredApp.enabled);
			checkBoxEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The entry is found by its index and saved at once, so the stored flag always
					// follows the checkbox.
					int index = registeredApp.index;

					if(registeredApps != null) {
						RegisteredApp updateApp = registeredApps.get(index);
						updateApp.enabled = isChecked;
						registeredApps.set(index, updateApp);
						saveRegisteredApps();
					}
				}
			}
			);
			imageViewColor.setBackgroundColor(registeredApp.color);
			imageViewColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int defaultColor = registeredApp.color;
					final int index = registeredApp.index;
					// The dialog gets the current color and the preset for this position.
					ColorPickerDialog colorPickerDialog = new ColorPickerDialog(hostActivity,
						defaultColor,
						presetColors[index],
						(String) getTitle(),
						new ColorPickerDialog.ColorListener() {
							@Override
							public void onOk(ColorPickerDialog dialog, int lastColor) {

								if(registeredApps != null) {
									// After saving, the rows are rebuilt so the new color swatch
									// is shown.
									RegisteredApp updateApp = registeredApps.get(index);
									updateApp.color = lastColor;
									registeredApps.set(index, updateApp);
									saveRegisteredApps();
									// 画面をリロードする
									if(appListLayout!=null){
										appListLayout.removeAllViews();
										loadRegisteredApps();		// 登録されたリストから復元する
										refreshRegisteredRows();	// 各行に登録済みアプリ名、チェックボックス、色を表示する
									}
								}
					    	 }

							@Override
							public void onCancel(ColorPickerDialog dialog) {
							}
						},
						true);

					colorPickerDialog.show();
				}
			}
					);
			row.setBackgroundColor(Color.WHITE);
			row.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					int action = motionEvent.getAction();

					switch (action) {
					case MotionEvent.ACTION_DOWN:
						if(view == null) {
							return false;
						}
						view.setBackgroundColor(Color.rgb(255,102,0));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:	// スクロールした時に到達する
						if(view == null) {
							return false;
						}
						view.setBackgroundColor(Color.WHITE);
						break;
					}

					return false;
				}
			});
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicking anywhere on the row toggles the checkbox; setChecked also runs the
					// checkbox listener above, which saves too.
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxEnableLock);

					checkBox.setChecked(!checkBox.isChecked());

					int index = registeredApp.index;

					if(registeredApps != null) {
						RegisteredApp updateApp = registeredApps.get(index);
						updateApp.enabled = checkBox.isChecked();
						registeredApps.set(index, updateApp);
						saveRegisteredApps();
					}

				}
			}
			);
			// A long press opens the delete confirmation for this entry.
			row.setOnLongClickListener(new ItemLongClickListener(this, registeredApp));

			appListLayout.addView(row);
		}
	}
	/**
	 * いずれかのチェックをつけたり、色を変えたり、リストに追加したり、消したりしたら保存する
	 */
	final void saveRegisteredApps(){
		// Without a key or a list there is nothing to save, and the service is not notified.
		if(groupKey == null){
			return;
		}
		if(registeredApps == null){
			return;
		}

		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();

		String packedEntries = "";

		for(int i = 0; i < registeredApps.size(); i++){
			RegisteredApp registeredApp = registeredApps.get(i);
			String packageName = registeredApp.packageName;
			// An entry without a component is saved with an empty class part, which
			// loadRegisteredApps still accepts because the entry has at least two parts.
			String className =  (registeredApp.componentName != null) ? registeredApp.componentName.getClassName() : "";
			int enabled = registeredApp.enabled ? 1 : 0;
			// Entries without a package are left out of the saved string.
			if(packageName == null || packageName.isEmpty()){
				continue;
			}

			int color = registeredApp.color;
			// Produces, for example, "a.b:a.b.Main:1:-16777216,c.d:c.d.Main:0:-16777216"; the
			// color is written as the signed decimal int.
			packedEntries += (packedEntries.equals("") ? "" : ",") + packageName + ":" + className + ":" + enabled + ":" + color;
		}

		editor.putString(groupKey, packedEntries);

		// commit writes synchronously, so the service started next reads the new string.
		editor.commit();

		Intent intent = new Intent( this , MainService.class);
		intent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_update_reg_list");
		// From API 26, starting a service from an app that may be in the background requires
		// startForegroundService.
		if(Build.VERSION.SDK_INT < 26){
			startService(intent);
		}
		else{
			startForegroundService(intent);
		}
	}
	/**
	 * インストール済みのランチャーアプリをアプリDBに読み込むタスク
	 */
	public class LoadAppsTask extends AsyncTask<String, Integer, Long> {
		Activity activity = null;

		public LoadAppsTask(Activity activity){
			this.activity = activity;
		}

		@Override
		protected Long doInBackground(String... params) {

			// All launcher activities are listed, sorted by display name, and stored so that later
			// picker openings skip the PackageManager scan.
			PackageManager pm = getPackageManager();
			Intent mainIntent=new Intent(Intent.ACTION_MAIN,null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> packageList = pm.queryIntentActivities(mainIntent,0);
			Collections.sort(packageList, new ResolveInfo.DisplayNameComparator(pm));

			PackageManager packageManager = getPackageManager();

			if(packageList == null) {
				return Long.valueOf(123);
			}

			if(null == appDatabase){
				appDatabase = new AppListDatabase(getApplicationContext());
			}
			// The table is emptied and refilled in one transaction so a partial refill is not
			// committed.
			if(null != appDatabase) {
				appDatabase.open();
				appDatabase.beginTransaction();
				appDatabase.deleteAll();

				int size = packageList.size();

				for(int i = 0; i < size; i++) {
					ResolveInfo ri = packageList.get(i);
					if(ri == null){
						// Progress is a percentage, e.g. with 40 activities, i = 10 gives
						// 10*100/40 = 25.
						this.publishProgress(i*100/size);
						continue;
					}
					ActivityInfo ai = ri.activityInfo;
					String appName = (ai == null) ? null : ai.loadLabel(packageManager).toString();
					String packageName = (ai == null) ? null : ai.packageName;
					String className = (ai == null) ? null : ai.name;

					Drawable ic = null;
					if(Build.VERSION.SDK_INT >= 26 && packageName != null){
						try {
							ic = packageManager.getApplicationIcon(packageName);
							if (ic instanceof AdaptiveIconDrawable) {
								Drawable[] layers = new Drawable[2];
								layers[0] = ((AdaptiveIconDrawable) ic).getBackground();
								layers[1] = ((AdaptiveIconDrawable) ic).getForeground();

								LayerDrawable layerDrawable = new LayerDrawable(layers);

								Bitmap baseBitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(baseBitmap);
								int width  = canvas.getWidth();
								int height = canvas.getHeight();
								layerDrawable.setBounds(0, 0, width, height);
								layerDrawable.draw(canvas);

								Bitmap circleBitmap = BitmapUtils.cropToCircle(baseBitmap);
								baseBitmap.recycle();
								ic = new BitmapDrawable(getResources(), circleBitmap);
							}
						}catch (PackageManager.NameNotFoundException e) {
							if(ai != null){
								ic = ai.loadIcon(packageManager);
							}
						}catch(java.lang.NullPointerException e){
							if(ai != null){
								ic = ai.loadIcon(packageManager);
							}
						}
					}else{
						ic = (ai == null) ? null : ai.loadIcon(packageManager);
					}

					BitmapDrawable bitmapDrawable = (ic instanceof BitmapDrawable) ? (BitmapDrawable)ic : null;
					// A missing activity info also discards any icon, so the default image is
					// stored.
					bitmapDrawable = (ai == null) ? null : bitmapDrawable;

					// 起動用のIntentを作成する
					Intent intent = null;
					// The stored intent launches this activity in a new task, resetting that task
					// if needed.
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setClassName(packageName, className);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					// アイコンをBlobとして保存
					Bitmap bmp = null;
					bmp = (bitmapDrawable == null) ? BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher_application) : bitmapDrawable.getBitmap();
					if (bmp != null) {
					    int bmpWidth = bmp.getWidth();
					    int bmpHeight = bmp.getHeight();
					    // Any bitmap larger than 200*200 = 40000 pixels is resized to exactly
					    // 200x200, e.g. 256x256 (65536 pixels); the aspect ratio is not kept.
					    if(bmpWidth * bmpHeight > 200*200){
					        // リサイズ
						    bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
					    }
					}
					// リスト挿入
					appDatabase.insertApp(appName, bmp, intent);
					this.publishProgress(i*100/size);

				}
				SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				long updateFlag = 1;
				// The flag tells the add button the database has been filled, so later clicks open
				// the picker directly.
				editor.putLong("applist_db_update_flag", updateFlag);
			    editor.commit();
				appDatabase.setTransactionSuccessful();
				appDatabase.endTransaction();
				appDatabase.close();
			}

			return Long.valueOf(123);
		}

		@Override
		protected void onProgressUpdate(Integer ... progress){
			if(progressDialog != null){
				progressDialog.setProgress(progress[0]);
			}
		}
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Long result) {
			// The picker opens only if the activity is still showing; the result value is not
			// used.
			if(visible){
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				// ダイアログ表示
				showAppPicker();
			}
		}
		@Override
		protected void onPreExecute() {
			// ここでダイアログ表示
			if(!isFinishing()){
				progressDialog = new ProgressDialog(this.activity);
				progressDialog.setTitle("Please wait");
				progressDialog.setMessage("Updating info...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.show();
			}
		}
	}
	/**
	 * Clears the rows and reloads registeredApps only; callers add the rows with
	 * refreshRegisteredRows.
	 */
	private void reloadRegisteredList() {
		if(appListLayout != null){
			appListLayout.removeAllViews();
			loadRegisteredApps();		// 登録されたリストから復元する
		}
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		// When the English option is set, the locale is switched before setContentView so the
		// layout loads English strings.
		if(prefs.getBoolean("change_to_english", false)){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

        setContentView(R.layout.kids_lock_list);

        hostActivity = this;
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

    	appListLayout = (LinearLayout)findViewById(R.id.layoutRegAppList);

    	// グループを選択するラジオボタンを作る
		RadioButton radioGroup1 = (RadioButton)findViewById(R.id.radio1);
		RadioButton radioGroup2 = (RadioButton)findViewById(R.id.radio2);
		RadioButton radioGroup3 = (RadioButton)findViewById(R.id.radio3);
    	radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		// 前回保存したグループが選択されている
		final SharedPreferences groupPrefs = AppConfig.getPrefs(getApplicationContext());
    	// Any saved value outside 0 to 2 falls back to group 1 and number 0.
    	selectedGroup =  groupPrefs.getInt("kids_lock_list_selected_group", 0);
    	// check() runs before the change listener is set, so the first selection does not rebuild
    	// rows or notify the service.
    	if(selectedGroup == 0){
			groupKey = "kids_lock_list_group1";
			radioGroup.check(R.id.radio1);
    	}else if(selectedGroup == 1){
			groupKey = "kids_lock_list_group2";
			radioGroup.check(R.id.radio2);
    	}else if(selectedGroup == 2){
			groupKey = "kids_lock_list_group3";
			radioGroup.check(R.id.radio3);
    	}else{
			groupKey = "kids_lock_list_group1";
			selectedGroup = 0;
			radioGroup.check(R.id.radio1);
    	}
    	// チェック変更イベントリスナー
    	radioGroup.setOnCheckedChangeListener(
    	    new RadioGroup.OnCheckedChangeListener() {
    	        @Override
    	        public void onCheckedChanged(RadioGroup group, int checkedId) {
    	            // Switching groups only changes which preference key is used; each group keeps
    	            // its own saved list.
    	            switch (checkedId) {
    	            case R.id.radio1:
			    			groupKey = "kids_lock_list_group1";
			    			selectedGroup = 0;
    	                break;
    	            case R.id.radio2:
			    			groupKey = "kids_lock_list_group2";
			    			selectedGroup = 1;
    	                break;
    	            case R.id.radio3:
			    			groupKey = "kids_lock_list_group3";
			    			selectedGroup = 2;
    	                break;
    	            }
    	    		// 選択したグループを保存しておく
    		        SharedPreferences.Editor editor = groupPrefs.edit();
    		        editor.putInt("kids_lock_list_selected_group",  selectedGroup);
    		        editor.commit();

    		        // ボタン状態を変えるのと画面再構築
    		        reloadRegisteredList();
    				refreshRegisteredRows();	// 各行に登録済みアプリ名、チェックボックス、色を表示する

    				// 登録アプリ数制限を満たしたら追加ボタンを消す
    				addButton.setVisibility(getRegisteredCount() >= 6 ? View.INVISIBLE : View.VISIBLE);

    				// サービスに登録リストの更新を通知する
    				Intent intent = new Intent(getApplicationContext(), MainService.class);
    				intent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_update_reg_list");
    				if(Build.VERSION.SDK_INT < 26){
    					startService(intent);
    				}
    				else{
    					startForegroundService(intent);
    				}
    	        }
    	    });

    	// Assigned after the group listener is set; the listener uses it only on a later user
    	// change, when it is set.
    	addButton = (Button)findViewById(R.id.buttonNewAppAdd);
    	addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		    	long updateFlag = prefs.getLong("applist_db_update_flag", 0L);
		    	// A flag of 0 means the app database has never been filled, so the background load
		    	// runs first and opens the picker when done.
		    	if(updateFlag == 0){
		    		LoadAppsTask loadAppsTask = new LoadAppsTask(hostActivity);
		    		loadAppsTask.execute("Param1");
		    	}else{
					showAppPicker();
				}
			}
		});
    	addButton.setVisibility(getRegisteredCount() >= 6 ? View.INVISIBLE : View.VISIBLE);

    	loadRegisteredApps();		// 登録されたリストから復元する
		refreshRegisteredRows();	// 各行に登録済みアプリ名、チェックボックス、色を表示する

		visible = true;
    }

    @Override
    protected void onPause() {
    	super.onPause();
		visible = false;
		// The screen is closed whenever it leaves the foreground, so every return reopens it
		// through onCreate and reloads from preferences.
		finish();
    }
}
