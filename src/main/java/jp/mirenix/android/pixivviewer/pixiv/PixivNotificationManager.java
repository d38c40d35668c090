/*
 * Schedules and cancels the periodic count check and posts the app's two notifications.
 * startNotification and stopNotification build the same service PendingIntent with request code 0,
 * so cancel matches the alarm that start set. notify and notifyVersionUp use distinct request
 * codes and notification IDs, 1 and 2, so each replaces only its own earlier notification.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.activity.NotificationActivity;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;
import jp.mirenix.android.pixivviewer.service.NotifyCountService;

public class PixivNotificationManager {

	public static void startNotification(Context mContext) {
		AppLog.i("start Notification");
		PixivPreference prefs = new PixivPreference(mContext);
		long lastLaunched = prefs.getNotificationLastLaunched();
		long interval = prefs.getNotificationInterval();
		AppLog.i("notification check interval: " + interval);
		
		// An interval of 0 turns the check off and cancels any alarm set before.
		if (interval == 0) {
			stopNotification(mContext);
			return;
		}
		
		// The interval is in minutes, so 30 becomes 1,800,000 ms.
		long nextCheck = interval * 60 * 1000;
		// The first run is due one interval after the last launch, but never sooner than 100 ms
		// from now. With a 30-minute interval and a launch 10 minutes ago, delay is 20 minutes.
		long delay = Math.max(100, lastLaunched + nextCheck - System.currentTimeMillis());

		Context app = mContext.getApplicationContext();
		Intent alarmInt = new Intent(app, NotifyCountService.class);
		PendingIntent sender = PendingIntent.getService(app, 0, alarmInt, 0);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// RTC alarms do not wake the device, and setting an alarm with the same PendingIntent
		// replaces the earlier one.
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, nextCheck, sender);
	}
	
	public static void stopNotification(Context mContext) {
		AppLog.i("stop Notification");
		Context app = mContext.getApplicationContext();
		Intent alarmInt = new Intent(app, NotifyCountService.class);
		PendingIntent sender = PendingIntent.getService(app, 0, alarmInt, 0);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(sender);
	}
	
	/**
	 * @param bookmarkCount 作品ブックマーク数
	 * @param messageCount メッセージ数
	 */
	public static void notify(Context mContext, int bookmarkCount, int messageCount) {
		Context app = mContext.getApplicationContext();
		Intent n = new Intent(app, NotificationActivity.class);
		// The extra carries bookmarkCount then messageCount, in that order.
		n.putExtra("jp.mirenix.android.pixivviewer.notify_count", new int[] {bookmarkCount, messageCount});
		n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT drops the earlier PendingIntent so the new count extras are
		// delivered.
		PendingIntent f = PendingIntent.getActivity(app, 1, n, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
		
		String text;
		// The combined string is used only when both counts are nonzero. When bookmarkCount is 0,
		// the message string shows messageCount.
		if (bookmarkCount > 0 && messageCount == 0) {
			text = app.getString(R.string.notification_popboard, bookmarkCount);
		} else if (bookmarkCount == 0) {
			text = app.getString(R.string.notification_message, messageCount);
		} else {
			text = app.getString(R.string.notification_popboard_message, bookmarkCount, messageCount);
		}

		Notification noti = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		noti.setLatestEventInfo(app, app.getString(R.string.app_name), text, f);
		
		NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(1, noti);
	}

	public static void notifyVersionUp(Context c, Uri updateUri) {
		Context app = c.getApplicationContext();
		Intent n = new Intent(Intent.ACTION_VIEW, updateUri);
		n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent f = PendingIntent.getActivity(app, 2, n, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
		
		String text = app.getString(R.string.new_version_notification);
		
		Notification noti = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		// Auto-cancel removes this notification once it is tapped.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.setLatestEventInfo(app, app.getString(R.string.app_name), text, f);

		NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(2, noti);
	}
}
