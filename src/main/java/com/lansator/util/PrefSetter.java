/*
 * Checks whether the installed package's signing certificate matches a signature stored encrypted
 * in the default shared preferences, and sets the service-start flags to match. Both public
 * methods follow the same path: decrypt the stored value with decrypt, compare it with the first
 * signature's character string, and on a match clear the recorded first-mismatch day. On a
 * mismatch the first day is recorded as a grace day; a later run on a different day turns the
 * start flags off and broadcasts a stop action, adding a dialog when called from an Activity. Each
 * run ends by copying service_start_pre into service_start.
 */
package com.lansator.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PrefSetter {
	/**
	 * UIスレッドから使う場合(呼び出し元がActivity)
	 */
	public boolean setServicePrefFromActivity(final WeakReference<Activity> parent) throws Throwable {
		boolean result = false;
		if (parent != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.get().getApplicationContext());

			// アプリの署名の確認
			String sig_enc = prefs.getString("app_sign_enc", "");
			// Stays empty if decryption throws, so a failed decrypt falls through to the mismatch
			// branch.
			String sig = "";
			try {
				sig = decrypt(parent.get().getPackageName(), sig_enc);
			} catch(Exception e) {
				Log.e("inside setServicePrefFromActivity", "Failed decrypt: ");
			}
			SharedPreferences.Editor att = prefs.edit();
			PackageManager pkgMan = parent.get().getPackageManager();
			// GET_SIGNATURES fills pkgInfo.signatures, and only the first entry is compared.
			PackageInfo pkgInfo = pkgMan.getPackageInfo(parent.get().getPackageName(), PackageManager.GET_SIGNATURES);
			String dvSignature = pkgInfo.signatures[0].toCharsString();
			if(!dvSignature.equals(sig)){
				//毎回ここに来ないようにこの日が初回かどうかをpreferenceに保存
				int firstdate = prefs.getInt("the_first_day", 0);
				Date now = new Date();
				// Day number computed at GMT offset 0, so the day changes at UTC midnight rather
				// than local midnight.
				int mday = Time.getJulianDay(now.getTime(), 0);

				Log.e("DATE", "Current="+mday+"  Last:"+firstdate);

				// Zero is the default when no mismatch day is recorded, so the first mismatching
				// run only saves today's day number.
				if(firstdate == 0){
					//一回目は猶予期間とする
					att.putInt("the_first_day", mday);
					att.commit();
				}else{
					// Example: the first mismatch saved day N; a run on day N+1 turns the flags
					// off, while another run on day N only shows the warning dialog.
					if(mday != firstdate) {

						//2回目以降はサービス起動時にkillしたりダイアログを出す
						att.putBoolean("service_start_pre", false);
						// service_start_pre is cleared here so that the copy at the end of the
						// method also leaves service_start false.
						att.putBoolean("service_start", false);
						att.putBoolean("lock_start", false);
						att.putBoolean("sidelauncher_menu_start", false);
						att.commit();

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent.get());
						// アラートダイアログのタイトルを設定します
						alertDialogBuilder.setTitle("Illegal modification is detected...");
						// アラートダイアログのメッセージを設定します
						alertDialogBuilder.setMessage("Please download the official version instead.");
						//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
						alertDialogBuilder.setPositiveButton("Yes.", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//サービスをoff
								Toast.makeText(parent.get().getApplicationContext(),"Service will be stopped!",Toast.LENGTH_LONG).show();
								Intent localIntent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
								parent.get().sendBroadcast(localIntent);
							}
						});
						// Not cancelable, so the user must press the button, which shows a toast
						// and broadcasts the stop action.
						alertDialogBuilder.setCancelable(false);
						// アラートダイアログを表示します
						alertDialogBuilder.create().show();
					}else{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent.get());
						// アラートダイアログのタイトルを設定します
						alertDialogBuilder.setTitle("Illegal modification is detected...");
						// アラートダイアログのメッセージを設定します
						alertDialogBuilder.setMessage("I suspect that this version is not official. Are you sure?");
						//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
						alertDialogBuilder.setPositiveButton("Yes.", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder.setCancelable(false);
						// アラートダイアログを表示します
						alertDialogBuilder.create().show();
					}
				}
			}else{
				// A matching signature resets the grace tracking, so any later mismatch starts a
				// fresh grace day.
				att.remove("the_first_day");
				att.commit();
			}
			//サービス起動
			att.putBoolean("service_start", prefs.getBoolean("service_start_pre", false));
			att.commit();

			// False is returned only when parent is null; exceptions from the package lookup
			// propagate to the caller.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Serviceから使う場合(呼び出し元がContext)
	 */
	public boolean setServicePrefFromContext(final WeakReference<Context> parent) throws Throwable {
		boolean result = false;
		if (parent != null) {
			Context cnt = parent.get();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnt);

            SharedPreferences.Editor att = prefs.edit();
			PackageManager pkgMan = cnt.getPackageManager();
			PackageInfo pkgInfo = pkgMan.getPackageInfo(cnt.getPackageName(), PackageManager.GET_SIGNATURES);
			String dvSignature = pkgInfo.signatures[0].toCharsString();

			// アプリの署名の確認
			String sig_enc = prefs.getString("app_sign_enc", "");
			String sig = "";
			try {
				sig = decrypt(cnt.getPackageName(), sig_enc);
			} catch(Exception e) {
				Log.e("inside setServicePrefFromContext", "Failed decrypt: ");
			}
			if(!dvSignature.equals(sig)){
				//毎回ここに来ないようにこの日が初回かどうかをpreferenceに保存
				int firstdate = prefs.getInt("the_first_day", 0);
				Date now = new Date();
				int mday = Time.getJulianDay(now.getTime(), 0);

				Log.i("DATE", "Current="+mday+"  Last:"+firstdate);

				if(firstdate == 0){
					//一回目は猶予期間とする
					att.putInt("the_first_day", mday);
					att.commit();
				}else{
					// On the grace day itself nothing more happens here, unlike the Activity
					// variant, which still shows a warning.
					if(mday != firstdate) {

						//2回目以降はサービス起動時にkillしたりダイアログを出す
						att.putBoolean("service_start_pre", false);
						att.putBoolean("service_start", false);
						att.putBoolean("lock_start", false);
						att.putBoolean("sidelauncher_menu_start", false);
						att.commit();

						// This variant shows no dialog; it announces the stop with a toast and
						// sends the stop broadcast at once.
						Toast.makeText(cnt,"Service will be stopped!",Toast.LENGTH_SHORT).show();
						Intent localIntent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
						cnt.sendBroadcast(localIntent);
					}
				}
			}else{
				att.remove("the_first_day");
				att.commit();
			}
			//サービス起動
			att.putBoolean("service_start", prefs.getBoolean("service_start_pre", false));
			att.commit();

			result = true;
		}
		
		return result;
	}
	
    /**
     * Blowfish共通鍵による復号化.
     * @param key 鍵
     * @param encryptedStr Base64形式の暗号文
     * @return 復号した文字列
     */
    public String decrypt(String key, String encryptedStr) throws Exception
    {
       // The key is the raw bytes of the given string in the platform default charset; both
       // callers pass the package name.
       SecretKeySpec sksSpec =
            new SecretKeySpec(key.getBytes(), "Blowfish");

       // The bare algorithm name leaves mode and padding to the provider's defaults.
       Cipher cipher = Cipher.getInstance("Blowfish");
       cipher.init(Cipher.DECRYPT_MODE, sksSpec);
       // Invalid Base64 or a failed decryption throws, and both callers catch this.
       byte[] encryptedBytes = Base64.decode(encryptedStr, Base64.NO_WRAP);

       // The decrypted bytes become a string in the platform default charset.
       return new String(cipher.doFinal(encryptedBytes));
    }
	
}
