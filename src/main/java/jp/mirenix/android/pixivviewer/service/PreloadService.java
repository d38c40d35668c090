/*
 * Preloads the images of one illustration in the background and reports the outcome as a
 * PRELOAD_SUCCESS or PRELOAD_FAILED broadcast carrying the current illustId. onStartCommand reads
 * the target id, an optional list type and the full-preload flag, registers bcReceiver for info,
 * download and list broadcasts, and binds PixivService. Once connected, it either requests the
 * next page of the list or starts on the medium image. From there each broadcast advances the work
 * one step: medium image, then, for a full preload, the big image or every manga page, then
 * optionally every manga original. The fields illustId, currentPage and mangaInfo hold this
 * progress between broadcasts, and stop() unregisters, unbinds and ends the service.
 */
package jp.mirenix.android.pixivviewer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.ListPageRequester;
import jp.mirenix.android.pixivviewer.content.LocalIntent;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

/**
 * プリロード処理を担当するService.
 *
 * プリロードの内容
 * - 指定されたイラストの画像を取得.fullPreloadの場合は漫画や大きい画像も取得する
 * - リストタイプ指定時は次ページを要求し、リスト内の次のイラストの画像を取得
 * - 上記の処理の後、漫画や大きい画像を取得する
 *
 */
public class PreloadService extends Service {

    //プリロードする対象のイラスト
    private long illustId;

    //イラストのリストタイプ
    private int listType;

    //大きい画像も取得するかどうか
    private boolean fullPreload;

    //漫画の現在のページ
    private int currentPage;

    //漫画の情報
    private PixivMangaInfo[] mangaInfo;

    //漫画の場合はオリジナルも自動で取得するか
    private boolean mangaOriginal;

    /**
     * Created in onCreate and used to read the cached illust, manga and list data that
     * PixivService fills in.
     */
    private PixivInfoManager infoMgr;
    /**
     * Set in onServiceConnected and cleared on disconnect; the receiver calls it on the assumption
     * that the binding is live.
     */
    private PixivService service;

    @Override
    public IBinder onBind(Intent intent ){
        // Started-only service: returning null means nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        infoMgr = new PixivInfoManager( this );
        // Read only once, when the instance is created, so a later change to the preference
        // affects only a new instance.
        mangaOriginal = new PixivPreference(this).getMangaViewOriginal();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ){
        super.onStartCommand( intent, flags, startId );
        AppLog.d( "start preload: "+this);

        // -1 marks a missing extra; a list type of -1 turns list mode off rather than counting as
        // an error.
        illustId = intent.getLongExtra( "jp.mirenix.android.pixivviewer.illust_id", -1 );
        listType = intent.getIntExtra( "jp.mirenix.android.pixivviewer.list_type", -1 );
        fullPreload = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.full_preload", false);

        if( illustId == -1 ){ //something wrong
            AppLog.e("something wrong");
            // The failure broadcast sent here carries illustId -1.
            sendFailure();
            stopSelf();
        }else{
            //register receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction( "jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED" );
            filter.addAction( "jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED" );
            filter.addAction( "jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED" );
            filter.addAction( "jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED" );
            filter.addAction( "jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED" );
            filter.addAction( "jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED" );
            filter.addAction( "jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED" );
            // List broadcasts are only subscribed to in list mode, so without a list type they
            // never reach the receiver.
            if( listType != -1 ){
                filter.addAction( "jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED" );
                filter.addAction( "jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED" );
            }
            registerReceiver( bcReceiver, filter );

            //bind service
            Intent si = new Intent( this, PixivService.class );
            // An existing binding is dropped first so that onServiceConnected runs again for the
            // new illust.
            if( service != null ){
                unbindService(serviceConn);
                service = null;
            }
            bindService(si, serviceConn, BIND_AUTO_CREATE);
        }

        // Not restarted after being killed, so onStartCommand is never redelivered a null intent
        // to read extras from.
        return START_NOT_STICKY;
    }

    private ServiceConnection serviceConn = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.i("Service connected:"+name);
            // Assumes PixivService hands back a PixivServiceBinder from its onBind.
            PixivServiceBinder psBinder = (PixivServiceBinder)binder;
            service = psBinder.getService();

