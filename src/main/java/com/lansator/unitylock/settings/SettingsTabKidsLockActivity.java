/*
 * Shows the kids-lock settings screen, fills each summary from the stored preference values, and
 * enables either the background colour picker or the background image entry depending on the
 * chosen background. Choosing an image is a two-step chain of activity results: request 210
 * returns a picked image, which is passed to CropImageActivity under request 211. The result of
 * 211 is copied into the private file kids_lock_screen_image.png, and its name is saved in the
 * preferences. Between onResume and onPause, onSharedPreferenceChanged keeps the summaries,
 * highlighting and icon alpha in step with edits. It also pushes the check interval to
 * MainService.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.AdIntervalChecker;
import com.lansator.unitylock.lockcontroller.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class SettingsTabKidsLockActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Both are set to this in onCreate and are used by the listeners and the dialog builder, so
	 * they are null until onCreate runs.
	 */
	Activity activity;
	Context activityContext;

	/**
	 * Cleared in onPause so that no dialog stays tied to a paused window.
	 */
	private ProgressDialog progressDialog = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences mPrefs = AppConfig.getPrefs(getApplicationContext());
		boolean change_to_english = mPrefs.getBoolean("change_to_english", false);
		// The locale is switched before addPreferencesFromResource, so the preference titles
		// inflate in English.
		if(change_to_english){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration c = new Configuration();
			c.locale = locale;
			getBaseContext().getResources().updateConfiguration(c, getBaseContext().getResources().getDisplayMetrics());
		}

		// The mode has to be set before the preference XML is inflated, so the preferences read
		// the same multi-process file as AppConfig.getPrefs.
		getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);
		addPreferencesFromResource(R.xml.preference_kidslock);

		activityContext = this;
		activity = this;

		Preference pref;


		//「子供用ロックリスト」画面の起動
		pref = findPreference("kids_lock_list_reg");
		SpannableString SpanTitle2 = new SpannableString(pref.getTitle());
		// This paints the whole title opaque green, from character 0 to its full length.
		SpanTitle2.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 200, 0)), 0, SpanTitle2.length(), 0);
		pref.setTitle(SpanTitle2);
		pref.setOnPreferenceClickListener(new RegistrationClickListener());


		//画面を固定する向き
		ListPreference LP;
		LP = (ListPreference)findPreference("kids_lock_orientation");
		String new_setting2 = mPrefs.getString("kids_lock_orientation", "0");
		String[] entries2 = getResources().getStringArray(R.array.entries_list_orientation);
		String[] entryvalues2 = getResources().getStringArray(R.array.entryvalues_list_orientation);
		String new_summary2 = "";
		// This is a linear scan that pairs a stored value with its label at the same index. If no
		// entry value matches, the summary stays empty.
		for(int i=0;i<entries2.length;i++) {
			if(new_setting2.equals(entryvalues2[i])){
				new_summary2 = entries2[i];
			}
		}
		// Sets the current stored value as the default, so the list opens on what is already
		// saved.
		LP.setDefaultValue(new_setting2);
		LP.setSummary(new_summary2);

		//ロック画面の背景
		LP = (ListPreference)findPreference("kids_lock_background");
		String new_setting = mPrefs.getString("kids_lock_background", "1");
		String[] entries = getResources().getStringArray(R.array.entries_list_kids_background);
		String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_kids_background);
		String new_summary = "";
		// Stays -1 when the stored value matches no entry. A value of 1 enables the colour picker
		// and 2 enables the image entry; any other value leaves both greyed out and unselectable.
		int useColorIndex = -1;
		for(int i=0;i<entries.length;i++) {
			if(new_setting.equals(entryvalues[i])){
				new_summary = entries[i];
				useColorIndex = i;
			}
		}
		LP.setDefaultValue(new_setting);
		LP.setSummary(new_summary);


		//背景イメージ
		IconPreferenceScreen iPS = (IconPreferenceScreen)findPreference("kids_lock_background_user_image");
		iPS.setOnPreferenceClickListener(new BackgroundImageClickListener());
		SpannableString span = new SpannableString(iPS.getSummary());
		if(useColorIndex == 2){
			span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
			iPS.setSpannedSummary(span);
			iPS.setSelectable(true);
		}else{
			// 0x48444444 is grey at an alpha of about 28%, used to make the entry look disabled.
			span.setSpan(new ForegroundColorSpan(0x48444444), 0, span.length(), 0);
			iPS.setSpannedSummary(span);
			iPS.setSelectable(false);
		}

		String kids_lock_background_user_file = mPrefs.getString("kids_lock_background_user_file", "");
		// An empty stored name means no image has been saved yet, so no preview icon is loaded.
		if(!kids_lock_background_user_file.equals("")){
			InputStream istr = null;
	        try {
	    		istr = activityContext.openFileInput(kids_lock_background_user_file);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            istr=null;
	        }
	        if (istr != null) {
	        	try {
	                BitmapFactory.Options options=new BitmapFactory.Options();
	                // The image is decoded at 1/8 of each dimension for a small icon, so a
	                // 1080x1920 image becomes 135x240.
	                options.inSampleSize = 8;
	                Bitmap bmp = BitmapFactory.decodeStream(istr,null,options);
	                BitmapDrawable bd = new BitmapDrawable(bmp);
	                bd.setAntiAlias(true);
	                bd.setFilterBitmap(true);

	                // Dims the preview to alpha 30 out of 255 when the image background is not the
	                // active choice.
	                if(useColorIndex != 2){
	                	bd.setAlpha(30);
	                }
	                iPS.setIconDrawable(bd);
	                istr.close();
	        	}catch(IOException e){
	        		e.printStackTrace();
	        	}
	        }
		}



		//背景色
		ColorPickerPreference cpp = (ColorPickerPreference)findPreference("kids_lock_background_color");
		span = new SpannableString(cpp.getSummary());
		if(useColorIndex == 1){
			span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
			cpp.setSummary(span);
			cpp.setSelectable(true);
		}else{
			span.setSpan(new ForegroundColorSpan(0x48444444), 0, span.length(), 0);
			cpp.setSummary(span);
			cpp.setSelectable(false);
		}

		//透過度
		SeekBarPreference seekPref = null;
		seekPref = (SeekBarPreference)findPreference("kids_lock_background_transparency");
		// Defaults to 100 when the value has never been set, so the summary reads "100%".
		int transparency = mPrefs.getInt("kids_lock_background_transparency",100);
		seekPref.setDefaultValue(transparency);
		seekPref.setSummary(String.valueOf(transparency)+"%");

		//チェック間隔
		seekPref = (SeekBarPreference)findPreference("kids_lock_check_interval");
		int checkInterval = mPrefs.getInt("kids_lock_check_interval",900);
		seekPref.setDefaultValue(checkInterval);
		// The summary shows the stored value plus 100. A stored 900 displays as "1000ms", the same
		// offset that onSharedPreferenceChanged passes to MainService.
		seekPref.setSummary(String.valueOf(checkInterval + 100)+"ms");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onContentChanged() {
		  super.onContentChanged();

	}

	@Override
	protected void onDestroy() {
		  super.onDestroy();

	}


	@Override
	protected void onPause() {
		 super.onPause();

		 // Dismissing here keeps a dialog from outliving the activity's window.
		 if(progressDialog!=null){
			 progressDialog.dismiss();
			 progressDialog=null;
		 }

		 // Pairs with the registration in onResume, so edits made while the activity is paused do
		 // not call this listener.
		 getPreferenceScreen().getSharedPreferences()
         .unregisterOnSharedPreferenceChangeListener(this);
	 }


	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences mPrefs = AppConfig.getPrefs(getApplicationContext());

		//Preference変更時に、changeイベントをフックするため。
		getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);

		boolean remove_ad = mPrefs.getBoolean("remove_ad", false);

		// The ad interval check runs only when ads have not been removed. Its return value is not
		// used here.
		if(!remove_ad){
			AdIntervalChecker.isAdIntervalPassed(getApplicationContext());
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	    // Request 210 is the result of the picker launched from showImageSourceDialog.
	    if (requestCode == 210 && resultCode == Activity.RESULT_OK) {
	    	Uri selectedImage = null;
	    	try{
	    		// The call is wrapped because data can be null. The exception then shows a toast
	    		// and returns before cropping starts.
	    		selectedImage = data.getData();
	    	}catch(Exception e){
	    		Toast.makeText(this,"Failed to get the image",Toast.LENGTH_SHORT).show();
	    		//Go away.
	    		return;
	    	}
	    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    	Display disp = wm.getDefaultDisplay();
		    // The display size in pixels is used as both the output size and the aspect ratio, so
		    // the crop matches the screen; for example, 1080x1920 gives a 9:16 frame.
		    int w = disp.getWidth();
		    int h = disp.getHeight();

		    final Intent intentCrop = new Intent();
	        intentCrop.setClass(activityContext.getApplicationContext(),com.lansator.unitylock.settings.CropImageActivity.class);
	        intentCrop.setData(selectedImage);
	        intentCrop.putExtra("outputX", w);
	        intentCrop.putExtra("outputY", h);
	        intentCrop.putExtra("aspectX", w);
	        intentCrop.putExtra("aspectY", h);
	        intentCrop.putExtra("scale", true);
	        // With return-data false, the cropped result is expected as a Uri in the returned
	        // Intent, not as an inline bitmap.
	        intentCrop.putExtra("return-data", false);
	        intentCrop.putExtra("setWallpaper", false);
		    intentCrop.putExtra("noFaceDetection", false);

		    intentCrop.putExtra("output", "");
		    intentCrop.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

	        if(requestCode==210){
		        // The returnedFromChild flag is set before each child activity launch in this
		        // file.
		        SettingsTabControllerActivity.returnedFromChild = true;
		        startActivityForResult(intentCrop, 211);
	        }
	    }else if (requestCode == 211 && resultCode == Activity.RESULT_OK) {
	    	try{
		    	Uri selectedImage = data.getData();
		    	if(selectedImage == null){
		    		String str = data.getAction();
		    		if(str != null && str.indexOf("content://")>-1){
		    			selectedImage = Uri.parse(str);
		    		}
		    	}if(selectedImage != null){
		    		// Only the DATA column is queried, to get a file path that can be opened
		    		// directly with FileInputStream.
		    		Cursor c = getContentResolver().query(selectedImage,
                            new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
            		if ( c!= null && c.moveToFirst()){
            			String temporaryPath = c.getString(0);
    	                File tempFile = new File(temporaryPath);
    	                String to_path = this.getFileStreamPath("kids_lock_screen_image.png").getPath();
    	                File to_file = new File(to_path);
    	                FileChannel inChannel = new FileInputStream(tempFile).getChannel();
    	                FileChannel outChannel = new FileOutputStream(to_file).getChannel();
    	                // Copies every byte from the cropped file into the app's private file,
    	                // then deletes the content entry that held the crop.
    	                inChannel.transferTo(0, inChannel.size(), outChannel);
            	        inChannel.close();
            	        outChannel.close();
    	                getContentResolver().delete(selectedImage, null, null);
            		}
            	}
	    	}catch(Exception e){
	    		// Errors from the query or copy are caught here, and execution goes on to the
	    		// preference write and the success toast below.
	    		Toast.makeText(this,"Error",Toast.LENGTH_SHORT).show();
	    		e.printStackTrace();
	    	}

	    	SharedPreferences pref = AppConfig.getPrefs(activityContext.getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("kids_lock_background_user_file","kids_lock_screen_image.png");
			// commit writes synchronously, so the next onCreate reads the new file name.
			editor.commit();

	    	Toast.makeText(
					 this.getApplicationContext(),
					 getString(R.string.lock_settings_bg_image_new_bg_done),
					 Toast.LENGTH_LONG).show();

	    	InputStream istr = null;
	        try {
	    		istr = activityContext.openFileInput("kids_lock_screen_image.png");
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            istr=null;
	        }
	        if (istr != null) {
	        	try {
	        		// Refreshes the preview at full alpha, because an image was just chosen, using
	        		// the same 1/8 sampling as onCreate.
	        		IconPreferenceScreen iPS = (IconPreferenceScreen)findPreference("kids_lock_background_user_image");
	                BitmapFactory.Options options=new BitmapFactory.Options();
	                options.inSampleSize = 8;
	                Bitmap bmp = BitmapFactory.decodeStream(istr,null,options);
	                BitmapDrawable bd = new BitmapDrawable(bmp);
	                bd.setAntiAlias(true);
	                bd.setFilterBitmap(true);

	                iPS.setIconDrawable(bd);
	                istr.close();
	        	}catch(IOException e){
	        		e.printStackTrace();
	        	}
	        }

	        SettingsTabControllerActivity.returnedFromChild = true;
	    }else if (resultCode == Activity.RESULT_CANCELED) {
	    	Toast.makeText(
					 	this.getApplicationContext(),
					 	getString(R.string.lock_settings_bg_image_cropping_not_selected),
					 	Toast.LENGTH_SHORT).show();
        }

	}

	/**
	 * Offers one option, the built-in picker, which starts CropImagePickerActivity with the given
	 * request code. In this file that code is always 210. Cancelling the dialog launches nothing.
	 */
	private void showImageSourceDialog(final int requestCode){
		AlertDialog.Builder builder2  = new AlertDialog.Builder(activity);
	    builder2.setTitle(getString(R.string.lock_settings_bg_image_cropping_select_image));
	    builder2.setMessage(getString(R.string.lock_settings_bg_image_cropping_select_image_message));
	    builder2.setNegativeButton(
	            getString(R.string.lock_settings_bg_image_cropping_internal_picker),
	            new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						final Intent intentGallery = new Intent();
	                    intentGallery.setClass(activityContext, com.lansator.unitylock.settings.CropImagePickerActivity.class);
	                    SettingsTabControllerActivity.returnedFromChild = true;
	                    startActivityForResult(intentGallery, requestCode);
					}
	            });

	    builder2.setCancelable(true);
	    builder2.create().show();
	}

	/**
	 * Opening the image source dialog with 210 sends its result into the crop step of
	 * onActivityResult.
	 */
	private class BackgroundImageClickListener implements Preference.OnPreferenceClickListener{
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			showImageSourceDialog(210);
			return true;
		}
	}

	/**
	 * Starts the kids-lock list screen without expecting a result.
	 */
	private class RegistrationClickListener implements Preference.OnPreferenceClickListener{
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			//「子供用ロックリスト」画面に遷移
			final Intent intentList = new Intent();
			intentList.setClass(activityContext, com.lansator.unitylock.settings.KidsLockListRegistrationActivity.class);
			intentList.setAction(Intent.ACTION_MAIN);
			SettingsTabControllerActivity.returnedFromChild = true;
			startActivity(intentList);

			return true;
		}
	}

	/**
	 * Each key refreshes only its own summary, reading the value with the same defaults that
	 * onCreate uses.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String new_setting;
		String[] entries;
		String[] entryvalues;
		String new_summary;
		ListPreference LP;
		int percent;

		Preference cpp;
		Drawable dr;

		if (key.equals("kids_lock_orientation")) {
			new_setting = prefs.getString("kids_lock_orientation", "0");
			entries = getResources().getStringArray(R.array.entries_list_orientation);
			entryvalues = getResources().getStringArray(R.array.entryvalues_list_orientation);
			new_summary = "";
			for(int i=0;i<entries.length;i++) {
				if(new_setting.equals(entryvalues[i])){
					new_summary = entries[i];
				}
			}

			LP = (ListPreference)findPreference("kids_lock_orientation");
			LP.setSummary(new_summary);
		} else if (key.equals("kids_lock_background")) {
			new_setting = prefs.getString("kids_lock_background", "1");
			entries = getResources().getStringArray(R.array.entries_list_kids_background);
			entryvalues = getResources().getStringArray(R.array.entryvalues_list_kids_background);
			new_summary = "";
			for(int i=0;i<entries.length;i++) {
				if(new_setting.equals(entryvalues[i])){
					new_summary = entries[i];
				}
			}

			//背景イメージ
			IconPreferenceScreen iPS = (IconPreferenceScreen)findPreference("kids_lock_background_user_image");

			SpannableString span = new SpannableString(iPS.getSummary());
			span.setSpan(new ForegroundColorSpan(0x48444444), 0, span.length(), 0);
			iPS.setSpannedSummary(span);
			iPS.setSelectable(false);
			// The drawable stored in the preference is changed in place and then set back.
			dr = iPS.getIconDrawable();
			if(dr != null){
				dr.setAlpha(30);
				iPS.setIconDrawable(dr);
			}
			// A value of "2" selects the user image: the entry turns red, becomes selectable, its
			// icon returns to alpha 255, and a toast prompts the next step.
			if(new_setting.equals("2")){
				span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
				iPS.setSpannedSummary(span);
				iPS.setSelectable(true);

				dr = iPS.getIconDrawable();
				if(dr != null){
					dr.setAlpha(255);
					iPS.setIconDrawable(dr);
				}

				Toast toast = Toast.makeText(this.getApplicationContext(), getString(R.string.lock_background_settings_choose_next),Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			cpp = (ColorPickerPreference)findPreference("kids_lock_background_color");
			span = new SpannableString(cpp.getSummary());
			span.setSpan(new ForegroundColorSpan(0x48444444), 0, span.length(), 0);
			cpp.setSummary(span);
			cpp.setSelectable(false);

			// A value of "1" selects a plain colour: the colour picker turns red, becomes
			// selectable, and a toast prompts for a colour.
			if(new_setting.equals("1")){
				span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
				cpp.setSummary(span);
				cpp.setSelectable(true);

				Toast toast = Toast.makeText(this.getApplicationContext(), getString(R.string.kids_lock_background_settings_choose_color),Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			LP = (ListPreference)findPreference("kids_lock_background");
			LP.setSummary(new_summary);

		} else if (key.equals("kids_lock_background_transparency")) {
			percent =  prefs.getInt("kids_lock_background_transparency",100);
			SeekBarPreference sbp = (SeekBarPreference)findPreference("kids_lock_background_transparency");
			sbp.setSummary(String.valueOf(percent)+"%");
		} else if (key.equals("kids_lock_check_interval")) {
			percent =  prefs.getInt("kids_lock_check_interval",900);
			SeekBarPreference sbp = (SeekBarPreference)findPreference("kids_lock_check_interval");
			// The stored slider value plus 100 is both displayed and written into the static
			// MainService.kidsLockCheckInterval; for example, a slider value of 400 gives 500ms.
			sbp.setSummary(String.valueOf((percent+100))+"ms");
			MainService.kidsLockCheckInterval = percent+100;
		}
	}

}
