/*
 * Saves one illustration's large image to a path chosen by the caller. onStartCommand reads the
 * illust id and destination, registers bcReceiver for download broadcasts and binds PixivService.
 * Once the service is bound, serviceConn requests the large-image download, and bcReceiver waits
 * for the matching result. It then copies the file to savePath, may register it through
 * ImageRegisterer, and broadcasts SAVE_SUCCESS or SAVE_FAILED. Every outcome after binding ends in
 * stop(), which undoes the receiver registration and the binding before stopping.
 */
package jp.mirenix.android.pixivviewer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.content.ImageRegisterer;
import jp.mirenix.android.pixivviewer.content.LocalIntent;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

public class BigIllustSaveService extends Service {
	private PixivInfoManager infoMgr;
	private PixivPreference prefs;
	private PixivService service;
	
	/**
	 * Both fields are read from the start intent. savePath is the full destination file path, and
	 * illustId is used to look up the large URL and the title.
	 */
	private long illustId;
	private String savePath;
	
	private ServiceConnection serviceConn = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.i("Service disconnected:" + name);
			BigIllustSaveService.this.service = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.i("Service connected:" + name);
			BigIllustSaveService.this.service = ((PixivServiceBinder)service).getService();
			PixivIllustInfo illust = infoMgr.getIllust(illustId);
			// The id argument -1 is the value bcReceiver compares with the illust_id extra, which
			// lets it pick out this service's own download among other broadcasts.
			BigIllustSaveService.this.service.downloadImage(-1, illust.getLargeUrl(), PixivService.ImgDownloadTag.Big, false);
		}
	};
	
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// -1 marks the download requested by this service
			if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action)
					&& intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", Long.MIN_VALUE) == -1){
				sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
				stop();
			}else if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)){
				// Both extras are checked before the -1 id test, so a broadcast missing either one
				// stops the service even if it was not meant for this save.
				long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", Long.MIN_VALUE);
				String savedPath = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
				if(illustId == Long.MIN_VALUE){
					AppLog.e("failed to get illustId from intent");
					stop();
					
					return;
				}
				if(savedPath == null){
					AppLog.e("failed to get path info from intent");
					stop();
					
					return;
				}
				// -1 marks the download requested by this service
				if(illustId == -1){
					try{
						File destFile = new File(savePath);
						File srcFile = new File(savedPath);
						
						try{
							Util.copyFile(destFile, srcFile);
							
							// Registration happens only after the copy succeeded. A null URI still
							// counts as a failed save, and the copied file is left on disk.
							if(prefs.getRegisterOnSave()){
								Uri uri = ImageRegisterer.register(
										getContentResolver(),
										destFile,
										infoMgr.getIllust(BigIllustSaveService.this.illustId).getTitle(),
										"saved by pixplorer");
								if(uri == null){
									AppLog.e("failed to register");
									sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
									stop();
									
									return;
								}
							}
						}catch(IOException e){
							AppLog.e("failed to save", e);
							// A partly written destination is deleted so that a failed copy does
							// not leave a truncated file at savePath.
							if(destFile.exists())
								if(!destFile.delete())
									AppLog.w("failed to delete:" + destFile);
							
							sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
							stop();
							
							return;
						}
						
						sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_SUCCESS"));
						stop();
					}catch(Exception e){
						AppLog.e("failed to save", e);
						sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
						stop();
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.infoMgr = new PixivInfoManager(this);
		this.prefs = new PixivPreference(this);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		this.illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
		this.savePath = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
		
		// -1 is also the default for a missing extra, so an intent that carries illust id -1 is
		// rejected too. Nothing is registered or bound at this point, so stopSelf is called
		// directly; stop() would call unregisterReceiver, which throws IllegalArgumentException
		// for a receiver that is not registered.
		if(this.illustId == -1 || this.savePath == null){
			AppLog.e("something wrong");
			sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
			stopSelf();
		}else{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");
			intentFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
			registerReceiver(bcReceiver, intentFilter);
			bindService(new Intent(this, PixivService.class), this.serviceConn, BIND_AUTO_CREATE);
		}
		
		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}
	
	/**
	 * This path must only run after onStartCommand has registered the receiver and bound the
	 * service. Unregistering first means no further download broadcasts reach this service while
	 * it shuts down.
	 */
	private void stop(){
		unregisterReceiver(bcReceiver);
		unbindService(this.serviceConn);
		stopSelf();
	}
}