            if( listType != -1 ){ //request next page of the list

                //get next page only if it's not the end of page
                int currentPage = infoMgr.getCurrentPage(listType);
                // This local currentPage is the list's page from infoMgr and shadows the field
                // that counts manga pages.
                AppLog.d("current page="+currentPage);
                int maxPage = infoMgr.getMaxPage(listType);
                AppLog.d("max page="+maxPage);
                // With currentPage 3 and maxPage 3 there is nothing left to fetch and the service
                // stops without a result broadcast; with 2 and 3, page 3 is requested.
                if( currentPage == maxPage ){
                    stop();
                }else{
                    ListPageRequester requester = ListPageRequester.createRequester(PreloadService.this, listType);
                    // The answer comes back as ILLUST_LIST_CHANGED or ILLUST_LIST_GET_FAILED.
                    requester.request(service, currentPage + 1);
                }
            }else{ //download image only
                PixivIllustInfo illustInfo = infoMgr.getIllust(illustId);
                // With no medium URL cached yet, the info is fetched first and the
                // ILLUST_INFO_UPDATED branch then downloads the image.
                if( illustInfo.getMediumUrl() == null ){
                    service.memberIllustMedium(illustId);
                }else{
                    service.downloadImage(illustId, illustInfo.getMediumUrl(), PixivService.ImgDownloadTag.Medium, false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.i("Service disconnected:"+name);
            service = null;
        }
    };

    private BroadcastReceiver bcReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if( "jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED".equals( action ) ){
                // The target moves to the illust after the current one, so later broadcasts are
                // filtered against the new id and the result broadcast reports it.
                illustId = infoMgr.nextInList(listType, illustId);
                PixivIllustInfo illustInfo = infoMgr.getIllust(illustId);
                if( illustInfo.getMediumUrl() == null ){
                    service.memberIllustMedium(illustId);
                }else{
                    service.downloadImage(illustId, illustInfo.getMediumUrl(), PixivService.ImgDownloadTag.Medium, false);
                }
                // List actions are handled here, ahead of the illust_id check below.
                return;
            }

            if( "jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED".equals(action) ){ //end of the page
                AppLog.i("no more page?");
                stop();
                return;
            }

            // A broadcast with no id ends the whole preload rather than being skipped.
            long id = intent.getLongExtra( "jp.mirenix.android.pixivviewer.illust_id", -1 );
            if( id == -1 ){
                AppLog.e("failed to get illustId from intent");
                stop();
                return;
            }
            // Broadcasts about other illustrations are dropped; the manga thumbnails requested
            // with a page index as id normally land here too.
            if( id != illustId ){
                return;
            }

            if( "jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action) ){
                sendFailure();
                stop();
            }else if( "jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action) ){
                // The tag tells which download step just finished, and each tag leads to a
                // different next step.
                PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag)intent.getSerializableExtra( "jp.mirenix.android.pixivviewer.tag" );
                if( PixivService.ImgDownloadTag.Medium.equals(tag) ){
                    if( !fullPreload ){
                        sendSuccess();
                        stop();
                    }else{
                        PixivIllustInfo illustInfo = infoMgr.getIllust(illustId);
                        // Manga continue through MANGA_INFO_UPDATED and single images through
                        // ILLUST_INFO_UPDATED, which then downloads the Big image.
                        if( illustInfo.getManga() ){
                            service.memberIllustManga(illustId);
                        }else{
                            service.memberIllustBig(illustId);
                        }
                    }
                }else if( PixivService.ImgDownloadTag.Big.equals(tag) ){
                    sendSuccess();
                    stop();
                }else if( PixivService.ImgDownloadTag.Manga.equals(tag) ){
                    // For 3 pages: after page 0 finishes currentPage becomes 1 and page 1 is
                    // fetched; after page 2 it becomes 3, which is at least the length of 3, so
                    // the originals start or the preload succeeds.
                    currentPage++;
                    if( currentPage >= mangaInfo.length ){
                        if( mangaOriginal ){
                            currentPage = 0;
                            // Each original needs its own info request; the reply arrives as
                            // MANGA_INFO_UPDATED with a page extra.
                            service.memberIllustMangaBig(illustId, 0);
                        }else{
                            sendSuccess();
                            stop();
                        }
                    }else{
                        service.downloadImage(illustId, mangaInfo[currentPage].viewUrl, PixivService.ImgDownloadTag.Manga, false);
                    }
                }else if( PixivService.ImgDownloadTag.MangaBig.equals(tag) ){
                    // Each finished original moves on to the info request for the next page until
                    // every page has been done.
                    currentPage++;
                    if( currentPage >= mangaInfo.length ){
                        sendSuccess();
                        stop();
                    }else{
                        service.memberIllustMangaBig(illustId, currentPage);
                    }
                }
            }else if( "jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED".equals(action) ){
                sendFailure();
                stop();
            }else if( "jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED".equals(action) ){
                sendFailure();
                stop();
            }else if( "jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED".equals(action) ){
                PixivIllustInfo illustInfo = infoMgr.getIllust(illustId);
                // In a full preload this is reached after memberIllustBig; otherwise, or when no
                // large URL is known, it is reached after memberIllustMedium and falls back to the
                // medium image.
                if( fullPreload && illustInfo.getLargeUrl() != null ){//get large thumbnail
                    service.downloadImage(illustId, illustInfo.getLargeUrl(), PixivService.ImgDownloadTag.Big, false);
                }else{ //get medium thumbnail
                    if( illustInfo.getMediumUrl() != null ){
                        service.downloadImage(illustId, illustInfo.getMediumUrl(), PixivService.ImgDownloadTag.Medium, false);
                    }else{
                        //no image url
                        sendFailure();
                        stop();
                    }
                }
            }else if( "jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED".equals(action) ){
                sendFailure();
                stop();
            }else if( "jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED".equals(action) ){
                // The page extra tells the two replies apart: -1 for the page list, otherwise the
                // index of the page whose original was looked up.
                int page = intent.getIntExtra( "jp.mirenix.android.pixivviewer.page", -1 );
                if( page == -1 ){ //memberIllustMangaのレスポンス
                    mangaInfo = infoMgr.getMangaInfoList(illustId);
                    if( mangaInfo == null || mangaInfo.length == 0 ){
                        sendFailure();
                        stop();
                        return;
                    }
                    // Reset so the Manga branch counts the view images from page 0.
                    currentPage = 0;
                    for( int i = 0; i < mangaInfo.length; i++ ){
                        // Thumbnails use the page index as the id and the MangaThumbnail tag, so
                        // their completions do not move the sequence on; only the page 0 view
                        // image below starts it.
                        service.downloadImage(i, mangaInfo[i].thumbnailUrl, PixivService.ImgDownloadTag.MangaThumbnail, false);
                    }
                    service.downloadImage(illustId, mangaInfo[0].viewUrl, PixivService.ImgDownloadTag.Manga, false);
                }else{ //memberIllustMangaBigのレスポンス
                    mangaInfo = infoMgr.getMangaInfoList(illustId);
                    // The page index comes from the broadcast and not from currentPage.
                    if( mangaInfo[page].originalUrl == null ){
                        sendFailure();
                        stop();
                    }else{
                        service.downloadImage(illustId, mangaInfo[page].originalUrl, PixivService.ImgDownloadTag.MangaBig, false);
                    }
                }
            }
        }
    };

    private void stop(){
        try {
            // unregisterReceiver throws if the receiver is not registered, which happens when stop
            // runs a second time; the catch keeps that silent.
            unregisterReceiver(bcReceiver);
        }catch( Exception ex ){}
        // Skipped after a disconnect, when the reference is already null.
        if( service != null ){
            try {
                unbindService(serviceConn);
            }catch( Exception ex ){}
        }
        stopSelf();
    }

    private void sendSuccess(){
        Intent si = new LocalIntent("jp.mirenix.android.pixivviewer.PRELOAD_SUCCESS");
        // In list mode this is the id of the next illust in the list, not the id the service was
        // started with.
        si.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
        sendBroadcast(si);
    }

    private void sendFailure(){
        Intent si = new LocalIntent("jp.mirenix.android.pixivviewer.PRELOAD_FAILED");
        // The same id rule as in sendSuccess applies here.
        si.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
        sendBroadcast(si);
    }
}
