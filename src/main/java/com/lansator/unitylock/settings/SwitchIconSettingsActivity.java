/*
 * Lets the user replace the three ringer switch icons (sound on, vibrate, silent) with custom
 * images, or reset them to the defaults. A tap on one of the icon views records which one in
 * selectedIndex and opens an action dialog. Choosing to change the image opens managed dialog 0, a
 * picker whose results return through onActivityResult. Request 210 sends the chosen image to
 * CropImageActivity for a 128 by 128 crop, and request 211 copies the finished image into private
 * storage under that icon's key and sets a boolean preference of the same name. onResume reads
 * those flags to show either the saved file or the built-in drawable, and pickingImage stops
 * onPause from closing the screen while a picker is in front.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lansator.unitylock.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class SwitchIconSettingsActivity extends Activity implements View.OnClickListener {
	private Activity activity;
    private ImageView closeButton;
    private ImageView soundOnView;
    private ImageView vibrateOnView;
    private ImageView soundOffView;
    /**
     * Maps 0, 1 and 2 to the sound-on, vibrate and silent keys used by onActivityResult and the
     * reset handler; stays -1 until an icon is tapped.
     */
    private int selectedIndex = -1;
    /**
     * Set when the picker dialog opens and cleared when it is dismissed or a 211 result is
     * handled; onPause finishes the activity only while it is false.
     */
    private boolean pickingImage = false;
    
	/**
	 * Reads the file named by iconKey from the app's private files directory, the same path
	 * onActivityResult writes. It returns null for an empty key, a missing or unreadable file, or
	 * a decode that fails or runs out of memory.
	 */
	private BitmapDrawable loadIconDrawable(Context c, String iconKey) {
		BitmapDrawable icon = null;
		if(!iconKey.isEmpty()) {
			try {
				FileInputStream fis = new FileInputStream(c.getFileStreamPath(iconKey).getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bmp = null;
				try{
					bmp = BitmapFactory.decodeStream(fis, null, options);
				} catch (OutOfMemoryError oomerr) {
					bmp = null;
				}
				if (bmp != null) {
					icon = new BitmapDrawable(bmp);
					icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap()
							.getHeight());
				}
				fis.close();
			} catch (Exception e) {
			}
		}
		return icon;
	}

	/*
	 * Build the image source picker dialog
	 */
	private Dialog createPickerDialog(final int requestCode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.lock_settings_bg_image_cropping_select_image_message));
		final ArrayAdapter<String> items = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		items.add(getString(R.string.lock_settings_bg_image_cropping_external_picker));
		items.add(getString(R.string.lock_settings_bg_image_cropping_internal_picker));
		items.add(getString(R.string.image_cropping_appicon_picker));
		items.add(getString(R.string.image_cropping_extract_appimage_picker));

		final ListView view = new ListView(getApplicationContext());
		view.setAdapter(items);

		if (Build.VERSION.SDK_INT < 11) {
			// Android 3.0未満
			view.setBackgroundColor(0xffffffff);
			view.setCacheColorHint(0);
		}

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
              Intent intent;
				switch (position) {
				case 0:
					intent =  new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);            					
					startActivityForResult(intent, requestCode);
					break;
				case 1:
					intent =  new Intent();
					intent.setClass(getApplicationContext(), 
							CropImagePickerActivity.class);
					startActivityForResult(intent, requestCode);
					break;
				case 2:
					intent =  new Intent();
					intent.setClass(getApplicationContext(), 
							ApplicationIconPickerActivity.class);
					startActivityForResult(intent, 211);
					break;
				case 3:
					intent =  new Intent();
					intent.setClass(getApplicationContext(), 
							ApplicationExtractImagePickerActivity.class);
					startActivityForResult(intent, 211);
					break;
				default:
					return;
				}
			}
		});
		builder.setPositiveButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		// The list is attached after create() so it becomes the body below the title.
		dialog.setView(view);
		return dialog;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    	String fileName = "";
        // Request 210 passes the picked URI to CropImageActivity with a 128 by 128 output and a
        // 1:1 aspect in PNG, without returning the bitmap; the cropped result comes back as
        // request 211.
        if (requestCode == 210 && resultCode == RESULT_OK) {
        	Uri selectedImage = null;
        	try{
        		// A null result intent throws here and is reported as a failed pick.
        		selectedImage = imageReturnedIntent.getData();
        	} catch (Exception e) {
        		Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
        		return;
        	}
			Intent intent =  new Intent();
			intent.setClass(getApplicationContext(), 
					CropImageActivity.class);
			
			intent.setData(selectedImage);
			int tileWidth  = 128;
			int tileHeight = 128;
			intent.putExtra("outputX", tileWidth);
			intent.putExtra("outputY", tileHeight);
			intent.putExtra("aspectX", tileWidth);
	        intent.putExtra("aspectY", tileHeight);
	        intent.putExtra("scale", true);
	        intent.putExtra("return-data", false);
	        intent.putExtra("setWallpaper", false);
	        intent.putExtra("noFaceDetection", false);
            intent.putExtra("output", "");
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
                			
			startActivityForResult(intent, 211);
        } else if (requestCode == 211 && resultCode == RESULT_OK) {
        	try{
        		Uri selectedImage = imageReturnedIntent.getData();
        		// Falls back to a content URI carried in the action string when the result intent
        		// has no data.
        		if(selectedImage==null) {
        			String action = imageReturnedIntent.getAction();

    	       		if(action != null && action.indexOf("content://") > -1) {
        				selectedImage = Uri.parse(action);
        			}
        		}

        		// Any selectedIndex outside 0 to 2 leaves fileName empty, so nothing is copied,
        		// but the picker is still closed.
        		switch(selectedIndex) {
        		case 0:
        			fileName = "switch_icon_ringer_sound_on";
        			break;
        		case 1:
        			fileName = "switch_icon_ringer_sound_vibrate";
        			break;
        		case 2:
        			fileName = "switch_icon_ringer_sound_off";
        			break;
        		}
            	if(selectedImage != null && !fileName.isEmpty()) {
            		// Looks up the filesystem path of the image in the DATA column, then copies
            		// the whole file with one FileChannel transfer.
            		String[] filePathColumn = { MediaStore.Images.Media.DATA };

            		Cursor cursor = getContentResolver().query(selectedImage,
            				filePathColumn, null, null, null);
            		
            		if(cursor != null && cursor.moveToFirst()) {
            			String imagePath = cursor.getString(0);
            			File inFile = new File(imagePath);
            			// The destination is the private file that loadIconDrawable later reads
            			// under the same key.
            			File outFile = new File(getFileStreamPath(fileName).getPath());
            			FileChannel inChannel;
            			FileChannel outChannel;
            			inChannel = new FileInputStream(inFile).getChannel();
						outChannel = new FileOutputStream(outFile).getChannel();
						inChannel.transferTo(0, inChannel.size(), outChannel);
						inChannel.close();
						outChannel.close();
        				
            			// After copying, the content entry that was picked is deleted.
            			getContentResolver().delete(selectedImage, null,null);
        				final SharedPreferences prefs = PreferenceManager
        						.getDefaultSharedPreferences(getApplicationContext());
        				final SharedPreferences.Editor editor;
        				editor = prefs.edit();
        				// A true flag under the icon's key makes onResume load the custom file
        				// instead of the default drawable.
        				editor.putBoolean(fileName, true);
        				editor.commit();

						Toast.makeText(activity, 
								getString(R.string.sidelauncher_icon_change_done), Toast.LENGTH_LONG).show();
            		}
            	}
            	pickingImage = false;
        		// Closes managed dialog 0, and its dismiss listener clears pickingImage; onResume
        		// is then called directly to redraw the icons.
        		dismissDialog(0);
            	onResume();      		

        	} catch(Exception e) {
        		Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        		dismissDialog(0);
        		e.printStackTrace();
        	}	
        } else if(resultCode == RESULT_CANCELED){
			
			// Any cancelled result, whatever its request code, shows the failure message; other
			// unhandled results pass silently.
			Toast.makeText(activity, 
					getString(R.string.sidelauncher_icon_change_failed), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onClick(View view) {
		// Only selectedIndex depends on which view was tapped; the dialog below is built for every
		// click, and a view that matches none keeps the previous index.
		if(view.equals(soundOnView))
			selectedIndex = 0;
		else if(view.equals(vibrateOnView))
			selectedIndex = 1;
		else if(view.equals(soundOffView))
			selectedIndex = 2;
			final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.switch_icon_settings_title)
			.setPositiveButton(
					R.string.lock_settings_bg_image_change,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
			            	dialog.dismiss();
			            	// Opens the picker through onCreateDialog with request 210;
			            	// pickingImage keeps onPause from finishing while an external picker
			            	// is in front.
			            	showDialog(0);
			    			pickingImage = true;
						}
					})
			.setNeutralButton(R.string.color_picker_set_defalut,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							final AlertDialog dialog2 = new AlertDialog.Builder(
									activity)
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
			    							String fileName = "";
											switch(selectedIndex) {
					    					case 0:
					    						fileName = "switch_icon_ringer_sound_on";
					    						break;
					    					case 1:
					    						fileName = "switch_icon_ringer_sound_vibrate";
					    						break;
					    					case 2:
					    						fileName = "switch_icon_ringer_sound_off";
					    						break;
					    					}
											final SharedPreferences prefs = PreferenceManager
													.getDefaultSharedPreferences(getApplicationContext());
											final SharedPreferences.Editor editor;
											editor = prefs.edit();
											// Reset only writes false to the flag and leaves the
											// saved file in place; onResume then shows the
											// built-in drawable.
											editor.putBoolean(fileName, false);
											editor.commit();

											Toast.makeText(activity, 
													getString(R.string.image_cropping_image_settings_done), Toast.LENGTH_LONG).show();
										       
											dialog.dismiss();
							            	onResume();
										}
									}).create();
							dialog2.setMessage(getString(R.string.color_picker_set_defalut) + "?");
							dialog2.show();
						}
			})			
			.setNegativeButton(R.string.lock_top_action_app_current_tasks_close, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
			}).create();
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.show();
    }
	
    /**
     * Called when Configuration is changed.
     */    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.switch_icon_settings);

		closeButton = (ImageView) findViewById(R.id.imageViewClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		soundOnView = (ImageView) findViewById(R.id.imageView_sound_on);
		vibrateOnView = (ImageView) findViewById(R.id.imageView_vibrate_on);
		soundOffView = (ImageView) findViewById(R.id.imageView_sound_off);
		
		soundOnView.setOnClickListener(this);
		vibrateOnView.setOnClickListener(this);
		soundOffView.setOnClickListener(this);
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// Mode "1" hides the silent row and "2" hides the vibrate row, while any other value keeps
		// all three; onResume refreshes only the visible views.
		String curValue = prefs.getString("lock_ringer_mode", "1");
		if(curValue.equals("1")){
			LinearLayout layout_ringer_silent = (LinearLayout)findViewById(R.id.layout_ringer_silent);
			layout_ringer_silent.setVisibility(View.GONE);
			soundOffView.setVisibility(View.GONE);
			return;
		}else if(curValue.equals("2")){
			LinearLayout layout_ringer_vibration = (LinearLayout)findViewById(R.id.layout_ringer_vibration);
			layout_ringer_vibration.setVisibility(View.GONE);
			vibrateOnView.setVisibility(View.GONE);
			return;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 builds the picker with request 210; the dismiss listener clears pickingImage
		// whenever that dialog closes.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case 0:
			dialog = createPickerDialog(210);
			break;
		default:
			break;
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				pickingImage = false;
			}
		});
		return dialog;
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Leaving the screen closes it unless an image pick is in progress.
		if(!pickingImage) 
			finish();
	}
	
	
   @Override
	protected void onResume(){
        super.onResume();
        
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// Reapplies English on every resume when the preference is set, before any icons are
		// loaded.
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

		
 		// For each visible view, a true flag loads the saved file and a false flag restores the
 		// default resource. The image is cleared first, and any exception leaves the views as they
 		// were.
 		try{
 			if(soundOnView.getVisibility()==View.VISIBLE){
				if(prefs.getBoolean("switch_icon_ringer_sound_on", false)) {
	 				this.soundOnView.setImageDrawable(null);
					this.soundOnView.setImageDrawable(
							loadIconDrawable(getApplicationContext(), "switch_icon_ringer_sound_on"));
				} else {
	 				this.soundOnView.setImageDrawable(null);
					this.soundOnView.setImageResource(R.drawable.ic_jog_dial_sound_on);   
				}
			}
 			
 			if(vibrateOnView.getVisibility()==View.VISIBLE){
				if(prefs.getBoolean("switch_icon_ringer_sound_vibrate", false)) {
					this.vibrateOnView.setImageDrawable(null);
					this.vibrateOnView.setImageDrawable(
							loadIconDrawable(getApplicationContext(), "switch_icon_ringer_sound_vibrate"));
				} else {
					this.vibrateOnView.setImageDrawable(null);
					this.vibrateOnView.setImageResource(R.drawable.ic_jog_dial_vibrate_on);   
				}
			}

 			if(soundOffView.getVisibility()==View.VISIBLE){
				if(prefs.getBoolean("switch_icon_ringer_sound_off", false)) {
					this.soundOffView.setImageDrawable(null);
					this.soundOffView.setImageDrawable(
							loadIconDrawable(getApplicationContext(), "switch_icon_ringer_sound_off"));
				} else {
					this.soundOffView.setImageDrawable(null);
					this.soundOffView.setImageResource(R.drawable.ic_jog_dial_sound_off);   
				}
			}
		} catch (Exception e) {
		}
    }
}
