/*
 * Shows a paged list of users, fetches pages through the bound service and loads avatar thumbnails
 * lazily. onCreate adds a footer with a next-page button and a progress bar and installs the click
 * and scroll listeners. onStart creates the adapter and registers the broadcast receiver.
 * onPixivServiceConnected either restores a saved list or requests page one. The service answers
 * by broadcast, and bcReceiver refreshes the adapter, rolls back the page counter, updates the
 * page limit or sets a downloaded avatar; currentPage, currentPos and thumbnailRequesting are
 * shared between these listeners and the receiver.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.ListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.UserListAdapter;

/**
 * ユーザーのリストを表示するActivityのベースクラス
 */
public abstract class BaseUserListActivity extends AbstractPixivActivity {
	/** ListView */
	@ResourceView(R.id.lst_items)
	private ListView lv;

	/** Adapter */
	UserListAdapter adapter;

	/** 次ページボタン */
	private Button btnNextPage;

	/** 次ページ読み込み中表示用のプログレスバー */
	private ProgressBar prgNextPage;

	/** ページのリクエスター */
	private ListPageRequester requester;

	/** 現在のページ番号 */
	private int currentPage = 1;

	/** ページの上限 */
	private int maxPage = PAGE_LIMIT_UNKNOWN;

	/** 現在の位置 */
	private int currentPos = -1;

	/** サムネイル画像のリクエスト中か */
	private boolean thumbnailRequesting;

