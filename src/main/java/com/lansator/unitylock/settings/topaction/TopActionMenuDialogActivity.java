/*
 * Shows a dialog that picks the lock screen's top action, and finishes as soon as it leaves the
 * foreground. Each resume calls showDialog(1), which builds an AlertDialog list backed by
 * ActionAdapter. Building that adapter fills the shared items list. A tap maps the row position to
 * an actionType. Type 0 clears the stored action in preferences. Types 3 and 4 open pickers for
 * applications or shortcuts. Because onPause calls finish(), opening either picker also ends this
 * activity.
 */
package com.lansator.unitylock.settings.topaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.SettingsTabControllerActivity;

import java.util.ArrayList;
import java.util.Locale;

public class TopActionMenuDialogActivity extends Activity {
    /**
     * Assigned in onCreate and used later for preferences and toasts.
     */
    private Context context;
    /**
     * The click listener looks up the tapped row by its position in this list, so the list order
     * must match the adapter's rows.
     */
    private final ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
	private ActionAdapter adapter;

	/**
	 * dismissDialog throws if dialog 1 was never shown, so any exception here is ignored.
	 */
	private void dismissDialogSafely(){
		try{
			dismissDialog(1);
		}catch(Exception e){
		}
	}
	
    /**
     * Back or a touch outside the dialog closes both the dialog and the activity without changing
     * preferences.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
    	@Override
    	public void onCancel(DialogInterface di){
	        dismissDialogSafely();
	        finish();
    	}
    };
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener(){
    	@Override
    	public void onDismiss(DialogInterface di){
    	}
    };
    
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
    	@Override
    	public void onClick(DialogInterface di, int which){
    		
    		// This static flag is set on every tap, before the chosen item is checked.
    		SettingsTabControllerActivity.returnedFromChild = true;
    		
        	MenuItem2 item2 = null;
        	Resources r = getResources();
            // If the position is past the end of the list, item2 stays null and the type stays -1.
            // No case matches, so the tap only dismisses the dialog.
            if(items != null && which < items.size()){
            	item2 = items.get(which);
            }
        	
            dismissDialogSafely();

            int type = -1;
            if(item2 != null){
            	type = item2.actionType;
            }
            
            // For example, tapping the second row (which = 1) reads actionType 3 and opens
            // ApplicationDialogActivity.
            switch(type){
            	case 0:
		    		// Case 0 writes the localized "no action" label as the name and an empty
		    		// intent string. commit() writes synchronously before finish().
		    		SharedPreferences prefs = AppConfig.getPrefs(context);
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putString("lock_top_action_standing_by_name", getString(R.string.no_action));
		    		editor.putString("lock_top_action_standing_by_intent", "");
		    		editor.commit();
		    		
		    		setResult(RESULT_OK, null);
		    		
		    		Toast.makeText(context, context.getString(R.string.no_action), Toast.LENGTH_SHORT).show();
                	finish();
            		break;
            	case 3:
            		Intent intent = new Intent(Intent.ACTION_MAIN);
				    intent.setClass(getApplicationContext(), ApplicationDialogActivity.class);
				    // When the picker starts, onPause runs here, so this activity finishes behind
				    // the picker.
				    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    try{
						startActivity(intent);
					}catch(ActivityNotFoundException e){
					    Toast.makeText(context.getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
					}catch(SecurityException e){
					    Toast.makeText(context.getApplicationContext(), "SecurityException", Toast.LENGTH_SHORT).show();
					}
					break;
            	case 4:
            		intent = new Intent(Intent.ACTION_MAIN);
				    intent.setClass(getApplicationContext(), ShortCutDialogActivity.class);
				    // Unlike case 3, this startActivity call has no catch, so a failed launch
				    // throws out of the listener.
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
             		break;
            }
    	}
    };
    
    /**
     * Creating the ActionAdapter appends three rows to items. The click handler later indexes into
     * those rows.
     */
    Dialog createMenuDialog(){
        adapter = new ActionAdapter(getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_item));
        builder.setAdapter(adapter, clickListener);
        builder.setInverseBackgroundForced(true);
        final AlertDialog dialog = builder.create();
        
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        // Cancel closes the dialog and the activity and leaves the stored preferences unchanged.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
        				getString(R.string.cancel), 
        				new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int whichButton) {
			        			dialog.dismiss();
			        			finish();
			        		}
			        	});
        
        return dialog;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        context = this;
	}

	/**
	 * Only id 1 is handled. Managed dialogs are cached, so createMenuDialog normally runs once per
	 * activity instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
	        case 1:
	        	return createMenuDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
        // Leaving the foreground for any reason ends the activity, so the next launch builds it
        // fresh.
        finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean change_to_english = pref.getBoolean("change_to_english", false);
        // This forces English resources before the dialog is built, so the title, rows and toasts
        // appear in English.
        if(change_to_english){
			java.util.Locale.setDefault(java.util.Locale.ENGLISH);
			Configuration config = new Configuration();
			config.locale = java.util.Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration
				(config, getBaseContext().getResources().getDisplayMetrics());
		}
        
        showDialog(1);
	}
	
    /**
     * The title and icon are resolved once, when the item is created. An icon id of -1 gives no
     * drawable.
     */
    public class MenuItem2{
    	public final CharSequence title;
    	public final Drawable icon;
    	public final int actionType;

		public MenuItem2(Resources r, int text, int icon, int actionType){
			this.title = r.getString(text);
			this.icon = icon != -1 ? r.getDrawable(icon) : null;
			this.actionType = actionType;
		}
    }
	
    /**
     * Building an adapter appends to the activity's items list instead of a list of its own. The
     * list holds three entries for each adapter built.
     */
    public class ActionAdapter extends BaseAdapter{
        private final LayoutInflater inflater;
        
        public ActionAdapter(Context context){
            inflater = (LayoutInflater)context.getSystemService
            							(Context.LAYOUT_INFLATER_SERVICE);
            Resources r = context.getResources();

            // Rows 0, 1 and 2 map to action types 0, 3 and 4. The switch in clickListener relies
            // on these type values.
            items.add(new MenuItem2(r, R.string.no_action, R.drawable.btn_code_lock_touched, 0));
            items.add(new MenuItem2(r, R.string.group_applications, R.drawable.ic_launcher_application, 3));
            items.add(new MenuItem2(r, R.string.group_shortcuts, R.drawable.ic_launcher_shortcut, 4));
        }
        
        @Override
        public int getCount(){
            return items.size();
        }
        
        @Override
        public Object getItem(int position){
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	MenuItem2 item = (MenuItem2)getItem(position);
            View v = convertView;
            if(v == null){
                // The root of the inflated layout must be a TextView, because it is cast to one
                // below.
                v = inflater.inflate(R.layout.add_list_item, parent, false);
            }
            TextView text = (TextView)v;
            text.setTag(item);
            text.setText(item.title);
            text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            return v;
        }
    }
}
