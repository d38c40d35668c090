/*
 * Home screen of the viewer: an expandable list of entries from DashboardAdapter, each opening
 * another activity, plus menu actions for logout and preferences. Two receivers live from onCreate
 * to onDestroy; one rebuilds the list when dashboard preferences change, and the other finishes
 * logout. Logout runs in order: confirm dialog, doLogout binds PixivService, the connection
 * callback calls logout, and the LOGOUT_DONE broadcast unbinds and returns to Main. The back and
 * search keys are redirected to Main and SearchConditionActivity.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.IntentDecorator;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivNotificationManager;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.service.PixivServiceBinder;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;
import jp.mirenix.android.pixivviewer.widget.DashboardAdapter;

public class Dashboard extends Activity {

    /**
     * Replaced wholesale on each preference change, so the child click listener reads it through
     * this field rather than holding its own reference.
     */
    DashboardAdapter adapter;

    private BroadcastReceiver bcReceiverForPreferenceChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d("Dashboard: receive:" + intent.getAction());
            ExpandableListView v = (ExpandableListView) findViewById(R.id.lst_dashboard);
            // A new adapter rather than a refresh, so the changed entry set is read from scratch.
            adapter = new DashboardAdapter(Dashboard.this);
            v.setAdapter(adapter);
        }
    };

    /**
     * Used only for logout; the binding exists just long enough to call logout and is released
     * when LOGOUT_DONE arrives.
     */
    private ServiceConnection serviceConnForLogout = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.d("Dashboard: service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.d("Dashboard: service connected");
            PixivService service = ((PixivServiceBinder) binder).getService();
            service.logout();
        }
    };

    private BroadcastReceiver bcReceiverForLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d("Dashboard: receive:" + intent.getAction());
            // Unbind before leaving, pairing the bind made in doLogout.
            Dashboard.this.unbindService(serviceConnForLogout);
            Dashboard.this.backToMain();
        }
    };

    // ////////////////////////////////////////////////////////////////////////
    // ライフサイクル
    // ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to apply to this window.
        ThemeUtil.setTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard);

        setTitle(getString(R.string.window_title, getString(R.string.dashboard_title)));

        adapter = new DashboardAdapter(this);
        ExpandableListView v = (ExpandableListView) findViewById(R.id.lst_dashboard);
        v.setAdapter(adapter);

        // 子供をクリックした時の動作
        v.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                DashboardAdapter.ActivityInfo info = adapter.getChild(groupPosition, childPosition);
                Class<?> next = info.getNextActivity();
                // Entries without a target activity only show a not-implemented toast.
                if (next == null) {
                    Toast.makeText(Dashboard.this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
                } else {
                    PixivInfoManager infoMgr = new PixivInfoManager(Dashboard.this);
                    // The saved LIST position is cleared before any entry is opened;
                    // FavoriteUserListActivity does the same when switching type.
                    infoMgr.clearLastPosition("LIST");
                    Intent i = new Intent(Dashboard.this, next);
                    IntentDecorator dec = info.getDecorator();
                    // When present, the decorator adds the entry's extras to the intent.
                    if (dec != null) {
                        dec.decorate(i);
                    }
                    Dashboard.this.startActivity(i);
                }
                // Returning true consumes the click in every case, including the not-implemented
                // one.
                return true;
            }
        });

        // ログアウトの通知を受信したいのでBroadcastReceiverを登録(サービスから送られてくるので)
        IntentFilter filterLogout = new IntentFilter();
        // Registered in onCreate rather than onStart, so the logout result is still received while
        // this screen is stopped.
        filterLogout.addAction("jp.mirenix.android.pixivviewer.LOGOUT_DONE");
        this.registerReceiver(bcReceiverForLogout, filterLogout);

        // 設定の変更を通知されるのでBroadcastReceiverを登録
        IntentFilter filterDashboardPref = new IntentFilter();
        filterDashboardPref.addAction("jp.mirenix.android.pixivviewer.DASHBOARD_PREFERENCE_CHANGED");
        this.registerReceiver(bcReceiverForPreferenceChange, filterDashboardPref);

        // ノーティフィケーションを開始
        PixivNotificationManager.startNotification(this);

        View btnTest = findViewById(R.id.btn_test);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with both registrations in onCreate.
        this.unregisterReceiver(bcReceiverForPreferenceChange);
        this.unregisterReceiver(bcReceiverForLogout);
    }

    // ////////////////////////////////////////////////////////////////////////
    // メニュー
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = new MenuInflater(this);
        i.inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logout only proceeds after the confirmation dialog's yes button.
        switch (item.getItemId()) {
        case R.id.menu_logout:
            AlertDialog.Builder b = new AlertDialog.Builder(Dashboard.this);
            b.setTitle(R.string.logout_title);
            b.setMessage(R.string.logout_message);
            b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doLogout();
                }
            });
            b.setNegativeButton(android.R.string.no, null);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.create().show();
            return true;

        case R.id.menu_preference:
            Intent i = new Intent(this, PixivPreferenceActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ////////////////////////////////////////////////////////////////////////
    // イベントリスナ
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not finish this activity; it brings Main forward instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMain();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {

        // The search key opens the app's own search condition screen and reports the request as
        // handled.
        Intent i = new Intent(this, SearchConditionActivity.class);
        startActivity(i);

        return true;
    }

    // ////////////////////////////////////////////////////////////////////////
    // privateメソッド
    // ////////////////////////////////////////////////////////////////////////

    private void doLogout() {

        AppLog.d("logout!");

        // BIND_AUTO_CREATE starts the service if needed; the logout call itself happens in
        // serviceConnForLogout once the service is bound.
        bindService(new Intent(this, PixivService.class), serviceConnForLogout, Context.BIND_AUTO_CREATE);
    }

    private void backToMain() {
        Intent i = new Intent(Dashboard.this, Main.class);
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing Main and delivers the
        // intent to that instance instead of creating a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
}
