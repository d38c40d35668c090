/*
 * Shows one non-manga illustration at full size, first from the cache and otherwise by asking
 * PixivService to fetch the illustration info or download the large image. Service broadcasts,
 * received only between onStart and onStop, then drive the rest: the file is shown in the
 * ImageController, passed to an external viewer, or played as an animated zip (ugoira). illustId,
 * openImmediately and downloadCompleted are shared by the service callback, the receiver and the
 * menu handlers. Ugoira plays either fully in memory as an AnimationDrawable or frame by frame
 * through a Handler, and onStop halts the latter by setting ugoIdx to -1 and handler to null.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.io.IOException;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.util.ProgressCalculator;
import jp.mirenix.android.pixivviewer.util.UgoiraLoader;
import jp.mirenix.android.pixivviewer.widget.ImageController;

import org.json.JSONException;

/**
 * Uses getService, getInfoMgr, getCacheMgr, getPrefs and showAlert from AbstractPixivActivity, and
 * starts loading in onPixivServiceConnected rather than in onCreate.
 */
public class BigViewActivity extends AbstractPixivActivity {
    @ResourceView(R.id.img_manga)
    private ImageView img;
    @ResourceView(R.id.txt_scale)
    private TextView txtScale;
    @ResourceView(R.id.zc_image)
    private ZoomControls zc;
    
    /**
     * Turns the raw counts from the PROGRESS broadcasts into the window progress scale, which
     * Android fixes at 0 to 10000, the same bound passed to its constructor in onCreate.
     */
    private ProgressCalculator progCalc;
    private ImageController imgCtrl;
    /**
     * Read from the launching intent; -1 means the extra was missing, and onCreate then finishes
     * the activity.
     */
    private long illustId;
    /**
     * True only when the cache lives on external storage ("ext") and the caller asked for the
     * viewer; a finished non-zip image then goes straight to the external viewer, and a request
     * code 0 result finishes this activity.
     */
    private boolean openImmediately;
    /**
     * Set once an image has been shown or handed off, even after an OutOfMemoryError; it gates the
     * Save and Open menu items and is reset on each service connection.
     */
    private boolean downloadCompleted = false;
    
