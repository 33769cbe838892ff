/*
 * Locks the screen at once through the device policy service, first asking the user to grant
 * device-admin rights when the admin component is not yet active. onCreate gets the service and
 * builds the admin component. onResume then either shows dialog 0 or locks and finishes. The
 * dialog's OK button opens the system add-admin screen with request code 1, and onActivityResult
 * locks on RESULT_OK or just finishes otherwise. Cancelling the dialog ends the activity without
 * locking.
 */
package com.lansator.unitylock.locknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.LockLogger;

public class LockNowActivity extends Activity {
	/**
	 * Set in onCreate; every use checks it for null, and if it is null the activity finishes
	 * without locking.
	 */
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Names MyDeviceReceiver as the admin; the same component goes to isAdminActive and to the
		// add-admin intent, so the check and the grant refer to one receiver.
		adminComponent = new ComponentName(this, MyDeviceReceiver.class);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ask for device admin permission first if it is not active yet
		if(devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent) ){
			// Dialog id 0 is built by onCreateDialog; its OK button leads on to onActivityResult
			// with request code 1.
			showDialog(0);
		}
		else{
			if(devicePolicyManager != null){
				devicePolicyManager.lockNow();
			}
			try {
				// Pauses 500 ms on the calling thread between lockNow and finish.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Code 1 matches the startActivityForResult call in the dialog's OK listener.
		case 1:
			if(resultCode == Activity.RESULT_OK) {
				LockLogger.logWithCaller(Log.ERROR, "LockNowActivity Administration enabled!");
				//after create Device Admin, it can execute lockNow.
				if(devicePolicyManager != null){
					devicePolicyManager.lockNow();
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
			else
			{
				LockLogger.logWithCaller(Log.ERROR, "LockNowActivity Administration enable FAILED!");
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch(id){
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.device_admin_notice_title));
			builder.setMessage(getString(R.string.device_admin_notice_message));
			AlertDialog dialog = builder.create();
			// Back or an outside touch cancels the dialog; it then closes and the activity ends
			// without locking.
			OnCancelListener cancelListener = new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
			};
			dialog.setOnCancelListener(cancelListener);
			
			DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
			        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							"This administrator permission is needed for screen off button.");
					startActivityForResult(intent, 1);
				}
			};
			dialog.setButton(getString(R.string.ok), acceptListener);
			// For any id other than 0, ret stays null.
			ret = dialog;
		}		
		return ret;
	}
}
