/*
 * Shows one illust list in either a ListView or a GridView, chosen from the list-style preference,
 * and pages through it with a ListPageRequester and the bound PixivService. onCreate builds the
 * views, the next-page footer and the adapter. When the service connects, the activity either
 * restores a saved list and position from the info manager or requests the current page. Results
 * come back as broadcasts, received only between onStart and onStop, which refresh the adapter,
 * the page limit and the thumbnails. The scroll listener loads thumbnails for the visible rows in
 * batches, guarded by thumbnailRequesting, and can move to the next page when the last row comes
 * into view.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.di.annotation.Restorable;
import jp.mirenix.android.di.annotation.StateRestorable;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.ListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.preference.ReturningBehavior;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.IllustListAdapter;

@StateRestorable
abstract class BaseIllustListActivity extends AbstractPixivActivity {

    /**
     * Both views come from the same layout; onCreate makes one of them alv, and only the grid
     * styles set grid visible and lv gone.
     */
    @ResourceView(R.id.lst_items)
    private ListView lv;
    @ResourceView(R.id.grid_items)
    private GridView grid;

    @ResourceView(R.id.txt_illust_count)
    private TextView txtIllustCount;

    /**
     * While maxPage holds this value, nextPage never disables the button for reaching the last
     * page.
     */
    protected static final int PAGE_LIMIT_UNKNOWN = -1;

    private ListPageRequester requester;

    /**
     * currentPage counts from 1. nextPage raises it before requesting, and a failure broadcast
     * lowers it again, so it points back at the last page that loaded.
     */
    @Restorable private int currentPage = 1;
    // max page
    @Restorable private int maxPage = PAGE_LIMIT_UNKNOWN;
    // top position of listview
    @Restorable private int currentPos = -1;

    /**
     * The list type keys everything in the info manager, picks the requester and is passed to
     * MediumViewActivity.
     */
    protected abstract int getListType();

    @Override
    protected void onPixivServiceConnected(PixivService svc) {

        // The saved list position decides the path. A value of -1 drops the cached list, and any
        // negative value fetches currentPage afresh. A value of 0 or more reuses the cached list
        // and page.
        PixivInfoManager infoMgr = getInfoMgr();

        currentPos = (int) infoMgr.getLastPosition(
                "LIST", getListType());
        if (currentPos == -1) {
            infoMgr.clearIllustList(getListType());
        }

        AppLog.i("currentPos=" + currentPos);
        if (currentPos < 0) {
            requestToServiceWithProgress();
        } else {
            int p = infoMgr.getCurrentPage(getListType());
            // A stored page of 0 or less keeps the page at 1, as set in onCreate.
            if (p > 0) {
                this.currentPage = p;
            }
            // Passing false skips the same-length check, so refilling from the cache never
            // disables the next-page button.
            onIllustListChanged(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that finishes before this runs has nothing to show.
        if (isFinishing()) {
            return;
        }
        // Each creation starts at page 1 with an unknown limit; onPixivServiceConnected may later
        // take the page from the info manager.
        currentPage = 1;
        maxPage = PAGE_LIMIT_UNKNOWN;

        setContentView(getLayoutId());

        setWindowTitle();

        requester = createRequester(getListType());

        //
        // determine alv(AbsListView) from preference.
        //
        String listStyle = getPrefs().getIllustListStyle();
        // Only "list", "grid" and "grid64" assign alv; the rest of onCreate relies on alv being
        // set.
        if (listStyle.equals("list")) {
            alv = lv;
        }
        else if (listStyle.equals("grid") || listStyle.equals("grid64")) {
            alv = grid;
            grid.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);

            if (listStyle.equals("grid64")) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The column width is 64 scaled pixels, so a scaledDensity of 2.0 gives 128 px
                // columns.
                grid.setColumnWidth((int)(64 * dm.scaledDensity));
            }
        }

        // The footer layout follows the style; any style other than the two grid styles gets the
        // list layout.
        LayoutInflater inf = getLayoutInflater();
        if (listStyle.equals("grid")) {
            lastView = inf.inflate(R.layout.next_list_page_view_grid, null);
        }
        else if (listStyle.equals("grid64")) {
            lastView = inf.inflate(R.layout.next_list_page_view_grid64, null);
        }
        else {
            lastView = inf.inflate(R.layout.next_list_page_view, null);
        }

        // Only a ListView takes the footer directly. The grid gets lastView as an extra adapter
        // cell, which is why grid counts subtract 1 elsewhere.
        if (alv == lv) {
            lv.addFooterView(lastView);
        }

        alv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks at or past the illust count (the next-page row or cell) are ignored.
                    if (position >= getIllustCount()) {
                        return;
                    }
                    PixivInfoManager infoMgr = getInfoMgr();
                    // The adapter's item id is the illust id used to look up the entry in the info
                    // manager.
                    PixivIllustInfo newInfo = infoMgr.getIllust(parent.getAdapter().getItemId(position));
                    // clear last position for medium view
                    infoMgr.clearLastPosition("MEDIUM");
                    // save read position for current listview
                    infoMgr.saveLastPosition("LIST", getListType(), parent.getFirstVisiblePosition());

                    // Opens the medium view with the illust id and list type, so it can work on
                    // the same list.
                    Intent intent = new Intent(BaseIllustListActivity.this, MediumViewActivity.class);
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", newInfo.getId());
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", getListType());
                    startActivity(intent);
                }
            });

        // This listener drives both thumbnail loading and automatic page forwarding.
        alv.setOnScrollListener(alvScrollListner);

        // Some footer layouts may lack txt_next, so progressOn and progressOff null-check txtNext.
        txtNext = lastView.findViewById(R.id.txt_next);
        btnNextPage = lastView.findViewById(R.id.btn_load_next_page);
        prgNextPage = (ProgressBar) lastView.findViewById(R.id.prg_loading_next_page);
        
        btnNextPage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        // The adapter is built with the filtering preference, the item type from the style and the
        // R18 restriction.
        IllustListAdapter adapter = createAdapter(this);
        alv.setAdapter(adapter);

        if (alv == grid) {
            adapter.setLastView(lastView);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered only while the activity is started; broadcasts sent while it
        // is stopped are never seen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED");
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_MAX_PAGE_CHANGED");

        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");

        filter.addAction("jp.mirenix.android.pixivviewer.PRELOAD_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.PRELOAD_FAILED");

        // Cleared here because a thumbnail result that arrived while the receiver was unregistered
        // would otherwise leave loadThumbnail blocked.
        thumbnailRequesting = false;
        registerReceiver(bcReceiver, filter);
    }

    /**
     * Subclasses may override this to supply a differently configured adapter.
     */
    protected IllustListAdapter createAdapter(Context ctx) {
        return new IllustListAdapter(ctx, getCacheMgr(), getPrefs().getUseFiltering(), getAdapterItemType(), isR18Restricted());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registerReceiver call in onStart.
        unregisterReceiver(bcReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {

        // Back finishes the activity directly instead of using the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up scrolls back one screenful: with rows 20 to 29 visible, newTop is 20 - 9 =
            // 11, and the result is clamped to 0.
            if (getPrefs().getVolumeKeyToScroll()) {

                int top = alv.getFirstVisiblePosition();
                int bottom = alv.getLastVisiblePosition();

                int newTop = top - (bottom - top);
                if (newTop < 0) { newTop = 0; }

                alv.smoothScrollToPosition(newTop);

                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (getPrefs().getVolumeKeyToScroll()) {

                // Volume down scrolls forward one screenful: with rows 20 to 29 visible, newBottom
                // is 29 + 9 = 38, clamped to the adapter's last index.
                int top = alv.getFirstVisiblePosition();
                int bottom = alv.getLastVisiblePosition();
                int max = getAdapter().getCount();

                int newBottom = bottom + (bottom - top);
                if (newBottom >= max) { newBottom = max - 1; }

                alv.smoothScrollToPosition(newBottom);

                return true;
            }
        }
        
        // With volume scrolling off, volume keys fall through to the default handling.
        return super.onKeyDown(keyCode, ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev) {
        // The matching key-up events are consumed too, so they don't reach the default handling
        // while volume scrolling is on.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (getPrefs().getVolumeKeyToScroll()) {
                return true;	// eat up the keyevent for scrolling list
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (getPrefs().getVolumeKeyToScroll()) {
                return true;	// eat up the keyevent for scrolling list
            }
        }

        return super.onKeyUp(keyCode, ev);
    }


    /**
     * nextPage asks this method rather than reading maxPage, so subclasses can impose their own
     * limit.
     */
    protected int pageLimit() { return maxPage; }

    protected void setWindowTitle() {
        setTitle(getString(R.string.window_title, getString(getTitleResourceId())));
    }

    protected ListPageRequester createRequester(int listType) {
        return ListPageRequester.createRequester(this, listType);
    }

    // navigation callbacks
    private void nextPage() {
        // Without a bound service nothing can be requested, so the tap is ignored.
        if (getService() == null) { return; }

        int lim = pageLimit();
        // At a known limit the button is disabled and no request is sent; for example, with
        // maxPage 3 and currentPage 3.
        if (lim != PAGE_LIMIT_UNKNOWN && currentPage == lim) {
            btnNextPage.setEnabled(false);
            return;
        }

        // The first visible position is saved before the page changes, so onIllustListChanged can
        // return the user there after the list grows.
        currentPos = alv.getFirstVisiblePosition();
        currentPage++;
        requestToServiceWithProgress();
    }


    /**
     * Handles the service's list, page-limit, image-download and preload broadcasts; preload
     * actions are registered but not handled here.
     */
    private BroadcastReceiver bcReceiver = new BroadcastReceiver(){
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED".equals(action)) {
                // Hides the spinner, refreshes the adapter in get mode, then updates the count
                // text from the broadcast's extras.
                progressOff();
                onIllustListChanged(true);
                onIllustListChanged(intent);
            }
            else if ("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED".equals(action)) {
                progressOff();
                Toast.makeText(BaseIllustListActivity.this, getString(R.string.failed_to_get_page, currentPage), Toast.LENGTH_LONG).show();
                // Undoes the increment from nextPage, so a retry asks for the same page.
                currentPage--;
            }
            else if ("jp.mirenix.android.pixivviewer.ILLUST_LIST_MAX_PAGE_CHANGED".equals(action)) {
                if (getService() != null) {
                    maxPage = getService().getPageLimit(getListType());
                    AppLog.i("max page changed:" + maxPage);
                }
            }
            else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                // A value of -1 or null marks a missing extra.
                long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                if (illustId == -1 || path == null) {
                    AppLog.e("invalid extra:id=" + illustId + ",path=" + path);
                }
                else {
                    PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag)intent.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");

                    // Only Thumbnail downloads go into the list. Clearing the flag lets the next
                    // scroll start a new batch, even if other files of the batch are still
                    // pending.
                    if (getAdapter() != null && PixivService.ImgDownloadTag.Thumbnail.equals(tag)) {
                        File targetFile = new File(path);
                        setThumbFile(illustId, targetFile);
                        thumbnailRequesting = false;
                    }
                }
            }
            else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action)) {
                PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag)intent.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
                // A failed thumbnail download also releases the flag, so loading can resume.
                if (PixivService.ImgDownloadTag.Thumbnail.equals(tag)) {
                    thumbnailRequesting = false;
                }
            }
        }
    };

    /**
     * Chosen in onCreate; every later list operation goes through this view.
     */
    AbsListView alv;
    /**
     * True from the moment loadThumbnail sends a batch until a Thumbnail download or failure
     * broadcast arrives, or until onStart; while true, loadThumbnail does nothing.
     */
    private boolean thumbnailRequesting;

    AbsListView.OnScrollListener alvScrollListner = new AbsListView.OnScrollListener() {
        // inFling holds whether the last scroll state was a fling. The prev fields hold the last
        // onScroll arguments, so repeated identical calls can be skipped.
        private boolean inFling = false;
        private int prevFirst = -1;
        private int prevVisibleCount = -1;
        private int prevTotalCount = -1;

        // Builds arrays sized to the visible range, indexed by pos - firstVisible; for example,
        // rows 10 to 14 give count 5 and slots 0 to 4. Slots for rows already loaded, without a
        // URL or found in the cache keep 0 and null, and the whole arrays go to the service.
        private void loadThumbnail(int firstVisible, int lastVisible) {
            if (thumbnailRequesting) {
                AppLog.d("cancel load thumbnail");
                return;
            }
            if (getService() == null) { return; }

            int count = lastVisible - firstVisible + 1;
            if (count <= 0) { return; }

            long[] allIds = new long[count];
            String[] allUrls = new String[count];

            boolean b = false;
            IllustListAdapter adp = getAdapter();

            int adpCount = adp.getCount();
            // pos < adpCount stops at the adapter's end when the visible range runs past it.
            for (int pos=firstVisible; pos<=lastVisible && pos < adpCount; pos++) {

                // thumbnail needs loading...?
                if (adp.isLoaded(pos)) { continue; }

                String url = adp.getThumbnailUrl(pos);
                if (url == null) { continue; }
                long id = adp.getItemId(pos);

                // try read from CacheManager's cache
                File f = getCacheMgr().get(url);
                // A cache hit is applied directly, without a service request.
                if (f != null && f.exists()) {
                    adp.setThumbFile(id, f);
                }
                else {
                    b = true;
                    allIds[pos - firstVisible] = id;
                    allUrls[pos - firstVisible] = url;
                }
            }

            // request to service(asynchronous)
            if (b) {
                getService().downloadImages(allIds, allUrls, PixivService.ImgDownloadTag.Thumbnail);
                thumbnailRequesting = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView v, int scrollState) {
            AppLog.d("scroll state changed:" + scrollState);

            // When a fling ends in the idle state, the thumbnails skipped during the fling are
            // loaded. inFling is updated after this check so the transition can be detected.
            if (inFling) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (getAdapter() != null) {
                        int top = v.getFirstVisiblePosition();
                        int bottom = v.getLastVisiblePosition();
                        loadThumbnail(top, bottom);
                    }
                }
            }
            inFling = scrollState == SCROLL_STATE_FLING;
        }

        @Override
        public void onScroll(AbsListView v, int firstVisible, int visibleCount, int total) {

            // onScroll can fire repeatedly with unchanged arguments; those calls are ignored.
            if (prevFirst == firstVisible && prevVisibleCount == visibleCount && prevTotalCount == total) {
                return;
            }
            prevFirst = firstVisible;
            prevVisibleCount = visibleCount;
            prevTotalCount = total;

            // load thumbnails of the visible items unless flinging
            if (getAdapter() != null && !inFling) {
                // For example, firstVisible 10 and visibleCount 5 load rows 10 to 14.
                int firstLoadPos = firstVisible, lastLoadPos = firstVisible + visibleCount - 1;
                loadThumbnail(firstLoadPos, lastLoadPos);
            }

            // Auto Page Forwarding? If enabled, on reaching the last illust in this page, go to next page.
            if (visibleCount > 1 && total > 1) {
                currentPos = v.getFirstVisiblePosition();
                if (!getPrefs().getAutoPageForwarding()) { return; }
                // first + visible == total means the final row, the next-page footer or cell, is
                // in view. The button check prevents a repeat request, because progressOn hides
                // the button while loading and nextPage disables it at the limit.
                if (firstVisible + visibleCount == total) {
                    if (btnNextPage.getVisibility() == View.VISIBLE && btnNextPage.isEnabled()) {
                        nextPage();
                    }
                }
            }
        }
    };

    /**
     * The spinner is shown before the request and hidden by progressOff when the list-changed or
     * failure broadcast arrives.
     */
    private void requestToServiceWithProgress() {
        progressOn();
        requester.request(getService(), currentPage);
    }

    /**
     * getMode is true for a fresh page result: if the cached list still has the same length, the
     * page added nothing and the next button is disabled. Otherwise the adapter is refilled only
     * when the lengths differ.
     */
    private void onIllustListChanged(boolean getMode) {

        IllustListAdapter adp = getAdapter();
        if (adp == null) { return; }

        PixivIllustInfo[] curIllusts = getInfoMgr().getIllustList(getListType());

        // Grid mode takes off the next-page cell so the count compares with the illust array
        // alone.
        int count = adp.getCount() - ((alv == grid) ? 1 : 0);

        if (getMode && curIllusts.length == count) {
            btnNextPage.setEnabled(false);
        }
        else {
            if (count != curIllusts.length) {

                // With the Back returning behavior, the current scroll position replaces
                // currentPos before the list is replaced.
                if (getPrefs().getReturningBehavior().equals(ReturningBehavior.Back)) {
                    currentPos = alv.getFirstVisiblePosition();
                }

                // total count changed.
                adp.setIllustList(curIllusts);
            }
        }

        if (currentPos != -1 && currentPos < adp.getCount()) {
            AppLog.d("restoring position:" + currentPos);
            alv.setSelection(currentPos);
        }
    }

    /**
     * adp.setThumbFile returns true only when the illust is in the list. The visible row whose
     * ImageView tag holds that id is then decoded at once, and the loop stops at the first match.
     */
    private void setThumbFile(long illustId, File f) {
        IllustListAdapter adp = getAdapter();
        if (adp == null) { return; }

        if (adp.setThumbFile(illustId, f)) {
            // target illust is in list, examines to set thumbnail bitmap.

            int count = alv.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = alv.getChildAt(i);
                if (v == null) { continue; }

                ImageView imgThumb = (ImageView) v.findViewById(R.id.img_thumbnail);
                if (imgThumb == null) { continue; }

                if (f.exists()) {

                    Long targetId = (Long) imgThumb.getTag();
                    if (targetId != null && targetId.longValue() == illustId) {
                        // set thumbnail bitmap
                        try {
                            Drawable drw = BitmapDrawable.createFromPath(f.getAbsolutePath());
                            imgThumb.setImageDrawable(drw);
                        } catch (OutOfMemoryError e) {
                            AppLog.e("outofmemory", e);
                            imgThumb.setImageResource(R.drawable.out_of_memory);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Protected so subclasses can present the count differently.
     */
    protected void onIllustListChanged(Intent intent) {

        if (txtIllustCount == null) { return; }

        int serverCount = intent.getIntExtra("jp.mirenix.android.pixivviewer.illust_count", -1);
        int count = getIllustCount();

        // -1 from either the broadcast or getIllustCount means the count is unknown, and the
        // unknown text is shown.
        if (serverCount >= 0 && count >= 0) {
            txtIllustCount.setText(getString(R.string.illust_list_count_fmt, count, serverCount));
        } else {
            txtIllustCount.setText(R.string.illust_list_count_unknwon);
        }
    }

    /**
     * The next-page footer and its parts, used by progressOn, progressOff and the paging checks.
     */
    private View lastView;
    private ProgressBar prgNextPage;
    private View btnNextPage;
    private View txtNext;

    // progress indicator of the next-page footer
    private void progressOn() {
        prgNextPage.setVisibility(View.VISIBLE);
        btnNextPage.setVisibility(View.GONE);
        if (txtNext != null) { txtNext.setVisibility(View.GONE); }
    }
    private void progressOff() {
        prgNextPage.setVisibility(View.GONE);
        btnNextPage.setVisibility(View.VISIBLE);
        if (txtNext != null) { txtNext.setVisibility(View.VISIBLE); }
    }


    /**
     * Item type for IllustListAdapter, from the list style preference.
     * @return ItemType.List, ItemType.Grid or ItemType.Grid64
     */
    protected IllustListAdapter.ItemType getAdapterItemType() {
    	String type = getPrefs().getIllustListStyle();
    	
    	if ("list".equals(type)) { return IllustListAdapter.ItemType.List; }
    	else if ("grid".equals(type)) { return IllustListAdapter.ItemType.Grid; }
    	else if ("grid64".equals(type)) { return IllustListAdapter.ItemType.Grid64; }

    	// Any unrecognized style falls back to List.
    	return IllustListAdapter.ItemType.List;
    }


    protected int getIllustCount() {
        IllustListAdapter adp = getAdapter();
        // In grid mode the next-page cell is taken off, as in onIllustListChanged.
        if (adp != null) { return adp.getCount() - ((alv == grid) ? 1 : 0); }
        // -1 means no adapter is set yet.
        return -1;
    }

    /**
     * A ListView with a footer wraps its adapter in a WrapperListAdapter, so the adapter is
     * unwrapped to reach the IllustListAdapter.
     */
    private IllustListAdapter getAdapter() {
        ListAdapter adp = alv.getAdapter();

        if (adp instanceof WrapperListAdapter) {
            return (IllustListAdapter) ((WrapperListAdapter)adp).getWrappedAdapter();
        }
        return (IllustListAdapter)adp;
    }

    protected int getLayoutId() {
        return R.layout.illust_list;
    }

    /**
     * Inserted into the window_title format by setWindowTitle.
     */
    protected abstract int getTitleResourceId();
}