    /**
     * ブロードキャストを受け取るクラス
     */
    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
        // Branches are tested in order, and only the IMAGE_DOWNLOAD_FAILED and IMAGE_DOWNLOADED
        // branches check the illustration id, so progress broadcasts from any download move this
        // window's bar.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Without illustration info there is no URL to download, so the activity closes.
            if("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED".equals(action)) {
                /*
                 * イラスト情報の取得に失敗した
                 */
                
                Toast.makeText(BigViewActivity.this, R.string.failed_to_get_page, Toast.LENGTH_LONG).show();
                
                finish();
                
            } else if("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED".equals(action)) {
                /*
                 * イラスト情報を取得した
                 */
                
                turnProgressOff();
                
                /*
                 * 大イラスト画像をダウンロードする
                 */
                PixivIllustInfo illustInfo = getInfoMgr().getIllust(illustId);
                // A null large URL after an update leaves the activity open on its placeholder
                // with only a toast.
                if(illustInfo.getLargeUrl() != null) {
                    // Determinate mode, because the download reports PROGRESS_START and PROGRESS
                    // broadcasts.
                    turnProgressOn(false);
                    getService().downloadImage(illustId, illustInfo.getLargeUrl(), PixivService.ImgDownloadTag.Big, true);
                } else {
                    AppLog.w("failed to get url");
                    
                    Toast.makeText(BigViewActivity.this, R.string.failed_to_get_page, Toast.LENGTH_LONG).show();
                }
                
            } else if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action)
                    && intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1) == illustId) {
                /*
                 * イラスト画像ダウンロード失敗
                 */
                
                Toast.makeText(BigViewActivity.this, R.string.failed_to_download_image, Toast.LENGTH_LONG).show();
                
                finish();
                
            } else if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                /*
                 * イラスト画像ダウンロード成功
                 */
                
                long gotIllustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", Long.MIN_VALUE);
                String url = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                
                // Long.MIN_VALUE is the sentinel for a missing extra, chosen so it differs from
                // any real id.
                if(gotIllustId == Long.MIN_VALUE) {
                    AppLog.e("failed to get illustId from intent");
                    return;
                }
                if(url == null) {
                    AppLog.e("failed to get path info from intent");
                    return;
                }
                
                // Downloads of other illustrations are skipped here.
                if(gotIllustId == illustId) {
                        String largeUrl = getInfoMgr().getIllust(illustId).getLargeUrl();
                        // Only the file that the cache manager maps to this illustration's large
                        // URL counts; a download of some other URL for the same id resolves to a
                        // different canonical path and is dropped.
                        if(largeUrl == null || !isSameFile(getCacheMgr().get(largeUrl), new File(url))) {
                            AppLog.w("downloaded path does not match cache file");
                            return;
                        }
            			try {
                            // A name ending in "zip" marks an ugoira, which the external viewer
                            // cannot open, so it is played in place; the viewer path also needs
                            // external storage to be mounted.
                            if(openImmediately && Environment.getExternalStorageState().equals("mounted") && !url.endsWith("zip")) {
                                openInViewer(new File(url), true);
                            } else if(url.endsWith("zip")) {
                                loadUgoira();
                            } else {
                                imgCtrl.setImageFile(url);
                            }
                        } catch(OutOfMemoryError e) {
                            AppLog.e("outofmemory", e);
                            alertOutOfMemory();
                        }
                        downloadCompleted = true;
                        
                        turnProgressOff();
                }
                
            } else if("jp.mirenix.android.pixivviewer.PROGRESS_START".equals(action)) {
                // PROGRESS_START carries the total, which becomes the calculator's maximum before
                // any PROGRESS values arrive.
                long prog = intent.getLongExtra("jp.mirenix.android.pixivviewer.progress", 0);
                progCalc.setMaxProgress(prog);
                
            } else if("jp.mirenix.android.pixivviewer.PROGRESS".equals(action)) {
                long prog = intent.getLongExtra("jp.mirenix.android.pixivviewer.progress", 0);
                progCalc.setProgress(prog);
                // The scaled value is cast to int for the window progress bar.
                setProgress((int) progCalc.getProgressPerDevisor());
                
            } else if("jp.mirenix.android.pixivviewer.PROGRESS_FINISH".equals(action)) {
                turnProgressOff();
            }
        }
    };

    /**
     * Cache first: a cached large file is shown at once; otherwise either the info is fetched
     * (ILLUST_INFO_UPDATED then triggers the download) or, when the URL is known, the image is
     * downloaded directly, and IMAGE_DOWNLOADED displays it.
     */
    @Override
    protected void onPixivServiceConnected(PixivService service) {

        // Cleared so every connection checks the cache again instead of trusting an earlier
        // result.
        downloadCompleted = false;
        
        /*
         * キャッシュがあるか確認する
         */
        PixivIllustInfo infoFirst = getInfoMgr().getIllust(illustId);
        String large = infoFirst.getLargeUrl();
        if(large != null) {
            File tmp = getCacheMgr().get(large);
            
            if(tmp.exists()) {
            		try {
                        // Here ugoira is detected from the info's isUgoira flag, while the
                        // receiver uses the file extension.
                        if(openImmediately && Environment.getExternalStorageState().equals("mounted") && !infoFirst.isUgoira()) {
                            openInViewer(tmp, true);
                        } else if(infoFirst.isUgoira()) {
                            loadUgoira();
                        } else {
                            imgCtrl.setImageFile(tmp);
                        }
                    } catch(OutOfMemoryError e) {
                        AppLog.e("outofmemory", e);
                        alertOutOfMemory();
                    }
                    
                    downloadCompleted = true;
            }
        }
        
        if(!downloadCompleted) {
            // Indeterminate, since neither the info fetch nor the start of a download has a known
            // size yet.
            turnProgressOn(true);
            if(infoFirst.getLargeUrl() == null) {
                /*
                 * イラスト情報を取得する
                 */
                service.memberIllustBig(illustId);
            } else {
                /*
                 * イラスト画像をダウンロードする
                 */
                service.downloadImage(illustId, large, PixivService.ImgDownloadTag.Big, true);
            }
        } else {
            turnProgressOff();
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or Android rejects them.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        setContentView(R.layout.big_view);
        
        setProgressBarVisibility(false);
        setProgressBarIndeterminateVisibility(false);
        
        // progCalc must exist before any PROGRESS broadcast arrives, since the receiver uses it
        // without a null check.
        progCalc = new ProgressCalculator(0, 0, 10000);
        
        /*
         * 初期化
         */
        Intent intent = getIntent();
        illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
        if(illustId == -1) {
            AppLog.e("something wrong");
            finish();
            return;
        }
        // Both conditions are needed: the viewer option only works when the cache is on external
        // storage.
        openImmediately = getPrefs().getCacheLocation().equals("ext") &&
                          intent.getBooleanExtra("jp.mirenix.android.pixivviewer.launch_viewer", false);
        PixivIllustInfo illustInfo = getInfoMgr().getIllust(illustId);
        // Manga entries are rejected here; this screen shows a single large image.
        if(illustInfo.getManga()) {
            AppLog.e("not for big image!");
            finish();
            return;
        }
        setTitle(getString(R.string.window_title, illustInfo.getTitle()));
        
        imgCtrl = new ImageController(this, img, zc, txtScale, new View[]{zc, txtScale});
        img.setClickable(true);
        // Placeholder shown until the cached or downloaded image replaces it.
        imgCtrl.setImageResource(R.drawable.loading_thumb);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Each action added here needs a branch in bcReceiver; an unmatched action is received and
        // ignored.
        IntentFilter f = new IntentFilter();
        f.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED");
        f.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED");
        f.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");
        f.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        f.addAction("jp.mirenix.android.pixivviewer.PROGRESS_START");
        f.addAction("jp.mirenix.android.pixivviewer.PROGRESS");
        f.addAction("jp.mirenix.android.pixivviewer.PROGRESS_FINISH");
        
        registerReceiver(bcReceiver, f);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Unregistering in onStop pairs with registering in onStart, so broadcasts are never
        // delivered while the activity is stopped.
        unregisterReceiver(bcReceiver);
        
        // Stops low-memory playback: a pending UgoiraRunner returns at once, no new frame is
        // scheduled, and an unfinished extraction task will not start playback.
        ugoIdx = -1;
        handler = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.big_menu, menu);
        
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Each null check returns true so the menu still opens when an item is missing.
        if(menu == null) return true;
        
        // Saving needs both a finished image and mounted external storage.
        boolean saveEnabled = downloadCompleted &&
                              Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        
        MenuItem item = menu.findItem(R.id.menu_save);
        if(item == null) return true;
        item.setEnabled(saveEnabled);
        
        // Opening needs everything saving does, plus the cache on external storage.
        boolean openViewerEnabled = saveEnabled && "ext".equals(getPrefs().getCacheLocation());
        
        item = menu.findItem(R.id.menu_open);
        if(item == null) return true;
        item.setEnabled(openViewerEnabled);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_fit_page:
                imgCtrl.fitPage();
                return true;
                
            case R.id.menu_fit_visible:
                imgCtrl.fitVisible();
                return true;
                
            case R.id.menu_save:
                saveImage();
                return true;
                
            // Opens the cached file with isSaved false; does nothing when the URL is unknown or
            // the file is missing.
            case R.id.menu_open:
                PixivIllustInfo illustInfo = getInfoMgr().getIllust(illustId);
                String large = illustInfo.getLargeUrl();
                if(large != null) {
                    File tmp = getCacheMgr().get(large);
                    
                    if(tmp.exists()) {
                        openInViewer(tmp, false);
                    }
                }
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 ends the screen only in immediate-viewer mode, so the user returns to the
        // caller rather than to this view.
        if(requestCode == 0) {
            if(openImmediately) {
                finish();
            }
        } else if(requestCode == 1) {
            if(data != null) {
                String to = data.getStringExtra("jp.mirenix.android.pixivviewer.path");
                openInViewer(new File(to), true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwarded only on gaining focus.
        if(hasFocus) imgCtrl.focusChanged();
    }

    /**
     * Hides the zoom controls and scale text and disables taps on the image while something loads;
     * callers pass true for info fetches and false for byte downloads.
     */
    private void turnProgressOn(boolean indeterminate) {
        setProgress(10000);
        setProgressBarIndeterminate(indeterminate);
        setProgress(0);
        zc.setVisibility(View.GONE);
        txtScale.setVisibility(View.GONE);
        img.setClickable(false);
    }
    
    private void turnProgressOff() {
        // In Android's window progress, 10000 is the end value, which completes and hides the bar.
        setProgress(10000);
        zc.setVisibility(View.VISIBLE);
        txtScale.setVisibility(View.VISIBLE);
        img.setClickable(true);
    }

    private void alertOutOfMemory() {
        showAlert(R.string.out_of_memory);
    }
    
    /**
     * Compares canonical paths so that differently spelled paths to one file match; an IOException
     * counts as a mismatch, so that download is ignored.
     */
    private static boolean isSameFile(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch(IOException e) {
            return false;
        }
    }
    
    private void saveImage() {
        Intent intent = new Intent(this, IllustSaveActivity.class);
        // The id comes from the launching intent; request code 1 routes the result to
        // onActivityResult.
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", getIntent().getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1));
        startActivityForResult(intent, 1);
    }
    
    private void openInViewer(File f, boolean isSaved) {
        // Zip files are ugoira archives, which the external viewer cannot display.
        if(f.getName().endsWith("zip")) {
            Toast.makeText(this, R.string.cannot_open_ugoira, Toast.LENGTH_SHORT).show();
        } else {
            Util.openViewer(this, f, isSaved);
        }
    }

    /**
     * Index of the frame last shown in low-memory playback; -1 means stopped.
     */
    int ugoIdx;
    Handler handler;
    /**
     * In high-memory mode every frame is loaded into one AnimationDrawable; an OutOfMemoryError
     * there falls back to low-memory mode, but a null drawable just returns with nothing shown.
     * Both modes need the info, the ugoira info and the cached zip.
     */
    private void loadUgoira() {
        final PixivIllustInfo illustInfo = getInfoMgr().getIllust(illustId);
        final UgoiraInfo ugo = getInfoMgr().getUgoInfo(illustId, UgoiraInfo.Type.Fullscreen);
        if(illustInfo == null || ugo == null) {
            AppLog.w("ugoinfo load failed");
            return;
        }
        final File ugoFile = getCacheMgr().get(illustInfo.getLargeUrl());
        if(!ugoFile.exists()) {
            return;
        }
        
        if(getPrefs().getHighMemoryUgoira()) {
            try {
                AnimationDrawable ugoDrawable = UgoiraLoader.load(ugo, ugoFile);
                if(ugoDrawable != null) {
                    imgCtrl.getImageView().setImageDrawable(ugoDrawable);
                    imgCtrl.fitPage();
                    ugoDrawable.start();
                }
                return;
            } catch(OutOfMemoryError e) {
                Toast.makeText(this, R.string.switch_to_low_memory_ugoira, Toast.LENGTH_SHORT).show();
            }
        }
        
        /* 
         * 低メモリで表示 
         */
        ugoIdx = 0;
        handler = new Handler();
        
        // Frame extraction runs off the UI thread, and onPostExecute starts playback on the UI
        // thread only if onStop has not cleared the handler meanwhile.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return UgoiraLoader.extendUgoImages(ugo, ugoFile, getCacheMgr(), false);
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                if(result && handler != null) {
                    try {
                        // The frame count is the length of the "frames" array in the ugoira JSON;
                        // only this first runner fits the page.
                        handler.post(new UgoiraRunner(ugo, ugo.json.getJSONArray("frames").length(), true));
                    } catch(JSONException e) {
                        AppLog.e("failed to get frame size", e);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Each run shows one frame, then posts a new runner with fit false after that frame's delay,
     * so later frames keep the user's zoom.
     */
    class UgoiraRunner implements Runnable {
        UgoiraInfo ugo;
        int length;
        boolean fit;
        
        /**
         * 
         * @param ugo Ugoira情報
         * @param length 画像長さ
         * @param fit    fit処理をするか
         */
        UgoiraRunner(UgoiraInfo ugo, int length, boolean fit) {
            this.ugo = ugo;
            this.length = length;
            this.fit = fit;
        }

        @Override
        public void run() {
            // A stopped player (ugoIdx -1, set in onStop) ends the chain here.
            if(ugoIdx < 0) return;

            // The index is advanced before drawing, so playback starts at frame 1; with 3 frames
            // it shows 1, 2, 0, 1 and so on.
            ugoIdx  = (ugoIdx + 1) % length;
            if(fit) {
                // The first frame goes through the controller; later frames only swap the
                // ImageView's drawable.
                imgCtrl.setImageFile(UgoiraLoader.getUgoImage(ugo, ugoIdx, getCacheMgr()));
            } else {
                imgCtrl.getImageView().setImageDrawable(BitmapDrawable.createFromPath(UgoiraLoader.getUgoImage(ugo, ugoIdx, getCacheMgr()).getAbsolutePath()));
            }
            
            // handler is null after onStop, so no further frame is scheduled.
            if(handler != null) {
                handler.postDelayed(new UgoiraRunner(ugo, length, false), UgoiraLoader.getUgoDelay(ugo, ugoIdx));
            }
        }
    }
}
