/*
 * A settings preference that shows the Wi-Fi access points stored in a WifiRegistryDb and lets the
 * user add the currently connected one, toggle its unlock flag, rename it or delete it.
 * onCreateView inflates the layout, and each onBindView runs setupView. setupView reads the
 * enabled flag from the default SharedPreferences, detects the current connection through
 * WifiManager, and then calls loadWifiEntries and populateList to rebuild one row per stored
 * entry. Every edit opens the database, writes, closes it, and then calls reloadList followed by
 * populateList. The entry list and the database handle are static, so every instance of this
 * preference shares them.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.unitylock.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *	どのWiFi信号を受けてロック解除するかを設定するPreference
 */

public class WiFiRegistrationForAppLockPreference extends Preference {

	private View view;

	private Context context = null;

	private CheckBox enabledCheckBox = null;
	private LinearLayout listLayout = null;

	private Button addButton = null;

	private LayoutInflater inflater;

	/**
	 * hasCurrentWifi, currentSsid and currentMacAddress describe the live connection found by
	 * setupView. currentWifiRegistered is set by loadWifiEntries when a stored row matches both
	 * values. Together these four fields decide whether the add button is shown.
	 */
	private boolean hasCurrentWifi = false;
	private String currentSsid;
	private String currentMacAddress;
	private boolean currentWifiRegistered = false;

	/**
	 * Holds one database row in memory; valid and unlockType are read as flags where 1 means on.
	 */
	private class WiFiEntry {
		protected int id;
		protected String ssid;
		protected String macAddress;
		protected String nickname;
		protected int valid;
		protected int unlockType;
		protected int ringerType;

		private WiFiEntry (int id, String ssid, String macAddr,String nickname, int valid, int unlockType, int ringerType) {
			this.id = id;
			this.ssid = ssid;
			this.macAddress = macAddr;
			this.nickname = nickname;
			this.valid = valid;
			this.unlockType = unlockType;
			this.ringerType = ringerType;
		}
	}

	/**
	 * Static, so all instances share it; loadWifiEntries clears it before refilling it from the
	 * database.
	 */
	static List<WiFiEntry> wifiEntries = new ArrayList<WiFiEntry>();
	/**
	 * Created lazily on the first loadWifiEntries call; the edit handlers skip their write when it
	 * is still null.
	 */
	static WifiRegistryDb database = null;
	
