/*
 * Wraps PinLockUtils for one Activity and, only when getMaxPinLength reports 65536 and a PIN has
 * been set, starts ConfirmLockPin for a result. The boolean result tells the caller whether the
 * screen was launched. The caller can reach the same PinLockUtils instance through getPinLock.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.content.Intent;

import com.lansator.unitylock.patternlock.PinLockUtils;

public class PinLockGuard {
	private PinLockUtils pinLock;
	private Activity activity;
	
	public PinLockGuard(Activity activity)
	{
		this.activity = activity;
		pinLock = new PinLockUtils(activity);
	}
	
	/**
	 * PINロック解除認証を起動する
	 * @return 起動に成功した場合はtrue
	 */
	private boolean startConfirmPin(int requestCode, CharSequence headerMessage, CharSequence footerMessage)
	{
		if (pinLock.isPinSet() == false)
		{
			/* PINが未設定の場合は起動できない */
			return false;
		}
		Intent i = new Intent();
		i.setClass(activity, ConfirmLockPin.class);
		// The outcome arrives in this activity's onActivityResult under the given requestCode.
		activity.startActivityForResult(i, requestCode);
		return true;
	}
	
	/**
	 * 現在のロック種類が「PIN」の場合
	 * @param requestCode リクエストコード
	 * @param headerMessage ヘッダとして表示するメッセージ
	 * @param footerMessage フッタとして表示するメッセージ
	 */
	protected boolean requestConfirmIfPinMode(int requestCode, CharSequence headerMessage, CharSequence footerMessage)
	{
		// Any value other than exactly 65536 returns false at once, without checking whether a PIN
		// is set.
		return pinLock.getMaxPinLength() != 65536 ?
				false :
				startConfirmPin(requestCode, headerMessage, footerMessage);
	}
	
	/**
	 * PINロック解除認証用ライブラリのインスタンスを取得できる
	 * @return PINロック解除認証用ライブラリのインスタンス
	 */
	public PinLockUtils getPinLock() {
		return pinLock;
	}
}
