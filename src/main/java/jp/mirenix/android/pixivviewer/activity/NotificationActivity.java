/*
 * Lists the user's notifications fetched through PixivService and keeps the list current from
 * broadcasts. When the service connects, the footer spinner is shown and getAllNotification is
 * requested. bcReceiver handles the reply: on success it loads the info manager's notifications
 * into the adapter, and on failure it shows a toast, hiding the spinner in both cases. Thumbnails
 * the adapter lacks are requested from the service, and each thumbnail-download broadcast redraws
 * the list. The receiver is registered in onStart and unregistered in onStop, so updates apply
 * only between those calls.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.MissingThumbnailHandler;
import jp.mirenix.android.pixivviewer.widget.NotificationAdapter;

public class NotificationActivity extends AbstractPixivActivity {
	@ResourceView(R.id.lv_notifications) private ListView lv;
	private ProgressBar prgNextPage;
	private View btnNextPage;

	@Override
	protected void onPixivServiceConnected(PixivService service) {
		super.onPixivServiceConnected(service);

		// The spinner goes on before the request, and only bcReceiver turns it off again, on
		// either the success or the failure broadcast.
		progressOn();
		service.getAllNotification();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notifications);
		setTitle(getString(R.string.window_title, getString(R.string.list_title_notifications)));

		// A footer layout with a load-next button and a spinner; the button is hidden and only the
		// spinner is used, as the loading indicator.
		View v = getLayoutInflater().inflate(R.layout.next_list_page_view, null);
		// Added before setAdapter, so ListView wraps the adapter in a footer-aware wrapper;
		// getAdapter unwraps it.
		lv.addFooterView(v);

		NotificationAdapter adapter = new NotificationAdapter(this, new MissingThumbnailHandler() {

			@Override
			public void missing(long id, String url) {
				PixivService service = getService();
				if (service != null) {
					service.downloadImage(id, url, PixivService.ImgDownloadTag.Thumbnail, false);
				}
			}
		});
		lv.setAdapter(adapter);

		btnNextPage = v.findViewById(R.id.btn_load_next_page);
		btnNextPage.setVisibility(View.GONE);
		prgNextPage = (ProgressBar) v.findViewById(R.id.prg_loading_next_page);
	}

	@Override
	protected void onStart() {
		super.onStart();

		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the status-bar notification with id 1 whenever the screen becomes visible.
		mgr.cancel(1);

		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_INFO_CHANGED");
		filter.addAction("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_GET_FAILED");
		filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
		// Listens for a successful fetch, a failed fetch and a finished image download.
		registerReceiver(bcReceiver, filter);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(bcReceiver);
		super.onStop();
	}

	private void progressOn() {
		prgNextPage.setVisibility(View.VISIBLE);
	}

	private void progressOff() {
		prgNextPage.setVisibility(View.GONE);
	}

	private NotificationAdapter getAdapter() {
		NotificationAdapter adapter = null;

		ListAdapter tmp = lv.getAdapter();
		// With a footer attached the ListView returns a wrapper, so the NotificationAdapter is
		// taken from inside it; a bare NotificationAdapter is returned directly, and any other
		// adapter yields null.
		if (tmp instanceof WrapperListAdapter) {
			adapter = (NotificationAdapter) ((WrapperListAdapter)tmp).getWrappedAdapter();
		} else if (tmp instanceof NotificationAdapter) {
			adapter = (NotificationAdapter) tmp;
		}

		return adapter;
	}

	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_INFO_CHANGED".equals(action)) {
				progressOff();

				NotificationAdapter adapter = getAdapter();
				adapter.setNotifications(getInfoMgr().getNotifications());

			} else if ("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_GET_FAILED".equals(action)) {
				progressOff();
				Toast.makeText(NotificationActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();

			} else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
				// -1 is the default for a missing id, so a negative id or a missing path is only
				// logged.
				long id = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1L);
				String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
				if (id < 0 || path == null) {
					AppLog.d("id:" + id + ", path:" + path);

				} else {
					PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag) intent.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
					// Only thumbnail downloads redraw the list, and the adapter is notified
					// without being given new data.
					if (PixivService.ImgDownloadTag.Thumbnail.equals(tag)) {
						getAdapter().notifyDataSetChanged();
					}
				}
			}
		}
	};
}
