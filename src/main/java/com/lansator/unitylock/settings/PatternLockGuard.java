/*
 * Wraps PatternLockUtils for one Activity and, only when getMaxPatternLength reports 65536 and a
 * pattern has been set, starts ConfirmLockPattern for a result. The boolean result tells the
 * caller whether the screen was actually launched. The caller can reach the same PatternLockUtils
 * instance through getPatternLock.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.content.Intent;

import com.lansator.unitylock.patternlock.PatternLockUtils;

public class PatternLockGuard {
	private PatternLockUtils patternLock;
	private Activity activity;
	
	public PatternLockGuard(Activity activity)
	{
		this.activity = activity;
		patternLock = new PatternLockUtils(activity);
	}
	
	/**
	 * パターンロック解除認証を起動する
	 * @return 起動に成功した場合はtrue
	 */
	private boolean startConfirmLock(int requestCode, CharSequence headerMessage, CharSequence footerMessage)
	{
		if (patternLock.isPatternSet() == false)
		{
			/* パターンが未設定の場合は起動できない */
			return false;
		}
		Intent i = new Intent();
		i.setClass(activity, ConfirmLockPattern.class);
		// The outcome comes back to this activity's onActivityResult under the given requestCode.
		activity.startActivityForResult(i, requestCode);
		return true;
	}
	
	/**
	 * 現在のロック種類が「パターン」の場合
	 * @param requestCode リクエストコード
	 * @param headerMessage ヘッダとして表示するメッセージ
	 * @param footerMessage フッタとして表示するメッセージ
	 */
	protected boolean requestConfirmIfPatternMode(int requestCode, CharSequence headerMessage, CharSequence footerMessage)
	{
		// Any value other than exactly 65536 returns false at once, without checking whether a
		// pattern is set.
		return patternLock.getMaxPatternLength() != 65536 ?
				false :
				startConfirmLock(requestCode, headerMessage, footerMessage);
	}
	
	/**
	 * パターンロック解除認証用ライブラリのインスタンスを取得できる
	 * @return パターンロック解除認証用ライブラリのインスタンス
	 */
	public PatternLockUtils getPatternLock() {
		return patternLock;
	}
}
