/*
 * Saves manga pages in one of two modes. With targetPage 0 or more it saves one page and savePath
 * is the file; with targetPage -1 it saves every page in turn and savePath is a directory. After
 * binding PixivService it loads the page list from infoMgr. For each page it either downloads
 * originalUrl directly or first asks the service for the big page info and waits for
 * MANGA_INFO_UPDATED. bcReceiver drives the loop: each MangaBig download for currentPage is copied
 * out and may be registered. Then the run either ends or moves currentPage on and requests the
 * next page. Any failure broadcasts SAVE_FAILED and calls stop().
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
import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

public class MangaSaveService extends Service {
	private PixivInfoManager infoMgr;
	private PixivPreference prefs;
	private PixivService service;
	
	private long illustId;
	private PixivMangaInfo[] mangaInfoList;
	private String savePath;
	/**
	 * targetPage is -1 when the extra is missing, which selects all pages. currentPage is the page
	 * whose download is awaited, and it also serves as the id passed to downloadImage.
	 */
	private int targetPage;
	int currentPage;
	
	private ServiceConnection serviceConn = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.i("Service disconnected:" + name);
			MangaSaveService.this.service = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.i("Service connected:" + name);
			MangaSaveService.this.service = ((PixivServiceBinder)service).getService();
			// The list is fetched only once, here. The all-pages loop indexes it by currentPage
			// and ends when currentPage reaches its length.
			MangaSaveService.this.mangaInfoList = infoMgr.getMangaInfoList(illustId);
			
			currentPage = targetPage >= 0 ? targetPage : 0;
			PixivMangaInfo info = mangaInfoList[currentPage];
			// If the page has no original URL yet, memberIllustMangaBig is requested, and the
			// download starts later from the MANGA_INFO_UPDATED branch.
			if(info.originalUrl == null){
				MangaSaveService.this.service.memberIllustMangaBig(illustId, currentPage);
			}else{
				MangaSaveService.this.service.downloadImage(currentPage, info.originalUrl, PixivService.ImgDownloadTag.MangaBig, false);
			}
		}
	};
	
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The page being saved is the id of its download.
			if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action)
					&& intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", Long.MIN_VALUE) == currentPage){
				sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
				stop();
			}else if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)){
				long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", Long.MIN_VALUE);
				String savedPath = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
				if(illustId == Long.MIN_VALUE){
					AppLog.e("failed to get illustId from intent");
					sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
					stop();
					
					return;
				}
				if(savedPath == null){
					AppLog.e("failed to get path info from intent");
					sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
					stop();
					
					return;
				}
				
				// Only MangaBig downloads whose id equals currentPage are handled. Other tags or
				// ids come from other requests to the shared service and are ignored.
				PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag)intent.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
				if(PixivService.ImgDownloadTag.MangaBig.equals(tag) && illustId == currentPage){
					try{
						File destFile;
						if(MangaSaveService.this.targetPage >= 0){
							destFile = new File(savePath);
						}else{
							// saving all pages: savePath is a directory, files are named p<page><ext>
							int idx = savedPath.lastIndexOf(".");
							// Example: savedPath "/cache/x.jpg?1" gives ext ".jpg?1", which is cut
							// at "?" to ".jpg", so page 2 goes to savePath/p2.jpg. A savedPath
							// with no dot makes substring(-1) throw, and the outer catch turns
							// that into SAVE_FAILED.
							String ext = savedPath.substring(idx);
							idx = ext.lastIndexOf("?");
							if(idx >= 0) ext = ext.substring(0, idx);
							destFile = new File(savePath + File.separator + "p" + currentPage + ext);
						}
						File srcFile = new File(savedPath);
						
						try{
							Util.copyFile(destFile, srcFile);
							
							if(prefs.getRegisterOnSave()){
								Uri uri = ImageRegisterer.register(
										getContentResolver(),
										destFile,
										infoMgr.getIllust(MangaSaveService.this.illustId).getTitle(),
										"saved by pixplorer");
								if(uri == null){
									AppLog.e("failed to register");
									sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
									stop();
									
									return;
								}
							}
							
							// currentPage is advanced before the end test. With 3 pages, saving
							// page 2 makes currentPage 3, which equals the list length and ends
							// the run. A single-page save ends after its page whatever currentPage
							// becomes.
							currentPage++;
							if(MangaSaveService.this.targetPage != -1 || currentPage >= mangaInfoList.length){
								sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_SUCCESS"));
								stop();
							}else{
								// A progress step of 1 is sent for each saved page except the
								// last, so 3 pages produce 2 PROGRESS broadcasts before
								// SAVE_SUCCESS.
								LocalIntent progressIntent = new LocalIntent("jp.mirenix.android.pixivviewer.PROGRESS");
								progressIntent.putExtra("jp.mirenix.android.pixivviewer.diff_progress", 1l);
								sendBroadcast(progressIntent);
								
								PixivMangaInfo info = mangaInfoList[currentPage];
								if(info.originalUrl == null){
									MangaSaveService.this.service.memberIllustMangaBig(MangaSaveService.this.illustId, currentPage);
								}else{
									MangaSaveService.this.service.downloadImage(currentPage, info.originalUrl, PixivService.ImgDownloadTag.MangaBig, false);
								}
							}
						}catch(IOException e){
							AppLog.e("failed to save 1", e);
							if(destFile.exists())
								if(!destFile.delete())
									AppLog.w("failed to delete:" + destFile);
							
							sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
							stop();
							
							return;
						}
					}catch(Exception e){
						AppLog.e("failed to save 2", e);
						sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
						stop();
					}
				}
			}else if("jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED".equals(action)){
				int page = intent.getIntExtra("jp.mirenix.android.pixivviewer.page", -1);
				if(page == -1){
					AppLog.e("something wrong 1");
					sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
					stop();
					
					return;
				}
				
				try{
					// illustId here is the field, not the local from the download branch. The page
					// comes from the broadcast rather than from currentPage, and the refreshed
					// info must now carry originalUrl.
					PixivMangaInfo info = infoMgr.getMangaInfo(illustId, page);
					if(info.originalUrl == null){
						AppLog.e("original size url not set");
						sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
						stop();
						
						return;
					}
					MangaSaveService.this.service.downloadImage(page, info.originalUrl, PixivService.ImgDownloadTag.MangaBig, false);
				}catch(Exception e){
					AppLog.e("failed to get manga info", e);
					sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
					stop();
				}
			}else if("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED".equals(action)){
				// The service gives up when the big page info cannot be fetched; pages saved
				// earlier in an all-pages run stay on disk.
				AppLog.e("failed to get original page:" + currentPage);
				sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
				stop();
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
		this.targetPage = intent.getIntExtra("jp.mirenix.android.pixivviewer.page", -1);
		
		// Only illustId and savePath are required. A missing page extra leaves targetPage at -1
		// and selects the all-pages mode.
		if(this.illustId == -1 || this.savePath == null){
			AppLog.e("something wrong 2 " + this.illustId + ":" + this.savePath);
			sendBroadcast(new LocalIntent("jp.mirenix.android.pixivviewer.SAVE_FAILED"));
			stopSelf();
		}else{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");
			intentFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
			intentFilter.addAction("jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED");
			intentFilter.addAction("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED");
			registerReceiver(bcReceiver, intentFilter);
			bindService(new Intent(this, PixivService.class), this.serviceConn, BIND_AUTO_CREATE);
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * This must only run after onStartCommand has registered the receiver and bound the service.
	 * Unregistering first stops further page broadcasts from driving the loop.
	 */
	private void stop(){
		unregisterReceiver(bcReceiver);
		unbindService(this.serviceConn);
		stopSelf();
	}
}
