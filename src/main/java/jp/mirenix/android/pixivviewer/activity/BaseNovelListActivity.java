/*
 * Shows a paged list of novels for a list type that subclasses supply, with a "next page" footer
 * and thumbnails downloaded as rows come into view. When the novel service connects, the screen
 * either redraws the stored list and scroll position or clears the list and requests the current
 * page. Later pages are requested through the requester, either from the footer button or, if the
 * auto-forwarding preference is on, by scrolling to the bottom. Results arrive as broadcasts,
 * handled only between onStart and onStop, which refresh the adapter, swap the progress bar back
 * for the button, record the page limit or put downloaded thumbnails into visible rows. The
 * callbacks share currentPage, maxPage, currentPos and thumbnailRequesting.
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
import jp.mirenix.android.pixivviewer.NovelListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.NovelListAdapter;

/**
 * 小説一覧画面の共通基底クラス。
 *
 */
public abstract class BaseNovelListActivity extends AbstractPixivNovelActivity {
    /**
     * maxPageの初期値。
     */
    protected static final int PAGE_LIMIT_UNKNOWN = -1;

    /**
     * Replaced by a new adapter in each onStart, so it is null before the first start; the scroll,
     * broadcast and refresh code check for that.
     */
    NovelListAdapter adapter;

    @ResourceView(R.id.lst_items)
    private ListView lv;
    /**
     * Built once in onCreate for the list type; requestToServiceWithProgress passes it the novel
     * service and currentPage.
     */
    private NovelListPageRequester requester;

    private Button btnNextPage;
    private ProgressBar prgNextPage;

    /**
     * 今表示しているページ番号
     */
    private int currentPage = 1;
    /**
     * ページ数の上限（分からない場合は{@link #PAGE_LIMIT_UNKNOWN}）
     */
    private int maxPage = PAGE_LIMIT_UNKNOWN;
    /**
     * 一覧中の位置の記憶用
     */
    private int currentPos = -1;

    /**
     * サムネイルファイルのダウンロードを要求したか
     */
    private boolean thumbnailRequesting;

