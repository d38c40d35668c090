/*
 * Extends the base activity so that a novel screen holds two bindings at once: the inherited
 * PixivService binding and its own PixivNovelService binding. Both are opened in onStart and
 * released in onStop. Its connection object keeps the novel service in a separate private field
 * and forwards events to the novel-specific hooks. The novel info manager is built eagerly in
 * onCreate rather than lazily.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivNovelServiceBinder;

/**
 * 小説サービスへの接続と小説情報マネージャの提供を行うアクティビティの基底クラス。<br>
 *
 */
abstract class AbstractPixivNovelActivity extends AbstractPixivActivity {

    private PixivNovelInfoManager novelInfoMgr;
    /**
     * Separate from the base class's private service field; it stays null until the novel
     * connection callback runs.
     */
    private PixivNovelService service;

    // サービス接続イベントコネクタ
    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.i("Service disconnected:" + name);
            service = null;
            onPixivNovelServiceDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.i("Service connected:" + name);
            // Assumes the novel service's binder is a PixivNovelServiceBinder.
            service = ((PixivNovelServiceBinder) binder).getService();
            onPixivNovelServiceConnected(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so it already exists while the base class sets the theme,
        // and getNovelInfoMgr returns a manager from onCreate onward.
        novelInfoMgr = new PixivNovelInfoManager(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // super.onStart binds the base PixivService first, and the novel service is bound after
        // it.
        super.onStart();
        AppLog.i("abstract novel onStart");

        // サービスに接続
        bindService(new Intent(this, PixivNovelService.class), this.serviceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // super.onStop unbinds the base service; this connection is unbound separately because
        // each binding has its own ServiceConnection.
        super.onStop();

        // サービスから切断
        unbindService(this.serviceConn);
    }

    /**
     * サービスが接続されたときに呼び出される。<br>
     * @param service アプリ連携サービス
     */
    protected void onPixivNovelServiceConnected(PixivNovelService service) {
    }

    /**
     * サービスが切断されたときに呼び出される。<br>
     */
    protected void onPixivNovelServiceDisconnected() {
    }

    /**
     * アプリ連携サービスを返却する。<br>
     * @return アプリ連携サービス
     */
    protected PixivNovelService getNovelService() {
        return this.service;
    }

    /**
     * Pixiv 連携情報マネージャを返却する。<br>
     * @return 連携情報マネージャ
     */
    protected PixivNovelInfoManager getNovelInfoMgr() {
        return this.novelInfoMgr;
    }

}
