/*
 * Maps the display theme saved in PixivPreference to an Android style, one method for full screens
 * and one for dialog-style windows. Any value other than white or pink, null included, gets the
 * dark style. Both take effect only if called before the activity sets its content view.
 */
package jp.mirenix.android.pixivviewer.util;

import android.app.Activity;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

public class ThemeUtil {
	public static void setTheme(Activity activity) {
		String theme = new PixivPreference(activity).getDisplayTheme();
		if ("white".equals(theme)) {
			activity.setTheme(android.R.style.Theme_DeviceDefault_Light);
		} else if ("black".equals(theme)) {
			activity.setTheme(android.R.style.Theme_DeviceDefault);
		} else if ("pink".equals(theme)) {
			activity.setTheme(R.style.Theme_Pink);
		} else {
			activity.setTheme(android.R.style.Theme_DeviceDefault);
		}
	}


	public static void setDialogTheme(Activity activity) {
		String theme = new PixivPreference(activity).getDisplayTheme();
		if ("white".equals(theme)) {
			activity.setTheme(R.style.DetailWindow_Light);
		} else if ("black".equals(theme)) {
			activity.setTheme(R.style.DetailWindow);
		} else if ("pink".equals(theme)) {
			activity.setTheme(R.style.DetailWindow_Pink);
		} else {
			activity.setTheme(R.style.DetailWindow);
		}
	}
}