    /**
     * A stored position of -1 clears the cached list and fetches currentPage. A stored position of
     * 0 or more redraws the existing list and scrolls back to it without fetching.
     */
    @Override
    protected void onPixivNovelServiceConnected(PixivNovelService service) {
        PixivNovelInfoManager infoMgr = getNovelInfoMgr();
        // The "LIST" positions live with the illust manager, where every starter clears them.
        long lastPos = getInfoMgr().getLastPosition("LIST", getListType());
        // The stored long is narrowed to int. currentPos is also the scroll target that
        // onNovelListChanged restores.
        currentPos = (int) lastPos;

        if (currentPos == -1) {
            // 記憶した位置がない場合は一覧をクリアする
            infoMgr.clearNovelList(getListType());
        }

        AppLog.i("currentPos=" + currentPos);

        // Any negative position fetches, but only exactly -1 clears the list first.
        if (currentPos < 0) {
            // 位置復元不要、かつ一覧が空なので、先頭ページのデータを取得する
            requestToServiceWithProgress();
        } else {
            // False keeps the next-page button enabled, because nothing was fetched that could be
            // compared with the old count.
            onNovelListChanged(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that finishes before this runs has nothing to show.
        if (isFinishing()) {
            return;
        }

        // Reset so that a recreated activity starts again at page 1 with an unknown page limit.
        currentPage = 1;
        maxPage = PAGE_LIMIT_UNKNOWN;

        // ViewのLayoutを適用
        setContentView(getLayoutId());
        // タイトルの表示
        setWindowTitle();

        requester = createRequester(getListType());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.next_list_page_view, null);
        // 「次のページ」ボタンをフッターに置くため、setAdapterより先に追加する
        lv.addFooterView(footer);

        // Positions at or past adapter.getCount() are the footer row, because the footer follows
        // the adapter's rows.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (position >= adapter.getCount()) {
                    // 「次のページを読み込む」項目を選んだ場合
                    return;
                }

                PixivNovelInfoManager infoMgr = getNovelInfoMgr();
                long novelId = adapter.getItemId(position);
                PixivNovelInfo novelInfo = infoMgr.getNovelInfo(novelId);

                // 一覧の表示位置を記録してから詳細画面に移る
                getInfoMgr().saveLastPosition("LIST", getListType(), lv.getFirstVisiblePosition());

                Intent intent = new Intent(BaseNovelListActivity.this, NovelMediumViewActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelInfo.id);
                intent.putExtra("jp.mirenix.android.pixivviewer.list_type", getListType());
                startActivity(intent);
            }

        });
        // Thumbnails for the visible range load on ordinary scrolls, or once at the end of a
        // fling. The bottom-of-list test drives automatic paging.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            // inFling holds whether the last scroll state was a fling. The prev fields remember
            // the last onScroll arguments so that repeated identical calls can be skipped.
            private boolean inFling = false;
            private int prevFirst = -1;
            private int prevVisibleCount = -1;
            private int prevTotalCount = -1;

            /**
             * 指定位置範囲のサムネイル画像を読み込み表示する。
             *
             * @param from 先頭位置
             * @param to 末尾位置
             */
            private void loadThumbnail(int from, int to) {
                if (getService() == null) {
                    return;
                }

                if (thumbnailRequesting) {
                    // 要求中の場合は読み込み済みかどうかも判定されないので、イベントを無視する
                    return;
                }

                // The length comes from the inclusive range. For example, from 3 to 7 gives 5
                // slots, and position 5 goes to index 2. Slots for positions that are already
                // loaded, served from the cache, or at or past adapterCount stay 0 and null, and
                // are passed on that way.
                int length = to - from + 1;
                if (length > 0) {
                    long[] imageIds = new long[length];
                    String[] urls = new String[length];

                    boolean hasNewItem = false;
                    final int adapterCount = adapter.getCount();
                    // The loop also stops at adapterCount because the visible range can include
                    // the footer row.
                    for (int position = from; position <= to && position < adapterCount; position++) {
                        boolean loaded = adapter.isLoaded(position);
                        if (!loaded) {
                            String url = adapter.getThumbnailUrl(position);
                            long illustId = adapter.getItemId(position);

                            File cache = getCacheMgr().get(url);
                            // A file already in the cache is shown at once and is not requested
                            // again.
                            if (cache != null && cache.exists()) {
                                adapter.setThumbnailFile(illustId, cache);
                            } else {
                                imageIds[position - from] = illustId;
                                urls[position - from] = url;

                                hasNewItem = true;
                            }
                        }
                    }

                    if (hasNewItem) {
                        // ダウンロード要求
                        getService().downloadImages(imageIds, urls, PixivService.ImgDownloadTag.NovelThumbnail);
                        // Stays set until an IMAGE_DOWNLOADED broadcast arrives or the next
                        // onStart clears it. Until then, further scrolls request nothing.
                        thumbnailRequesting = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView v, final int scrollState) {
                AppLog.d("scroll state changed:" + scrollState);
                // When a fling ends in the idle state, the now-visible range is loaded once,
                // because onScroll skipped loading during the fling.
                if (inFling && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (adapter != null) {
                        loadThumbnail(v.getFirstVisiblePosition(), v.getLastVisiblePosition());
                    }
                }
                // Only a fling sets the flag; touch scrolling leaves it false.
                inFling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }

            @Override
            public void onScroll(final AbsListView lv, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
                AppLog.d("scroll:" + firstVisibleItem + "," + visibleItemCount + "," + totalItemCount);

                // 変化があったときにだけサムネイルを読み込む
                if (prevFirst == firstVisibleItem && prevVisibleCount == visibleItemCount
                        && prevTotalCount == totalItemCount) {
                    return;
                }
                prevFirst = firstVisibleItem;
                prevVisibleCount = visibleItemCount;
                prevTotalCount = totalItemCount;

                if (adapter != null && !inFling) {
                    // flingによるscroll時はloadThumbnailはonScrollStateChanged側で
                    loadThumbnail(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
                }

                if (visibleItemCount <= 1 || totalItemCount <= 1) {
                    // 表示項目が1件以下の場合は何もしない
                    return;
                }
                // Tracks the top row so that a later redraw of the list can scroll back to it.
                currentPos = BaseNovelListActivity.this.lv.getFirstVisiblePosition();

                if (!getPrefs().getAutoPageForwarding()) {
                    // 以降の処理は「自動ページ移動」ありの場合だけ
                    return;
                }

                // totalItemCount includes the footer, so equality means the footer is on screen.
                // For example, first 18, visible 3 and total 21 triggers paging.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // 一番下についたときに次ページを自動で読み込む
                    if (btnNextPage.getVisibility() == View.VISIBLE && btnNextPage.isEnabled()) {
                        nextPage();
                    }
                }
            }
        });
        btnNextPage = (Button) footer.findViewById(R.id.btn_load_next_page);
        prgNextPage = (ProgressBar) footer.findViewById(R.id.prg_loading_next_page);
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

        // A fresh adapter is made for each start. It gets its novels only when onNovelListChanged
        // runs.
        adapter = createAdapter(this);
        lv.setAdapter(adapter);
        // Downloads notified while stopped were missed, so thumbnails may be requested again.
        thumbnailRequesting = false;

        // These are the four actions the receiver handles. Registration lasts until onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_LIST_CHANGED");
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_LIST_GET_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_LIST_MAX_PAGE_CHANGED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");

        registerReceiver(bcReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bcReceiver);
    }

    /**
     * NovelListAdapterを生成する。
     *
     * @param ctx コンテキスト
     * @return 生成したアダプタ
     */
    protected NovelListAdapter createAdapter(Context ctx) {
        return new NovelListAdapter(ctx, getCacheMgr(), isR18Restricted());
    }

    /**
     * レイアウトのIDを返す。
     *
     * @return レイアウトID
     */
    protected int getLayoutId() {
        return R.layout.novel_list;
    }

    /**
     * ページ数の上限を取得する。
     * @return ページ数の上限
     */
    protected int pageLimit() {
        // nextPage reads the limit through this method rather than the field, so subclasses can
        // override it.
        return this.maxPage;
    }

    /**
     * 作品種別に応じたタイトルバーの文言を表示する。
     */
    protected void setWindowTitle() {
        setTitle(getString(R.string.window_title, getString(getTitleResourceId())));
    }

    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.d("got Broadcast: " + action);

            // The progress bar is swapped back for the button on both success and failure.
            if ("jp.mirenix.android.pixivviewer.NOVEL_LIST_CHANGED".equals(action)) {
                prgNextPage.setVisibility(View.GONE);
                btnNextPage.setVisibility(View.VISIBLE);

                // True lets the refresh disable the button when the fetch added no novels. The
                // no-argument hook runs after the adapter holds the new list.
                onNovelListChanged(true);
                onNovelListChanged();
            } else if ("jp.mirenix.android.pixivviewer.NOVEL_LIST_GET_FAILED".equals(action)) {
                prgNextPage.setVisibility(View.GONE);
                btnNextPage.setVisibility(View.VISIBLE);

                Toast.makeText(BaseNovelListActivity.this, getString(R.string.failed_to_get_page, currentPage),
                        Toast.LENGTH_LONG).show();
                // The failed page is requested again on the next attempt.
                currentPage--;
            } else if ("jp.mirenix.android.pixivviewer.NOVEL_LIST_MAX_PAGE_CHANGED".equals(action)) {
                // The new limit is read from the novel service for this list type.
                maxPage = getNovelService().getPageLimit(getListType());
                AppLog.i("max page changed:" + maxPage);
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                long notifiedId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String notifiedPath = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");

                // -1 and null are the defaults given here, so either one means the extra was
                // absent.
                if (notifiedId == -1 || notifiedPath == null) {
                    AppLog.e("invalid extra:id=" + notifiedId + ",path=" + notifiedPath);
                    return;
                }

                if (adapter != null) {
                    // ダウンロードされた画像を画面に反映
                    File thumbnail = new File(notifiedPath);
                    setThumbnailFile(notifiedId, thumbnail);
                    // Cleared after any notified download, which lets the next scroll request
                    // thumbnails again.
                    thumbnailRequesting = false;
                }
            }
        }

    };

    /**
     * 次ページリスト取得のためのRequesterを作成する。
     *
     * @param listType リスト種別
     * @return 作成したRequester
     */
    protected NovelListPageRequester createRequester(int listType) {
        return NovelListPageRequester.createRequester(this, listType);
    }

    private void nextPage() {
        if (getService() == null) {
            return;
        }

        if (getNovelService() == null) {
            return;
        }

        // This local shadows the field. For example, with a limit of 3 and currentPage 3, the
        // button is disabled and no request is made; an unknown limit always proceeds.
        int maxPage = pageLimit();

        if (maxPage != PAGE_LIMIT_UNKNOWN && currentPage == maxPage) {
            // 上限に達したので無効化
            btnNextPage.setEnabled(false);
            return;
        }

        // Remembers the top row so that the redraw after the broadcast scrolls back here.
        currentPos = lv.getFirstVisiblePosition();

        // Incremented before the request; the failure broadcast decrements it again.
        currentPage++;
        requestToServiceWithProgress();
    }

    private void requestToServiceWithProgress() {
        if (getNovelService() == null) {
            return;
        }

        // The receiver restores this pair on NOVEL_LIST_CHANGED or NOVEL_LIST_GET_FAILED.
        btnNextPage.setVisibility(View.GONE);
        prgNextPage.setVisibility(View.VISIBLE);

        NovelListPageRequester requester = this.requester;
        requester.request(getNovelService(), currentPage);
    }

    /**
     * 一覧の内容を更新する。
     *
     * @param setNextPageButton 件数が増えていない場合に次ページボタンを無効化するか
     */
    private void onNovelListChanged(boolean setNextPageButton) {
        if (adapter == null) {
            return;
        }

        PixivNovelInfoManager infoMgr = getNovelInfoMgr();
        PixivNovelInfo[] nlist = infoMgr.getNovelList(getListType());

        if (setNextPageButton) {
            // Equal lengths mean the fetch added no novels, for example 40 rows before and 40
            // after, so no further page is offered.
            if (nlist.length == adapter.getCount()) {
                btnNextPage.setEnabled(false);
            }
        }

        adapter.setNovelList(nlist);
        adapter.notifyDataSetChanged();

        // Scrolls back only when the remembered row still exists in the new list.
        if (currentPos != -1 && currentPos < adapter.getCount()) {
            lv.setSelection(currentPos);
        }
    }

    /**
     * Hook called after each refresh of the list that a broadcast triggers; subclasses override
     * it.
     */
    protected void onNovelListChanged() {
        // do nothing by default
    }

    /**
     * サムネイル用のファイルを登録する。登録された場合のみ一覧画面の表示も更新する。
     *
     * @param illustId イラストID
     * @param thumbnail サムネイルファイル
     */
    private void setThumbnailFile(long illustId, File thumbnail) {
        if (thumbnail == null || !thumbnail.exists()) {
            // do nothing
            return;
        }

        // The visible rows are searched only when the adapter reports that it registered the file.
        if (adapter.setThumbnailFile(illustId, thumbnail)) {
            // 表示を更新。このイラストが現在表示中の場合のみ反映する

            int childCount = lv.getChildCount();
            // The ListView's children are only the rows on screen, and those rows are reused. The
            // row is therefore matched by the illust ID stored as the ImageView's tag, and the
            // first match ends the search.
            for (int i = 0; i < childCount; i++) {
                View cur = lv.getChildAt(i);
                if (cur == null) {
                    continue;
                }

                ImageView img = (ImageView) cur.findViewById(R.id.img_thumbnail);
                if (img == null) {
                    // サムネイルを持たない項目の場合
                    continue;
                }

                if (!thumbnail.exists()) {
                    continue;
                }

                Long viewId = (Long) img.getTag();
                if (viewId != null && viewId.longValue() == illustId) {
                    img.setImageDrawable(BitmapDrawable.createFromPath(thumbnail.getAbsolutePath()));
                    break;
                }
            }

        }
    }

    /**
     * リスト種別を取得する。
     *
     * @return リスト種別
     */
    protected abstract int getListType();

    /**
     * タイトルリソースIDを取得する。
     *
     * @return タイトルリソースID
     */
    protected abstract int getTitleResourceId();

}
