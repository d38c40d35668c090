/*
 * Base for the app's activities. It applies the user's chosen display theme before the activity is
 * created, and binds to PixivService from onStart until onStop. It builds the info, cache and
 * preference managers lazily on first request. The service connection stores the bound service in
 * a field and forwards connect and disconnect events to overridable hooks, so subclasses react
 * there instead of reading getService too early. The info manager is closed in onDestroy under the
 * same lock its getter uses.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.service.PixivServiceBinder;

/**
 * サービスへの接続と各種マネージャの提供を行うアクティビティの基底クラス。<br>
 *
 */
public abstract class AbstractPixivActivity extends ResourceInjectionActivity {
    private PixivInfoManager infoMgr;
    private PixivCacheManager cm;
    private PixivPreference prefs;

    /**
     * Null until the connection callback fires, and set back to null only by
     * onServiceDisconnected.
     */
    private PixivService service;

    // サービス接続イベントコネクタ
    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.i("Service disconnected:" + name);
            service = null;
            onPixivServiceDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.i("Service connected:" + name);
            // The cast relies on PixivService returning a PixivServiceBinder when bound; any other
            // binder type would throw ClassCastException here.
            service = ((PixivServiceBinder) binder).getService();
            onPixivServiceConnected(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views created during creation use
        // it; reading it also creates the preference manager through getPrefs.
        setTheme(getDisplayTheme());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Locks the same monitor as the synchronized getInfoMgr, so a concurrent getter call
        // cannot hand out a manager while it is being closed; resetting the field makes any later
        // call build a fresh one.
        synchronized (this) {
            if (this.infoMgr != null) {
                this.infoMgr.close();
                this.infoMgr = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Binding here and unbinding in onStop keeps the two calls paired for each visible period;
     * BIND_AUTO_CREATE starts the service if it is not already running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // サービスに接続
        bindService(new Intent(this, PixivService.class), this.serviceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // サービスから切断
        unbindService(this.serviceConn);
    }

    /**
     * サービスが接続されたときに呼び出される。<br>
     * @param service アプリ連携サービス
     */
    protected void onPixivServiceConnected(PixivService service) {
    }

    /**
     * サービスが切断されたときに呼び出される。<br>
     */
    protected void onPixivServiceDisconnected() {
    }

    /**
     * アプリ連携サービスを返却する。<br>
     * @return アプリ連携サービス
     */
    protected PixivService getService() {
        // May return null before the first connection callback or after a disconnect.
        return this.service;
    }

    /**
     * Pixiv 連携情報マネージャを返却する。<br>
     * @return 連携情報マネージャ
     */
    protected synchronized PixivInfoManager getInfoMgr() {
        if (this.infoMgr == null) {
            // Created on the first call and reused until onDestroy closes it.
            this.infoMgr = new PixivInfoManager(getApplicationContext());
        }
        return this.infoMgr;
    }

    /**
     * Pixiv キャッシュマネージャを返却する。<br>
     * @return キャッシュマネージャ
     */
    protected synchronized PixivCacheManager getCacheMgr() {
        if (null == this.cm) {
            this.cm = new PixivCacheManager(getApplicationContext());
        }
        return this.cm;
    }

    /**
     * Pixiv 設定マネージャを返却する。<br>
     * @return 設定マネージャ
     */
    protected synchronized PixivPreference getPrefs() {
        if (null == this.prefs) {
            this.prefs = new PixivPreference(getApplicationContext());
        }
        return this.prefs;
    }

    /**
     * 指定したリソースIDをメッセージとしたアラートを表示する。<br>
     * @param messageId メッセージリソースID
     */
    protected void showAlert(int messageId) {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(getString(messageId))
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
    }

    /**
     * R18のものが非表示の設定になっているかを返却する。
     * @return trueで制限あり、falseで表示する設定
     */
    protected boolean isR18Restricted() {
        return getPrefs().isR18Restricted();
    }

    /**
     * 設定された表示テーマに対応するテーマのリソースIDを返却する。
     * @return テーマのリソースID
     */
    protected int getDisplayTheme() {
        String theme = getPrefs().getDisplayTheme();
        // Comparing from the literal side means a null setting falls through without an exception.
        if("white".equals(theme)) {
            return android.R.style.Theme_DeviceDefault_Light;
        }
        if("black".equals(theme)) {
            return android.R.style.Theme_DeviceDefault;
        }
        if("pink".equals(theme)) {
            return R.style.Theme_Pink;
        }
        // Any unknown or null setting ends here, so it gets the same dark theme as "black".
        return android.R.style.Theme_DeviceDefault;
    }

}
