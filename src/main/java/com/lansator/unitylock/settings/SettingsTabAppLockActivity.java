/*
 * Drives the app-lock settings screen. It loads the preference XML, fills list summaries and
 * enabled states from stored values, and updates them as preferences change while the screen is
 * resumed. Background images reach storage through a chain of child activities. A click picks the
 * request code: 210 for the single background, 310 for one of five numbered slots. An image source
 * dialog starts a picker, and onActivityResult forwards the chosen image to CropImageActivity
 * under code 211 or 311. The cropped result is copied into app-private storage, recorded under a
 * preference key and shown as a downsampled icon. The field selectedSlot carries the chosen slot
 * from the slot click listener to the 311 handler, so that click must come first; a second
 * listener clears slot icons when their stored file name becomes empty.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.AdIntervalChecker;
import com.lansator.unitylock.lockcontroller.BackGroundAppLockActivity;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Registered as a change listener on the preference screen's SharedPreferences in onResume and
 * unregistered in onPause, so onSharedPreferenceChanged only runs while the screen is in front.
 */
public class SettingsTabAppLockActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Set to this activity in onCreate; the inner click listeners and dialogs use it as their
	 * Context.
	 */
	Context context;
	/**
	 * Also set to this in onCreate; used as the parent when building the image source dialog.
	 */
	Activity activity;
	/**
	 * Slot number 1 to 5, chosen by BackgroundSlotClickListener and read later by the 311 result
	 * handler and the reset button. It is -1 until a slot is tapped, and then those switches match
	 * no case. Example: tapping app_lock_background_user_file_3 sets 3, so the crop result goes to
	 * app_lock_screen_image_3.png under key app_lock_background_user_file_3.
	 */
	private int selectedSlot = -1;
	/**
	 * Dismissed and cleared in onPause whenever it is set.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Separate from this activity's own listener; onResume registers it on the SharedPreferences
	 * of the single background preference. It reacts only to the five slot keys and removes a
	 * slot's icon when its stored file name becomes the empty string, which is the value the reset
	 * button in BackgroundSlotClickListener writes.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener backgroundPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
			// Only the five slot keys are handled; the single background key and every other key
			// fall through to the return.
			if(key.equals("app_lock_background_user_file_1") ||
					key.equals("app_lock_background_user_file_2") ||
					key.equals("app_lock_background_user_file_3") ||
					key.equals("app_lock_background_user_file_4") ||
					key.equals("app_lock_background_user_file_5")
					) {

				IconPreferenceScreen ps = (IconPreferenceScreen) findPreference(key);
				String str = sharedPreferences.getString(key, "");
				// A non-empty name leaves the icon alone, because new slot icons are set directly
				// by the 311 result handler.
				if(str.equals("")) {
					ps.setIconDrawable(null);
				}
			}
			return;
		}
	};
	
	
	// ----------------- Select image source dialog --------
	private void showImageSourceDialog(final int requestCode) {
		
		// Offers two ways to pick an image and starts either one under the same requestCode, so
		// onActivityResult cannot tell which picker answered. Callers pass 210 for the single
		// background or 310 for a numbered slot.
		AlertDialog.Builder mAlertDialog = 
				new AlertDialog.Builder(activity);
		mAlertDialog.setTitle(getString(R.string.lock_settings_bg_image_cropping_select_image));
		mAlertDialog.setMessage(getString(R.string.lock_settings_bg_image_cropping_select_image_message));
		
		mAlertDialog.setPositiveButton(
				getString(R.string.lock_settings_bg_image_cropping_external_picker),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Positive button: a system ACTION_GET_CONTENT request limited to image MIME
				// types; the picked item comes back as a Uri in the result's data.
				Intent in = new Intent();
				
				in.setType("image/*");
				in.setAction(Intent.ACTION_GET_CONTENT);
				// Static flag on SettingsTabControllerActivity; this class sets it before every
				// child launch and again in most result branches.
				SettingsTabControllerActivity.returnedFromChild = true;
				startActivityForResult(in, requestCode); 
			}
		});
		mAlertDialog.setNegativeButton(
				getString(R.string.lock_settings_bg_image_cropping_internal_picker),
				new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// Negative button: opens the app's own CropImagePickerActivity instead of the
				// system picker, under the same request code.
				Intent in2 = new Intent();
				in2.setClass(context, CropImagePickerActivity.class);
				SettingsTabControllerActivity.returnedFromChild = true;
				startActivityForResult(in2, requestCode);
			}
		});
		// Cancelable, so back or an outside tap closes the dialog without starting any request.
		mAlertDialog.setCancelable(true);
		mAlertDialog.create().show();
	}
	
	/**
	 * Dispatches on each child activity's request code. 210 and 310 are picker results and only
	 * start a crop request, 211 or 311. Those two are crop results: they copy the image into
	 * private storage, store its file name and refresh the icon. Code 111 starts the lock service.
	 * A RESULT_CANCELED in any branch except 111 shows the not-selected toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
		case 111:
	        if (resultCode == RESULT_OK) {
	        	// Reached when a child started with code 111 reports success: the lock-start
	        	// checkbox is ticked and MainService receives its start action.
	        	CheckBoxPreference cbp = (CheckBoxPreference) findPreference("screen_lock_start");
	            cbp.setChecked(true);
	            
	            // ロック開始
	            Intent mIntent = new Intent(SettingsTabAppLockActivity.this, MainService.class);
        		mIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
               	// From API 26 a service started from the background must go through
               	// startForegroundService, which obliges the service to call startForeground
               	// shortly after it starts.
               	if (android.os.Build.VERSION.SDK_INT < 26) {
       	            startService(mIntent);
               	} else {
       	            startForegroundService(mIntent);
               	}

	            // Logged at ERROR level through LockLogger.
	            LockLogger.logWithCaller(Log.ERROR, "Start Service!");
	        }
			break;
			
		case 210:
		case 310:
	        // Make sure the request was successful
			if (resultCode != RESULT_OK) {
				if(resultCode == RESULT_CANCELED) {
					// Set on cancellation here; on success it is set just before the crop activity
					// starts.
					SettingsTabControllerActivity.returnedFromChild = true;
        			Toast toast = Toast.makeText(this.getApplicationContext(),
        										getString(R.string.lock_settings_bg_image_cropping_not_selected),
        										Toast.LENGTH_SHORT);
        			toast.show();
				}
			} else {
				final Intent in;
				Uri imageUri;
				// A null result intent throws here; the toast reports it and the method returns
				// without requesting a crop.
				try {
					imageUri = data.getData();
				} catch (Exception e) {
					Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
					return;
				}
				final Uri uri = imageUri;

		    	WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		    	Display display = wm.getDefaultDisplay();
		    	
		    	// Screen size in pixels drives both the crop output size and its aspect, so the
		    	// crop matches the display. Example: a 1080x1920 display gives outputX 1080,
		    	// outputY 1920 and aspect 1080:1920.
		    	final int widthDisplay = display.getWidth();
		    	final int heightDisplay = display.getHeight();


	            in = new Intent();
	            
	            in.setClass( this.context.getApplicationContext(),
	            		CropImageActivity.class);
	            in.setData(uri);
	            in.putExtra("outputX", widthDisplay);
	            in.putExtra("outputY", heightDisplay);
	            in.putExtra("aspectX", widthDisplay);
	            in.putExtra("aspectY", heightDisplay);
	            in.putExtra("scale", true);
	            // CropImageActivity reads these extras; the 211 and 311 handlers expect its result
	            // to carry a Uri, either as data or inside the action string.
	            in.putExtra("return-data", false);
	            in.putExtra("setWallpaper", false);
	            in.putExtra("noFaceDetection", false);
	            in.putExtra("output", "");
	            in.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
	            
	            
				// The picker's request code selects the follow-up: 210 leads to 211 for the single
				// background, 310 to 311 for a numbered slot.
				if (requestCode == 210) {
					SettingsTabControllerActivity.returnedFromChild = true;

					startActivityForResult(in, 211);

					
				} else if (requestCode == 310) {

					SettingsTabControllerActivity.returnedFromChild = true;

					startActivityForResult(in, 311);
				}
			}
			break;
			
		case 211:
	        if (resultCode == RESULT_OK) {
			
	        	try {

	    			Uri in = data.getData();

				    if(in == null) {
						String dataString = data.getAction();
						if(dataString != null && dataString.indexOf("content://") > -1) {
							in = Uri.parse(dataString);
						}
					}
					
	    			if (in != null) {
	    				
	    				String mMediaPath = null;
	    				
	    				ContentResolver resolver = getContentResolver();

			    		// Only the DATA column is requested, to get a filesystem path for the
			    		// cropped image. With no cursor or no row nothing is copied, but the steps
			    		// after the try still run.
			    		Cursor cursor = resolver.query(in, new String[]
			    				{MediaStore.Images.ImageColumns.DATA}, null, null, null);
		        		if (cursor != null 
		        				&& cursor.moveToFirst()) {

		        			
	        				// Column 0 is DATA, the only column requested.
	        				mMediaPath = cursor.getString(0);
	        				
		    				File inFile = new File(mMediaPath);
		    				// A fixed file in app-private storage, so each new single background
		    				// overwrites the previous one.
		    				File outFile = new File(getFileStreamPath("app_lock_screen_image.png").getPath());
	        				
	        				FileChannel inChannel = new FileInputStream(inFile).getChannel();
	        				FileChannel outChannel = new FileOutputStream(outFile).getChannel();
	
	        				// Copies the whole file in one transferTo call, from byte 0 up to the
	        				// source size.
	        				inChannel.transferTo(0, inChannel.size(), outChannel);
	        				inChannel.close();
	        				outChannel.close();
	        				
	        				// Removes the cropped image's content entry once its bytes are in
	        				// private storage.
	        				resolver.delete(in, null, null);
		        		}
	    			}
	    			
	            } catch(Exception e) {
    				// Any failure in the lookup or copy only shows a toast; the preference write
    				// and preview below still run.
    				Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
    				e.printStackTrace();
	            }
	            
	            // The file name is recorded even if the copy did not happen; the preview below
	            // then opens whatever file already has that name, or none.
	            SharedPreferences.Editor prefs = AppConfig.getPrefs(context.getApplicationContext()).edit();
				String newFileName = "app_lock_screen_image.png";
				
				prefs.putString("app_lock_background_user_file", newFileName);
				prefs.commit();
			
				Toast.makeText(this.getApplicationContext(),
						getString(R.string.lock_settings_bg_image_new_bg_done), Toast.LENGTH_LONG).show();

				// openFileInput reads from the same private directory that getFileStreamPath
				// pointed to. A missing file leaves _is null and skips the preview.
				InputStream _is = null;
				try {
					_is = this.context.openFileInput(newFileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(_is != null) {
					// bitmapを生成・表示
					try {
						
						IconPreferenceScreen ps =
								(IconPreferenceScreen) findPreference("app_lock_background_user_single");
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						// inSampleSize 8 keeps one pixel in eight along each side: a 1080x1920
						// image decodes to 135x240, about 1/64 of the memory.
						options.inSampleSize = 8;
						
						Bitmap b = BitmapFactory.decodeStream(_is, null, options);
				        BitmapDrawable bd = new BitmapDrawable(b);
				        bd.setAntiAlias(true);
				        bd.setFilterBitmap(true);
						ps.setIconDrawable(bd);

						_is.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Non-OK result: only a cancel gets a toast, and the break skips the flag set at
				// the end of the case.
				if(resultCode == RESULT_CANCELED) {
					SettingsTabControllerActivity.returnedFromChild = true;
        			Toast toast = Toast.makeText(this.getApplicationContext(),
        										getString(R.string.lock_settings_bg_image_cropping_not_selected),
        										Toast.LENGTH_SHORT);
        			toast.show();
				}
				break;
			}
			
			// Reached only after a RESULT_OK crop.
			SettingsTabControllerActivity.returnedFromChild = true;
			
			break;

		case 311:
	        if (resultCode == RESULT_OK) {
			
	        	try {

	    			// Same Uri lookup as in the 211 branch.
	    			Uri in = data.getData();

				    if(in == null) {
						String dataString = data.getAction();
						if(dataString != null && dataString.indexOf("content://") > -1) {
							in = Uri.parse(dataString);
						}
					}
	    			
	    			if (in != null) {
	    				
	    				String mMediaPath = null;
	    				
	    				ContentResolver resolver = getContentResolver();

			    		Cursor cursor = resolver.query(in, new String[]
			    				{MediaStore.Images.ImageColumns.DATA}, null, null, null);
		        		if (cursor != null 
		        				&& cursor.moveToFirst()) {

		        			
	        				mMediaPath = cursor.getString(0);
	        				
		    				File inFile = new File(mMediaPath);
		    				File outFile = null;
		    				
		    				// The slot chosen before the picker names the target file; slot 2, for
		    				// example, writes app_lock_screen_image_2.png.
		    				switch(selectedSlot) {
		    				case 1:
		    					outFile = new File(getFileStreamPath("app_lock_screen_image_1.png").getPath());
		    					break;
		    				case 2:
		    					outFile = new File(getFileStreamPath("app_lock_screen_image_2.png").getPath());
		    					break;
		    				case 3:
		    					outFile = new File(getFileStreamPath("app_lock_screen_image_3.png").getPath());
		    					break;
		    				case 4:
		    					outFile = new File(getFileStreamPath("app_lock_screen_image_4.png").getPath());
		    					break;
		    				case 5:
		    					outFile = new File(getFileStreamPath("app_lock_screen_image_5.png").getPath());
		    					break;
		    				}
	        				
	        				FileChannel inChannel = new FileInputStream(inFile).getChannel();
	        				FileChannel outChannel = new FileOutputStream(outFile).getChannel();
	
	        				inChannel.transferTo(0, inChannel.size(), outChannel);
	        				inChannel.close();
	        				outChannel.close();
	        				
	        				// Same clean-up of the cropped content entry as in the single
	        				// background branch.
	        				resolver.delete(in, null, null);
		        		}
	    			}
	    			
	            } catch(Exception e) {
    				// Same handling as in 211, but with the localized error string.
    				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    				e.printStackTrace();
	            }
	            
	            String newFileName = null;
	            String prefKey = null;
	            IconPreferenceScreen ps = null;
	            SharedPreferences.Editor prefs = AppConfig.getPrefs(context.getApplicationContext()).edit();

	            // Maps the slot to its preference, file name and key. Each slot keeps its own file
	            // and key, so five images can coexist.
	            switch(selectedSlot) {
	    		case 1:
			        ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_1");
	    			newFileName = "app_lock_screen_image_1.png";
	    			prefKey = "app_lock_background_user_file_1";

	    			break;
	    		case 2:
	    			ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_2");

	    			newFileName = "app_lock_screen_image_2.png";
	    			prefKey = "app_lock_background_user_file_2";

	    			break;
	    		case 3:
	    			ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_3");

	    			newFileName = "app_lock_screen_image_3.png";
	    			prefKey = "app_lock_background_user_file_3";
	    			break;
	    		case 4:
	    			ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_4");

	    			newFileName = "app_lock_screen_image_4.png";
	    			prefKey = "app_lock_background_user_file_4";
	    			break;
	    		case 5:
	    			ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_5");

	    			newFileName = "app_lock_screen_image_5.png";
	    			prefKey = "app_lock_background_user_file_5";
	    			break;
	    		}

				// With no slot chosen newFileName stays null, and nothing is stored or previewed.
				if(newFileName != null) {
					prefs.putString(prefKey, newFileName);
					prefs.commit();
				
					Toast.makeText(this.getApplicationContext(),
							getString(R.string.lock_settings_bg_image_new_bg_done), Toast.LENGTH_LONG).show();

					InputStream _is = null;
					try {
						_is = this.context.openFileInput(newFileName);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if(_is != null) {
						// bitmapを生成・表示
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Same 1/8 downsampling as the single background preview.
							options.inSampleSize = 8;
							
							Bitmap b = BitmapFactory.decodeStream(_is, null, options);
					        BitmapDrawable bd = new BitmapDrawable(b);
					        bd.setAntiAlias(true);
					        bd.setFilterBitmap(true);

							ps.setIconDrawable(bd);
					        
							_is.close();
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			} else {
				if(resultCode == RESULT_CANCELED) {
					SettingsTabControllerActivity.returnedFromChild = true;
        			Toast toast = Toast.makeText(this.getApplicationContext(),
        										getString(R.string.lock_settings_bg_image_cropping_not_selected),
        										Toast.LENGTH_SHORT);
        			toast.show();
				}
				break;
			}
			
			// Reached only after an OK result; the cancel path breaks before it.
			SettingsTabControllerActivity.returnedFromChild = true;
			
			break;

		default:
			// Any other request code only reacts to cancellation.
			if(resultCode == RESULT_CANCELED) {
				SettingsTabControllerActivity.returnedFromChild = true;
    			Toast toast = Toast.makeText(this.getApplicationContext(),
    										getString(R.string.lock_settings_bg_image_cropping_not_selected),
    										Toast.LENGTH_SHORT);
    			toast.show();
			}
			break;
		}
		
	}

	public void onContentChanged()
	{
		super.onContentChanged();
		
	}

	/**
	 * Builds the screen from R.xml.preference_applock and copies stored values into the widgets.
	 * The language switch must come before addPreferencesFromResource so that inflated titles and
	 * summaries resolve from English resources.
	 */
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = AppConfig.getPrefs(this.getApplicationContext());

		boolean b_change_to_english = prefs.getBoolean("change_to_english", false);
		if(b_change_to_english) {
			Locale loc = Locale.ENGLISH;
			// Changes the process default locale and the base context's resources, so later
			// getString and string-array lookups in this activity return English.
			Locale.setDefault(loc);
			Configuration c = new Configuration();
			c.locale = loc;
			getBaseContext().getResources().updateConfiguration(c, getBaseContext().getResources().getDisplayMetrics());
		}

		// Set before addPreferencesFromResource, which opens the SharedPreferences the preference
		// widgets read and write.
		getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);
		addPreferencesFromResource(R.xml.preference_applock);

		this.context = this;
		this.activity = this; 

		String currentString;
		final Preference pref = findPreference("app_lock_list_reg");
		CharSequence chs = pref.getTitle();
		// The app list entry's title is tinted opaque green across its whole length.
		SpannableString ss = new SpannableString(chs);

		ss.setSpan(
				new ForegroundColorSpan(
						Color.argb(255, 0, 130, 0)),
				0, ss.length(),
				0);

		pref.setTitle(ss);
		pref.setOnPreferenceClickListener(new AppListClickListener());

		CheckBoxPreference cbVPin = (CheckBoxPreference) findPreference("app_lock_visible_pattern_pin");
		cbVPin.setChecked(prefs.getBoolean("app_lock_visible_pattern_pin", true));

		CheckBoxPreference cbTactileFeedback = (CheckBoxPreference) findPreference("app_lock_tactile_feedback");
		cbTactileFeedback.setChecked(prefs.getBoolean("app_lock_tactile_feedback", false));



		// 自動ロック解除時間
		ListPreference lp_al_at = (ListPreference) findPreference("app_lock_autounlock_time");
		// Each list below shows the display entry whose entry value equals the stored string. If
		// nothing matches the summary stays empty, and if values repeat the last match wins.
		// Example: a stored "-1" shows the entry at the same index as "-1" in the entryvalues
		// array.
		currentString = "";

		String currentValue_al_at = prefs.getString("app_lock_autounlock_time", "-1");

		String[] entry_al_at = getResources().getStringArray(R.array.entries_list_app_lock_autounlock_time);
		String[] entryvalues_al_at = getResources().getStringArray(R.array.entryvalues_list_app_lock_autounlock_time);
		for(int i = 0; i < entry_al_at.length; i++) {
			if(currentValue_al_at.equals(entryvalues_al_at[i])) {
				currentString = entry_al_at[i];
			}
		}
		// setDefaultValue only matters when the key has no stored value yet; the summary is set
		// directly on the next line.
		lp_al_at.setDefaultValue(currentValue_al_at);
		lp_al_at.setSummary(currentString);

		// ロックスクリーンの画面向き
		ListPreference lp_orientation = (ListPreference) findPreference("app_lock_orientation");
		currentString = "";

		String currentValue_al_o = prefs.getString("app_lock_orientation", "0");

		String[] entries_al_o = getResources().getStringArray(R.array.entries_list_orientation);
		String[] entryvalues_al_o = getResources().getStringArray(R.array.entryvalues_list_orientation);
		for(int i = 0; i < entries_al_o.length; i++) {
			if(currentValue_al_o.equals(entryvalues_al_o[i])) {
				currentString = entries_al_o[i];
			}
		}
		lp_orientation.setDefaultValue(currentValue_al_o);
		lp_orientation.setSummary(currentString);


        // 配置位置
		ListPreference lp_pm = (ListPreference) findPreference("app_lock_position_mode");
		currentString = "";

		String currentValue_pm = prefs.getString("app_lock_position_mode", "0");

		String[] entries_pm = getResources().getStringArray(R.array.entries_list_position_mode);
		String[] entryvalues_pm = getResources().getStringArray(R.array.entryvalues_list_position_mode);
		for(int i = 0; i < entries_pm.length; i++) {
			if(currentValue_pm.equals(entryvalues_pm[i])) {
				currentString = entries_pm[i];
			}
		}

		lp_pm.setDefaultValue(currentValue_pm);
		lp_pm.setSummary(currentString);

		// ----------------- 背景設定
		ListPreference lp_b = (ListPreference) findPreference("app_lock_background");
		currentString = "";

		String currentValue_b = prefs.getString("app_lock_background", "0");

		String[] entries_b = getResources().getStringArray(R.array.entries_list_background_app);
		String[] entryvalues_b = getResources().getStringArray(R.array.entryvalues_list_background);
		// Index of the matched entry value, or -1 when none matches. Index 2 activates the single
		// background and 3 the multi-slot screen; the change listener checks the stored values "2"
		// and "3" instead of indices.
		int choosedIndex = -1;

		for(int i = 0; i < entries_b.length; i++) {
			if(currentValue_b.equals(entryvalues_b[i])) {
				currentString = entries_b[i];
				choosedIndex = i;
			}
		}
		lp_b.setDefaultValue(currentValue_b);
		lp_b.setSummary(currentString);

		ListPreference lp_bap_pivot = (ListPreference) findPreference("app_lock_bg_animation_pivot_type");
		currentString = "";

		String currentValue_bap_pivot = prefs.getString("app_lock_bg_animation_pivot_type", "0");

		String[] entries_bap_pivot = getResources().getStringArray(R.array.entries_list_lock_bg_animation_pivot_type);
		String[] entryvalues_bap_pivot = getResources().getStringArray(R.array.entryvalues_list_lock_bg_animation_pivot_type);
		for(int i = 0; i < entries_bap_pivot.length; i++) {
			if(currentValue_bap_pivot.equals(entryvalues_bap_pivot[i])) {
				currentString = entries_bap_pivot[i];
			}
		}
		lp_bap_pivot.setSummary(currentString);
		
		SeekBarPreference sbp_bap_speed = (SeekBarPreference) findPreference("app_lock_bg_animation_speed");
		
		SeekBarPreference sbp_brightness = (SeekBarPreference) findPreference("app_lock_bg_brightness");
		
		// Pivot, speed and brightness only apply to image backgrounds, so they are enabled only
		// for index 2 or 3.
		if(choosedIndex == 2 || choosedIndex == 3) {
			// ------------ 背景画像サービス 有効化
			lp_bap_pivot.setEnabled(true);
			sbp_bap_speed.setEnabled(true);
			sbp_brightness.setEnabled(true);
			
		} else {
			// ------------ 背景画像サービス 無効化
			lp_bap_pivot.setEnabled(false);
			sbp_bap_speed.setEnabled(false);
			sbp_brightness.setEnabled(false);

		}

		//    Single background

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	
    	int width = display.getWidth();
    	int height = display.getHeight();

    	IconPreferenceScreen ps =
				(IconPreferenceScreen) findPreference("app_lock_background_user_single");

        ps.setOnPreferenceClickListener(new SingleBackgroundClickListener());

        SpannableString ss2 = new SpannableString(ps.getSummary());

        // The active entry gets an opaque red summary and stays clickable; otherwise the summary
        // is grey with alpha 0x48 and the entry cannot be selected.
        if(choosedIndex == 2) {

			ss2.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, ss2.length(), 0);
			ps.setSpannedSummary(ss2);
			ps.setSelectable(true);


        } else {
        	ss2.setSpan(new ForegroundColorSpan(0x48444444), 0, ss2.length(), 0);
        	ps.setSpannedSummary(ss2);

        	ps.setSelectable(false);
        }
		// An empty name means no single background has been cropped yet, so no icon is loaded.
		String textString = prefs.getString("app_lock_background_user_file", "");
		if(!textString.equals("")) {
			InputStream _is = null;
			try {
				_is = this.context.openFileInput(textString);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(_is != null) {
				// bitmapを生成・表示
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					
					Bitmap b = BitmapFactory.decodeStream(_is, null, options);
			        BitmapDrawable bd = new BitmapDrawable(b);
			        bd.setAntiAlias(true);
			        bd.setFilterBitmap(true);

			        // Dims the icon to alpha 30 out of 255 when the single background is not the
			        // active mode.
			        if(choosedIndex != 2) {
			        	bd.setAlpha(30);
			        }
			        
					ps.setIconDrawable(bd);
					
					_is.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


		//    Multi background
		PreferenceScreen ps_multi = (PreferenceScreen) findPreference("app_lock_background_user_multi");
        SpannableString ss3 = new SpannableString(ps_multi.getSummary());

        if(choosedIndex == 3) {
			ss3.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, ss3.length(), 0);
			ps_multi.setSummary(ss3);
			ps_multi.setSelectable(true);

        } else {
			ss3.setSpan(new ForegroundColorSpan(0x48444444), 0, ss3.length(), 0);
			ps_multi.setSummary(ss3);

			ps_multi.setSelectable(false);
        }

    	// Slots are numbered 1 to 5, so i runs from 1 to 5. Each case sets the slot's summary and
    	// preference key, and every slot gets the same click listener.
    	for(int i = 1; i < 6; i++) {

    		ps = null;
    		String indexPrefString = null;
		        
    		String prefString = null;
    		switch(i) {
    		case 1:
				ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_1");
    			prefString = "app_lock_background_user_file_1";
				ps.setSummary(R.string.lock_background_user_file_1_summary);
				indexPrefString = prefString;
				break;
    		case 2:
				ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_2");
    			prefString = "app_lock_background_user_file_2";
				ps.setSummary(R.string.lock_background_user_file_2_summary);
				indexPrefString = prefString;
				break;
    		case 3:
				ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_3");
    			prefString = "app_lock_background_user_file_3";
				ps.setSummary(R.string.lock_background_user_file_3_summary);
				indexPrefString = prefString;
				break;
    		case 4:
				ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_4");
    			prefString = "app_lock_background_user_file_4";
				ps.setSummary(R.string.lock_background_user_file_4_summary);
				indexPrefString = prefString;

				break;
    		case 5:
				ps = (IconPreferenceScreen) findPreference("app_lock_background_user_file_5");
    			prefString = "app_lock_background_user_file_5";
				ps.setSummary(R.string.lock_background_user_file_5_summary);
				indexPrefString = prefString;
				break;
    		}

    		ps.setOnPreferenceClickListener(new BackgroundSlotClickListener());

			// Loads each slot's saved image as an undimmed 1/8-size icon, whatever the background
			// mode.
			textString = prefs.getString(indexPrefString, "");
			if(!textString.equals("")) {
				InputStream _is = null;
				try {
					_is = this.context.openFileInput(textString);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(_is != null) {
					// bitmapを生成・表示
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 8;
						
						Bitmap b = BitmapFactory.decodeStream(_is, null, options);
				        BitmapDrawable bd = new BitmapDrawable(b);
				        bd.setAntiAlias(true);
				        bd.setFilterBitmap(true);
				        
						ps.setIconDrawable(bd);
						
						_is.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    	}

		CheckBoxPreference cbNSB = (CheckBoxPreference) findPreference("app_lock_background_no_status_bar");
		cbNSB.setChecked(prefs.getBoolean("app_lock_background_no_status_bar", false));

		// 画像をぼかす
		CheckBoxPreference cbBlr = (CheckBoxPreference) findPreference("app_lock_background_blur");

        // Below API 14 blur stays available; from 14 on it is unticked and disabled.
        if(android.os.Build.VERSION.SDK_INT < 14)
        	cbBlr.setEnabled(true);
        else {
        	cbBlr.setChecked(false);
        	cbBlr.setEnabled(false);
		}

		// The stored value is then applied to the check state at any API level; the enabled state
		// stays as set above.
		cbBlr.setChecked(prefs.getBoolean("app_lock_background_blur", false));

		// 背景画像の輝度
		SeekBarPreference sbpb = (SeekBarPreference) findPreference("app_lock_bg_brightness");
		// Stored brightness is offset by 255, so 255 reads as 0, 300 as "+45" and 200 as "-55";
		// only positive values get an explicit plus sign.
		int brightness = (prefs.getInt("app_lock_bg_brightness", 255)) - 255;
		sbpb.setDefaultValue(brightness);
		currentString = (brightness > 0 ? "+" + String.valueOf(brightness) : String.valueOf(brightness));
		sbpb.setSummary(currentString);

		// 背景画像の透明度
		SeekBarPreference sbpt = (SeekBarPreference) findPreference("app_lock_background_transparency");
		sbpt.setDefaultValue(prefs.getInt("app_lock_background_transparency", 0));
		// The summary always shows the out-of-support string, whatever the stored transparency.
		sbpt.setSummary(R.string.out_of_support);

		// BTでオフになったらロックかけない
        CheckBoxPreference cb_bt_disabled = (CheckBoxPreference) findPreference("bt_nolock_for_app_lock");
        cb_bt_disabled.setChecked(prefs.getBoolean("bt_nolock_for_app_lock", false));

        // API Leve が14(ICS相当)未満の場合はdisableにする

        if(android.os.Build.VERSION.SDK_INT < 14)
        	cb_bt_disabled.setEnabled(false);
        else
        	cb_bt_disabled.setEnabled(true);

        
        // リストチェックインターバル
		SeekBarPreference sbpt_int =
				(SeekBarPreference) findPreference("app_lock_check_interval");
		// The stored value is 100 below the effective interval. The default 900 shows as "1000ms",
		// which matches what the change listener writes to MainService.
		int check_interval = prefs.getInt("app_lock_check_interval", 900);
		sbpt_int.setDefaultValue(check_interval);
		sbpt_int.setSummary((check_interval + 100) + "ms");
        
    }

	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();

        // Dismissed here so the dialog's window does not stay attached to a paused activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
		// Pairs with the registration in onResume, so this activity stops receiving change
		// callbacks while paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);  
	}

	/**
	 * Sets the colour options for the current lock type and registers both preference listeners
	 * each time the screen comes to the front.
	 */
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = AppConfig.getPrefs(this.getApplicationContext());

        PreferenceScreen ps_pcc = (PreferenceScreen) findPreference("app_lock_pattern_color_category");
        ColorPickerPreference cpp_p = (ColorPickerPreference) findPreference("app_lock_pin_text_color");
        ColorPickerPreference cpp_pp = (ColorPickerPreference) findPreference("app_lock_pin_pressed_color");

        String lockScreenType = prefs.getString("lock_screen_type", "0");
        
        // Pattern type "0" enables the pattern colour category and disables the PIN colours; PIN
        // type "1" does the reverse. Any other value leaves all three as they were.
        if(lockScreenType.equals("0")) {	// Pattern type
            ps_pcc.setEnabled(true);
            cpp_p.setEnabled(false);
            cpp_pp.setEnabled(false);
            
        } else if(lockScreenType.equals("1")) {	// PIN type
            ps_pcc.setEnabled(false);
            cpp_p.setEnabled(true);
            cpp_pp.setEnabled(true);
        }

        // Registered here rather than in onCreate, so summaries are only updated while the screen
        // is visible; onPause removes it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);  
        IconPreferenceScreen ps =
			(IconPreferenceScreen) findPreference("app_lock_background_user_single");
        // Registers the slot-icon listener on the SharedPreferences of the single background
        // preference.
        ps.getSharedPreferences().registerOnSharedPreferenceChangeListener(backgroundPrefChangeListener);

        Boolean hide_ad = prefs.getBoolean("remove_ad", false);
		// When ads are not removed, AdIntervalChecker is called; its return value is not used
		// here.
		if(!hide_ad) {
			AdIntervalChecker.isAdIntervalPassed(getApplicationContext());
		}
	}

	/**
	 * Keeps summaries in step with stored values while resumed and passes some changes on.
	 * Orientation, background, status bar and blur changes call
	 * BackGroundAppLockActivity.closeLock(); an interval change updates
	 * MainService.appLockCheckInterval.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		String key_app_lock = "app_lock_autounlock_time";
		if (key.equals(key_app_lock)) {
			
			ListPreference ulp = (ListPreference) findPreference(key_app_lock);
			String currentString = "";

			// Same entry lookup as in onCreate; an unmatched value leaves the summary empty.
			String currentValue = sharedPreferences.getString(key_app_lock, "-1");

			String[] entries = getResources().getStringArray(R.array.entries_list_app_lock_autounlock_time);
			String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_app_lock_autounlock_time);
			for(int i = 0; i < entries.length; i++) {
				if(currentValue.equals(entryvalues[i])) {
					currentString = entries[i];
				}
			}
			
			ulp.setSummary(currentString);

		} else if(key.equals("app_lock_orientation")) {

			String currentString;
			String currentValue = sharedPreferences.getString("app_lock_orientation", "0");

			String[] entries = getResources().getStringArray(R.array.entries_list_orientation);
			String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_orientation);
			currentString = "";
			for(int i = 0; i < entries.length; i++) {
				if(currentValue.equals(entryvalues[i])) {
					currentString = entries[i];
				}
			}
			
			((ListPreference) findPreference("app_lock_orientation")).setSummary(currentString);
			
			// After an orientation change, closeLock is called on BackGroundAppLockActivity.
			BackGroundAppLockActivity.closeLock();
			
		} else if(key.equals("app_lock_position_mode")) {
			
			String currentString;
			String currentValue = sharedPreferences.getString("app_lock_position_mode", "0");

			String[] entries = getResources().getStringArray(R.array.entries_list_position_mode);
			String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_position_mode);
			currentString = "";
			for(int i = 0; i < entries.length; i++) {
				if(currentValue.equals(entryvalues[i])) {
					currentString = entries[i];
				}
			}
			
			((ListPreference) findPreference("app_lock_position_mode")).setSummary(currentString);
			
		} else if (key.equals("app_lock_background")) {

			String currentString;
			String currentValue = sharedPreferences.getString("app_lock_background", "0");

			String[] entries = getResources().getStringArray(R.array.entries_list_background_app);
			String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_background);
			currentString = "";
			for(int i = 0; i < entries.length; i++) {
				if(currentValue.equals(entryvalues[i])) {
					currentString = entries[i];
				}
			}
	    	
	    	IconPreferenceScreen ps_single =
					(IconPreferenceScreen) findPreference("app_lock_background_user_single");
	    	
	    	PreferenceScreen ps_multi =
					(PreferenceScreen) findPreference("app_lock_background_user_multi");

	        // Both background entries are first reset to grey and unselectable, and the single
	        // entry's icon is dimmed to alpha 30. Only the entry matching the new value is then
	        // highlighted again.
	        SpannableString ss2 = new SpannableString(ps_single.getSummary());
	        ss2.setSpan(new ForegroundColorSpan(0x48444444), 0, ss2.length(), 0);
	        ps_single.setSpannedSummary(ss2);
	        ps_single.setSelectable(false);
	        Drawable d_single = ps_single.getIconDrawable();
	        if(d_single != null) {
		        d_single.setAlpha(30);
		        ps_single.setIconDrawable(d_single);
	        }

	        SpannableString ss3 = new SpannableString(ps_multi.getSummary());
	        ss3.setSpan(new ForegroundColorSpan(0x48444444), 0, ss3.length(), 0);
	        ps_multi.setSummary(ss3);
	        ps_multi.setSelectable(false);

			// "2" selects the single background: red summary, selectable, icon back to full alpha
			// 255, and a centred toast pointing to the next step.
			if(currentValue.equals("2")) {

	        	ss2.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, ss2.length(), 0);
	        	ps_single.setSpannedSummary(ss2);

	        	ps_single.setSelectable(true);
	        	Drawable db_single = ps_single.getIconDrawable();
	        	if(db_single != null) {
	        		db_single.setAlpha(255);
	        		ps_single.setIconDrawable(db_single);
	        	}

	        	Toast toast = Toast.makeText(this.getApplicationContext(),
	        			getString(R.string.lock_background_settings_choose_next),
	        			Toast.LENGTH_LONG);
	        	toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}

			// "3" selects the multi-slot screen; that entry has no icon to restore.
			if(currentValue.equals("3")) {

	        	ss3.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, ss3.length(), 0);
	        	ps_multi.setSummary(ss3);

	        	ps_multi.setSelectable(true);

	        	Toast toast = Toast.makeText(this.getApplicationContext(),
	        			getString(R.string.lock_background_settings_choose_next),
	        			Toast.LENGTH_LONG);
	        	toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}

			ListPreference lp_b = (ListPreference) findPreference("app_lock_background");
			lp_b.setSummary(currentString);

			// 適用
			BackGroundAppLockActivity.closeLock();


			
			ListPreference lp_bap_pivot = (ListPreference) findPreference("app_lock_bg_animation_pivot_type");
			SeekBarPreference sbp_bap_speed = (SeekBarPreference) findPreference("app_lock_bg_animation_speed");
			SeekBarPreference sbp_bap_brightness = (SeekBarPreference) findPreference("app_lock_bg_brightness");
			
			// Same rule as in onCreate, but tested on the stored value: pivot, speed and
			// brightness are enabled only for image backgrounds "2" and "3".
			if(currentValue.equals("2") || currentValue.equals("3")) {
				
				// ------------ 背景画像サービス 有効化
				lp_bap_pivot.setEnabled(true);
				sbp_bap_speed.setEnabled(true);
				sbp_bap_brightness.setEnabled(true);
			} else {
				// ------------ 背景画像サービス 無効化
				lp_bap_pivot.setEnabled(false);
				sbp_bap_speed.setEnabled(false);
				sbp_bap_brightness.setEnabled(false);
			}
			
		} else if(key.equals("app_lock_bg_animation_pivot_type")) {
			ListPreference lp_bap_pivot = (ListPreference) findPreference("app_lock_bg_animation_pivot_type");
			String currentString = "";

			String currentValue = sharedPreferences.getString("app_lock_bg_animation_pivot_type", "0");

			String[] entries = getResources().getStringArray(R.array.entries_list_lock_bg_animation_pivot_type);
			String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_lock_bg_animation_pivot_type);
			for(int i = 0; i < entries.length; i++) {
				if(currentValue.equals(entryvalues[i])) {
					currentString = entries[i];
				}
			}
			lp_bap_pivot.setSummary(currentString);
			
		} else if (key.equals("app_lock_background_no_status_bar") ||
				key.equals("app_lock_background_blur")) {

			BackGroundAppLockActivity.closeLock();
			
		} else if (key.equals("app_lock_bg_brightness")) {

			SeekBarPreference sbpb = (SeekBarPreference) findPreference("app_lock_bg_brightness");
			// Same 255 offset as in onCreate, so a stored 230 shows as "-25".
			int brightness = (sharedPreferences.getInt("app_lock_bg_brightness", 255)) - 255;
			sbpb.setDefaultValue(brightness);
			sbpb.setSummary(brightness > 0 ? "+" + String.valueOf(brightness) : String.valueOf(brightness));
			
		} else if (key.equals("app_lock_background_transparency")) {
            sharedPreferences.getInt("app_lock_background_transparency", 100);
			SeekBarPreference sbpt = (SeekBarPreference) findPreference("app_lock_background_transparency");
			// The summary stays the out-of-support string after any change.
			sbpt.setSummary(R.string.out_of_support);

		} else if (key.equals("app_lock_check_interval")) {
			
			// The effective interval is 100 ms more than the stored value, so a stored 400 becomes
			// 500. It is written straight to the static field; no service call is made here.
			int check_interval_int = sharedPreferences.getInt("app_lock_check_interval", 900);
			SeekBarPreference sbpt = (SeekBarPreference) findPreference("app_lock_check_interval");
			sbpt.setSummary( String.valueOf(check_interval_int + 100) + "ms");

			// Interval値の更新
			MainService.appLockCheckInterval = 100 + check_interval_int;
		}
	}

	// 背景設定
	private class SingleBackgroundClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Opens the image source dialog with 210, which onActivityResult turns into the 211 crop
		 * for app_lock_screen_image.png.
		 */
		public boolean onPreferenceClick(Preference preference)
		{
			showImageSourceDialog(210);
			return true;
		}
	};

	/**
	 * Handles taps on the five slots. It records the slot in selectedSlot, then goes straight to
	 * the image source dialog if the slot is empty, or asks whether to change or reset the
	 * existing image.
	 */
	private class BackgroundSlotClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			
			String key = null;
			if(preference.getKey().equals("app_lock_background_user_file_1")) {
				selectedSlot = 1;
				key = "app_lock_background_user_file_1";
			} else if(preference.getKey().equals("app_lock_background_user_file_2")) {
				selectedSlot = 2;
				key = "app_lock_background_user_file_2";
			} else if(preference.getKey().equals("app_lock_background_user_file_3")) {
				selectedSlot = 3;
				key = "app_lock_background_user_file_3";
			} else if(preference.getKey().equals("app_lock_background_user_file_4")) {
				selectedSlot = 4;
				key = "app_lock_background_user_file_4";
			} else if(preference.getKey().equals("app_lock_background_user_file_5")) {
				selectedSlot = 5;
				key = "app_lock_background_user_file_5";
			}
			
			SharedPreferences prefs = AppConfig.getPrefs(context);
			String textString = prefs.getString(key, "");
			// An empty stored name means the slot has no image yet.
			if(textString.equals("")) {
				showImageSourceDialog(310);
			} else {
				AlertDialog.Builder mAlertDialog = 
					new AlertDialog.Builder(context);
				mAlertDialog.setTitle(getString(R.string.lock_settings_bg_image_question));
				mAlertDialog.setPositiveButton(
						getString(R.string.lock_settings_bg_image_change),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						showImageSourceDialog(310);
					}
				});
				mAlertDialog.setNegativeButton(
						getString(R.string.lock_settings_bg_image_reset),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Reset shows its toast first, then writes "" to the slot's key and leaves
						// the image file in place. That empty value is what
						// backgroundPrefChangeListener reacts to by removing the icon.
						Toast.makeText(getApplicationContext(), 
								getString(R.string.lock_settings_bg_image_reset_done), Toast.LENGTH_LONG).show();
						
						SharedPreferences prefs = AppConfig.getPrefs(context);

						String key2 = null;
						// Uses selectedSlot, set when the slot was tapped, rather than the outer
						// key variable.
						switch(selectedSlot) {
						case 1:
							key2 = "app_lock_background_user_file_1";
							break;
						case 2:
							key2 = "app_lock_background_user_file_2";
							break;
						case 3:
							key2 = "app_lock_background_user_file_3";
							break;
						case 4:
							key2 = "app_lock_background_user_file_4";
							break;
						case 5:
							key2 = "app_lock_background_user_file_5";
							break;
						}
						
						if(key2 != null) {
							SharedPreferences.Editor prefs2 = prefs.edit();
							prefs2.putString(key2, "");
							prefs2.commit();
						}
					}
				});

				mAlertDialog.setCancelable(true);
				mAlertDialog.create().show();
			}
			return true;
		}
	};

	/**
	 * Opens AppLockListRegistrationActivity with ACTION_MAIN through startActivity, so no result
	 * comes back to onActivityResult.
	 */
	private class AppListClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			Intent i = new Intent();
			i.setClass(context, AppLockListRegistrationActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			SettingsTabControllerActivity.returnedFromChild = true;
			startActivity(i);
			return true;
		}
	};
}
