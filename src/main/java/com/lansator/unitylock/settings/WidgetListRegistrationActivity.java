/*
 * Settings screen that keeps an ordered list of hosted app widgets and a set of chosen launcher
 * apps, both stored as strings in shared preferences. The add button allocates a widget id and
 * starts the system widget picker. onActivityResult then either starts the widget's configure
 * screen or adds the entry at once. Every edit to widgetList is written back by saveWidgetList,
 * and the rows are rebuilt by clearing listLayout, then calling loadWidgetList and showWidgetRows
 * in that order. The wake-up button checks usage access, fills the app database on a background
 * task if it has never been filled, and shows a checkbox picker whose choices are stored as a
 * comma-separated package list. The screen finishes itself on pause unless a picker or configure
 * screen it started is in front.
 */
package com.lansator.unitylock.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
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
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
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
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WidgetListRegistrationActivity extends Activity {

	/**
	 * One stored widget row. position is the entry's index in widgetList when it was loaded, and
	 * the row listeners use it to find the entry again. optionA and optionB are saved as they are
	 * and load as -1 when absent. enabled is the checkbox state, stored as 1 or 0.
	 */
	class WidgetEntry {
		protected int position = 0;
		protected int widgetId = 0;
		protected int optionA = 0;
		protected int optionB = 0;
		protected boolean enabled = false;
		private WidgetEntry(int position,int widgetId,int optionA,int optionB,boolean enabled) {
			this.position = position;
			this.widgetId = widgetId;
			this.enabled = enabled;
			this.optionA = optionA;
			this.optionB = optionB;
		}
	}

	/**
	 * Same object as this, kept so that anonymous listeners and WidgetLongClickListener can reach
	 * the activity through a field.
	 */
	WidgetListRegistrationActivity activity;
	private LayoutInflater inflater;
	AppWidgetManager appWidgetManager;
	LinearLayout listLayout;
	/**
	 * In-memory copy of the stored list: its order is both the display order and the order
	 * saveWidgetList writes.
	 */
	List<WidgetEntry> widgetList = new ArrayList<>();
	Button addButton;
	private Button wakeUpButton;
	/**
	 * Set after each startActivityForResult and cleared at the top of onActivityResult, so it is
	 * true only while a screen started from here is in front.
	 */
	private boolean addingWidget = false;

	//アプリ一覧を表示するためのキャッシュ
	private List<AppInfo> appList;
	/**
	 * Parallel to appList: appChecked.get(i) is the checkbox state of appList.get(i). It is
	 * rebuilt by loadAppList and updated by the adapter's checkbox listener.
	 */
	private List<Boolean> appChecked;
	/**
	 * Static, so it is shared across instances; it is created lazily by loadAppsFromDatabase or
	 * AppListLoadTask, whichever runs first.
	 */
	static AppListDatabase database = null;
	/**
	 * Created in onPreExecute and dismissed and nulled in onPostExecute, but only while the screen
	 * is resumed.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * True between onResume and onPause or onDestroy; onPostExecute shows the picker only while it
	 * is true.
	 */
	private boolean resumed = false;

	/**
	 * Reads the usage-stats app op for this app's uid and package. When the op is left at
	 * MODE_DEFAULT, the answer falls back to whether PACKAGE_USAGE_STATS is granted to this
	 * process; otherwise only MODE_ALLOWED counts as access.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasUsageAccess(Context context) {
		// Android version is lesser than 21. Usage access is disabled.
		if (Build.VERSION.SDK_INT < 21) {
			return false;
		}
		AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
		if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkPermission(android.Manifest.permission.PACKAGE_USAGE_STATS, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * Reloads appList and appChecked from the database, then shows them in a dialog that cannot be
	 * cancelled by back or outside touch. OK stores the checked packages; Cancel leaves the stored
	 * selection unchanged.
	 */
	private void showAppPicker() {
		appList = loadAppList();
		ListView listView = new ListView(activity);
		listView.setAdapter(new AppListAdapter(activity, appList));
		listView.setItemsCanFocus(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.autounlock_applist_title)
				.setCancelable(false)
				.setView(listView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each checked app appends its package and a comma, so two checked apps
						// give "a.b,c.d,". loadAppList splits with limit 0, which drops the
						// trailing empty piece.
						String items = "";
						ArrayList<String> list = new ArrayList<>();
						String toastItems = "";
						if (appChecked != null) {
							// チェック済みアプリを列挙
							for (int j = 0;j < appChecked.size() ;j++) {
								boolean isCheck = appChecked.get(j);
								if (isCheck) {
									AppInfo item = appList.get(j);
									String label   = item == null?null:(String) item.label;
									String packageName = item == null?null:item.intent.getComponent().getPackageName();
									items += packageName + ",";
									toastItems += label + ":" + packageName + ",";
								}
							}

							SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							// Written even when nothing is checked, so an empty selection replaces
							// the previous one.
							editor.putString("autounlock_applist", items);
							editor.commit();

							// The toast shows one label:package line per checked app and is
							// skipped when nothing was checked.
							if (!items.equals("")) {
								toastItems = toastItems.replace(",","\n");
								Toast.makeText(
										getApplicationContext(),
										toastItems,
										Toast.LENGTH_SHORT).show();
							}
						}
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// ダイアログを表示する。
		builder.show();
	}

	// カスタムビュー用
	class CheckBoxItemView extends LinearLayout {
		private CheckBox checkBox;

		/**
		 * Inflates checkbox_icon_text_item without attaching it, then adds it as this view's only
		 * child. A click anywhere on the inflated row flips its checkbox, which in turn fires
		 * whatever change listener the adapter has set.
		 */
		public CheckBoxItemView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.checkbox_icon_text_item, this, false); // inflateにセットする親は自身で、attachToRootはfalse。
			checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// チェック状態を切り替え。
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			addView(view);
		}
	}

	// ビュー保持用
	static class ViewHolder {
		/**
		 * The holder caches the three child views looked up once per new row and is stored in the
		 * row's tag for reuse.
		 */
		TextView nameView;
		ImageView iconView;
		CheckBox checkBox;
	}

	// リストビューのアダプタ拡張
	public class AppListAdapter extends ArrayAdapter<AppInfo> {
		/**
		 * Passes resource id 0 because getView builds each row itself and never uses the default
		 * layout.
		 */
		public AppListAdapter(Context context, List<AppInfo> items) {
			super(context, 0, items);
		}

		/**
		 * Recycled rows reuse their ViewHolder. On each bind the checkbox tag is set to the new
		 * position and a new listener replaces the old one before setChecked runs. setChecked then
		 * fires the new listener, which writes the same value back into appChecked at the current
		 * index rather than at a stale one.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = new CheckBoxItemView(getApplicationContext());
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.textViewAppName);
				holder.iconView = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// アイコンサイズ指定
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// scaledDensity times 50; for example, a density of 3.0 gives 150 px, used as both the
			// maximum width and height of the icon.
			int iconSize  = (int) (metrics.scaledDensity * 50);	// アイコンサイズ

			holder.iconView.setAdjustViewBounds(true);
			holder.iconView.setMaxWidth(iconSize);
			holder.iconView.setMaxHeight(iconSize);
			holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

			// データ
			if (position < appList.size()) {
				AppInfo item = appList.get(position);
				String label   = item == null?null:(String) item.label;
				String packageName = item == null?null:item.intent.getComponent().getPackageName();
				BitmapDrawable iconDrawable = null;
				Drawable icon  = item.icon;
				if(icon!= null && icon instanceof BitmapDrawable){
					iconDrawable = (BitmapDrawable) icon;
				}
				if (item == null) {
					iconDrawable = null;
				}
				// A missing icon or one that is not a BitmapDrawable falls back to the stock
				// ic_launcher_application image.
				if(iconDrawable == null){
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
					iconDrawable = new BitmapDrawable(bm);
				}
	
				// アイテム設定
				holder.nameView.setText(label);
				holder.nameView.setTextColor(Color.BLACK);
				holder.iconView.setImageDrawable(scaleIcon(iconDrawable));
				holder.checkBox.setTag(position); // View.getTag()で取得するデータのセット。インデックスをセット。
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// チェックが切り替わったときのイベントリスナー。
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// setTagでセットしたデータの取得。チェックを切り替えたCheckBoxからインデックスをgetTag()で取得。
						int index = (Integer) buttonView.getTag();	
						appChecked.set(index, isChecked);	// チェックの状態を更新。
					}
				});
				boolean ischecked = appChecked.get(position);
				holder.checkBox.setChecked(ischecked);
			}
			return convertView;
		}
	}

	/**
	 * Reads every app row into AppInfo items in cursor order: app_name becomes the label, the
	 * intent column is parsed as an intent URI, and the icon blob is decoded to a bitmap whose
	 * bounds are set to its own size. A null blob leaves icon null, and an unparsable URI leaves
	 * intent null. The database is opened and closed here, and an empty table gives an empty list
	 * rather than null.
	 */
	private List<AppInfo> loadAppsFromDatabase() {
		List<AppInfo> list = null;
		AppListDatabase database = null;
		if (WidgetListRegistrationActivity.database == null) {
			WidgetListRegistrationActivity.database = new AppListDatabase(getApplicationContext());
		}
		database = WidgetListRegistrationActivity.database;
		database.open();
		list = new ArrayList<>();
		Cursor cursor = database.queryAll();
		if (cursor != null && cursor.moveToFirst()) {
			int len = cursor.getCount();
			try {
				// Loops by row count and moves forward at the end of each pass, so it relies on
				// moveToFirst having succeeded above.
				for ( int i = 0; i < len;i++ ){
					String label = cursor.getString(cursor.getColumnIndex("app_name"));
					String intentUri = cursor.getString(cursor.getColumnIndex("intent"));
					byte[] icon = cursor.getBlob(cursor.getColumnIndex("icon"));
					BitmapDrawable iconDrawable = null;
					if (icon != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length, options);
						iconDrawable = new BitmapDrawable(bitmap);
						final Rect bounds = new Rect(0,0,iconDrawable.getBitmap().getWidth(),iconDrawable.getBitmap().getHeight());
						iconDrawable.setBounds(bounds);
					}
					Intent intent = null;
					if (intentUri != null) {
						try {
							intent = Intent.parseUri(intentUri, 0);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
					AppInfo item = new AppInfo();
					item.label   = label;
					item.intent  = intent;
					item.icon    = iconDrawable;
					item.icon    = iconDrawable;
					list.add(item);
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		database.close();
		return list;
	}

	/**
	 * Loads the apps, then, when a selection is stored, sorts them twice: first by label, then
	 * with a comparator that only moves stored packages ahead. Collections.sort is stable, so each
	 * group keeps its alphabetical order; for example, B (checked), A, C (checked) becomes A, B, C
	 * and then B, C, A. appChecked is finally rebuilt in the same order, one Boolean per app.
	 */
	private List<AppInfo> loadAppList() {
		List<AppInfo> appList = null;
		String[] targetPackages = null; 

		//アプリ一覧を取得
		do {
			Context context = getApplicationContext();
			SharedPreferences prefs = AppConfig.getPrefs(context);
			// Recreated empty here so that the loop below fills it to exactly the size and order
			// of the new appList.
			appChecked = new ArrayList<>();

			appList = loadAppsFromDatabase();

			//アプリのパッケージ名称
			String checkeditems = prefs.getString("autounlock_applist", null);
			// With no stored string, no sorting is done, targetPackages stays null and every app
			// starts unchecked.
			if (checkeditems != null) {
				checkeditems = checkeditems.trim();
				targetPackages = checkeditems.split(",", 0);
				// ソート
				Collections.sort(appList, new Comparator<AppInfo>() {
		                    @Override
		                    public int compare(AppInfo o1, AppInfo o2) {
		                    	return ((String) o1.label).compareTo((String) o2.label);
		                    }
		                });

				final String[] targetPackages2 = targetPackages;
				Collections.sort(appList, new Comparator<AppInfo>() {
	                    @Override
	                    public int compare(AppInfo o1, AppInfo o2) {
	                    	String value1 = o1==null?null:o1.intent.getComponent().getPackageName();
	                    	String value2 = o2==null?null:o2.intent.getComponent().getPackageName();
	                		boolean check1 = false;
	                		boolean check2 = false;
	                		if (targetPackages2 != null) {
	                			for (String v : targetPackages2) {
	                				if (v != null) {
	                					// リスト上にある
	                					if (v.equals(value1)) {
	                						check1 = true;
	                					}
	                					// リスト上にある
	                					if (v.equals(value2)) {
	                						check2 = true;
	                					}
	                				}
	                			}
	                		}
	        				String label1 = (String) o1.label;
	        				String label2 = (String) o2.label;
	                		int result = 0;
	                		// Two apps in the same group compare as 0, so the label order from the
	                		// previous sort is kept; a checked app compares as -1 against an
	                		// unchecked one, placing it first.
	                		if ((!check1) && (!check2)) {
	                			result = 0;
	                		} else if (check1 && check2) {
	                			result = 0;
	                		} else if (!check1 && check2) {
	                			result = 1;
	                		} else {
	                			result = -1;
	                		}
	                		return result;
	                    }
	                });
			}
		} while (false);
		//チェックを付ける
		if (appList != null) {
			int len = appList.size();
			for (int i = 0;i < len;i++) {
				AppInfo item = appList.get(i);
				String value = item == null?null:item.intent.getComponent().getPackageName();
        		boolean check = false;
				// An app is checked when its package equals any stored entry; a package listed
				// twice in the string has no extra effect.
				if (value != null) {
					if (targetPackages != null) {
						for (int j=0;j<targetPackages.length;j++) {
							String v = targetPackages[j];
							if (v != null) {
								// リスト上にある
								if (v.equals(value)) {
									check = true;
								}
							}
						}
					}
				}
				appChecked.add(check);
			}
		}
		return appList;
	}
	
	/**
	 * Applies the optional English locale, then inflates the layout, wires the add and wake-up
	 * buttons and draws the rows from preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		SharedPreferences prefs = AppConfig.getPrefs(context);
		boolean change_to_english = prefs.getBoolean("change_to_english", false);
		// The locale is updated before setContentView so that the layout and its strings inflate
		// in English.
		if (change_to_english) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());

		}
		setContentView(R.layout.widget_reg_list);
		this.activity = this;

		this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		this.listLayout = (LinearLayout) findViewById(R.id.layoutRegWidgetList);

		// 新規ウィジェット追加ボタン設定
		addButton = (Button)findViewById(R.id.buttonNewWidgetAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				AppWidgetHost widgetHost;
				int appWidgetId;
		    	// Each click allocates a new widget id from this host. onActivityResult deletes
		    	// the id again when the picker or configure screen is cancelled and returns that
		    	// id.
		    	widgetHost = new AppWidgetHost(activity,300816);
		        appWidgetId = widgetHost.allocateAppWidgetId();
				// Both lists are left empty, so the picker gets no custom entries in addition to
				// the installed providers.
				List customInfo = new ArrayList();
				List customExtras = new ArrayList();
				Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
						.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, (ArrayList) customInfo)
						.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, (ArrayList) customExtras);
				// Request code 256 marks the pick step in onActivityResult.
				startActivityForResult(pickIntent, 256);
				// Stops onPause from finishing the activity while the picker is in front.
				// onActivityResult clears it again.
				addingWidget = true;
			}
		});
		// The add button hides once five or more entries are stored; onActivityResult repeats the
		// same check after each addition.
		addButton.setVisibility(getRegisteredWidgetCount()>=5?View.INVISIBLE:View.VISIBLE);	// 登録可能数を5に設定した

		// widget一覧スタート
		appWidgetManager = AppWidgetManager.getInstance(this);
		loadWidgetList();
		showWidgetRows(false, -1, -1);

		wakeUpButton = (Button)findViewById(R.id.buttonWakeUpApp);
		wakeUpButton.setOnClickListener(new WakeUpClickListener());
	}

	/**
	 * Counts the comma-separated entries in lock_widget_registered_list. A null or empty string
	 * gives 0, and "12:-1:-1:1,15:-1:-1:0" gives 2.
	 */
	final int getRegisteredWidgetCount() {
		Context context = getApplicationContext();
		SharedPreferences prefs = AppConfig.getPrefs(context);
		String registeredList = prefs.getString("lock_widget_registered_list",null);
		String[] list = null;
		if (registeredList != null && !registeredList.isEmpty()) {
			list = registeredList.trim().split(",",0);
		}
		return list!=null?list.length:0;
	}

	// リストをSharedPreferencesからロード
	final void loadWidgetList() {
		// Clears widgetList and refills it from the stored string, where each entry is
		// id:optionA:optionB:enabled. Missing trailing fields default to -1, -1 and false, so "7"
		// loads as id 7, options -1, disabled, while "7:-1:-1:1" loads as enabled. A non-numeric
		// field makes Integer.parseInt throw out of this method.
		widgetList.clear();
		Context context = getApplicationContext();
		SharedPreferences prefs = AppConfig.getPrefs(context);
		String registeredList = prefs.getString("lock_widget_registered_list",null);
		String[] list = null;
		if (registeredList != null && !registeredList.isEmpty()) {
			registeredList = registeredList.trim();
			list = registeredList.split(",",0);
		}
		if (list != null) {
			for (int i = 0;i < list.length ; i++) {
				String item = list[i];
				if (item != null) {
					String[] itemlist = item.split(":",0);
					if (itemlist != null && itemlist[0] != null) {
						if (itemlist.length >= 1) {
							int widgetId = Integer.parseInt(itemlist[0]);
							int optionA = -1;
							if (itemlist.length >= 2) {
								optionA = Integer.parseInt(itemlist[1]);
							}
							int optionB = -1;
							if (itemlist.length >= 3) {
								optionB = Integer.parseInt(itemlist[2]);
							}
							boolean enable = false;
							if (itemlist.length >= 4) {
								int enablevalue = Integer.parseInt(itemlist[3]);
								enable = enablevalue == 1?true:false;
							}

							// widgetList.size() before the add is the index the entry is about to
							// get, which is what the row listeners later use.
							WidgetEntry entry = new WidgetEntry(widgetList.size(), widgetId, optionA, optionB, enable);
							widgetList.add(entry);
						}
					}
				}
			}
		}
	}
	
	// リストをフォームへ展開
	final void showWidgetRows(boolean animation,int animation_position,int animation_color) {
		// Inflates one row per entry and appends it to listLayout, so callers must clear
		// listLayout first or the rows are duplicated. When animation is true, the row at
		// animation_position is tinted with animation_color and turned back to white 700 ms later.
		if (widgetList != null) {
			for (int i=0;i<widgetList.size();i++) {
				final LinearLayout row = (LinearLayout)this.inflater.inflate(R.layout.widget_reg_list_item, null);
				TextView num = (TextView) row.findViewById(R.id.textViewWidgetNumber);
				TextView name = (TextView) row.findViewById(R.id.add_widget_name);
				CheckBox enable = (CheckBox) row.findViewById(R.id.checkBoxEnableShow);
				ImageView icon = (ImageView) row.findViewById(R.id.imageview_widget_icon);
				ImageView arrow_up = (ImageView) row.findViewById(R.id.imageview_arraw_up);
				ImageView arrow_down = (ImageView) row.findViewById(R.id.imageview_arraw_down);
				// The first row hides its up arrow and the last row hides its down arrow; a single
				// row hides both.
				if (i == 0) {
					arrow_up.setVisibility(View.INVISIBLE);
				}
				if (i == widgetList.size() - 1) {
					arrow_down.setVisibility(View.INVISIBLE);
				}
				final WidgetEntry entry = widgetList.get(i);
				num.setText(String.valueOf(i + 1));
				// When the widget id no longer has provider info, the row keeps the layout's
				// default name and icon.
				AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(entry.widgetId);
				if (appWidget != null) {
					name.setText(appWidget.label);
					Drawable drawable = getPackageManager().getDrawable(appWidget.provider.getPackageName(),appWidget.icon, null);
					BitmapDrawable iconBitmapDrawable = null;
					// Only BitmapDrawable icons are scaled and shown; any other kind sets an empty
					// icon.
					if (drawable != null && drawable instanceof BitmapDrawable) {
						iconBitmapDrawable = (BitmapDrawable) scaleIcon(drawable);
					}
					icon.setImageDrawable(iconBitmapDrawable);
				}
				enable.setChecked(entry.enabled);
				// Finds the entry by its position, stores the new state and saves the whole list
				// at once.
				enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// チェックが切り替わったときのイベントリスナー。
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int position = entry.position;	

						List<WidgetEntry> list = activity.widgetList;
						if (list != null) {
							WidgetEntry item = list.get(position);
							item.enabled = isChecked;
							list.set(position, item);
							saveWidgetList();
						}
					}
				});
				row.setBackgroundColor(Color.WHITE);
				if (animation ) {
					if (animation_position == i) {
						row.setBackgroundColor(animation_color);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								row.setBackgroundColor(Color.WHITE);
					             }
						}, 700);
					}
				}
				// Turns the row orange while pressed and back to white on release or cancel.
				// Returning false leaves the click and long-click handlers free to run.
				row.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							if (v != null) {
								v.setBackgroundColor(Color.rgb(255, 102, 0));
							}
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							if (v != null) {
								v.setBackgroundColor(Color.WHITE);
							}
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						}
						return false;
					}
				});
				// Flipping the checkbox here also fires its change listener, which saves, so a row
				// click writes the list twice with the same state.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox enable = (CheckBox) v.findViewById(R.id.checkBoxEnableShow);
						enable.setChecked(!enable.isChecked());

						int position = entry.position;	

						List<WidgetEntry> list = activity.widgetList;
						if (list != null) {
							WidgetEntry item = list.get(position);
							item.enabled = enable.isChecked();
							list.set(position, item);
							saveWidgetList();
						}
					}
				});

				// A long press opens the delete confirmation for this entry.
				row.setOnLongClickListener(new WidgetLongClickListener(this,entry));
				// 1つ上にシフト
				arrow_up.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moves the entry up one place and saves at once; moving the entry at 2
						// puts it at 1 and shifts the old entry at 1 to 2. After 100 ms the rows
						// are rebuilt from preferences, which also resets every entry's position,
						// and the moved row flashes pink at its new index.
						int position = entry.position;
						if (position > 0) {
							if (widgetList != null) {
								row.setBackgroundColor(Color.rgb(255, 192, 203));
								WidgetEntry item = widgetList.get(position);
								widgetList.remove(position);
								widgetList.add(position - 1, item);
								saveWidgetList();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (listLayout != null) {
											listLayout.removeAllViews();
									        loadWidgetList();
											showWidgetRows(true,position - 1,Color.rgb(255, 192, 203));
										}
									        
							        }
								}, 100);
							}
						}
					}
				});
				// 1つ下にシフト
				arrow_down.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Mirror of the up arrow: moves the entry down one place, saves, and after
						// 100 ms rebuilds the rows with the moved row flashing peach at position +
						// 1.
						int position = entry.position;
						if (widgetList != null) {
							if (position < widgetList.size() - 1) {
								row.setBackgroundColor(Color.rgb(255, 218, 185));
								WidgetEntry item = widgetList.get(position);
								widgetList.remove(position);
								widgetList.add(position + 1, item);
								saveWidgetList();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (listLayout != null) {
											listLayout.removeAllViews();
									        loadWidgetList();
											showWidgetRows(true,position + 1,Color.rgb(255, 218, 185));
										}
									        
							        }
								}, 100);
							}
						}
					}
				});
				listLayout.addView(row);
			}
		}
	}

	// リストをSharedPreferencesへセーブ 
	final void saveWidgetList() {
		// Writes widgetList in order as comma-joined id:optionA:optionB:enabled entries, with
		// enabled as 1 or 0. For example, ids 7 and 9 with the second disabled give
		// "7:-1:-1:1,9:-1:-1:0", and an empty list stores an empty string. commit updates the
		// preferences before returning, so a loadWidgetList that follows reads the new value.
		if (widgetList != null) {
			List<WidgetEntry> list = widgetList;
			Context context = getApplicationContext();
			SharedPreferences prefs = AppConfig.getPrefs(context);
			SharedPreferences.Editor editor = prefs.edit();

			String registeredList = "";
			for (int i = 0; i < list.size(); i++) {
				WidgetEntry entry = list.get(i);
				int widgetId = entry.widgetId;
				int optionA  = entry.optionA;
				int optionB  = entry.optionB;
				boolean enable = entry.enabled;
				int enableIntegerValue = enable == true?1:0;
				registeredList += (registeredList.equals("")?"":",") + String.valueOf(widgetId) + ":" + String.valueOf(optionA) + ":"   + String.valueOf(optionB) + ":"   + String.valueOf(enableIntegerValue);
			}
			editor.putString("lock_widget_registered_list", registeredList);
			editor.commit();
		}
	}

	// 拡張・縮小
	final Drawable scaleIcon(Drawable drawable) {
		Drawable paramDrawable = drawable;
  		Resources resources = getResources();
  		int widthPixels = (int)resources.getDimension(android.R.dimen.app_icon_size);
  		int heightPixels = (int)resources.getDimension(android.R.dimen.app_icon_size);
  		BitmapDrawable result = null;
  		int oriWidth = paramDrawable.getIntrinsicWidth();
  		int oriHeight = paramDrawable.getIntrinsicHeight();

  		if (widthPixels > 0 && heightPixels > 0) {
			float ratio = oriWidth / (float) oriHeight;
			// 縦横比を維持
			if (oriWidth > oriHeight) {
				heightPixels = (int) (widthPixels / ratio);
			} else if (oriHeight > oriWidth) {
				widthPixels = (int) (heightPixels * ratio);
			}

			// Opaque sources use RGB_565; anything with transparency uses ARGB_8888 so the alpha
			// is kept.
			Bitmap.Config c = paramDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
			Bitmap bitmap = null;
			try {
				bitmap = Bitmap.createBitmap(widthPixels, heightPixels, c);
			} catch (OutOfMemoryError e) {
				// GC処理
				System.gc();
				try {
					bitmap = Bitmap.createBitmap(widthPixels, heightPixels, c);
				} catch (OutOfMemoryError e2) {
					// OutOfMemoryErrorが起きても関係ないよー という趣旨の対応
				}
			}
			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				// ディザリングを無効化
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
				// The drawable's bounds are saved and restored around the draw, so any other
				// holder of the same drawable keeps its own bounds.
				Rect oldBounds = new Rect();
				oldBounds.set(paramDrawable.getBounds());
				paramDrawable.setBounds(0, 0, widthPixels, heightPixels);
				paramDrawable.draw(canvas);
				paramDrawable.setBounds(oldBounds);
				result = new BitmapDrawable(bitmap);
			}
  		}
  		if (result != null) {
  			return result;
  		} else {
  			return paramDrawable;
  		}
	}

	/**
	 * Handles the two steps of adding a widget: 256 is the picker result and 512 the configure
	 * result, or a direct jump when there is no configure screen. A successful 512 appends an
	 * enabled entry with options -1, saves it, rebuilds the rows with the new last row flashed,
	 * rechecks the limit of five and shows the widget label in a toast. A cancel of either step
	 * deletes the allocated id when the returned data carries it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SettingsTabControllerActivity.returnedFromChild = true;
		// The picker or the configure screen is back, so pause finishes this screen again unless
		// the configure screen is started below.
		addingWidget = false;
		int appWidgetId;
		AppWidgetProviderInfo info;

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 256:
				// configureするか否か？
				// 選択結果の取得  ≒ピックアップの時のみ
				appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				// getAppWidgetInfo is called with the id returned in the picker data, which is -1
				// when the data carries none.
				info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
				if (info.configure != null) {
					// 次にconfigureが必要
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					startActivityForResult(intent, 512);
					// Set after starting the configure screen because it was cleared at the top of
					// this method.
					addingWidget = true;
				} else {
					// configureが無い場合には直ちに追加
					onActivityResult(512, Activity.RESULT_OK, data);
				}
				break;
			case 512:
				// 新規登録成功
				appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				if (appWidgetId != -1) {
					// 一覧に追加
					info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
					if (info != null) {
						int position = widgetList.size(); 
						// The new entry's position is the list size before the add, which is the
						// index it takes.
						WidgetEntry entry = new WidgetEntry(position, appWidgetId, -1, -1, true);
						widgetList.add(entry);
						saveWidgetList();
						if (listLayout != null) {
							listLayout.removeAllViews();
					        loadWidgetList();
							showWidgetRows(true,widgetList.size() - 1,Color.rgb(244, 164, 96));
						}
						if (addButton != null) {
							addButton.setVisibility(getRegisteredWidgetCount()>=5?View.INVISIBLE:View.VISIBLE);	// 登録可能数を5に設定した
						}
						CharSequence label = info.label;
						Toast toast = Toast.makeText(this.getApplicationContext(), getString(R.string.lock_widget_registered_name,label), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			if ((requestCode == 256) || (requestCode == 512)) {
				// A cancel may come back without data; then no id is known and nothing is deleted.
				appWidgetId = data != null?data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1):-1;
				if (appWidgetId != -1) {
					AppWidgetHost host = new AppWidgetHost(this, 300816);
					host.deleteAppWidgetId(appWidgetId);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		resumed = false;
	}

	/**
	 * Finishes the screen whenever it leaves the foreground, except while the widget picker or
	 * configure screen started from it is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;
		if (!addingWidget) {
			finish();
		}
	}

	@Override
    	protected void onResume() {
        	super.onResume();

    		resumed = true;
    	}


	/**
	 * On API 21 and later without usage access, it shows a hint and opens the usage-access
	 * settings instead of the picker. Otherwise, while applist_db_update_flag is 0,
	 * AppListLoadTask fills the app database first and its onPostExecute shows the picker. Once
	 * the flag is 1, the picker is read straight from the database.
	 */
	private class WakeUpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!hasUsageAccess(getApplicationContext())) {
					Handler h = new Handler();
					h.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(     getApplicationContext(), R.string.please_set_permission, Toast.LENGTH_LONG).show();
						}
					});
					Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return;
				}
			}
			{
				Context context = getApplicationContext();
				SharedPreferences prefs = AppConfig.getPrefs(context);
				long progressFlag = prefs.getLong("applist_db_update_flag",0);
				if (progressFlag == 0L) {
					new AppListLoadTask(activity,0).execute("Param1");
				} else {
					showAppPicker();
				}
			}
		}
	}

	/**
	 * Rebuilds the app table from launcher activities on a background thread, sorted by display
	 * name. The rebuild runs in one transaction that first deletes every row, and percent progress
	 * is reported as it goes. applist_db_update_flag is set to 1 before the transaction is
	 * committed. value selects what onPostExecute does, and every value shows the picker.
	 */
	public class AppListLoadTask extends AsyncTask<String, Integer, Long> {
		Activity context = null;
		int value = 0;
		public AppListLoadTask(Activity context, int value) {
			this.context = context;
			this.value = value;
		}
		@Override
		protected Long doInBackground(String... params) {
			Long timeValue = 123L;
			PackageManager pm = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resInfos = pm.queryIntentActivities(mainIntent, 0);
			//アルファベット順にソート
			Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(pm));

			PackageManager manager = getPackageManager();

			// resInfos is already sorted above, so this null check does not guard the sort.
			if (resInfos == null) {
				return timeValue;
			}
			if (database == null) {
				database = new AppListDatabase(getApplicationContext());
			}
			if (database != null) {
				AppListDatabase database = WidgetListRegistrationActivity.database;
				database.open();
				database.beginTransaction();
				database.deleteAll();
				int len = resInfos.size();
				for ( int i = 0;i < len;i++ ) {
					ResolveInfo info = resInfos.get(i);
					if (info != null) {
						ActivityInfo activityInfo = info.activityInfo;
						String label       = activityInfo == null?null:activityInfo.loadLabel(manager).toString();
						String packageName = activityInfo == null?null:activityInfo.packageName;
						String className   = activityInfo == null?null:activityInfo.name;
						Drawable drawable = null;
						// On API 26 and later, an adaptive icon is flattened: its background and
						// foreground are layered, drawn into an ARGB bitmap at their intrinsic
						// size and passed to BitmapUtils.cropToCircle. Other icons are used as
						// they are. A missing package or a NullPointerException falls back to the
						// activity's own icon.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// adaptive icon
							if (packageName != null) {
								try {
									Drawable adaptiveJellyBeanIcon = manager.getApplicationIcon(packageName);
									if (adaptiveJellyBeanIcon instanceof AdaptiveIconDrawable) {
										AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable)adaptiveJellyBeanIcon;
										Drawable[] layers = new Drawable[2];
										layers[0] = adaptiveIcon.getBackground();
										layers[1] = adaptiveIcon.getForeground();
										LayerDrawable layerDrawable = new LayerDrawable(layers);
										Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(bitmap);
										layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
										layerDrawable.draw(canvas);
										Bitmap circularBitmap = BitmapUtils.cropToCircle(bitmap);
										bitmap.recycle();	// 一旦bitmapは開放
										drawable = new BitmapDrawable(getResources(), circularBitmap);
									} else {
										drawable = adaptiveJellyBeanIcon;	// 通常アイコン
									}
								} catch (PackageManager.NameNotFoundException e) {
									// アプリ未存在だが握りつぶす。
									if (activityInfo != null) {
										drawable = activityInfo.loadIcon(manager);
									}
								} catch (NullPointerException e) {
									// 例外発生時は通常アイコンを読み込む。
									if (activityInfo != null) {
										drawable = activityInfo.loadIcon(manager);
									}
								}
							} else {
								if (activityInfo != null) {
									drawable = activityInfo.loadIcon(manager);
								}
							}
						} else {
							if (activityInfo != null) {
								drawable = activityInfo.loadIcon(manager);
							}
						}
						BitmapDrawable iconDrawable = null;
						// Only BitmapDrawable icons are stored; any other kind, or a missing
						// activityInfo, stores the stock launcher image instead.
						if (drawable!= null && drawable instanceof BitmapDrawable) {
							iconDrawable = (BitmapDrawable) drawable;
						}
						if (activityInfo == null) {
							iconDrawable = null;
						}
						// The stored intent starts the activity in its own task.
						// loadAppsFromDatabase parses it back and reads the package from its
						// component.
						Intent launchIntent = new Intent(Intent.ACTION_MAIN);
						launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						launchIntent.setClassName(packageName, className);
						// 別のタスクとして登録
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						Bitmap bitmap = iconDrawable==null?BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application):iconDrawable.getBitmap();
						// Bitmaps over 40000 pixels are scaled to exactly 200x200: 192x192 (36864
						// pixels) is kept, while 256x256 and 400x100 are scaled, the latter
						// without keeping its ratio.
						int bitmapSize = bitmap!=null? bitmap.getWidth() * bitmap.getHeight() : 0;
						if (bitmapSize > 200 * 200) {
							bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
						}
						// データベースへ追加
						database.insertApp(label, bitmap, launchIntent);
					}
					// The percent done before this item, so with 3 apps the bar shows 0, 33 and 66
					// and never reaches 100 here.
					int progress = i * 100 / len;
					publishProgress(progress);
				}
				Context context = getApplicationContext();
				SharedPreferences prefs = AppConfig.getPrefs(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("applist_db_update_flag", 1L);
				editor.commit();
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
			}
			return timeValue;
		}
		@Override
		protected void onPostExecute(Long result) {
			// The dialog is dismissed and the picker shown only while the screen is resumed;
			// otherwise both are skipped.
			if (resumed) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				switch (value) {
				case 0:
				default:
					showAppPicker();
					break;
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPreExecute() {
			// No dialog is created while the activity is finishing, in which case onProgressUpdate
			// finds progressDialog null and does nothing.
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
		protected void onProgressUpdate(Integer... values) {
			if (progressDialog != null) {
				progressDialog.setProgress(values[0]);
			}
		}
	}
	/**
	 * One launcher app as read from the database: its label, an icon that is null when no blob was
	 * stored, and the launch intent whose component gives the package name.
	 */
	public class AppInfo {
		public CharSequence label;
		public Drawable icon;
		public Intent intent;
	}
}
