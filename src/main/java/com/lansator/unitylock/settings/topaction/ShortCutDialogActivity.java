/*
 * Shows a picker of actions that can be attached as a shortcut and saves the chosen action's
 * display name and intent URI into preferences under two "standing by" keys. onCreate fills
 * resolveInfos with five built-in entries at indexes 0–4, followed by the activities the system
 * reports for ACTION_CREATE_SHORTCUT, and sizes the list icons. onResume opens dialog 1, which
 * onCreateDialog builds around ShortcutListAdapter. The item handler saves built-in entries at
 * once through registerShortcut. For other entries it starts the provider for a result, and
 * onActivityResult hands that result to registerShortcut. pendingIcon and pendingName carry a
 * fallback icon and name from the click into registerShortcut, and shortcutCreated keeps onPause
 * from finishing while a provider is open.
 */
package com.lansator.unitylock.settings.topaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.BitmapUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShortCutDialogActivity extends Activity {

	private ShortcutListAdapter adapter;
	private Context context;
	/**
	 * True only after an external provider has been started for a result. onPause finishes the
	 * activity whenever this is false, and onActivityResult sets it back to false.
	 */
	private boolean shortcutCreated = false;
	/**
	 * Set by the item handler before registerShortcut runs; registerShortcut uses its bitmap only
	 * when the provider's result carries no icon bitmap of its own.
	 */
	private BitmapDrawable pendingIcon = null;
	private String pendingName = null; // 名前が取得できない場合に使う表示名
	private int selectedTaskOption = 0; // 履歴選択肢: 0=システム標準, 1=ダイアログ

	// アイコンのサイズ
	int iconWidth;
	int iconHeight;

	/**
	 * Picker positions map one-to-one to indexes here, so the item handler's position branches and
	 * the adapter's index overrides both rely on the five entries inserted in onCreate staying at
	 * indexes 0–4.
	 */
	List<ResolveInfo> resolveInfos;

	/**
	 * dismissDialog throws IllegalArgumentException if dialog 1 was never shown through
	 * showDialog, so the exception is swallowed and callers can dismiss without checking first.
	 */
	private void dismissPickerDialog() {
		try {
			dismissDialog(1);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Back or an outside touch on the picker closes it and ends the activity without saving
	 * anything.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialoginterface) {
			dismissPickerDialog();
			finish();
		}
	};

	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialoginterface) {
		}
	};

	/**
	 * Positions 0–4 are the built-in entries: each sets pendingIcon, and for 2–4 also pendingName,
	 * then saves at once and returns. Any later position is an external provider that is launched
	 * for a result.
	 */
	public DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialoginterface, int position) {

			dismissPickerDialog();

			ResolveInfo res = null;
			// Guards against a position past the list.
			if (position < resolveInfos.size()) {
				res = resolveInfos.get(position);

				if (null != res) {
					ActivityInfo activityInfo = res.activityInfo;

					final PackageManager packageManager = getPackageManager();

					final String packageName;

					// Entries 2 and 4 never have an activityInfo, and entries 0, 1 and 3 lack one
					// when the lookup in onCreate failed, so package and class may both be null.
					if (null != activityInfo) {
						packageName = activityInfo.packageName;
					} else {
						packageName = null;
					}

					final String className;
					if (null != activityInfo) {
						className = activityInfo.name;
					} else {
						className = null;
					}

					BitmapDrawable icon;

					Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

					// For a provider this targets its shortcut activity; for entries 0 and 1 it
					// targets the app's own launcher or task-list activity, and this same intent
					// is what gets saved for them.
					if (null != packageName && null != className) {
						intent.setClassName(packageName, className);
					}
					Bitmap iconBitmap;

					// No pendingName is set here, so registerShortcut takes the name from the
					// target activity's label.
					if (0 == position) {
						iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_app_launcher);
						pendingIcon = new BitmapDrawable(iconBitmap);
						registerShortcut(null, intent);
						return;
					} else if (1 == position) {
						// Current Tasks は特殊アクション
						iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.show_current_tasks);
						pendingIcon = new BitmapDrawable(iconBitmap);
						// On API 14 and above the user first chooses how recent tasks are shown;
						// that dialog saves the entry itself.
						if (Build.VERSION.SDK_INT >= 14) {
							showCurrentTasksChoice(intent);
						} else {
							// API 14 未満は選択させずに登録する
							registerShortcut(null, intent);
						}
						return;
					} else if (2 == position) {
						final Intent mainIntent = new Intent(
								Intent.ACTION_MAIN);
						pendingName = getString(R.string.app_name_sms);
						iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_menu_start_conversation);
						pendingIcon = new BitmapDrawable(iconBitmap);

						// This intent has no component, so registerShortcut finds no activity
						// label and the name comes only from pendingName.
						mainIntent.setType("vnd.android-dir/mms-sms");
						registerShortcut(null, mainIntent);
						return;
					} else if (3 == position) {
						final Intent intent1 = new Intent(context,
								StartNotificationBarActivity.class);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						pendingName = getString(R.string.app_name_status_bar);
						iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.open_statusbar);
						pendingIcon = new BitmapDrawable(iconBitmap);
						registerShortcut(null, intent1);
						
						return;
					} else if (4 == position) {
						// Home intent; like the SMS entry it has no component and relies on
						// pendingName.
						final Intent intent2 = new Intent(Intent.ACTION_MAIN);
						intent2.addCategory(Intent.CATEGORY_HOME);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						pendingName = getString(R.string.app_name_home);
						iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_menu_home);
						pendingIcon = new BitmapDrawable(iconBitmap);
						registerShortcut(null, intent2);
						return;
					}

					// Request code 0x200 is the only one onActivityResult acts on. Launch failures
					// are reported with a toast.
					try {
						startActivityForResult(intent, 0x200);
					} catch (ActivityNotFoundException anfe) {
						android.widget.Toast.makeText(context,
								"ActivityNotFound", Toast.LENGTH_SHORT).show();
					} catch (SecurityException se) {
						android.widget.Toast.makeText(context,
								"SecurityException", Toast.LENGTH_SHORT).show();
					}

					// アイコンをビットマップに変換して更新
					Drawable iconDrawable = null;
					// From API 26 the icon comes from the package. An AdaptiveIconDrawable is not
					// a BitmapDrawable, so its background and foreground are stacked, drawn at
					// intrinsic size into an ARGB bitmap and cropped to a circle; the uncropped
					// bitmap is then recycled. A failed package lookup falls back to the
					// activity's own icon.
					if (Build.VERSION.SDK_INT >= 26 && null != packageName) {
						// O 以上は特殊処理
						try {
							iconDrawable = packageManager
									.getApplicationIcon(packageName);
							// AdaptiveIcon の場合は独自に bitmap に変換
							if (iconDrawable instanceof AdaptiveIconDrawable) {
								Drawable[] layers = {
										((AdaptiveIconDrawable) iconDrawable)
												.getBackground(),
										((AdaptiveIconDrawable) iconDrawable)
												.getForeground() };
								LayerDrawable layerDrawable = new LayerDrawable(
										layers);
								Bitmap layerBitmap = Bitmap
										.createBitmap(
												layerDrawable
														.getIntrinsicWidth(),
												layerDrawable
														.getIntrinsicHeight(),
												Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(layerBitmap);
								layerDrawable.setBounds(0, 0,
										canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);
								Bitmap circleBitmap = BitmapUtils.cropToCircle(layerBitmap);
								layerBitmap.recycle();
								iconDrawable = new BitmapDrawable(context
										.getResources(), circleBitmap);
							}
						} catch (PackageManager.NameNotFoundException nnfe) {
							if (null != activityInfo) {
								iconDrawable = activityInfo
										.loadIcon(packageManager);
							}
						} catch (NullPointerException npe) {
							if (null != activityInfo) {
								iconDrawable = activityInfo
										.loadIcon(packageManager);
							}
						}
					} else {
						if (null != activityInfo) {
							iconDrawable = activityInfo.loadIcon(packageManager);
						}
					}
					// Only a BitmapDrawable is kept because registerShortcut needs getBitmap();
					// any other drawable type leaves icon null.
					if (iconDrawable instanceof BitmapDrawable) {
						icon = (BitmapDrawable) iconDrawable;
					} else {
						icon = null;
					}

					// The provider's result arrives later in onActivityResult, so this icon is
					// already in place when registerShortcut reads it.
					pendingIcon = (null == activityInfo ? null : icon);
					// Starting the provider pauses this activity; marking it here stops onPause
					// from finishing it before the result comes back.
					shortcutCreated = true;
				}
			}
		}
	};

	/**
	 * All items are built once in the constructor from resolveInfos, so onCreate must have filled
	 * that list before the picker dialog is created.
	 */
	public class ShortcutListAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final ArrayList<ListItem> items = new ArrayList<ListItem>();

		/**
		 * Label is the activity label or an app string. It is null when no activityInfo was found
		 * and no index override applies.
		 */
		public class ListItem {
			public final CharSequence label;
			public final Drawable icon;

			public ListItem(String label_, BitmapDrawable icon_, int index) {
				label = label_;
				if (null != icon_) {
					icon = icon_;
				} else {
					icon = null;
				}
			}
		}

		public ShortcutListAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Resources resources = context.getResources();

			final PackageManager packageManager = getPackageManager();

			if (null != resolveInfos) {
				int index = 0;

				for (ResolveInfo res : resolveInfos) {
					ActivityInfo activityInfo = res.activityInfo;

					// Entries without an activityInfo get a null label here; the index overrides
					// below fill it in for indexes 2–4.
					String label = (null != activityInfo ? activityInfo
							.loadLabel(packageManager).toString() : null);
					BitmapDrawable icon = null;
					Drawable iconDrawable = null;
					// アイコンをビットマップに変換
					if (Build.VERSION.SDK_INT >= 26 && null != activityInfo
							&& null != activityInfo.packageName) {
						// O 以上はPackage経由でアイコンを表示
						try {
							iconDrawable = packageManager
									.getApplicationIcon(activityInfo.packageName);
							// AdaptiveIcon の場合は独自に bitmap に変換
							if (iconDrawable instanceof AdaptiveIconDrawable) {
								Drawable[] layers = {
										((AdaptiveIconDrawable) iconDrawable)
												.getBackground(),
										((AdaptiveIconDrawable) iconDrawable)
												.getForeground() };
								LayerDrawable layerDrawable = new LayerDrawable(
										layers);
								Bitmap layerBitmap = Bitmap
										.createBitmap(
												layerDrawable
														.getIntrinsicWidth(),
												layerDrawable
														.getIntrinsicHeight(),
												Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(layerBitmap);
								layerDrawable.setBounds(0, 0,
										canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);
								Bitmap circleBitmap = BitmapUtils.cropToCircle(layerBitmap);
								layerBitmap.recycle();
								iconDrawable = new BitmapDrawable(ShortCutDialogActivity.this.context
										.getResources(), circleBitmap);
							}
						} catch (PackageManager.NameNotFoundException nnfe) {
							if (null != activityInfo) {
								iconDrawable = activityInfo
										.loadIcon(packageManager);
							}
						} catch (NullPointerException npe) {
							if (null != activityInfo) {
								iconDrawable = activityInfo
										.loadIcon(packageManager);
							}
						}
					} else {
						if (null != activityInfo) {
							iconDrawable = activityInfo.loadIcon(packageManager);
						}
					}
					if (iconDrawable instanceof BitmapDrawable) {
						icon = (BitmapDrawable) iconDrawable;
					}
					// Indexes 2–4 are the synthetic entries from onCreate; their label and icon
					// come from app resources, the same ones the item handler uses when saving.
					if (2 == index) {
						label = ShortCutDialogActivity.this
								.getString(R.string.app_name_sms);
						Bitmap iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_menu_start_conversation);
						icon = new BitmapDrawable(iconBitmap);
					}
					if (3 == index) {
						label = ShortCutDialogActivity.this
								.getString(R.string.app_name_status_bar);
						Bitmap iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.open_statusbar);
						icon = new BitmapDrawable(iconBitmap);
					}
					if (4 == index) {
						label = ShortCutDialogActivity.this
								.getString(R.string.app_name_home);
						Bitmap iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_menu_home);
						icon = new BitmapDrawable(iconBitmap);
					}
					// Any entry still without a bitmap icon, such as one whose lookup failed, gets
					// the default shortcut icon.
					if (null == icon) {
						// デフォルトのアイコンに
						Bitmap iconBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_launcher_shortcut);
						icon = new BitmapDrawable(iconBitmap);
					}

					// リストに表示するアイコンを表示サイズで描き直す
					if (icon != null) {
						// The longer side is scaled to the target and the other side follows the
						// aspect ratio. For example, a 192x96 icon with a 100x100 target gives
						// ratio 2.0, w 100 and h 50; a square icon becomes exactly iconWidth by
						// iconHeight. Smaller icons are scaled up the same way.
						int w = icon.getIntrinsicWidth();
						int h = icon.getIntrinsicHeight();
						// サイズがゼロの場合変換しない
						if (iconWidth <= 0 || iconHeight <= 0) {
							// ignore
						} else {
							float ratio = (float) w / h;
							if (w > h) {
								w = iconWidth;
								h = (int) (w / ratio);
							} else if (h > w) {
								h = iconHeight;
								w = (int) (h * ratio);
							} else {
								w = iconWidth;
								h = iconHeight;
							}
							// An opaque icon uses RGB_565 at half the memory of ARGB_8888;
							// anything with transparency keeps ARGB_8888 so the alpha survives.
							Bitmap bitmap = Bitmap.createBitmap(w, h, (icon
									.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(bitmap);
							// Turns on dithering and clears no paint flags while drawing.
							canvas.setDrawFilter(new PaintFlagsDrawFilter(
									Paint.DITHER_FLAG, 0));
							// The bounds are saved and restored so the source drawable is left as
							// it was after being drawn into the new bitmap.
							final Rect oldBounds = new Rect();
							oldBounds.set(icon.getBounds());
							icon.setBounds(0, 0, w, h);
							icon.draw(canvas);
							icon.setBounds(oldBounds);
							icon = new BitmapDrawable(bitmap);
						}
					}
					items.add(new ListItem(label, icon, index));
					index++;
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListItem item = (ListItem) getItem(position);
			// A recycled row is reused, and a new one is inflated only when none is given.
			if (null == view) {
				view = inflater.inflate(R.layout.add_list_item_with_sub, parent,
						false);
			}

			TextView textView_main = (TextView) view
					.findViewById(R.id.add_list_textview_main);
			// The row's ListItem is kept as the tag. The sub text view is hidden because these
			// rows show only one line.
			textView_main.setTag(item);
			textView_main.setText(item.label);
			textView_main.setCompoundDrawablesWithIntrinsicBounds(item.icon,
					null, null, null);
			TextView textView_sub = (TextView) view
					.findViewById(R.id.add_list_textview_sub);
			textView_sub.setVisibility(View.GONE);

			return view;
		}
	}

	/**
	 * Reached only through onCreateDialog(1); the adapter is rebuilt from resolveInfos each time
	 * this runs.
	 */
	Dialog createPickerDialog() {

		adapter = new ShortcutListAdapter(context);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.select_item));
		b.setAdapter(adapter, itemClickListener);

		b.setInverseBackgroundForced(true);

		final AlertDialog dialog = b.create();

		// キャンセルされたらfinishする。
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);

		// キャンセルボタン追加
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						dialoginterface.dismiss();
						finish();
					}
				});

		return dialog;
	}

	/**
	 * Any result that is not RESULT_OK ends the activity. RESULT_OK with request 0x200 passes the
	 * provider's data to registerShortcut as the result, with no shortcut intent, so names and
	 * icons are read from its extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent paramIntent) {
		super.onActivityResult(requestCode, resultCode, paramIntent);

		shortcutCreated = false;

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0x200:
				registerShortcut(paramIntent, null);
				break;

			default:
				break;
			}
		} else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Builds resolveInfos and the icon size; both must be ready before onResume shows the picker.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.context = this;

		final PackageManager packageManager = getPackageManager();

		final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		// Providers from this query start at index 0 and are pushed to index 5 and up by the five
		// inserts below.
		resolveInfos = packageManager.queryIntentActivities(intent, 0);

		// 一番最初に、アプリのランチャーを表示する
		final Intent intent0 = new Intent(context, AppLauncherDialogActivity.class);
		intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Each synthetic ResolveInfo keeps its slot even when the lookup fails and activityInfo
		// stays null, so the indexes 0–4 that the handler and adapter use stay aligned.
		ResolveInfo ri0 = new ResolveInfo();
		ActivityInfo ai0 = null;
		try {
			if (null != intent0.getComponent()) {
				ai0 = packageManager.getActivityInfo(
						intent0.getComponent(), 0);
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
		ri0.activityInfo = ai0;

		// 一番最初に追加
		resolveInfos.add(0, ri0);

		// 2番目に、履歴ダイアログの表示アクションを追加
		final Intent intent1 = new Intent(context, CurrentTasksListDialogActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ResolveInfo ri1 = new ResolveInfo();
		ActivityInfo ai1 = null;
		try {
			if (null != intent1.getComponent()) {
				ai1 = packageManager.getActivityInfo(
						intent1.getComponent(), 0);
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
		ri1.activityInfo = ai1;

		// 2番目に追加
		resolveInfos.add(1, ri1);

		// 3番目に、SMSの表示アクションを追加
		ResolveInfo ri2 = new ResolveInfo();
		// The SMS entry has no activity of its own; its label and icon are supplied by index.
		ri2.activityInfo = null;

		// 3番目に追加
		resolveInfos.add(2, ri2);

		// 4番目に、ステータスバーの表示アクションを追加
		final Intent intent3 = new Intent(context, StartNotificationBarActivity.class);
		intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResolveInfo ri3 = new ResolveInfo();
		ActivityInfo ai3 = null;
		try {
			if (null != intent3.getComponent()) {
				ai3 = packageManager.getActivityInfo(
						intent3.getComponent(), 0);
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
		ri3.activityInfo = ai3;

		// 4番目に追加
		resolveInfos.add(3, ri3);

		// 5番目に、ホーム画面の表示アクションを追加
		ResolveInfo ri4 = new ResolveInfo();
		ri4.activityInfo = null;

		// 5番目に追加
		resolveInfos.add(4, ri4);

        Resources resources = getResources();


        // The target is 1.85 times the system app icon size. For example, with an app_icon_size of
        // 96px this gives 177px.
        iconWidth = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconHeight = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);

        // 画面サイズによってアイコンを変える
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        // With integer division, a 720px-wide screen and 177px icons give 720 / 177 = 4, which is
        // below 5. Then w becomes 144 and both sides are capped at 144, so at least five icons fit
        // across the screen.
        if (w / Math.min(iconWidth,iconHeight) < 5) {
        	// 画面サイズに対してアイコンサイズが大きい場合
        	w /= 5;
        	iconWidth = (iconWidth < w) ? iconWidth : w;
        	iconHeight = (iconHeight < w) ? iconHeight : w;
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// パッケージ選択ダイアログ
		case 1:
			return createPickerDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Leaving the picker in any way other than a running provider ends the activity, so it is
	 * never left behind in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// ショートカットの処理で終わらない場合は終了する
		if (!shortcutCreated) {
			finish();
		}
	}

	/**
	 * The English override is applied before showDialog, so a picker built on this call reads
	 * English strings.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 非対応言語をエミュレートする
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getBoolean("change_to_english", false)) {
			// 設定されていれば英語に変える
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
		// onCreateDialog builds dialog 1 the first time it is shown.
		showDialog(1);
	}

	/**
	 * Handles two inputs. With a shortcut intent, the name is the target activity's label. With a
	 * provider result, the name, intent and icon bitmap come from its extras. The icon is taken
	 * from the extra bitmap, then pendingIcon, then the default drawable, and a missing name falls
	 * back to pendingName. Only a non-null intent is saved, and the activity finishes in every
	 * case.
	 */
	private void registerShortcut(Intent result, Intent shortcutIntent) {

		String name = null;
		Bitmap bitmap = null;
		if (null != shortcutIntent) {

			// 表示名
			PackageManager pm = getPackageManager();
			ActivityInfo info = null;
			try {
				if (null != shortcutIntent) {
					ComponentName name2 = shortcutIntent.getComponent();
					if (null != name2) {
						info = pm.getActivityInfo(name2, 0);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			name = (null != info ? info.loadLabel(pm).toString() : null);

		} else if (null != result) {
			name = result
					.getStringExtra(android.content.Intent.EXTRA_SHORTCUT_NAME);
			shortcutIntent = (Intent) result
					.getParcelableExtra(android.content.Intent.EXTRA_SHORTCUT_INTENT);

			// Bitmap
			bitmap = (Bitmap) result
					.getParcelableExtra(android.content.Intent.EXTRA_SHORTCUT_ICON);
		}

		// 実際のビットマップで、指定があれば上書きする
		if (null != bitmap) {
			// 既に存在している
		} else if (null != pendingIcon) {
			bitmap = pendingIcon.getBitmap();
		} else {
			// デフォルトのアイコン
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher_shortcut);
		}
		if (null == name && null != pendingName) {
			// 名前が取得できなければ既定の表示名を使う
			name = pendingName;
		}

		if (null != shortcutIntent) {
			// toUri(0) turns the intent, extras included, into a string that Intent.parseUri can
			// read back.
			String intentValue = shortcutIntent.toUri(0);

			// 待機中スロットに設定する
			SharedPreferences prefs = AppConfig.getPrefs(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor
					.putString("lock_top_action_standing_by_name",
							name);
			editor.putString(
					"lock_top_action_standing_by_intent",
					intentValue);
			// commit writes synchronously, so the values are stored before finish runs below.
			editor.commit();

			android.widget.Toast
					.makeText(context,
							context.getString(R.string.item_registered, name),
							Toast.LENGTH_SHORT).show();

		}
		finish();
	}

	/**
	 * Current Tasks 選択時に履歴表示方法を選ばせる
	 */
	private void showCurrentTasksChoice(final Intent shortcutIntent) {
		// Item 0 is the system default and item 1 is the dialog, matching selectedTaskOption's
		// values.
		final String[] items = new String[] {
			getString(R.string.current_tasks_system_default),
			getString(R.string.current_tasks_dialog)
		};
		selectedTaskOption = 0; // 既定はシステム標準
		new AlertDialog.Builder(this.context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.app_name_current_tasks))
			.setSingleChoiceItems(items, selectedTaskOption, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedTaskOption = which;
				}
			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The extra becomes part of the saved URI, so the system-default choice is
					// kept with the shortcut. Choosing the dialog saves the intent without it.
					if (selectedTaskOption == 0) {
						// システム標準の履歴に設定
						shortcutIntent.putExtra("isDefaultRecentApps", true);
					}
					registerShortcut(null, shortcutIntent);
					finish();
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel or back ends the activity without saving.
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}
}
