/*
 * Shows the users who bookmarked one illustration, as a list loaded in pages of 50, together with
 * its title, author, thumbnail and bookmark counts. onCreate reads the illustration id and sets up
 * the list, its footer and the scroll and click listeners. onStart attaches a fresh adapter and
 * registers the broadcast receiver. Once the service connects, the activity either restores a
 * saved scroll position from cached data or clears the cache and requests page 1. Results come
 * back as broadcasts that update the counts, the page limit and the list. Tapping a user saves the
 * scroll position and opens a dialog that navigates to that user's screens.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.BookmarkDetailUserInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.BookmarkDetailListAdapter;

/**
 * イラストのブックマーク詳細情報を表示するActivity.
 */
public class BookmarkDetailActivity extends AbstractPixivActivity {

	// 状態保存
	private long illustId;
	/**
	 * First visible list index, or -1 when there is none; used to restore the selection and to
	 * work out the page to resume from.
	 */
	private int currentPos;
	/**
	 * 1-based number of the page last requested; the failure broadcast decrements it so the same
	 * page is requested again.
	 */
	private int currentPage;

	// UI
	@ResourceView(R.id.img_thumbnail)
	private ImageView imgThumbnail;
	@ResourceView(R.id.txt_title)
	private TextView txtTitle;
	@ResourceView(R.id.txt_author)
	private TextView txtAuthor;
	@ResourceView(R.id.txt_bookmark_count)
	private TextView txtBookmarkCount;
	@ResourceView(R.id.lv_items)
	private ListView lv;
	private Button btnNextPage;
	private ProgressBar prgNextPage;
	private BookmarkDetailListAdapter adapter;

	/**
	 * Stays -1 until the first update broadcast supplies the counts, so nextPage before then
	 * always takes the limit branch and disables the button.
	 */
	int maxPage = -1;

	public BookmarkDetailActivity() {
		super();
		currentPos = -1;
		currentPage = 1;
	}

