/*
 * A settings row that manages a list of registered Wi-Fi networks kept in WifiLockDatabase, plus
 * an on/off switch stored in the default SharedPreferences. onCreateView inflates the layout and
 * onBindView runs setupViews, which reads the current connection, loads every saved row into
 * memory and builds one list row per entry. Tapping a row toggles its unlock setting, a long press
 * offers nickname editing or deletion, and the add button saves the network the device is
 * connected to. After each database change, reloadList and refreshList run as a pair to rebuild
 * the rows from fresh data.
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

public class WiFiRegistrationForScreenLockPreference extends Preference {
	
	/**
	 * Static, so every instance of this preference shares the same list; loadRegistrations clears
	 * and refills it from the database.
	 */
	static List<Registration> registrations = new ArrayList<Registration>();
	/**
	 * Created lazily in loadRegistrations and kept for reuse; the click handlers skip their
	 * database work while it is still null.
	 */
	static WifiLockDatabase database = null;
	private LayoutInflater inflater;
	private View rootView;
	private LinearLayout listLayout;
	private CheckBox enabledCheckBox;
	private Button addButton;
	private Context context;
	private String currentSsid;
	private String currentMacAddress;
	/**
	 * Set in setupViews only when both SSID and BSSID are non-null and non-empty; it decides
	 * whether the add button can appear.
	 */
	private boolean hasCurrentWifi = false;
	/**
	 * Set by loadRegistrations when a saved row matches both the current BSSID and SSID; it hides
	 * the add button so the same network is not added twice.
	 */
	private boolean isCurrentRegistered = false;
	
	/**
	 * 
	 * 登録情報
	 *
	 */
	private class Registration
	{
		protected int id;
		protected String ssid;
		protected String macAddress;
		protected String nickname;
		protected int valid;
		protected int unlockType;
		protected int ringerType;
		
		private Registration(int id, String ssid, String mac, String nickname, int valid, int unlockType, int ringerType)
		{
			this.id = id;
			this.ssid = ssid;
			this.macAddress = mac;
			this.nickname = nickname;
			this.valid = valid;
			this.unlockType = unlockType;
			this.ringerType = ringerType;
		}
	}
	
	public WiFiRegistrationForScreenLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private void setupViews(View root)
	{
		// The enabled flag is read again here on every bind, so the checkbox and list always
		// follow the stored value.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean enabled = pref.getBoolean("wifi_registration_for_screen_lock_enabled", false);
		enabledCheckBox = (CheckBox)root.findViewById(R.id.checkBoxWiFiRegEnabled);
		enabledCheckBox.setChecked(enabled);
		final LinearLayout listParent = (LinearLayout)root.findViewById(R.id.layout_wifi_registration_list_parent);
		addButton = (Button)root.findViewById(R.id.buttonNewWiFiAdd);
		listParent.setVisibility(enabled ? View.VISIBLE : View.GONE);
		

		/* 有効・無効切り替え実装*/
		enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int newVisibility = isChecked ? View.VISIBLE : View.GONE;
				listParent.setVisibility(newVisibility);
				// The add button needs all three conditions: the feature is enabled, there is a
				// connection, and that connection is not already saved.
				addButton.setVisibility(isChecked && hasCurrentWifi && isCurrentRegistered == false ? View.VISIBLE : View.GONE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("wifi_registration_for_screen_lock_enabled", isChecked);
				// commit writes synchronously, so the new value is already stored when refreshList
				// reads it back later.
				editor.commit();
			}
		});
		
		/* 一覧更新 */
		ImageButton refreshButton = (ImageButton)root.findViewById(R.id.wifi_reg_refresh);
		// Clearing the current network before rerunning setupViews means a device that has since
		// disconnected shows no current network.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/*現在のリスト初期化*/
				if (listLayout != null)
				{
					listLayout.removeAllViews();
				}
				currentSsid = null;
				currentMacAddress = null;
				/*再読込*/
    			setupViews(root);
			}
		});
		/* 現在接続しているWiFi取得 */
		hasCurrentWifi = false;
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		{
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null)
			{
				String ssid = wi.getSSID();
				String mac = wi.getBSSID();
				// Both values must be non-empty before the connection counts as current; otherwise
				// the view shows the no-connection text.
				if (mac != null && ssid != null && mac.equals("") == false && ssid.equals("") == false)
				{
					hasCurrentWifi = true;
					currentSsid = ssid;
					currentMacAddress = mac;
				}
			}
		}
		TextView currentWifi = (TextView)root.findViewById(R.id.textViewWiFiRegCurrentPoint);
		if (hasCurrentWifi)
		{
			currentWifi.setText(currentSsid);
			currentWifi.setTextColor(Color.RED);
		}
		else
		{
			currentWifi.setText(R.string.wifi_registration_current_point_none);
		}

		/* 登録情報読み込み */
		listLayout = (LinearLayout)root.findViewById(R.id.layoutRegWiFiList);
		// loadRegistrations must run after the connection is read above, because it compares each
		// row with currentSsid and currentMacAddress.
		listLayout.removeAllViews();
		loadRegistrations();
		refreshList();
		
		/* 現在の接続情報追加 */
    	addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* 登録件数が30件を超えている場合は追加しない */
				if (registrations != null && registrations.size() > 30)
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					adb.setMessage(context.getString(R.string.wifi_registration_over_max_count));
					adb.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					adb.create().show();
					return;
				}
					
				if (database != null)
				{
					database.open();
					// The SSID is passed twice, once as the network name and again where save
					// takes the nickname, followed by three fixed integers; the arguments follow
					// save's order without the id.
					database.insert(
							currentSsid, currentMacAddress, currentSsid, 
							1, 1, -1);			
					database.close();
					// Hidden at once; the refreshList call below recomputes its visibility from
					// the reloaded data.
					addButton.setVisibility(View.GONE);
					reloadList();					
					refreshList();
				}
			}
    		
    	});
			
	}
	
	private void loadRegistrations()
	{
		if (database == null)
		{
			database = new WifiLockDatabase(getContext());
		}
		database.open();
		// The list is cleared and isCurrentRegistered reset before reading, so rows and the flag
		// never carry over from an earlier load.
		registrations.clear();
		isCurrentRegistered = false;
		Cursor cursor = database.queryAll();
		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				int count = cursor.getCount();
				// Walks exactly getCount rows starting from moveToFirst; an empty table skips the
				// loop and leaves the list empty.
				for (int i = 0; i < count; i++)
				{
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
					String mac = cursor.getString(cursor.getColumnIndex("mac_address"));
					String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
					int valid = cursor.getInt(cursor.getColumnIndex("valid"));
					int unlockType = cursor.getInt(cursor.getColumnIndex("unlock_type"));
					int ringerType = cursor.getInt(cursor.getColumnIndex("ringer_type"));
					if (hasCurrentWifi && currentMacAddress != null && currentMacAddress.equals("") == false &&
						mac != null && mac.equals(currentMacAddress) &&
						ssid != null && ssid.equals(currentSsid))
					{
						isCurrentRegistered = true;
					}
					Registration reg = new Registration(id, ssid, mac, nickname, valid, unlockType, ringerType);
					registrations.add(reg);
					cursor.moveToNext();
				}
			}	
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// The cursor is closed in finally before the database, so the cursor is released even if
		// reading a row throws.
		database.close();
	}
	
	private void refreshList()
	{
		// Appends rows to listLayout without clearing it, so callers clear the layout first
		// through setupViews or reloadList.
		if (registrations != null)
		{
			for (int i = 0; i < registrations.size(); i++)
			{
				LinearLayout item = (LinearLayout)inflater.inflate(R.layout.preference_wifi_reg_item, null);
				TextView nickname = (TextView)item.findViewById(R.id.wifi_reg_nickname);
				TextView ssid = (TextView)item.findViewById(R.id.wifi_reg_ssid);
				ImageView unlockIcon = (ImageView)item.findViewById(R.id.wifi_reg_unlock);
				TextView unlockTypeDesc = (TextView)item.findViewById(R.id.wifi_reg_unlock_status);
				final Registration reg = registrations.get(i);
				nickname.setText(String.valueOf(reg.nickname));
				ssid.setText(String.valueOf(reg.ssid));
				// Red marks a saved network that matches both the current BSSID and SSID; a
				// matching BSSID with a different SSID keeps the layout's default text color.
				if (reg.macAddress.equals(currentMacAddress))
				{
					if (reg.ssid.equals(currentSsid))
					{
						nickname.setTextColor(Color.RED);
						ssid.setTextColor(Color.RED);
					}
				}
				else
				{
					nickname.setTextColor(Color.BLACK);
					ssid.setTextColor(Color.BLACK);					
				}
				
				// ロック解除設定の表示
				int unlockResId = reg.unlockType == 1 ?
						R.drawable.ic_wifi_unlock : R.drawable.ic_wifi_ununlock;
				unlockIcon.setImageResource(unlockResId);
				
				int unlockDescResId = reg.unlockType == 1 ?
						R.string.wifi_registration_unlock_status_valid : R.string.wifi_registration_unlock_status_invalid;
				unlockTypeDesc.setText(unlockDescResId);
				item.setBackgroundColor(Color.WHITE);
				
				// Turns the row orange while pressed and back to white on release or cancel;
				// returning false lets the click and long-click listeners still receive the
				// gesture.
				item.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int color = Color.WHITE;
						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								if (v != null)
								{
									color = Color.rgb(0xff, 0x66, 0x00);
									v.setBackgroundColor(color);
								}
								break;
								
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								if (v != null)
								{
									v.setBackgroundColor(color);
								}
								break;
							default:
								break;
						}
						return false;
					}
				});

				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rows whose valid is not 1 ignore taps entirely.
						if (reg.valid == 1)
						{
							// 無効化されたアイテムはクリックできない
							int newUnlockType = reg.unlockType == 1 ? 0 : 1;
							if (database != null)
							{
								database.open();
								// All other fields are written back unchanged, so only the unlock
								// setting changes.
								database.save(reg.id, reg.ssid, reg.macAddress, reg.nickname, reg.valid, newUnlockType, reg.ringerType);
								database.close();
								reloadList();
								refreshList();
							}
						}
					}
				});
				//何かの情報を表示する
				item.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						new AlertDialog.Builder(context)
						.setTitle(reg.nickname)
						.setMessage("SSID: " + reg.ssid)
						.setPositiveButton(context.getString(R.string.wifi_registration_edit_nickname),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showEditNicknameDialog(context, reg);
									}
								})
						.setNeutralButton(context.getString(R.string.wifi_registration_delete),
								new DialogInterface.OnClickListener() {
								
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new AlertDialog.Builder(context)
										.setTitle(reg.nickname)
										.setMessage(context.getString(R.string.wifi_registration_delete_question))
										.setPositiveButton(context.getString(R.string.yes),
												new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														int id = reg.id;
														if (database != null)
														{
															database.open();
															// Deletes by row id, so other entries with the same
															// SSID or BSSID stay.
															database.deleteById(id);
															database.close();
															reloadList();
															refreshList();
														}
													}
												})
										.setNeutralButton(context.getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												})
										.create()
										.show();
									}
								})
						.setNegativeButton(context.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
								
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.create()
						.show();
						// Consumes the long click, so the row's click does not also run.
						return true;
					}
				});
				listLayout.addView(item);
			}
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean enabled = pref.getBoolean("wifi_registration_for_screen_lock_enabled", false);
		// Runs after every rebuild, so the add button reappears once the current network's row has
		// been deleted.
		addButton.setVisibility(enabled && hasCurrentWifi && isCurrentRegistered == false ? View.VISIBLE : View.GONE);
	}
	/**
	 * 再読込
	 */
	private void reloadList()
	{
		// Does nothing before setupViews has set listLayout; otherwise it removes the old rows so
		// that the following refreshList does not add them a second time.
		if (listLayout != null)
		{
			listLayout.removeAllViews();
			loadRegistrations();
		}
	}
	
	private void showEditNicknameDialog(Context context, final Registration reg)
	{
		final EditText input = new EditText(context);
		input.setText(reg.nickname);
		/* 入力できる最大文字数を制限 */
		InputFilter[] filterArray = new InputFilter[1];
		// Limits the nickname field to 30 characters as the user types.
		filterArray[0] = new InputFilter.LengthFilter(30);
		input.setFilters(filterArray);
		
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.wifi_registration_edit_nickname))
		.setView(input)
		.setPositiveButton(context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String nickname = input.getText().toString();
						if (database != null)
						{
							database.open();
							// Saves only the new nickname; the other fields keep the values loaded
							// with the row.
							database.save(reg.id, reg.ssid, reg.macAddress, nickname, reg.valid, reg.unlockType, reg.ringerType);
							database.close();
							reloadList();
							refreshList();
						}			
					}
				})
		.setNegativeButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
		.create()
		.show();
	}
    @Override
	protected void onBindView(View view) {
		// setupViews runs on every bind, so the list, the current connection and the listeners are
		// rebuilt each time the row is shown.
		setupViews(view);		
		super.onBindView(view);
	}
    @Override
    protected View onCreateView(ViewGroup parent) {
    	// Inflated with no parent and not attached; the preference framework adds the returned
    	// view to the list itself.
    	rootView = inflater.inflate(R.layout.preference_wifi_registation, null, false);
        return rootView;
    }
}