	/** BroadcastReceiver */
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLog.d("got Broadcast: " + action);
			if ("jp.mirenix.android.pixivviewer.USER_LIST_CHANGED".equals(action)) {
				prgNextPage.setVisibility(View.GONE);
				btnNextPage.setVisibility(View.VISIBLE);
				// Refreshes the base list first (passing true so an unchanged list count disables
				// the button), then calls the subclass hook.
				onUserListChanged(true);
				onUserListChanged();
			} else if ("jp.mirenix.android.pixivviewer.USER_LIST_GET_FAILED".equals(action)) {
				prgNextPage.setVisibility(View.GONE);
				btnNextPage.setVisibility(View.VISIBLE);
				Toast.makeText(BaseUserListActivity.this, getString(R.string.failed_to_get_page, currentPage),
						Toast.LENGTH_LONG).show();
				// nextPage incremented the counter before requesting, so this rolls it back; if
				// page 3 fails, currentPage returns to 2 and the next tap asks for 3 again.
				currentPage--;
			} else if ("jp.mirenix.android.pixivviewer.USER_LIST_MAX_PAGE_CHANGED".equals(action)) {
				// Once known, nextPage compares currentPage against this value to disable the
				// button at the last page.
				maxPage = getService().getPageLimit(getListType());
				AppLog.i("max page changed:" + maxPage);
			} else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
				long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
				String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
				// -1 and null are the defaults returned when an extra is missing, so a broadcast
				// lacking either is ignored.
				if (illustId == -1 || path == null) {
					AppLog.e("invalid extra:id=" + illustId + ",path=" + path);
					return;
				}
				if (adapter != null) {
					File file = new File(path);
					setAvatorFile(illustId, file);
					// Clears the single in-flight flag so loadThumbnail may send its next batch;
					// the id from the extra is matched as a user id.
					thumbnailRequesting = false;
				}
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPixivServiceConnected(PixivService service) {
		PixivInfoManager infoMgr = getInfoMgr();
		// A saved position of -1 means nothing was saved, so the stored user list is discarded and
		// page one is requested; otherwise the stored list is shown and the scroll position
		// restored.
		currentPos = (int) infoMgr.getLastPosition("LIST", getListType());
		if (currentPos == -1) {
			infoMgr.clearUserList(getListType());
		}
		AppLog.i("currentPos=" + currentPos);
		if (currentPos < 0) {
			requestToServiceWithProgress();
		} else {
			onUserListChanged(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset so a recreated activity starts from page one with an unknown limit.
		currentPage = 1;
		maxPage = PAGE_LIMIT_UNKNOWN;

		// レイアウトとタイトルを設定
		setContentView(getLayoutId());
		setWindowTitle();

		// ページリクエスターを作成
		requester = createRequester(getListType());

		// 次ページ読み込み用のViewを作成してListViewにセット
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.next_list_page_view, null);
		// The footer is added here, before onStart sets the adapter, as older ListView versions
		// require footers to be added before setAdapter.
		lv.addFooterView(footerView);

		// Listのアイテムクリックで画面遷移するようにする
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer occupies the position equal to the adapter count, so taps on it are
				// ignored here.
				if (position >= adapter.getCount()) {
					return;
				}
				PixivInfoManager infoMgr = getInfoMgr();
				PixivUserInfo userInfo = infoMgr.getUserInfo(adapter.getItemId(position));
				// Saving the first visible row lets onPixivServiceConnected restore this scroll
				// position on return.
				infoMgr.saveLastPosition("LIST", getListType(), lv.getFirstVisiblePosition());
				Intent intent = new Intent(BaseUserListActivity.this, UserDashboardActivity.class);
				// The user's id is passed under the "illust_id" extra key.
				intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userInfo.id);
				startActivity(intent);
			}
		});

		// リストスクロールのリスナー登録
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			// True while the list is flinging; onScroll skips thumbnail loading then and
			// onScrollStateChanged loads once it stops.
			private boolean inFling = false;

			// Last scroll geometry, used to drop repeated onScroll calls with identical values.
			private int prevFirst = -1, prevVisibleCount = -1, prevTotalCount = -1;

			/**
			 * 指定した範囲のアイコン画像をロードする
			 */
			private void loadThumbnail(int first, int last) {
				if (getService() == null) {
					return;
				}
				if (thumbnailRequesting) {
					return;
				}
				// Slots map by offset from first: first=3, last=7 gives 5 slots, row 5 goes to
				// index 2; rows skipped as loaded or cached keep id 0 and a null url.
				int requestSize = last - first + 1;
				if (requestSize > 0) {
					long[] ids = new long[requestSize];
					String[] urls = new String[requestSize];
					boolean existsRequestImage = false;
					int count = adapter.getCount();
					// Stops at the adapter count so the footer row and rows past the data are
					// never requested.
					for (int i = first; i <= last && i < count; i++) {
						if (adapter.isLoaded(i)) {
							continue;
						}
						String url = adapter.getThumbnailUrl(i);
						long userId = adapter.getItemId(i);
						// A cached file is set directly without a download.
						File file = getCacheMgr().get(url);
						if (file != null && file.exists()) {
							adapter.setAvatorFile(userId, file);
						} else {
							ids[i - first] = userId;
							urls[i - first] = url;
							existsRequestImage = true;
						}
					}
					if (existsRequestImage) {
						getService().downloadImages(ids, urls, PixivService.ImgDownloadTag.MiniAvator);
						// Blocks further batches until an IMAGE_DOWNLOADED broadcast clears the
						// flag.
						thumbnailRequesting = true;
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				AppLog.d("scroll state changed:" + scrollState);
				if (inFling && scrollState == SCROLL_STATE_IDLE && adapter != null) {
					int first = view.getFirstVisiblePosition();
					int last = view.getLastVisiblePosition();
					loadThumbnail(first, last);
				}
				// Updated after the check so the check above sees the previous state.
				inFling = scrollState == SCROLL_STATE_FLING;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				AppLog.d("scroll:" + firstVisibleItem + "," + visibleItemCount + "," + totalItemCount);
				if (prevFirst == firstVisibleItem && prevVisibleCount == visibleItemCount
						&& prevTotalCount == totalItemCount) {
					return;
				}
				prevFirst = firstVisibleItem;
				prevVisibleCount = visibleItemCount;
				prevTotalCount = totalItemCount;
				if (adapter != null && !inFling) {
					loadThumbnail(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
				}

				// 自動で次ページ読み込み
				if (visibleItemCount > 1 && totalItemCount > 1) {
					currentPos = lv.getFirstVisiblePosition();
					if (!getPrefs().getAutoPageForwarding()) {
						return;
					}
					// True when the last visible row is the footer: first 10 plus 5 visible equals
					// a total of 15.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						// A visible, enabled button means no request is in flight and the limit is
						// not reached, so auto-forwarding cannot stack requests.
						if (btnNextPage.getVisibility() == View.VISIBLE && btnNextPage.isEnabled()) {
							nextPage();
						}
					}
				}
			}
		});
		
		// 次ページ読み込みボタンのイベントリスナー登録
		btnNextPage = (Button) footerView.findViewById(R.id.btn_load_next_page);
		prgNextPage = (ProgressBar) footerView.findViewById(R.id.prg_loading_next_page);
		btnNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPage();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Adapter登録
		adapter = createAdapter(this);
		// A new adapter is created on every start, and the service-connected path refills it.
		lv.setAdapter(adapter);

		// IntentFilterを登録
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.USER_LIST_CHANGED");
		filter.addAction("jp.mirenix.android.pixivviewer.USER_LIST_GET_FAILED");
		filter.addAction("jp.mirenix.android.pixivviewer.USER_LIST_MAX_PAGE_CHANGED");
		filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
		registerReceiver(bcReceiver, filter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the registration in onStart, so broadcasts are handled only while the
		// activity is started.
		unregisterReceiver(bcReceiver);
	}

	/**
	 * アダプター作成を行う
	 */
	protected UserListAdapter createAdapter(Context context) {
		return new UserListAdapter(context, getCacheMgr());
	}

	/**
	 * ページ上限を返す
	 */
	protected int pageLimit() {
		// Protected so subclasses can supply a different limit to nextPage.
		return this.maxPage;
	}

	/**
	 * ウィンドウタイトルを設定
	 */
	protected void setWindowTitle() {
		setTitle(getString(R.string.window_title, getString(getTitleResourceId())));
	}

	/**
	 * ページ取得のリクエスターを作成
	 */
	protected ListPageRequester createRequester(int listType) {
		return ListPageRequester.createRequester(this, listType);
	}

	/**
	 * 次ページを読み込む
	 */
	private void nextPage() {
		if (getService() == null) {
			return;
		}
		int limit = pageLimit();
		// With a limit of 5 and currentPage 5 the button is disabled; an unknown limit of -1 never
		// blocks.
		if (limit != PAGE_LIMIT_UNKNOWN && currentPage == limit) {
			btnNextPage.setEnabled(false);
			return;
		}
		// Remembered so onUserListChanged can restore this scroll position after the new page
		// arrives.
		currentPos = lv.getFirstVisiblePosition();
		currentPage++;
		requestToServiceWithProgress();
	}

	/**
	 * プログレスバーを表示し、Serviceにページの取得をリクエストする
	 */
	private void requestToServiceWithProgress() {
		// Hiding the button also makes the scroll listener's visibility check stop auto-forwarding
		// until the reply broadcast shows it again.
		btnNextPage.setVisibility(View.GONE);
		prgNextPage.setVisibility(View.VISIBLE);
		requester.request(getService(), currentPage);
	}

	/**
	 * ユーザー一覧が更新されたとき
	 */
	private void onUserListChanged(boolean hasNext) {
		if (adapter == null) {
			return;
		}
		PixivUserInfo[] list = getInfoMgr().getUserList(getListType());
		// If a page arrived but the count is unchanged, for example 20 users before and after,
		// there is nothing more to load, so the button is disabled.
		if (hasNext && list.length == adapter.getCount()) {
			btnNextPage.setEnabled(false);
		}
		adapter.setUserList(list);
		adapter.notifyDataSetChanged();

		// Restores the remembered row only when it lies inside the refreshed data.
		if (currentPos != -1 && currentPos < adapter.getCount()) {
			lv.setSelection(currentPos);
		}
	}

	/**
	 * サムネイル画像をセット
	 */
	private void setAvatorFile(long userId, File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Only when the adapter accepts the file are the visible rows searched for the ImageView
		// whose tag holds this user id; the first match gets the image and the loop stops.
		if (adapter.setAvatorFile(userId, file)) {
			int count = lv.getChildCount();
			for (int i = 0; i < count; i++) {
				View c = lv.getChildAt(i);
				if (c == null) {
					continue;
				}
				ImageView img = (ImageView) c.findViewById(R.id.img_author);
				if (img != null && file.exists()) {
					Long prevTag = (Long) img.getTag();
					if (prevTag != null && prevTag.longValue() == userId) {
						img.setImageDrawable(BitmapDrawable.createFromPath(file.getAbsolutePath()));
						break;
					}
				}
			}
		}
	}

	/**
	 * リストのタイプを取得
	 * @return リストのタイプ
	 */
	protected abstract int getListType();

	/**
	 * レイアウトIDを取得
	 * @return レイアウトID
	 */
	protected int getLayoutId() {
		// Default layout; subclasses may override it to use another layout.
		return R.layout.user_list;
	}
	
	/**
	 * タイトルのリソースIDを取得
	 * @return タイトルのリソースID
	 */
	protected abstract int getTitleResourceId();

	/**
	 * ユーザー一覧が変更されたときの処理を行う
	 */
	protected void onUserListChanged() {
	}

	/**
	 * ページ上限が不明
	 */
	protected static final int PAGE_LIMIT_UNKNOWN = -1;
}
