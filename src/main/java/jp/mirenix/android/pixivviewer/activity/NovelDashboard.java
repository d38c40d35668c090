/*
 * Novel menu screen: an expandable list built from NovelDashboardAdapter whose child entries each
 * open another activity, adjusted by an optional IntentDecorator. Before opening an entry, it
 * clears the position stored under "LIST". Receivers for logout and for dashboard preference
 * changes are registered in onCreate and removed in onDestroy, so they stay active while the
 * screen is in the background. The back key and logout both return to Dashboard instead of
 * finishing this screen.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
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
import jp.mirenix.android.pixivviewer.widget.NovelDashboardAdapter;

public class NovelDashboard extends Activity {
	NovelDashboardAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);
		setTitle(getString(R.string.window_title, getString(R.string.novel_dashboard_title)));

		adapter = new NovelDashboardAdapter(this);

		ExpandableListView elv = (ExpandableListView) findViewById(R.id.lst_dashboard);

		elv.setAdapter(adapter);
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				NovelDashboardAdapter.ActivityInfo info = adapter.getChild(
						groupPosition, childPosition);
				Class nextActivity = info.getNextActivity();

				// Entries without a target activity show a "not implemented" toast and still count
				// as handled.
				if (nextActivity == null) {
					Toast.makeText(NovelDashboard.this, R.string.not_implemented,
							Toast.LENGTH_SHORT).show();
					return true;
				}

				PixivInfoManager m = new PixivInfoManager(NovelDashboard.this);
				// Clears the position stored under "LIST" before any entry is opened.
				m.clearLastPosition("LIST");

				Intent intent = new Intent(NovelDashboard.this, nextActivity);
				IntentDecorator d = info.getDecorator();

				if (d != null) {
					// The decorator, when present, adds entry-specific data to the intent before
					// it starts.
					d.decorate(intent);
				}

				startActivity(intent);
				return true;
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.LOGOUT_DONE");
		registerReceiver(bcReceiverForLogout, filter);

		filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.DASHBOARD_PREFERENCE_CHANGED");
		registerReceiver(bcReceiverForPreferenceChange, filter);

		PixivNotificationManager.startNotification(NovelDashboard.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bcReceiverForPreferenceChange);
		unregisterReceiver(bcReceiverForLogout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With CLEAR_TOP, if Dashboard is already in the task, the activities above it, this
			// one included, are finished; SINGLE_TOP reuses the existing Dashboard instance
			// instead of creating a new one.
			backToDashboard();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(this, SearchConditionActivity.class));
		return true;
	}

	private BroadcastReceiver bcReceiverForPreferenceChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.d("Dashboard: receive:" + intent.getAction());
			ExpandableListView elv = (ExpandableListView) findViewById(R.id.lst_dashboard);
			// Builds a fresh adapter so the list reflects the changed preferences, and replaces
			// the field so later child clicks read the new one.
			elv.setAdapter(adapter = new NovelDashboardAdapter(NovelDashboard.this));
		}
	};

	private ServiceConnection serviceConnForLogout = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.d("Dashboard: service disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.d("Dashboard: service connected");
			PixivService s = ((PixivServiceBinder) service).getService();
			s.logout();
		}
	};

	private BroadcastReceiver bcReceiverForLogout = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.d("Dashboard: receive:" + intent.getAction());
			backToDashboard();
		}
	};

	private void backToDashboard() {
		Intent intent = new Intent(this, Dashboard.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
	}
}