	@Override
	protected void onPixivServiceConnected(PixivService service) {

		PixivInfoManager infoMgr = getInfoMgr();
		// Reads the position that the item click handler saved under the same "BLIST" key.
		currentPos = (int) infoMgr.getLastPosition("BLIST", illustId);
		// With nothing saved, the cached entries are dropped so the list starts again from page 1.
		if (currentPos == -1) {
			// 先頭から再読み込み
			infoMgr.clearBookmarkDetail(illustId);
			currentPage = 1;
		}
		AppLog.i("currentPos=" + currentPos);
		if (currentPos < 0) {
			requestToServiceWithProgress();
		} else {
			// Derives the page containing the restored position, e.g. position 120 gives 120 / 50
			// + 1 = 3, so the next request asks for page 4; the cached list is then shown without
			// a request.
			int nextPageTmp = currentPos / 50 + 1;
			if (nextPageTmp > 0) {
				currentPage = nextPageTmp;
			}
			onListChanged(false);
		}

		// サムネイル取得
		final PixivIllustInfo illustInfo = infoMgr.getIllust(illustId);
		// The downloaded file arrives later through the IMAGE_DOWNLOADED broadcast with the
		// Thumbnail tag.
		if (illustInfo.getThumbnailUrl() != null) {
			service.downloadImage(illustId, illustInfo.getThumbnailUrl(),
					PixivService.ImgDownloadTag.Thumbnail, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark_detail);

		Intent intent = getIntent();
		illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id",
				-1);
		// A missing extra yields -1; finish is called, but the rest of onCreate still runs.
		if (illustId < 0) {
			AppLog.e("something wrong");
			finish();
		}
		final PixivIllustInfo illustInfo = getInfoMgr().getIllust(illustId);
		final PixivUserInfo userInfo = getInfoMgr().getUserInfo(
				illustInfo.getUserId());

		// ウィンドウタイトル
		setTitle(getString(R.string.window_title, getString(
				R.string.bookmark_detail_title, illustInfo.getTitle())));
		txtTitle.setText(illustInfo.getTitle());
		txtAuthor.setText(userInfo.name);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.next_list_page_view, null);
		// Added here, before onStart sets the adapter, because older platform versions reject
		// addFooterView after setAdapter.
		lv.addFooterView(footerView);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View item,
					int position, long id) {

				// フッターは対象外
				if (position >= adapter.getCount()) {
					return;
				}

				PixivInfoManager infoMgr = getInfoMgr();
				BookmarkDetailUserInfo selInfo = (BookmarkDetailUserInfo) adapter
						.getItem(position);

				// Stores the top visible row, not the tapped row, so that returning to this screen
				// scrolls back to the same place.
				infoMgr.saveLastPosition("BLIST", illustId,
						lv.getFirstVisiblePosition());

				openDetailUserInfo(selInfo);
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			// The last arguments seen, so that repeated onScroll calls with identical values do
			// nothing.
			private int prevFirst = -1;
			private int prevVisibleCount = -1;
			private int prevTotalCount = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				AppLog.d("scroll state changed:" + scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				AppLog.d("scroll:" + firstVisibleItem + "," + visibleItemCount
						+ "," + totalItemCount);
				if (prevFirst != firstVisibleItem
						|| prevVisibleCount != visibleItemCount
						|| prevTotalCount != totalItemCount) {
					prevFirst = firstVisibleItem;
					prevVisibleCount = visibleItemCount;
					prevTotalCount = totalItemCount;
				} else {
					return;
				}

				// Skips layouts that show at most one row, such as an empty list with only the
				// footer.
				if (visibleItemCount <= 1 || totalItemCount <= 1) {
					return;
				}

				currentPos = lv.getFirstVisiblePosition();

				if (!getPrefs().getAutoPageForwarding()) {
					return;
				}

				// 末尾まで表示されたら自動で次ページを読み込む
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (btnNextPage.getVisibility() == View.VISIBLE
							&& btnNextPage.isEnabled()) {
						nextPage();
					}
				}
			}
		});

		// Looked up after the listeners are attached; they only read these fields when called, by
		// which time the fields are set.
		btnNextPage = (Button) footerView.findViewById(R.id.btn_load_next_page);
		prgNextPage = (ProgressBar) footerView
				.findViewById(R.id.prg_loading_next_page);
		btnNextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextPage();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start gets an empty adapter; onListChanged fills it from the info manager's cache.
		adapter = new BookmarkDetailListAdapter(this);
		lv.setAdapter(adapter);

		// 受信登録
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_DETAIL_INFO_GET_FAILED");
		intentFilter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_DETAIL_INFO_UPDATED");
		intentFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
		// Registered only between onStart and onStop, so results that arrive while the activity is
		// stopped are missed.
		registerReceiver(bcReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(bcReceiver);
	}

	private void nextPage() {
		PixivService service = getService();
		if (service == null) {
			return;
		}

		// With maxPage 3 and currentPage 3, the increment gives 4 > 3, so no request is sent and
		// the button stays visible but disabled.
		currentPage++;
		if (currentPage > maxPage) {
			btnNextPage.setVisibility(View.VISIBLE);
			prgNextPage.setVisibility(View.GONE);
			btnNextPage.setEnabled(false);
		} else {
			btnNextPage.setVisibility(View.GONE);
			prgNextPage.setVisibility(View.VISIBLE);
			// The spinner replaces the button until a success or failure broadcast restores it.
			service.bookmarkDetail(illustId, currentPage);
		}
	}

	/**
	 * Requests the current page without changing currentPage; it loads the first page after the
	 * cache is cleared.
	 */
	private void requestToServiceWithProgress() {
		PixivService service = getService();
		if (service == null) {
			return;
		}
		btnNextPage.setVisibility(View.GONE);
		prgNextPage.setVisibility(View.VISIBLE);
		service.bookmarkDetail(illustId, currentPage);
	}

	private void onListChanged(boolean reload) {
		if (adapter == null) {
			return;
		}
		BookmarkDetailUserInfo[] infos = getInfoMgr().getBookmarkDetail(
				illustId);
		if (reload) {
			// Only after a fresh result: if the cache holds as many entries as the list already
			// shows, the page added nothing and the button is disabled.
			if (infos.length == adapter.getCount()) {
				// 同じデータ数しかもらえなかった場合、次がないと判断
				btnNextPage.setEnabled(false);
			}
		}

		adapter.setList(infos);
		adapter.notifyDataSetChanged();
		// Restores the scroll only when the saved index lies within the loaded rows.
		if (currentPos != -1 && currentPos < adapter.getCount()) {
			lv.setSelection(currentPos);
		}
	}

	/**
	 * ユーザーのブックマーク情報を表示するダイアログを表示＆操作.
	 * 
	 * @param info
	 */
	protected void openDetailUserInfo(final BookmarkDetailUserInfo info) {

		// Registers a minimal user entry built from the bookmark data when the info manager does
		// not know the user yet.
		if (!getInfoMgr().isUserExists(info.userId)) {
			PixivUserInfo user = new PixivUserInfo();
			user.id = info.userId;
			user.name = info.userName;
			user.avatarUrl = info.userMicroAvatorUrl;
			getInfoMgr().register(user);
		}

		// Two fixed menu entries followed by one per tag; the click handler maps index which back
		// to tag which - 2.
		CharSequence[] items = new CharSequence[info.tags.length + 2];
		items[0] = getString(R.string.bookmark_detail_user_menu_user_home);
		items[1] = getString(R.string.bookmark_detail_user_menu_bookmark_all);
		for (int i = 0; i < info.tags.length; ++i) {
			items[2 + i] = info.tags[i];
		}

		new AlertDialog.Builder(this).setTitle(info.userName)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							moveToUser(info.userId);
						} else if (which == 1) {
							moveToUserBookmark(info.userId, null);
						} else {
							moveToUserBookmark(info.userId,
									info.tags[which - 2]);
						}
					}
				}).create().show();
	}

	/**
	 * ユーザーのプロフィール画面へ移動.
	 * 
	 * @param userId
	 */
	private void moveToUser(long userId) {
		Intent moveIntent = new Intent(this, UserDashboardActivity.class);
		// The user id is passed under the illust_id extra key.
		moveIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
		startActivity(moveIntent);
	}

	/**
	 * ユーザーのブックマーク画面へ移動.
	 * 
	 * @param userId
	 * @param tag
	 */
	private void moveToUserBookmark(long userId, String tag) {
		// The list type obtained for this user is what the list screen receives; the user id
		// itself is not put in the intent.
		int listType = getInfoMgr().getUserListType(userId, 1);
		Intent moveIntent = new Intent(this, UserIllustListActivity.class);
		moveIntent.putExtra("jp.mirenix.android.pixivviewer.list_type",
				listType);
		if (tag != null) {
			moveIntent.putExtra("jp.mirenix.android.pixivviewer.tag", tag);
		}
		startActivity(moveIntent);
	}

	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("jp.mirenix.android.pixivviewer.BOOKMARK_DETAIL_INFO_GET_FAILED"
					.equals(action)) {
				// Shows the button again so the user can retry the page.
				btnNextPage.setVisibility(View.VISIBLE);
				prgNextPage.setVisibility(View.GONE);
				// Undoes the increment from nextPage so a retry asks for the same page.
				currentPage--;
				Toast.makeText(BookmarkDetailActivity.this,
						R.string.failed,
						Toast.LENGTH_LONG).show();

			} else if ("jp.mirenix.android.pixivviewer.BOOKMARK_DETAIL_INFO_UPDATED"
					.equals(action)) {
				btnNextPage.setVisibility(View.VISIBLE);
				prgNextPage.setVisibility(View.GONE);

				long id = intent
						.getLongExtra("jp.mirenix.android.pixivviewer.illust_id",
								-1);
				int[] cnt = intent
						.getIntArrayExtra("jp.mirenix.android.pixivviewer.bookmark_count");
				// Expects the id and exactly three counts; anything else is logged and ignored.
				if (id == -1 || cnt == null || cnt.length != 3) {
					StringBuilder sb = new StringBuilder();
					if (cnt == null) {
						sb.append("(null)");
					} else {
						for (int i = 0; i < cnt.length; ++i) {
							sb.append(cnt[i]).append(",");
						}
					}
					AppLog.e("invalid id,path id=" + id + ", cnt=" + sb);
					return;
				}

				// Results for other illustrations are ignored.
				if (id != illustId) {
					AppLog.d("expected id=" + illustId + " but " + id);
					return;
				}

				// The three counts fill the format string in order.
				txtBookmarkCount
						.setText(getString(R.string.detail_bookmark_count_fmt,
								cnt[0], cnt[1], cnt[2]));

				// 1ページ50件
				maxPage = cnt[1] / 50;
				maxPage += 1;
				// Passing true lets onListChanged detect that no new entries arrived.
				onListChanged(true);

			} else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED"
					.equals(action)) {
				long id = intent
						.getLongExtra("jp.mirenix.android.pixivviewer.illust_id",
								-1);
				final String path = intent
						.getStringExtra("jp.mirenix.android.pixivviewer.path");
				PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag) intent
						.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");

				// Missing id or path is logged and the broadcast dropped.
				if (id == -1 || path == null) {
					AppLog.e("invalid id,path id=" + id + ", path=" + path);
					return;
				}

				if (id != illustId) {
					AppLog.d("expected id=" + illustId + " but " + id);
					return;
				}

				// Only the thumbnail download applies here; createFromPath returns null for a file
				// it cannot read, in which case the image is left as it was.
				if (PixivService.ImgDownloadTag.Thumbnail.equals(tag)) {
					final Drawable drawable = BitmapDrawable
							.createFromPath(path);
					if (drawable != null) {
						Drawable oldDrawable = imgThumbnail.getDrawable();
						if (oldDrawable != null) {
							// Copies the old bounds so the new image occupies the same area.
							drawable.setBounds(oldDrawable.getBounds());
						}
						imgThumbnail.setImageDrawable(drawable);
					}
				}
			}
		}
	};
}
