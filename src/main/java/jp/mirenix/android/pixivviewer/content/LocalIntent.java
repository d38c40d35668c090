/*
 * Intent subclass that pins its package to this app's own package, so it only resolves to
 * components inside the app.
 */
package jp.mirenix.android.pixivviewer.content;

import android.content.Intent;

/**
 * ローカルActivityに送信するIntentです。
 *
 */
public class LocalIntent extends Intent {
	/**
	 * コンストラクタです。
	 * @param action アクション
	 */
	public LocalIntent(String action) {
		super(action);
		setPackage("jp.mirenix.android.pixivviewer");
	}
}
