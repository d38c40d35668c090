/*
 * Shows one illustration at medium size and lets the user step through the list it came from,
 * using the bound PixivService for all downloads and info requests. onCreate reads the illust id
 * and list type from the intent and builds a plain or flick image controller according to a
 * preference. Once the service connects, illustIdChanged shows a cached medium image or thumbnail
 * and asks for fresh info. The broadcast receiver, registered only between onStart and onStop,
 * then applies info, download and progress events for this illust id. Moving to another illust
 * starts a new instance of this activity and finishes this one. Ugoira zips play either as one
 * AnimationDrawable or frame by frame through UgoiraRunner, which onStop halts by clearing ugoIdx
 * and handler.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import jp.mirenix.android.pixivviewer.ListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.ShareUtil;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo;
import jp.mirenix.android.pixivviewer.pixiv.FilterManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.preference.ReturningBehavior;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.service.PreloadService;
import jp.mirenix.android.pixivviewer.util.ProgressCalculator;
import jp.mirenix.android.pixivviewer.util.UgoiraLoader;
import jp.mirenix.android.pixivviewer.widget.FlickImageController;
import jp.mirenix.android.pixivviewer.widget.ImageController;

import org.json.JSONException;

/** 中サイズ表示画面 */
public class MediumViewActivity extends AbstractPixivActivity {

    /**
     * These views are only touched after setContentView in onCreate has laid out middle_view, the
     * layout that holds each annotated id.
     */
    @ResourceView(R.id.img_medium)
    private ImageView img;
    @ResourceView(R.id.zc_medium)
    private ZoomControls zc;
    @ResourceView(R.id.btn_prev)
    private ImageButton btnPrev;
    @ResourceView(R.id.btn_next)
    private ImageButton btnNext;
    @ResourceView(R.id.txt_scale)
    private TextView txtScale;
    /**
     * Only visible in flick mode; flickModeChanged calls showNext, so its two children alternate
     * each time the mode toggles.
     */
    @ResourceView(R.id.vs_flick)
    private ViewSwitcher vsFlick;
    @ResourceView(R.id.btn_flick)
    private ImageView imgFlick;
    @ResourceView(R.id.btn_move)
    private ImageView imgMove;
    @ResourceView(R.id.btn_detail)
    private Button btnDetail;
    @ResourceView(R.id.btn_manga)
    private Button btnManga;
    @ResourceView(R.id.btn_big)
    private Button btnBig;
    @ResourceView(R.id.btn_play)
    private Button btnPlay;

    /** 表示イラストID */
    private long illustId = -1;
    /**
     * -1 means the extra was missing. The value 5000 is treated as a list with no neighbours:
     * prev/next are hidden and Back saves no position.
     */
    private int listType = -1;
    /**
     * Holds a FlickImageController when the move style is "flick", otherwise a plain
     * ImageController.
     */
    private ImageController imgCtrl;
    /**
     * Built with 10000 as its last argument; getProgressPerDevisor feeds setProgress, whose window
     * progress range ends at 10000.
     */
    private ProgressCalculator progCalc;
    /**
     * Non-null only while loadNextPage waits for another list page; ILLUST_LIST_CHANGED is ignored
     * otherwise.
     */
    private Dialog diagLoadNextPage;
    /**
     * When true, illustIdChanged goes on even if the cached info has no title yet.
     */
    private boolean fromImplicit;

    /** 次ページがない場合にtrue */
    private boolean noMoreNext = false;

    /**
     * Taken from the ILLUST_INFO_UPDATED broadcast and forwarded unchanged to the detail screen.
     */
    private String tt;

    /**
     * Once set, a thumbnail that arrives late is ignored so it cannot replace the medium image.
     */
    private boolean mediumDownloaded = false;
    /**
     * Stops loadImage from loading or requesting the thumbnail a second time.
     */
    private boolean thumbnailLoaded = false;

    /** 非表示(ユーザーフィルタ)時のみtrue */
    private boolean noDisp = false;
    /** 非表示(R18制限)時のみtrue */
    private boolean noDispRestricted = false;

