/*
 * Shows one novel's cover image, with buttons to open its details, read its text and step to the
 * previous or next novel of the list it came from. Once the novel service connects,
 * illustIdChanged reads the cached novel info, applies the R-18 restriction and the user's
 * filters, shows a cached cover or thumbnail, and asks the services for anything missing. Results
 * come back as broadcasts to bcReceiver, which is registered only between onStart and onStop and
 * mostly acts only when the illust_id extra equals novelId. Moving to another novel starts a fresh
 * instance of this activity and finishes the current one; at the end of a loaded list it first
 * requests the next list page and waits for NOVEL_LIST_CHANGED behind a dialog. The flags noDisp,
 * noDispRestricted, mediumDownloaded and thumbnailLoaded are shared by the receiver and the
 * loaders to pick which image or placeholder is shown.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.NovelListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.ShareUtil;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.pixiv.FilterManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.preference.ReturningBehavior;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.util.ProgressCalculator;
import jp.mirenix.android.pixivviewer.widget.FlickImageController;
import jp.mirenix.android.pixivviewer.widget.ImageController;

public class NovelMediumViewActivity extends AbstractPixivNovelActivity {
    /**
     * Views bound to layout ids through the ResourceView annotation; onCreate and the receiver use
     * them directly without null checks.
     */
    @ResourceView(R.id.img_medium) private ImageView img;
    @ResourceView(R.id.btn_next) private ImageButton btnNext;
    @ResourceView(R.id.btn_prev) private ImageButton btnPrev;
    @ResourceView(R.id.btn_detail) private Button btnDetail;
    @ResourceView(R.id.btn_read) private Button btnRead;
    @ResourceView(R.id.zc_medium) private ZoomControls zc;
    @ResourceView(R.id.txt_scale) private TextView txtScale;
    @ResourceView(R.id.vs_flick) private ViewSwitcher vsFlick;
    @ResourceView(R.id.btn_flick) private ImageView imgFlick;
    @ResourceView(R.id.btn_move) private ImageView imgMove;
    /**
     * -1 means no novel; onCreate reads it from the start intent only while it is still -1, and
     * every id-carrying broadcast is compared against it.
     */
    private long novelId = -1;
    /**
     * Taken from the start intent; 5000 marks a launch from an implicit intent, which hides
     * navigation and skips saving the list position on back.
     */
    private int listType = -1;
    /**
     * Set by loadNextPage when the current list page is already the last one; read in onCreate
     * when auto page forwarding is on.
     */
    private boolean noMoreNext = false;
    /**
     * Once the full cover is shown, loadImage does nothing and later thumbnail broadcasts no
     * longer replace the image.
     */
    private boolean mediumDownloaded = false;
    /**
     * Keeps loadImage from loading or downloading the thumbnail a second time.
     */
    private boolean thumbnailLoaded = false;
    /**
     * True when the filter check returned NoDisp; a long click on the detail button clears it and
     * loads the real image.
     */
    private boolean noDisp = false;
    /**
     * Set when R-18 restriction applies; it is never cleared for this instance and it skips the
     * filter check.
     */
    private boolean noDispRestricted = false;
    /**
     * Built in onCreate with Window.PROGRESS_END as its third argument and used by the PROGRESS
     * broadcasts to turn download counts into the value passed to setProgress.
     */
    private ProgressCalculator progCalc;
    /**
     * Non-null only while a next-page request from loadNextPage is pending; NOVEL_LIST_CHANGED is
     * ignored while it is null.
     */
    private Dialog diagLoadNextPage;
    /**
     * Either a plain ImageController or a FlickImageController, chosen in onCreate from the
     * move-style preference.
     */
    private ImageController imgCtrl;
    /**
     * Copied from info.tt only in the NOVEL_INFO_UPDATED branch and handed to the detail activity
     * as an extra.
     */
    private String tt;
    private boolean fromImplicit;

    /**
     * Dispatches on the intent action; apart from NOVEL_LIST_CHANGED, each branch reads the
     * illust_id extra (default -1) and drops broadcasts meant for other works.
     */
    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("jp.mirenix.android.pixivviewer.NOVEL_INFO_UPDATED"
                    .equals(action)) {
                // An update that arrives while another window or dialog covers this one is not
                // applied here.
                if (!hasWindowFocus()) {
                    return;
                }
                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId == novelId) {
                    turnProgresOff();
                    PixivNovelInfo info = getNovelInfoMgr().getNovelInfo(
                            novelId);
                    // A missing title is logged and reported, but processing goes on and the title
                    // is still set from the null value.
                    if (info.title == null) {
                        AppLog.e("failed to get novel:" + novelId
                                + " (no title)");
                        Toast.makeText(NovelMediumViewActivity.this,
                                R.string.something_wrong, Toast.LENGTH_SHORT)
                                .show();
                    }
                    setTitle(getString(R.string.window_title, info.title));

                    enableButtons();

                    // 制限情報・フィルタ処理
                    if (isR18Restricted() && checkR18(info)) {
                        noDispRestricted = true;
                        btnRead.setEnabled(false);
                        imgCtrl.setImageResource(R.drawable.restricted);
                    }

                    if (!noDispRestricted) {
                        Util.FilterResult filterResult = Util.FilterResult.Unknown;
                        if (getPrefs().getUseFiltering()) {
                            FilterManager fMgr = new FilterManager(
                                    NovelMediumViewActivity.this);
                            // フィルタ処理
                            long loginId = getInfoMgr().getLoginUserId();
                            filterResult = Util.checkFilter(info.title,
                                    info.tags, fMgr.getFilterInfoList(loginId));
                        }

                        // Any result other than NoDisp, including Unknown when filtering is turned
                        // off, goes on to load the cover or thumbnail.
                        if (filterResult.equals(Util.FilterResult.NoDisp)) {
                            noDisp = true;
                            imgCtrl.setImageResource(R.drawable.filtered);
                        } else {
                            loadImage(info);
                        }
                    }
                    tt = info.tt;
                } else if (illId == -1) {
                    AppLog.e("SOMETHING WRONG!!");
                }
            } else if ("jp.mirenix.android.pixivviewer.NOVEL_INFO_GET_FAILED"
                    .equals(action)) {
                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId == novelId) {
                    Toast.makeText(NovelMediumViewActivity.this,
                            R.string.something_wrong, Toast.LENGTH_LONG).show();
                    turnProgresOff();
                    btnDetail.setEnabled(false);
                    btnRead.setEnabled(false);
                }
            } else if ("jp.mirenix.android.pixivviewer.NOVEL_INFO_DELETED"
                    .equals(action)) {
                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId == novelId) {
                    Toast.makeText(NovelMediumViewActivity.this,
                            R.string.unknown_work, Toast.LENGTH_LONG).show();
                    turnProgresOff();
                    finish();
                }
            } else if ("jp.mirenix.android.pixivviewer.NOVEL_LIST_CHANGED"
                    .equals(action)) {
                // Only an instance that is waiting for a next page reacts; clearing the dialog
                // before navigating makes a repeated broadcast a no-op.
                if (diagLoadNextPage == null) {
                    return;
                }
                diagLoadNextPage.dismiss();
                diagLoadNextPage = null;
                PixivNovelInfoManager nInfoMgr = getNovelInfoMgr();
                // After the list has grown the next id should exist; if it still does not, the
                // next button is disabled instead.
                long nextId = nInfoMgr.nextInList(listType, novelId);
                if (nextId != -1) {
                    loadPage(nextId, false);
                } else {
                    btnNext.setEnabled(false);
                }
            } else if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED"
                    .equals(action)) {
                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId == novelId) {
                    Toast.makeText(NovelMediumViewActivity.this,
                            R.string.unknown_work, Toast.LENGTH_LONG).show();
                    turnProgresOff();
                }
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED"
                    .equals(action)) {
                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId == novelId) {
                    Toast.makeText(NovelMediumViewActivity.this,
                            R.string.failed_to_download_image,
                            Toast.LENGTH_LONG).show();
                    turnProgresOff();
                }
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                long illId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id",
                        -1);
                String path = intent
                        .getStringExtra("jp.mirenix.android.pixivviewer.path");
                // A broadcast without a path is ignored even when its id matches.
                if (illId == novelId && path != null) {
                    PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag) intent
                            .getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
                    // A Medium download always replaces the shown image and sets mediumDownloaded;
                    // a Thumbnail download is shown only while no cover is shown, so a late
                    // thumbnail cannot cover up the full image.
                    if (PixivService.ImgDownloadTag.Medium.equals(tag)) {
                        imgCtrl.setImageFile(path);
                        turnProgresOff();
                        mediumDownloaded = true;
                    } else if (PixivService.ImgDownloadTag.Thumbnail.equals(tag)) {
                        if (!mediumDownloaded) {
                            imgCtrl.setImageFile(path);
                            thumbnailLoaded = true;
                        }
                    }
                }

            } else if ("jp.mirenix.android.pixivviewer.PROGRESS_START".equals(action)) {
                // In PROGRESS_START the progress extra sets the maximum, and the current count is
                // reset to 0 before the window bar is updated.
                long progress = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.progress", -1);

                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId != novelId) {
                    return;
                }

                progCalc.setMaxProgress(progress);
                progCalc.setProgress(0);
                setProgress((int) progCalc.getProgressPerDevisor());
            } else if ("jp.mirenix.android.pixivviewer.PROGRESS".equals(action)) {
                long progress = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.progress", -1);

                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId != novelId) {
                    return;
                }

                // Later PROGRESS broadcasts set only the current count; the maximum stays at the
                // value from PROGRESS_START.
                progCalc.setProgress(progress);
                setProgress((int) progCalc.getProgressPerDevisor());
            } else if ("jp.mirenix.android.pixivviewer.PROGRESS_FINISH".equals(action)) {
                long illId = intent.getLongExtra(
                        "jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illId != novelId) {
                    return;
                }

                turnProgresOff();
            }
        }

    };

    /**
     * Loading waits for this callback because illustIdChanged calls the novel service, which is
     * not available during onCreate.
     */
    @Override
    protected void onPixivNovelServiceConnected(PixivNovelService service) {
        illustIdChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay above it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.novel_middle_view);

        // Both bars stay hidden until turnProgressOn starts a load.
        setProgressBarVisibility(false);
        setProgressBarIndeterminateVisibility(false);

        progCalc = new ProgressCalculator(0, 0, Window.PROGRESS_END);

        PixivNovelInfoManager nInfoManager = getNovelInfoMgr();

        Intent startIntent = getIntent();
        // The intent id is used only when novelId has not already been set.
        if (novelId == -1) {
            novelId = startIntent
                    .getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
        }
        listType = startIntent.getIntExtra("jp.mirenix.android.pixivviewer.list_type", -1);

        fromImplicit = startIntent.getBooleanExtra(
                "jp.mirenix.android.pixivviewer.from_implicit", false);
        // An implicit launch forces listType to 5000 whatever list_type was sent, so the -1 check
        // below cannot fail on listType.
        if (fromImplicit) {
            listType = 5000;
        }

        // finish() does not return from onCreate; the rest of the setup still runs before the
        // activity closes.
        if (novelId == -1 || listType == -1) {
            AppLog.e("failed to get illust info");
            finish();
        }
        AppLog.d("novelId: " + novelId + ", listType: " + listType);

        // Both start disabled; their real state is set at the end of onCreate.
        btnNext.setEnabled(false);
        btnPrev.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadNextPage();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadPrevPage();
            }
        });

        // Only the values "buttons" and "flick" are handled; any other style logs a warning and
        // finishes the activity.
        String style = getPrefs().getIllustMoveStyle();
        if ("buttons".equals(style)) {
            vsFlick.setVisibility(View.GONE);
            // The view array lists the overlay views passed to the controller; in buttons mode it
            // includes the next and previous buttons.
            imgCtrl = new ImageController(this, img, zc, txtScale, new View[] {
                    zc, txtScale, btnDetail, btnRead, btnNext, btnPrev });
        } else if ("flick".equals(style)) {
            // Flick mode hides the arrow buttons and shows the ViewSwitcher that holds the two
            // mode icons.
            vsFlick.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
            imgCtrl = new FlickImageController(this, img, zc, txtScale,
                    new View[] { zc, txtScale, btnDetail, btnRead, vsFlick });
            ((FlickImageController) imgCtrl)
                    .setFlickListener(new FlickImageController.FlickListener() {

                        public void flickToPrev() {
                            // 前へ
                            loadPrevPage();
                        }

                        public void flickToNext() {
                            // 次へ
                            loadNextPage();
                        }

                        // Each mode change flips the switcher to its other icon; both icons call
                        // toggleFlickMode, so whichever one is visible switches the mode.
                        public void flickModeChanged(FlickImageController.Mode mode) {
                            vsFlick.showNext();
                        }

                    });
            imgFlick.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ((FlickImageController) imgCtrl).toggleFlickMode();
                }

            });
            imgMove.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ((FlickImageController) imgCtrl).toggleFlickMode();
                }

            });
        } else {
            AppLog.w("something wrong");
            finish();
        }

        img.setClickable(true);
        btnDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NovelMediumViewActivity.this,
                        NovelMediumDetailActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
                intent.putExtra("jp.mirenix.android.pixivviewer.tt", tt);
                startActivity(intent);
            }
        });
        // Returns true only when it actually revealed a filtered image; otherwise it returns false
        // so normal long-click handling runs.
        btnDetail.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                if (noDisp) {
                    noDisp = false;
                    PixivNovelInfo info = getNovelInfoMgr().getNovelInfo(
                            novelId);
                    loadImage(info);
                    return true;
                }
                return false;
            }

        });

        // Only the novel id is passed to the reader; the reader fetches everything else itself.
        btnRead.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent readIntent = new Intent(NovelMediumViewActivity.this,
                        NovelViewActivity.class);
                readIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
                startActivity(readIntent);
            }

        });

        // Placeholder shown until illustIdChanged or a broadcast supplies the real image.
        imgCtrl.setImageResource(R.drawable.loading_thumb);

        // Implicit launches have no list, so navigation is hidden. Otherwise, with auto page
        // forwarding on, next stays enabled unless noMoreNext is set, since loadNextPage can fetch
        // another page; without it, next depends on canNext.
        if (5000 == listType) {
            btnNext.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
        } else {
            btnNext.setEnabled(getPrefs().getAutoPageForwarding() ? !noMoreNext
                    : nInfoManager.canNext(listType, novelId));
            btnPrev.setEnabled(nInfoManager.canPrev(listType, novelId));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Broadcasts are received only between onStart and onStop; anything sent while the activity is
     * stopped is lost to this receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_INFO_UPDATED");
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_INFO_GET_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_INFO_DELETED");
        filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_LIST_CHANGED");
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        filter.addAction("jp.mirenix.android.pixivviewer.PROGRESS_START");
        filter.addAction("jp.mirenix.android.pixivviewer.PROGRESS");
        filter.addAction("jp.mirenix.android.pixivviewer.PROGRESS_FINISH");
        registerReceiver(bcReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bcReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.novel_medium_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_fit_page:
                imgCtrl.fitPage();
                return true;
            case R.id.menu_fit_visible:
                imgCtrl.fitVisible();
                return true;
            // Any exception while looking up the novel or user, or while sharing, is logged and
            // reported with a toast instead of ending the activity.
            case R.id.menu_share:
                try {
                    PixivInfoManager pInfoMgr = getInfoMgr();
                    PixivNovelInfo info = getNovelInfoMgr().getNovelInfo(
                            novelId);
                    ShareUtil
                            .share(this, null, info, pInfoMgr.getUserInfo(info.userId));
                } catch (Exception e) {
                    AppLog.e("failed to share", e);
                    Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_show_in_browser:
                // Opens the novel's page on the pixiv touch site in whatever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://touch.pixiv.net/novel/show.php?id=" + novelId));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always finishes and consumes the key. For list launches with the Current
            // returning behavior, it saves the position before this one, for example position 5
            // saves 4; a position of 0 or below saves nothing.
            case KeyEvent.KEYCODE_BACK:
                PixivInfoManager infoMgr = getInfoMgr();
                if (5000 != listType) {
                    ReturningBehavior backBehave = getPrefs()
                            .getReturningBehavior();
                    AppLog.i("returning behavior=" + backBehave);
                    if (backBehave.equals(ReturningBehavior.Current)) {
                        AppLog.i("saving current position");
                        long pos = infoMgr.getCurrentPosition(listType, novelId);
                        if (pos > 0) {
                            infoMgr.saveLastPosition("LIST",
                                    listType, pos - 1);
                        }
                    }
                }
                finish();
                return true;
            // When volume-key moving is on, volume up goes to the previous novel and volume down
            // to the next one, and onKeyUp consumes the matching key-up, so neither half of the
            // press reaches default handling.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (getPrefs().getVolumeKeyToMove()) {
                    // 前へ
                    loadPrevPage();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (getPrefs().getVolumeKeyToMove()) {
                    // 次へ
                    loadNextPage();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (getPrefs().getVolumeKeyToMove()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (getPrefs().getVolumeKeyToMove()) {
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The controller is notified only when focus is gained, not when it is lost.
            imgCtrl.focusChanged();
        }
    }

    /**
     * Fills the view from cached data and requests whatever is missing. Progress is turned on
     * first and stays on unless a cached cover is found, in which case the broadcasts are not
     * needed to finish.
     */
    private void illustIdChanged() {
        // プログレスバー表示
        turnProgressOn(true);

        PixivNovelInfoManager nInfoManager = getNovelInfoMgr();
        PixivNovelInfo info = nInfoManager.getNovelInfo(novelId);
        // An id of -1 means the novel is not cached; the request's NOVEL_INFO_UPDATED broadcast
        // continues the work through loadImage.
        if (info.id == -1) {
            getNovelService().getNovelMedium(novelId);
            return;
        }

        // Implicit launches may have no title yet, so only list launches stop here; that early
        // return leaves the progress state on.
        if (!fromImplicit && info.title == null) {
            // 小説情報がおかしい
            AppLog.e("failed to get novel info:" + novelId);
            Toast.makeText(NovelMediumViewActivity.this,
                    R.string.something_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        setTitle(getString(R.string.window_title, info.title));

        // 制限情報・フィルタ処理
        if (isR18Restricted() && checkR18(info)) {
            noDispRestricted = true;
        }

        if (!noDispRestricted) {
            Util.FilterResult filterResult = Util.FilterResult.Unknown;

            if (getPrefs().getUseFiltering()) {
                FilterManager fMgr = new FilterManager(
                        NovelMediumViewActivity.this);
                // フィルタ処理
                long loginId = getInfoMgr().getLoginUserId();
                filterResult = Util.checkFilter(info.title,
                        info.tags, fMgr.getFilterInfoList(loginId));
            }

            if (Util.FilterResult.NoDisp.equals(filterResult)) {
                noDisp = true;
            }
        }

        // 画像取れるかやってみる
        if (info.text == null) {
            getNovelService().getNovelMedium(novelId);
        }
        Boolean imageDownloaded = false;
        PixivCacheManager cacheMgr = getCacheMgr();
        // A cached cover wins over the thumbnail; restricted or filtered works get their
        // placeholder instead of the file.
        if (info.coverUrl != null && info.coverUrl.length() > 0) {
            File coverFile = cacheMgr.get(info.coverUrl);
            if (coverFile != null && coverFile.exists()) {
                try {
                    if (noDispRestricted) {
                        imgCtrl.setImageResource(R.drawable.restricted);
                    } else if (noDisp) {
                        imgCtrl.setImageResource(R.drawable.filtered);
                    } else {
                        imgCtrl.setImageFile(coverFile);
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.e("out of memory", e);
                    Toast.makeText(NovelMediumViewActivity.this,
                            R.string.out_of_memory, Toast.LENGTH_LONG).show();

                }
                imageDownloaded = true;
            }
        }
        // Without a cached cover, a cached thumbnail is shown, or a thumbnail download is started
        // when the work is neither filtered nor restricted. The cover info is requested in every
        // case, and its broadcast later ends the progress.
        if (!imageDownloaded) {
            // サムネを取る
            PixivService service = getService();
            File thumbFile = (info.thumbnailUrl == null) ? null
                    : cacheMgr.get(info.thumbnailUrl);
            if (thumbFile != null && thumbFile.exists()) {
                // 画像をセット
                if (noDispRestricted) {
                    imgCtrl.setImageResource(R.drawable.restricted);
                } else if (noDisp) {
                    imgCtrl.setImageResource(R.drawable.filtered);
                } else {
                    imgCtrl.setImageFile(thumbFile);
                }
                thumbnailLoaded = true;
            } else {
                imgCtrl.setImageResource(R.drawable.loading_thumb);
                // ダウンロード
                if (info.thumbnailUrl != null && !noDisp && !noDispRestricted) {
                    service.downloadImage(info.id, info.thumbnailUrl,
                            PixivService.ImgDownloadTag.Thumbnail, false);
                }
            }
            // 画像情報ダウンロード
            getNovelService().getNovelCover(novelId);
        } else {
            turnProgresOff();
        }
    }

    /**
     * Ends the current progress before switching mode, then restarts at 0. Indeterminate mode also
     * hides the controls and makes the image unclickable; determinate mode, used for cover
     * downloads, leaves them as they are.
     */
    private void turnProgressOn(boolean isIndeterminate) {
        // 一旦プログレスバーを終了させてからモードを切り替える
        setProgress(Window.PROGRESS_END);
        setProgressBarIndeterminate(isIndeterminate);
        setProgress(0);
        if (isIndeterminate) {
            zc.setVisibility(View.GONE);
            txtScale.setVisibility(View.GONE);
            btnDetail.setVisibility(View.GONE);
            btnRead.setVisibility(View.GONE);
            img.setClickable(false);
        }
    }

    /**
     * Undoes turnProgressOn: ends the bar, shows the zoom controls and buttons again and makes the
     * image clickable.
     */
    private void turnProgresOff() {
        setProgress(Window.PROGRESS_END);
        zc.setVisibility(View.VISIBLE);
        txtScale.setVisibility(View.VISIBLE);
        img.setClickable(true);
        enableButtons();
    }

    private void enableButtons() {
        btnDetail.setVisibility(View.VISIBLE);
        btnRead.setVisibility(View.VISIBLE);
    }

    /**
     * Tries the next id in the current list first. If there is none and the current page equals
     * the max page, next is disabled; otherwise page currentPage + 1 is requested (for example
     * current 2, max 3 requests page 3) and the receiver finishes the move on NOVEL_LIST_CHANGED.
     */
    private void loadNextPage() {
        PixivNovelInfoManager nInfoMgr = getNovelInfoMgr();
        long nextId = nInfoMgr.nextInList(listType, novelId);
        if (nextId != -1) {
            loadPage(nextId, false);
        } else {
            // 次のページがあるかチェック
            int currentPage = nInfoMgr.getCurrentPage(listType);
            AppLog.d("current page=" + currentPage);
            int maxPage = nInfoMgr.getMaxPage(listType);
            AppLog.d("max page=" + maxPage);
            if (currentPage == maxPage) {
                // 次のページはなし
                noMoreNext = true;
                btnNext.setEnabled(false);
            } else {
                // 次のページを読み込む
                ProgressDialog diag = new ProgressDialog(this);
                diag.setIndeterminate(true);
                diag.setMessage("loading...");
                diag.show();
                diagLoadNextPage = diag;
                NovelListPageRequester
                        .createRequester(this, listType).request(
                                getNovelService(), currentPage + 1);
            }
        }
    }

    private void loadPrevPage() {
        long prevId = getNovelInfoMgr().prevInList(
                listType, novelId);
        if (prevId != -1) {
            loadPage(prevId, true);
        }
    }

    /**
     * Moves by starting a new instance with the new id and the same listType, then finishing this
     * one. A backward move also turns off the animation and adds the "backword" extra under that
     * exact key.
     */
    private void loadPage(long nextId, boolean reverse) {
        AppLog.i("next illust:" + nextId);
        Intent nextIntent = new Intent(NovelMediumViewActivity.this,
                NovelMediumViewActivity.class);
        nextIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", nextId);
        nextIntent.putExtra("jp.mirenix.android.pixivviewer.list_type",
                listType);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        if (reverse) {
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            nextIntent.putExtra("jp.mirenix.android.pixivviewer.backword", true);
        }
        startActivity(nextIntent);
        finish();
    }

    /**
     * Prefers the cover: a cached file is shown at once, otherwise it is downloaded with
     * determinate progress and the Medium tag. With no cover URL, cover info is requested instead.
     */
    private void loadImage(PixivNovelInfo info) {
        if (!mediumDownloaded) {
            if (info.coverUrl != null) {
                File mediumFile = getCacheMgr().get(info.coverUrl);
                if (mediumFile.exists()) {
                    imgCtrl.setImageFile(mediumFile);
                    mediumDownloaded = true;
                } else {
                    turnProgressOn(false);
                    getService().downloadImage(novelId, info.coverUrl,
                            PixivService.ImgDownloadTag.Medium, true);
                }
            } else {
                getNovelService().getNovelCover(novelId);
            }
        }

        // Once the cover is shown, the thumbnail step below is not needed.
        if (mediumDownloaded) {
            return;
        }

        // While the cover is pending, the thumbnail fills in if it is cached, or is downloaded
        // with indeterminate progress; its broadcast shows it only if the cover has not arrived
        // first.
        if (!thumbnailLoaded && info.thumbnailUrl != null) {
            File thumbFile = getCacheMgr().get(info.thumbnailUrl);
            if (thumbFile.exists()) {
                imgCtrl.setImageFile(thumbFile);
                thumbnailLoaded = true;
            } else {
                turnProgressOn(true);
                getService().downloadImage(novelId, info.thumbnailUrl,
                        PixivService.ImgDownloadTag.Thumbnail, false);
            }
        }
    }

    /**
     * A work counts as R-18 if either flag is set or any tag is exactly "R-18" or "R-18G",
     * case-sensitive; null tags count as no tags.
     */
    private boolean checkR18(PixivNovelInfo info) {
        boolean isR18 = info.r18 || info.r18g;
        if (!isR18 && info.tags != null) {
            for (IllustTagInfo tag : info.tags) {
                if ("R-18".equals(tag.tag) || "R-18G".equals(tag.tag)) {
                    isR18 = true;
                }
            }
        }
        return isR18;
    }
}
