/*
 * Fetches notification counts once and updates the status-bar notification. onStartCommand records
 * the launch time, registers bcReceiver and binds PixivService. Once connected, serviceConn asks
 * that service for the counts with notifyCount. The NOTIFY broadcast either shows both counts
 * through PixivNotificationManager or cancels notification id 1. Each NOTIFY or NOTIFY_GET_FAILED
 * broadcast ends the run through stop().
 */
package jp.mirenix.android.pixivviewer.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.pixiv.PixivNotificationManager;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

public class NotifyCountService extends Service {
	
	private ServiceConnection serviceConn = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.i("Service disconnected:" + name);
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.i("Service connected:" + name);
			PixivService pixservice = ((PixivServiceBinder)service).getService();
			pixservice.notifyCount();
		}
	};
	
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("jp.mirenix.android.pixivviewer.NOTIFY".equals(action)){
				int[] notifyCount = intent.getIntArrayExtra("jp.mirenix.android.pixivviewer.notify_count");
				// Example: [0, 3] is shown. [0, 0], a null extra, or an array of any length other
				// than 2 cancels notification 1 instead.
				if(notifyCount == null || notifyCount.length != 2 || (notifyCount[0] <= 0 && notifyCount[1] <= 0)){
					NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					mgr.cancel(1);
					stop();
					return;
				}
				
				PixivNotificationManager.notify(
						NotifyCountService.this, notifyCount[0], notifyCount[1]);
				
				stop();
			}else if("jp.mirenix.android.pixivviewer.NOTIFY_GET_FAILED".equals(action)){
				stop();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		AppLog.i("NotifyCount service started");
		
		PixivPreference pref = new PixivPreference(this);
		// The launch time is stored before the fetch starts, so it is recorded even when the fetch
		// fails.
		pref.setNotificationLastLaunched(System.currentTimeMillis());
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.mirenix.android.pixivviewer.NOTIFY");
		intentFilter.addAction("jp.mirenix.android.pixivviewer.NOTIFY_GET_FAILED");
		registerReceiver(bcReceiver, intentFilter);
		bindService(new Intent(NotifyCountService.this, PixivService.class), serviceConn, BIND_AUTO_CREATE);
		
		return START_NOT_STICKY;
	}
	/**
	 * Undoes the registration and binding made in onStartCommand, then stops. NOTIFY_GET_FAILED
	 * takes this path without changing the notification.
	 */
	private void stop(){
		unregisterReceiver(bcReceiver);
		unbindService(serviceConn);
		stopSelf();
	}
	
}
