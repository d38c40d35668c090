/*
 * Single-method callback that gets an Intent; with no return value, any decoration lands on that
 * Intent.
 */
package jp.mirenix.android.pixivviewer.content;

import android.content.Intent;

public interface IntentDecorator {
	void decorate(Intent intent);
}