	public WiFiRegistrationForAppLockPreference(Context context, AttributeSet attrs) {
		super (context, attrs);
		
		this.context = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Runs on every bind and again from the refresh button, so all listeners are reassigned each
	 * time. The current Wi-Fi must be read before loadWifiEntries, because the registered check
	 * compares against currentMacAddress and currentSsid.
	 */
	private void setupView(final View view) {
		
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getContext());

		// WiFiロック起動を使うかどうか
		boolean wifiRegistrationEnabled = prefs.getBoolean("wifi_registration_for_app_lock_enabled", false);
		enabledCheckBox = (CheckBox) view.findViewById(R.id.checkBoxWiFiRegEnabled);
		enabledCheckBox.setChecked(wifiRegistrationEnabled);

		final LinearLayout parent = (LinearLayout) view.findViewById(R.id.layout_wifi_registration_list_parent);
		addButton = (Button) view.findViewById(R.id.buttonNewWiFiAdd);
		
		// 設定有効・無効でレイアウトを変える
		if (wifiRegistrationEnabled) {
			parent.setVisibility(View.VISIBLE);
		} else {
			parent.setVisibility(View.GONE);
		}
		
		// WiFiロック起動を使うかどうかチェックボックスのリスナ
		enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean enable) {

				if (enable) {
					// 有効になった場合
					parent.setVisibility(View.VISIBLE);
					
				} else {
					// 無効になった場合
					parent.setVisibility(View.GONE);
				}
				
				// Uses the same rule as the end of populateList: the add button shows only when
				// the feature is on, a connection is known and that connection is not yet stored.
				if (enable && hasCurrentWifi && !currentWifiRegistered) {
					addButton.setVisibility(View.VISIBLE);
				} else {
					addButton.setVisibility(View.GONE);
				}
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("wifi_registration_for_app_lock_enabled", enable);
				// commit writes synchronously, so populateList sees the new value on the next
				// rebuild.
				editor.commit();
			}
		});
		
		// 手動での再取得ボタン更新時(リフレッシュボタン)
		ImageButton refreshButton = (ImageButton) view.findViewById(R.id.wifi_reg_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Refresh clears the rows and the cached connection, then reruns setupView on the
				// same view to re-read both the connection and the database.
				if (listLayout != null) {
					listLayout.removeAllViews();
				}
				currentSsid = null;
				currentMacAddress = null;
				
				setupView(view);
			}
			
		});

		// Reset before probing, so that when no connection is found the label shows none and the
		// add button stays hidden.
		hasCurrentWifi = false;
		
		context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null) {
				String ssid = connectionInfo.getSSID();
				String macAddress = connectionInfo.getBSSID();
				// Both values must be non-null and non-empty to count as a connection. Otherwise
				// hasCurrentWifi stays false and the previous currentSsid and currentMacAddress
				// are left as they were.
				if (macAddress != null && ssid != null && !macAddress.equals("") && !ssid.equals("")) {
					hasCurrentWifi = true;
					currentSsid = ssid;
					currentMacAddress = macAddress;
				}
			}
		}
		
		TextView tv = (TextView) view.findViewById(R.id.textViewWiFiRegCurrentPoint);
		if (hasCurrentWifi) {
			tv.setText(currentSsid);
			tv.setTextColor(Color.RED);
		} else {
			tv.setText(R.string.wifi_registration_current_point_none);
		}

		listLayout = (LinearLayout)view.findViewById(R.id.layoutRegWiFiList);
		// Cleared before populateList appends rows, so a rebind does not duplicate them.
		listLayout.removeAllViews();
		
		// DBを読み込み
		loadWifiEntries();

		// WiFiリストを表示する
		populateList();

		// 「Add」ボタンが押された時の動作を登録

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The check is size greater than 30, so the dialog appears only once 31 entries
				// exist; at exactly 30 entries one more can still be inserted.
				if (wifiEntries != null && wifiEntries.size() > 30) {
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					adb.setMessage(context.getString(R.string.wifi_registration_over_max_count));
					adb.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OKを押した場合

						}
					});
					AlertDialog dialog = adb.create();
					dialog.show();
					
				} else {
					if (database != null) {
						database.open();
						// Stores the current SSID as both ssid and nickname, with valid 1,
						// unlockType 1 and ringerType -1, so a new entry unlocks by default.
						// reloadList then recomputes currentWifiRegistered from the stored rows.
						database.insert(currentSsid, currentMacAddress, currentSsid, 1, 1, -1);
						database.close();
						
						addButton.setVisibility(View.GONE);
	
						// 再読み込み
						reloadList();
						populateList();
					}
				}
			}
		});
	}

	/**
	 * Opens the database, creating it on first use, and clears the list and the registered flag.
	 * It reads every row from queryAll, closes the cursor in finally even if a read throws, and
	 * then closes the database.
	 */
	private void loadWifiEntries() {
		
		if (database == null) {
			database = new WifiRegistryDb(getContext());
		}
		database.open();
		
		// 一旦空にする
		wifiEntries.clear();
		// 登録済みかどうかフラグをふせっとする。
		currentWifiRegistered = false;
		
		Cursor cursor = database.queryAll();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int numRows = cursor.getCount();
				// Iterates getCount times after moveToFirst, calling moveToNext at the end of each
				// pass.
				for (int i = 0; i < numRows; ++i) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
					String macaddr = cursor.getString(cursor.getColumnIndex("mac_address"));
					String nick = cursor.getString(cursor.getColumnIndex("nickname"));
					int valid = cursor.getInt(cursor.getColumnIndex("valid"));
					int unlockType = cursor.getInt(cursor.getColumnIndex("unlock_type"));
					int ringerType = cursor.getInt(cursor.getColumnIndex("ringer_type"));
					
					// 現在つながっているWiFiが登録済みかどうか
					if (hasCurrentWifi && currentMacAddress != null && !currentMacAddress.equals("") && macaddr != null && macaddr.equals(currentMacAddress) && ssid != null && ssid.equals(currentSsid)) {
						currentWifiRegistered = true;
					}

					WiFiEntry entry = new WiFiEntry(id, ssid, macaddr, nick, valid, unlockType, ringerType);
					wifiEntries.add(entry);
					
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		database.close();
	}
	
	/**
	 * Appends one inflated row per entry to listLayout without clearing it first. Callers clear it
	 * beforehand, through setupView or reloadList.
	 */
	private void populateList() {

		if (wifiEntries != null) {
			for (int i=0; i<wifiEntries.size(); i++) {
				LinearLayout row = (LinearLayout)inflater.inflate(R.layout.preference_wifi_reg_item, null);
				TextView nicknameView = (TextView)row.findViewById(R.id.wifi_reg_nickname);
				TextView ssidView = (TextView)row.findViewById(R.id.wifi_reg_ssid);
				ImageView unlockIconView = (ImageView)row.findViewById(R.id.wifi_reg_unlock);
				TextView unlockTextView = (TextView)row.findViewById(R.id.wifi_reg_unlock_status);
				
				final WiFiEntry entry = wifiEntries.get(i);

				nicknameView.setText(String.valueOf(entry.nickname));
				ssidView.setText(String.valueOf(entry.ssid));
				
				// 現在つながっているものは赤色文字表示
				if (entry.macAddress.equals(currentMacAddress)) {
					if (entry.ssid.equals(currentSsid)) {
						nicknameView.setTextColor(Color.RED);
						ssidView.setTextColor(Color.RED);
					}
				} else {
					nicknameView.setTextColor(Color.BLACK);
					ssidView.setTextColor(Color.BLACK);
				}
				
				// An unlockType of 1 shows the unlock icon and the valid text; any other value
				// shows the other pair.
				unlockIconView.setImageResource((entry.unlockType == 1) ? R.drawable.ic_wifi_unlock: R.drawable.ic_wifi_ununlock);
				unlockTextView.setText((entry.unlockType == 1) ? R.string.wifi_registration_unlock_status_valid : R.string.wifi_registration_unlock_status_invalid);
				
				row.setBackgroundColor(Color.WHITE);
				
				row.setOnTouchListener(
					new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							boolean ret = false;
							// Changes only the background, as pressed feedback, and returns false
							// so the click and long-click listeners still fire.
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								if (v != null) {
									v.setBackgroundColor(Color.rgb(255, 102, 0));
								}
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								if (v != null) {
									v.setBackgroundColor(Color.WHITE);
								}
								break;
								
							default:
								break;
							}
							return ret;
						}
					}
				);

				// 通常タップ：ロック解除判定のための可否の切り替え
				row.setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// 有効状態だけ切り替え可能
							if (entry.valid == 1) {
								// ロック解除の可否を切り替えた結果
								int nextUnlockType = (entry.unlockType == 1) ? 0 : 1;
								// DBに書き込み
								if (database != null) {
									database.open();
									// Upserting with the same id rewrites the row with only the
									// unlock type changed.
									database.upsert(entry.id, entry.ssid, entry.macAddress, entry.nickname, entry.valid, nextUnlockType, entry.ringerType);
									database.close();
									
									// 再読み込み
									reloadList();
									populateList();
								}
							}
						}
					}
				);
				
				// 長押し時：メニューを表示
				row.setOnLongClickListener(
					new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {

							AlertDialog.Builder adb = new AlertDialog.Builder(context);
							adb.setTitle(entry.nickname);
							adb.setMessage("SSID: "+entry.ssid);

							// ニックネーム変更
							adb.setPositiveButton(context.getString(R.string.wifi_registration_edit_nickname), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 編集をする場合
									showEditNicknameDialog(context, entry);
								}
							});

							// 削除
							adb.setNeutralButton(context.getString(R.string.wifi_registration_delete), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 削除の確認をする
									AlertDialog.Builder confirmDelDialog = new AlertDialog.Builder(context);
									confirmDelDialog.setTitle(entry.nickname);
									confirmDelDialog.setMessage(context.getString(R.string.wifi_registration_delete_question));
									confirmDelDialog.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// 削除する場合
											int curId = entry.id;
											
											// DBから削除
											if (database != null) {
												database.open();
												// Deletes by row id only, then rebuilds the list
												// from the database.
												database.deleteById(curId);
												database.close();
												
												// 再読み込み
												reloadList();
												populateList();
											}
										}
									});
									confirmDelDialog.setNeutralButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// 何もしない
										}
									});
									AlertDialog confirmDelAlertDialog = confirmDelDialog.create();
									confirmDelAlertDialog.show();
								}
							});

							// 何もしない
							adb.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 何もしない場合
								}
							});
							AlertDialog dialog = adb.create();
							dialog.show();
							
							// Returning true consumes the long press, so the click handler does
							// not also toggle the unlock flag.
							return true; // trueでonclickは呼ばれない。
						}
					}
				);
				
				listLayout.addView(row);
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean wifiRegistrationEnabled = prefs.getBoolean("wifi_registration_for_app_lock_enabled", false);

		// Reads the preference again and uses the flags just set by loadWifiEntries to decide
		// whether the add button shows after each rebuild.
		if (wifiRegistrationEnabled && hasCurrentWifi && !currentWifiRegistered) {
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the rows and reloads from the database only when listLayout exists. Callers follow it
	 * with populateList to draw the fresh entries.
	 */
	private void reloadList() {
		if (listLayout != null) {
			listLayout.removeAllViews();
			loadWifiEntries();
		}
	}
	
	private void showEditNicknameDialog(Context context, final WiFiEntry entry) {
		
		final EditText input = new EditText(context);
		input.setText(entry.nickname);
		
		InputFilter[] f = new InputFilter[1];
		// Limits the nickname to 30 characters as the user types.
		f[0] = new InputFilter.LengthFilter(30);
		input.setFilters(f);

		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.wifi_registration_edit_nickname))
		.setView(input)
		.setPositiveButton(context.getString(R.string.ok),
		        new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        String value = input.getText().toString();
		        // DBに書き込み
				if (database != null) {
					database.open();
					// Saves the text as typed, even when empty, and changes only the nickname
					// field.
					database.upsert(entry.id, entry.ssid, entry.macAddress, value, entry.valid, entry.unlockType, entry.ringerType);
					database.close();
					
					// 再読み込み
					reloadList();
					populateList();
				}
		    }
		}).setNegativeButton(context.getString(R.string.cancel),
		        new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // Do nothing.
		    }
		}).create().show();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Inflated without attaching to parent. The title and explanation are fixed here, while
		// the list contents are filled on each bind.
		view =  inflater.inflate(
				R.layout.preference_wifi_registation, null, false);
		TextView tv = (TextView)view.findViewById(R.id.textViewWiFiRegTitle);
		tv.setText(R.string.wifi_registration_app_title); 
		tv = (TextView)view.findViewById(R.id.wifi_registration_explanation);
		tv.setText(R.string.wifi_registration_app_explanation);
		return view;
	}

	@Override
	protected void onBindView(View view) {
		// Each bind rebuilds the whole list from the database and re-reads the current connection.
		setupView(view);
		super.onBindView(view);
	}

}