    /**
     * The first load waits for this callback because illustIdChanged needs getService for
     * downloads and the info request.
     */
    @Override
    protected void onPixivServiceConnected(PixivService servie) {
        illustIdChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window features must be requested before setContentView, or Android throws.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.middle_view);

        setProgressBarVisibility(true);
        setProgressBarIndeterminateVisibility(false);

        // The window progress bar runs from 0 to 10000, so this scale matches what setProgress
        // expects.
        progCalc = new ProgressCalculator(0, 0, 10000);

        final PixivInfoManager infoMgr = getInfoMgr();

        Intent intent = getIntent();
        // Only read from the intent while still unset, so a value already held is kept.
        if (illustId == -1) {
            illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
        }
        listType = intent.getIntExtra("jp.mirenix.android.pixivviewer.list_type", -1);
        fromImplicit = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.from_implicit", false);

        // Both extras are required; a missing one is logged and the screen finishes.
        if (illustId == -1 || listType == -1) {
            AppLog.e("failed to get illust info");
            finish();
        }

        // Both start disabled; their real state is worked out at the end of onCreate once the
        // controller exists.
        btnNext.setEnabled(false);
        btnPrev.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadNextPage();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadPrevPage();
            }
        });

        // The move style decides both the controller type and which views it gets: "buttons"
        // passes the prev/next buttons, "flick" passes the switcher and hides those buttons.
        if ("buttons".equals(getPrefs().getIllustMoveStyle())) {
            vsFlick.setVisibility(View.GONE);
            imgCtrl = new ImageController(this,
                    img,
                    zc,
                    txtScale,
                    new View[] { zc, txtScale, btnDetail, btnManga, btnBig, btnNext, btnPrev, btnPlay});
        } else if ("flick".equals(getPrefs().getIllustMoveStyle())) {
            vsFlick.setVisibility(View.VISIBLE);

            btnNext.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
            imgCtrl = new FlickImageController(this,
                    img,
                    zc,
                    txtScale,
                    new View[] { zc, txtScale, btnDetail, btnManga, btnBig, vsFlick, btnPlay});
            ((FlickImageController) imgCtrl).setFlickListener(new FlickImageController.FlickListener() {
                @Override
                public void flickToPrev() {
                    loadPrevPage();
                }

                @Override
                public void flickToNext() {
                    loadNextPage();
                }

                @Override
                public void flickModeChanged(FlickImageController.Mode newMode) {
                    vsFlick.showNext();
                }
            });
            // Both switcher children toggle the same flick mode, so whichever one is showing acts
            // as the toggle.
            imgFlick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FlickImageController) imgCtrl).toggleFlickMode();
                }
            });
            imgMove.setOnClickListener(new View.OnClickListener() {
                @Override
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
            @Override
            public void onClick(View v) {
                v.setEnabled(false); // 次の画面にいってから有効化する
                Intent intent = new Intent(MediumViewActivity.this, MediumDetailActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                intent.putExtra("jp.mirenix.android.pixivviewer.tt", tt);
                startActivity(intent);
            }
        });
        // noDispのときボタンを長押しすると、絵が見えるようになる
        btnDetail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Acts only while a user filter hides the image. It clears the flag and loads the
                // real image; returning false otherwise leaves the long press unhandled.
                if (noDisp) {
                    noDisp = false;
                    loadImage(getInfoMgr().getIllust(illustId));
                    return true;
                }
                return false;
            }
        });

        btnManga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manga viewer class follows the preference: "gallery" picks the gallery
                // viewer, anything else the page viewer.
                infoMgr.clearLastPosition("MANGA");
                Intent intent = new Intent(MediumViewActivity.this,
                        getPrefs().getMangaViewer().equals("gallery")
                        ? MangaGalleryViewActivity.class
                        : MangaViewActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                startActivity(intent);
            }
        });

        btnBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediumViewActivity.this, BigViewActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                startActivity(intent);
            }
        });
        btnBig.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only with the "ext" cache location does a long press open the big view with
                // launch_viewer set. Otherwise it returns false and the press is left unhandled.
                if (getPrefs().getCacheLocation().equals("ext")) {
                    Intent intent = new Intent(MediumViewActivity.this, BigViewActivity.class);
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                    intent.putExtra("jp.mirenix.android.pixivviewer.launch_viewer", true);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button hides itself, then full playback starts with extendOnly false.
                v.setVisibility(View.GONE);
                loadUgoira(false);
            }
        });

        imgCtrl.setImageResource(R.drawable.loading_thumb);

        // List type 5000 hides navigation entirely.
        if (5000 == listType) {
            btnNext.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
        } else {
            // noMoreNext is still false on a fresh instance. So with auto page forwarding, Next
            // starts enabled even at the end of the loaded list, and loadNextPage can then fetch
            // the next list page.
            btnNext.setEnabled(getPrefs().getAutoPageForwarding()
                    ? !noMoreNext
                    : infoMgr.canNext(listType, illustId));
            btnPrev.setEnabled(infoMgr.canPrev(listType, illustId));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so events are applied only while the activity is
        // started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED");
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED");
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
        // ugoIdx -1 makes any queued UgoiraRunner return at once. A null handler stops runners
        // from reposting and stops a pending extraction task from starting playback.
        ugoIdx = -1;
        handler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (btnDetail != null) {
            btnDetail.setEnabled(true); // 大と前後いずれの方法で戻っても有効化する
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.medium_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // A null menu is reported as handled without touching menu items.
        if (menu == null) {
            return true;
        }

        MenuItem menu_save = menu.findItem(R.id.menu_save);
        // Save is enabled only when Detail is enabled and at least one of Big or Manga is enabled.
        menu_save.setEnabled(btnDetail.isEnabled() && (btnBig.isEnabled() || btnManga.isEnabled()));

        return super.onMenuOpened(featureId, menu);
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
            case R.id.menu_save:
                Intent intent;
                // A visible, enabled Big button wins and saves as a single illustration. Otherwise
                // the Manga button picks the manga saver, and with neither the item is unhandled.
                if (btnBig.getVisibility() == View.VISIBLE && btnBig.isEnabled()) {
                    intent = new Intent(this, IllustSaveActivity.class);
                } else if (btnManga.getVisibility() == View.VISIBLE && btnManga.isEnabled()) {
                    intent = new Intent(this, MangaSaveActivity.class);
                } else {
                    return false;
                }
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
                return true;
            case R.id.menu_share:
                // Any failure while sharing is logged and shown as a toast, and the item still
                // counts as handled.
                try {
                    PixivInfoManager infoMgr = getInfoMgr();
                    PixivIllustInfo illust = infoMgr.getIllust(illustId);
                    ShareUtil.share(this,
                            null,
                            illust,
                            infoMgr.getUserInfo(illust.getUserId()));
                    return true;
                } catch (Exception ex) {
                    AppLog.e("failed to share", ex);
                    Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_show_in_browser:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://touch.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId));
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A save screen that returns a path has that file opened in a viewer.
        if (requestCode == 1 && data != null) {
            String path = data.getStringExtra("jp.mirenix.android.pixivviewer.path");
            if (path != null) {
                Util.openViewer(this, new File(path), false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // With the volume-key preference on, volume up goes back and volume down goes
                // forward; onKeyUp swallows the matching key-ups too, so neither reaches super.
                if (getPrefs().getVolumeKeyToMove()) {
                    loadPrevPage();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (getPrefs().getVolumeKeyToMove()) {
                    loadNextPage();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                PixivInfoManager infoMgr = getInfoMgr();
                // With the "Current" returning behaviour, the list position is saved as one less
                // than the current one, e.g. position 3 is saved as 2. A position of 0 saves
                // nothing.
                if (listType != 5000) {
                    ReturningBehavior behavior = getPrefs().getReturningBehavior();
                    AppLog.i("returning behavior=" + behavior);
                    if (behavior.equals(ReturningBehavior.Current)) {
                        AppLog.i("saving current position");
                        long currPos = infoMgr.getCurrentPosition(listType, illustId);
                        if (currPos > 0) {
                            infoMgr.saveLastPosition(
                                    "LIST", listType, currPos - 1);
                        }
                    }
                }

                finish();
                return true;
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
            // Only gaining focus is forwarded to the controller.
            imgCtrl.focusChanged();
        }
    }

    /**
     * Receives service broadcasts. Each branch first checks the illust_id extra against this
     * screen's id, so events for other illusts, such as those from preloading, are dropped.
     */
    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED".equals(action)) {
                // Info updates are skipped while the window has no focus.
                if (!hasWindowFocus()) {
                    return;
                }

                long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illustId != MediumViewActivity.this.illustId) {
                    // An event that carries no id at all is logged as an error before being
                    // dropped.
                    if (illustId == -1) {
                        AppLog.e("SOMETHING WRONG!!");
                    }
                    return;
                }
                turnProgresOff();

                PixivIllustInfo illust = getInfoMgr().getIllust(MediumViewActivity.this.illustId);
                // A missing title is logged and shown, but processing goes on with the null title.
                if (illust.getTitle() == null) {
                    AppLog.e("failed to get illust:" + MediumViewActivity.this.illustId + " (no title)");
                    Toast.makeText(MediumViewActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
                setTitle(getString(R.string.window_title, illust.getTitle()));

                AppLog.i("is manga=" + illust.getManga());
                // The tag drives enableButtons: only "MANGA" shows the Manga button. "UGO" and
                // "ILLUST" both show Big.
                if (illust.getManga()) {
                    btnManga.setTag("MANGA");
                } else if (illust.isUgoira()) {
                    btnManga.setTag("UGO");
                } else {
                    btnManga.setTag("ILLUST");
                }

                // The R-18 check runs before filtering. When it blocks, the restricted placeholder
                // stays, Big and Manga are disabled and no image is downloaded.
                if (isR18Restricted() && checkR18(illust)) {
                    noDispRestricted = true;
                    btnBig.setEnabled(false);
                    btnManga.setEnabled(false);
                    imgCtrl.setImageResource(R.drawable.restricted);
                }

                if (!noDispRestricted) {
                    enableButtons();

                    // Unknown is kept when filtering is off, so the image is always loaded in that
                    // case.
                    Util.FilterResult filterRes = Util.FilterResult.Unknown;
                    if (getPrefs().getUseFiltering()) {
                        FilterManager fltMgr = new FilterManager(MediumViewActivity.this);
                        long loginUserId = getInfoMgr().getLoginUserId();
                        filterRes = Util.checkFilter(illust.getTitle(),
                                illust.getTags(),
                                fltMgr.getFilterInfoList(loginUserId));
                    }
                    // A filtered illust shows the placeholder, yet the neighbour is still
                    // preloaded; a long press on Detail reveals the real image later.
                    if (filterRes.equals(Util.FilterResult.NoDisp)) {
                        noDisp = true;
                        imgCtrl.setImageResource(R.drawable.filtered);

                        preload();

                    } else {
                        loadImage(illust);
                    }
                }

                tt = intent.getStringExtra("jp.mirenix.android.pixivviewer.tt");

            } else if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED".equals(action)) {
                long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                if (illustId != MediumViewActivity.this.illustId) {
                    return;
                }

                Toast.makeText(MediumViewActivity.this, R.string.something_wrong, Toast.LENGTH_LONG).show();
                turnProgresOff();
                btnDetail.setEnabled(false);
                btnManga.setEnabled(false);
                btnBig.setEnabled(false);
            } else if ("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED".equals(action)) {
                // Only acts when this screen asked for the page; the dialog is closed first.
                if (diagLoadNextPage == null) {
                    return;
                }

                diagLoadNextPage.dismiss();
                diagLoadNextPage = null;

                PixivInfoManager infoMgr = getInfoMgr();
                // The list has grown, so the search for a following illust is repeated. A
                // still-missing next disables the button.
                long nextIllust = infoMgr.nextInList(listType, illustId);
                if (nextIllust != -1) {
                    loadPage(nextIllust, false);
                } else {
                    btnNext.setEnabled(false); // ページの最後までたどり着いてしまったためenabledにしない
                }
            } else if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED".equals(action)) {
                if (intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) == illustId) {
                    Toast.makeText(MediumViewActivity.this, R.string.unknown_work, Toast.LENGTH_LONG).show();
                    turnProgresOff();
                }
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action)) {
                if (intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) == illustId) {
                    Toast.makeText(MediumViewActivity.this, R.string.failed_to_download_image, Toast.LENGTH_LONG).show();
                    turnProgresOff();
                }
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                // A missing path means there is nothing to show, so the event is ignored.
                if (illustId != MediumViewActivity.this.illustId || path == null) {
                    return;
                }

                PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag) intent.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
                if (PixivService.ImgDownloadTag.Medium.equals(tag)) {
                    // A medium file ending in "zip" is an ugoira. The play button appears and only
                    // the first frame is extracted and shown as a still.
                    if (path.endsWith("zip")) {
                        btnPlay.setVisibility(View.VISIBLE);
                        loadUgoira(true);
                    } else {
                        imgCtrl.setImageFile(path);
                    }
                    turnProgresOff();
                    mediumDownloaded = true;
                    // The medium image is final here, so the next or previous illust can be
                    // preloaded.
                    preload();

                } else if (PixivService.ImgDownloadTag.Thumbnail.equals(tag)) {
                    if (mediumDownloaded) {
                        return; // mediumの方が早く返ってくる場合がある。
                    }
                    imgCtrl.setImageFile(path);
                    thumbnailLoaded = true;
                }
            } else if ("jp.mirenix.android.pixivviewer.PROGRESS_START".equals(action)) {
                // The maximum is read before the id check, but it is only applied for this illust.
                long max = intent.getLongExtra("jp.mirenix.android.pixivviewer.progress", -1);
                if (intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) != illustId) {
                    return;
                }
                progCalc.setMaxProgress(max);
                // Each new download resets progress to zero against the new maximum.
                progCalc.setProgress(0);
                setProgress((int)progCalc.getProgressPerDevisor());
            } else if ("jp.mirenix.android.pixivviewer.PROGRESS".equals(action)) {
                long prog = intent.getLongExtra("jp.mirenix.android.pixivviewer.progress", -1);
                long maxProg = intent.getLongExtra("jp.mirenix.android.pixivviewer.max_progress", -1);
                if (intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) != illustId) {
                    return;
                }
                progCalc.setProgress(prog);
                // The maximum can change during a download, so it is updated whenever the
                // broadcast carries a different value.
                if (maxProg != progCalc.getMaxProgress()) {
                    progCalc.setMaxProgress(maxProg);
                }
                setProgress((int)progCalc.getProgressPerDevisor());
            } else if ("jp.mirenix.android.pixivviewer.PROGRESS_FINISH".equals(action)) {
                if (intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) != illustId) {
                    return;
                }
                turnProgresOff();
            }
        }
    };

    /**
     * Prepares the screen for illustId. It sets the hide flags, shows the best cached image, and
     * asks the service for info whenever the medium image is not cached. The flags must be set
     * before any image is picked, because each cached-image branch checks them to pick a
     * placeholder.
     */
    private void illustIdChanged() {
        turnProgressOn(true);

        PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
        // Without cached info and without the implicit-launch flag, it stops after a toast,
        // leaving the progress indicator on.
        if (!fromImplicit && illust.getTitle() == null) {
            AppLog.e("failed to get illust info:" + illustId);
            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        setTitle(getString(R.string.window_title, illust.getTitle()));

        Util.FilterResult filterRes = Util.FilterResult.Unknown;
        if (getPrefs().getUseFiltering()) {
            FilterManager fltMgr = new FilterManager(this);
            long loginUserId = getInfoMgr().getLoginUserId();
            filterRes = Util.checkFilter(illust.getTitle(),
                    illust.getTags(),
                    fltMgr.getFilterInfoList(loginUserId));
        }
        if (Util.FilterResult.NoDisp.equals(filterRes)) {
            noDisp = true;
        }
        if (isR18Restricted() && checkR18(illust)) {
            noDispRestricted = true;
        }

        PixivCacheManager cacheMgr = getCacheMgr();

        // "url"が存在しない場合、キャッシュは無い
        boolean mediumCached = false;
        // Ugoira are skipped here because their medium file is a zip, not a displayable image.
        if (illust.getMediumUrl() != null && illust.getMediumUrl().length() > 0 && !illust.isUgoira()) {
            File file = cacheMgr.get(illust.getMediumUrl());
            if (file != null && file.exists()) {
                try {
                    if (noDispRestricted) {
                        imgCtrl.setImageResource(R.drawable.restricted);
                    } else if (noDisp) {
                        imgCtrl.setImageResource(R.drawable.filtered);
                    } else {
                        imgCtrl.setImageFile(file);
                    }
                } catch (OutOfMemoryError err) {
                    AppLog.e("out of memory", err);
                    Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_LONG).show();
                }
                mediumCached = true;
                mediumDownloaded = true;
                preload();
            }
            btnManga.setTag(illust.getManga() ? "MANGA" : "ILLUST");
        }

        // Without a cached medium, a cached thumbnail is shown (or the placeholder for hidden
        // illusts). Otherwise the thumbnail is downloaded unless the illust is hidden.
        if (!mediumCached) {
            PixivService service = getService();
            File file = illust.getThumbnailUrl() != null
                    ? cacheMgr.get(illust.getThumbnailUrl())
                    : null;
            if (file != null && file.exists()) {
                if (noDispRestricted) {
                    imgCtrl.setImageResource(R.drawable.restricted);
                } else if (noDisp) {
                    imgCtrl.setImageResource(R.drawable.filtered);
                } else {
                    imgCtrl.setImageFile(file);
                }
                thumbnailLoaded = true;
            } else {
                imgCtrl.setImageResource(R.drawable.loading_thumb);
                if (illust.getThumbnailUrl() != null && !noDisp && !noDispRestricted) {
                    service.downloadImage(illust.getId(),
                            illust.getThumbnailUrl(),
                            PixivService.ImgDownloadTag.Thumbnail,
                            false);
                }
            }
            // The info request always goes out here; its result arrives as ILLUST_INFO_UPDATED,
            // which then starts the medium download.
            service.memberIllustMedium(illustId);
        } else {
            // With the medium already cached no request is made, so progress is ended directly.
            turnProgresOff();
        }
    }

    /**
     * Setting 10000 first ends any earlier progress run, then 0 starts a fresh one; 10000 is the
     * window's end-of-progress value.
     */
    private void turnProgressOn(boolean indeterminate) {
        setProgress(10000);
        setProgressBarIndeterminate(indeterminate);
        setProgressBarIndeterminateVisibility(indeterminate);
        setProgress(0);
        // Indeterminate mode, used while info is awaited, hides zoom and action buttons and stops
        // image clicks. The determinate mode used for downloads leaves them alone.
        if (indeterminate) {
            zc.setVisibility(View.GONE);
            txtScale.setVisibility(View.GONE);
            btnDetail.setVisibility(View.GONE);
            btnManga.setVisibility(View.GONE);
            btnBig.setVisibility(View.GONE);
            img.setClickable(false);
        }
    }

    /**
     * Ends progress at 10000, then restores the zoom controls and clicks and shows the action
     * buttons that fit the current tag.
     */
    private void turnProgresOff() {
        setProgress(10000);
        zc.setVisibility(View.VISIBLE);
        txtScale.setVisibility(View.VISIBLE);
        img.setClickable(true);
        enableButtons();
    }

    private void enableButtons() {
        btnDetail.setVisibility(View.VISIBLE);

        if ("MANGA".equals(btnManga.getTag())) {
            btnManga.setVisibility(View.VISIBLE);
            btnBig.setVisibility(View.GONE);
        } else {
            btnManga.setVisibility(View.GONE);
            btnBig.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to the next illust in the list when one exists. Otherwise it requests the next list
     * page, unless the current page is the last. For example, on page 2 of 5, page 3 is requested
     * and the move finishes in the ILLUST_LIST_CHANGED branch.
     */
    private void loadNextPage() {
        PixivInfoManager infoMgr = getInfoMgr();

        long nextIllust = infoMgr.nextInList(listType, illustId);
        if (nextIllust != -1) {
            loadPage(nextIllust, false);
        } else {
            int currPage = infoMgr.getCurrentPage(listType);
            AppLog.d("current page=" + currPage);
            int maxPage = infoMgr.getMaxPage(listType);
            AppLog.d("max page=" + maxPage);
            if (currPage == maxPage) {
                noMoreNext = true;
                btnNext.setEnabled(false);
            } else {
                ProgressDialog dialog = new ProgressDialog(MediumViewActivity.this);
                dialog.setIndeterminate(true);
                dialog.setMessage("loading...");
                dialog.show();
                diagLoadNextPage = dialog;
                ListPageRequester.createRequester(this, listType).request(getService(), currPage + 1);
            }
        }
    }

    /**
     * Going back never fetches an earlier list page; with no previous illust nothing happens.
     */
    private void loadPrevPage() {
        PixivInfoManager infoMgr = getInfoMgr();

        long prevIllust = infoMgr.prevInList(listType, illustId);
        if (prevIllust != -1) {
            loadPage(prevIllust, true);
        }
    }

    /**
     * Each move opens a new instance and finishes this one. The "backword" extra makes that
     * instance preload backwards, and backward moves also skip the animation.
     */
    private void loadPage(long nextIllust, boolean backward) {
        AppLog.i("next illust:" + nextIllust);
        Intent intent = new Intent(this, MediumViewActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", nextIllust);
        intent.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        if (backward) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("jp.mirenix.android.pixivviewer.backword", true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Uses determinate progress because the medium download reports progress broadcasts. The
     * thumbnail is fetched only if not yet loaded, while the medium is always requested.
     */
    private void loadImage(PixivIllustInfo illust) {
        turnProgressOn(false);

        AppLog.d("thumbnailLoaded:" + thumbnailLoaded);
        if (!thumbnailLoaded) {
            AppLog.d("thumbnailUrl:" + illust.getThumbnailUrl());
            if (illust.getThumbnailUrl() != null) {
                File file = getCacheMgr().get(illust.getThumbnailUrl());
                if (file.exists()) {
                    imgCtrl.setImageFile(file);
                    thumbnailLoaded = true;
                } else {
                    getService().downloadImage(illustId,
                            illust.getThumbnailUrl(),
                            PixivService.ImgDownloadTag.Thumbnail,
                            false);
                }
            }
        }
        getService().downloadImage(illustId,
                illust.getMediumUrl(),
                PixivService.ImgDownloadTag.Medium,
                true);
    }

    /**
     * An illust counts as restricted if either R-18 flag is set or any tag is exactly "R-18" or
     * "R-18G". The loop does not stop at a match, which leaves the result unchanged.
     */
    private boolean checkR18(PixivIllustInfo illust) {
        boolean res = illust.getR18() || illust.getR18g();
        if (!res && illust.getTags() != null) {
            for (IllustTagInfo tag : illust.getTags()) {
                if ("R-18".equals(tag.tag)) {
                    res = true;
                } else if ("R-18G".equals(tag.tag)) {
                     res = true;
                }
            }
        }
        return res;
    }

    /** 次、または前のイラストをダウンロードする */
    private void preload() {
        // Does nothing unless the preload preference is on.
        if (!getPrefs().getUsePreload()) {
            return;
        }

        long preloadIllust = -1;
        int listType = -1;

        Intent intent = getIntent();
        // The direction follows how this screen was reached. A backward arrival preloads the
        // previous illust, anything else the next.
        if (intent.getBooleanExtra("jp.mirenix.android.pixivviewer.backword", false)) {
            preloadIllust = getInfoMgr().prevInList(this.listType, illustId);
        } else {
            preloadIllust = getInfoMgr().nextInList(this.listType, illustId);
            // At the end of the list, the current id is sent together with the list type. In every
            // other case the list type sent is -1.
            if (preloadIllust == -1) {
                preloadIllust = illustId;
                listType = this.listType;
            }
        }
        if (preloadIllust != -1) {
            Intent preloadIntent = new Intent(this, PreloadService.class);
            preloadIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", preloadIllust);
            preloadIntent.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
            startService(preloadIntent);
        }
    }

    /**
     * Index of the frame shown last; -1 means playback must stop.
     */
    int ugoIdx;
    /**
     * Created when low-memory playback starts and cleared in onStop; runners repost only while it
     * is non-null.
     */
    Handler handler;

    /**
     * Plays the cached ugoira zip for illustId. With extendOnly it only extracts frames and shows
     * frame 0. Otherwise it plays either a full AnimationDrawable or a frame-by-frame loop of
     * extracted images.
     */
    private void loadUgoira(boolean extendOnly) {
        PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
        final UgoiraInfo ugo = getInfoMgr().getUgoInfo(illustId, UgoiraInfo.Type.Medium);

        if (illust == null || ugo == null) {
            AppLog.w("ugoinfo load failed");
            return;
        }

        final File file = getCacheMgr().get(illust.getMediumUrl());
        // Without the cached zip there is nothing to play.
        if (!file.exists()) {
            return;
        }

        if (extendOnly) {
            if (UgoiraLoader.extendUgoImages(ugo, file, getCacheMgr(), true)) {
                File imgFile = UgoiraLoader.getUgoImage(ugo, 0, getCacheMgr());
                imgCtrl.setImageFile(imgFile);
            }
            return;
        }

        // High-memory mode loads every frame into one AnimationDrawable. On OutOfMemoryError it
        // warns and falls through to the low-memory loop. A null animation ends without fallback.
        if (getPrefs().getHighMemoryUgoira()) {
            AnimationDrawable animation;
            try {
                animation = UgoiraLoader.load(ugo, file);
                if (animation != null) {
                    imgCtrl.getImageView().setImageDrawable(animation);
                    imgCtrl.fitPage();
                    animation.start();
                }
                return;
            } catch (OutOfMemoryError err) {
                Toast.makeText(this, R.string.switch_to_low_memory_ugoira, Toast.LENGTH_SHORT).show();
            }
        }

        // Low-memory mode extracts frames off the main thread, then runs UgoiraRunner on the main
        // thread through handler.
        ugoIdx = 0;
        handler = new Handler();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return UgoiraLoader.extendUgoImages(ugo, file, getCacheMgr(), false);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null handler means onStop ran during extraction, so playback is not started.
                if (result && handler != null) {
                    try {
                        handler.post(new UgoiraRunner(
                                ugo,
                                ugo.json.getJSONArray("frames").length(),
                                true));
                    } catch (JSONException ex) {
                        AppLog.e("failed to get frame size", ex);
                    }
                }
            }
        }.execute();
    }

    /**
     * One step of low-memory playback. Each run advances ugoIdx, shows that frame and posts a new
     * runner after that frame's delay. Only the first step, with fit true, goes through the
     * controller's setImageFile; later steps set the drawable on the view directly.
     */
    class UgoiraRunner implements Runnable {
        UgoiraInfo ugo;
        int length;
        boolean fit;

        UgoiraRunner(UgoiraInfo ugo, int length, boolean fit) {
            this.ugo = ugo;
            this.length = length;
            this.fit = fit;
        }

        @Override
        public void run() {
            // Set to -1 by onStop, which ends the loop.
            if (ugoIdx < 0) {
                return; // 終了
            }

            // The index is advanced before drawing, so the first frame drawn is 1. With 3 frames
            // the order is 1, 2, 0, 1 and so on.
            ugoIdx = (ugoIdx + 1) % length;
            if (fit) {
                imgCtrl.setImageFile(UgoiraLoader.getUgoImage(ugo, ugoIdx, getCacheMgr()));
            } else {
                imgCtrl.getImageView().setImageDrawable(BitmapDrawable.createFromPath(
                        UgoiraLoader.getUgoImage(ugo, ugoIdx, getCacheMgr()).getAbsolutePath()
                        ));
            }
            // Reposting stops as soon as onStop has cleared the handler.
            if (handler != null) {
                handler.postDelayed(new UgoiraRunner(ugo, length, false), UgoiraLoader.getUgoDelay(ugo, ugoIdx));
            }
        }
    }
}
