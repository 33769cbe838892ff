/*
 * Both methods read the app's own first signing certificate through PackageManager with
 * GET_SIGNATURES and return it as a hex character string; they differ only in the reference type
 * they accept. The referenced object must still be alive, and lookup errors pass on to the caller.
 */
package com.lansator.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public class SignatureGetter {
	/**
	 * UIスレッドから使う場合(呼び出し元がActivity)
	 */
	public String getSignatureFromActivity(final WeakReference<Activity> parent) throws Throwable {
		PackageManager pkgMan = parent.get().getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(parent.get().getPackageName(), PackageManager.GET_SIGNATURES);
		return pkgInfo.signatures[0].toCharsString();
	}

	/**
	 * Serviceから使う場合(呼び出し元がContext)
	 */
	public String getSignatureFromService(final WeakReference<Context> parent) throws Throwable {
		Context cnt = parent.get();
		PackageManager pkgMan = cnt.getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(cnt.getPackageName(), PackageManager.GET_SIGNATURES);
		return pkgInfo.signatures[0].toCharsString();
	}

}
