/*
 * Displays one novel page by page: the stored text is split by NovelTextParser into paragraphs per
 * page, and each paragraph becomes an inflated row in llNovel. Nothing is rendered until both
 * services have connected, tracked as bits in servicestat; restorePage then reloads the saved page
 * and asks the novel service for any illustration URLs not yet known. Broadcasts about
 * illustration info and image downloads make the current page recheck its image rows, which load
 * from the cache or start a download. The page reached is saved on stop and read again by
 * restorePage.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.pixiv.NovelTextParser;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class NovelViewActivity extends AbstractPixivNovelActivity {

    @ResourceView(R.id.sv_novel) private ScrollView svNovel;
    @ResourceView(R.id.ll_novel) private LinearLayout llNovel;
    @ResourceView(R.id.txt_page) private TextView txtPage;
    @ResourceView(R.id.btn_next) private ImageButton btnNext;
    @ResourceView(R.id.btn_prev) private ImageButton btnPrev;
    private long novelId;
    private int currentPage;
    private NovelTextParser txtParser;
    /**
     * Only the image-downloaded action is filtered by novel id and download tag; an info-updated
     * broadcast rechecks the current page without checking which novel it was for.
     */
    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            AppLog.i("got action:" + act);
            if ("jp.mirenix.android.pixivviewer.NOVEL_ILLUST_INFO_UPDATED".equals(act)) {
                checkCurrentPageNovelIllust();
            } else if ("jp.mirenix.android.pixivviewer.NOVEL_ILLUST_INFO_GET_FAILED".equals(act)) {
                AppLog.w("novel illust info get failed");
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(act)) {
                AppLog.w("novel illust image get failed");
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(act)) {
                long novelid = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                if (novelid != novelId || path == null) {
                    return;
                }
                PixivService.ImgDownloadTag tag;
                tag = (PixivService.ImgDownloadTag) intent.getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
                if (PixivService.ImgDownloadTag.NovelIllust.equals(tag)) {
                    checkCurrentPageNovelIllust();
                }
            }
        }
    };

    /** for restore page position */
    private int servicestat = 0; //  PixivService => 1, PixivNovelService => 2
    @Override
    protected void onPixivServiceConnected(PixivService pixivService) {
        super.onPixivServiceConnected(pixivService);
        // Each connection callback sets its own bit, so restorePage runs once the second of the
        // two services connects, in either order: PixivService first gives 1, then the novel
        // service makes it 3.
        servicestat |= 1;
        if (servicestat == 3) {
            restorePage();
        }
    }

    @Override
    protected void onPixivNovelServiceConnected(PixivNovelService pixivNovelService) {
        super.onPixivNovelServiceConnected(pixivNovelService);
        servicestat |= 2;
        if (servicestat == 3) {
            restorePage();
        }
    }

    private void restorePage() {
        // A negative saved position means none was stored, so currentPage keeps its starting value
        // of 0.
        int page = (int) getNovelInfoMgr().getLastPosition("VIEW", novelId);
        if (page >= 0) {
            currentPage = page;
        }

        PixivNovelInfo info = getNovelInfoMgr().getNovelInfo(novelId);
        // Returning here leaves txtParser unset and the page unrendered, with both navigation
        // buttons still disabled.
        if (info.text == null) {
            AppLog.w("has no text!?");
            return;
        }
        txtParser = new NovelTextParser(info.text);
        List<NovelTextParser.Paragraph> pictags = txtParser.getImageParagraphs();
        ArrayList<String> tags = new ArrayList<>();
        for (NovelTextParser.Paragraph pg: pictags) {
            String ptag = pg.text;
            String url = getNovelInfoMgr().getNovelIllustUrl(novelId, ptag);
            // Only image tags without a known URL are requested; the array passed on may be empty.
            if (url == null) {
                tags.add(ptag);
            }
        }
        PixivNovelService service = getNovelService();
        String array[] = new String[tags.size()];
        service.getNovelIllust(novelId, tags.toArray(array), info.rpcParam);

        onCurrentPageChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        novelId = getIntent().getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
        if (novelId == -1) {
            AppLog.e("something wrong");
            finish();
        }
        setContentView(R.layout.novel_view);
        // Both buttons stay disabled until onCurrentPageChanged runs after restorePage, which
        // enables them from the page count.
        btnNext.setEnabled(false);
        btnPrev.setEnabled(false);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page bounds are not checked here; they are kept by onCurrentPageChanged enabling
                // each button only when a page exists in that direction.
                ++currentPage;
                onCurrentPageChanged();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                --currentPage;
                onCurrentPageChanged();
            }
        });

        /** initial page title */
        PixivNovelInfo info = getNovelInfoMgr().getNovelInfo(novelId);
        // Shows page 1 of the total before the saved page is restored.
        txtPage.setText(getString(R.string.manga_page, 1, info.totalPage));
        setTitle(getString(R.string.window_title, info.title));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so broadcasts sent
        // while the activity is stopped are missed; the next page change rechecks the images.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("jp.mirenix.android.pixivviewer.NOVEL_ILLUST_INFO_GET_FAILED");
        iFilter.addAction("jp.mirenix.android.pixivviewer.NOVEL_ILLUST_INFO_UPDATED");
        iFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        iFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");
        registerReceiver(bcReceiver, iFilter);
    }

    @Override
    protected void onStop() {
        // The reading position, restored by restorePage.
        if (servicestat == 3) {
            // servicestat 3 means restorePage has run, so currentPage holds a real reading
            // position and not the initial 0.
            getNovelInfoMgr().saveLastPosition("VIEW", novelId, currentPage);
        }
        super.onStop();
        unregisterReceiver(bcReceiver);
    }


    private void onCurrentPageChanged() {
        /** 1. change page title, button state */
        btnPrev.setEnabled(currentPage > 0);
        PixivNovelInfo info = getNovelInfoMgr().getNovelInfo(novelId);
        // With totalPage 3, page 0 disables Prev, page 2 disables Next, and the label shows
        // currentPage + 1, so pages 1 to 3.
        btnNext.setEnabled(currentPage < info.totalPage - 1);
        txtPage.setText(getString(R.string.manga_page, currentPage + 1, info.totalPage));

        /** 2. renew novel view */
        llNovel.removeAllViews();
        List<NovelTextParser.Paragraph> list = txtParser.getParagraph(currentPage);
        AppLog.d("got " + list.size() + " paragraphes for page:" + currentPage);
        LayoutInflater inflater = getLayoutInflater();
        for(NovelTextParser.Paragraph pg: list) {
            if (pg instanceof NovelTextParser.TextParagraph) {
                // Each paragraph kind has its own row layout; image rows store the illustration
                // tag on the ImageView so checkCurrentPageNovelIllust can find its URL later.
                View row = inflater.inflate(R.layout.text_paragraph, null);
                TextView txtLine = (TextView) row.findViewById(R.id.txt_paragraph);
                txtLine.setText(pg.text);
                llNovel.addView(row);
            } else if (pg instanceof NovelTextParser.ChapterTitleParagraph) {
                View row = inflater.inflate(R.layout.chapter_paragraph, null);
                TextView txtLine = (TextView) row.findViewById(R.id.chapter_paragraph);
                txtLine.setText(pg.text);
                llNovel.addView(row);
            } else if (pg instanceof NovelTextParser.ImageParagraph) {
                View row = inflater.inflate(R.layout.image_paragraph, null);
                ImageView image = (ImageView) row.findViewById(R.id.img_paragraph);
                image.setTag(pg.text);
                llNovel.addView(row);
            }
        }
        // A new page always starts scrolled to the top.
        svNovel.smoothScrollTo(0, 0);
        checkCurrentPageNovelIllust();
    }


    private void checkCurrentPageNovelIllust() {
        for (int i = 0; i < llNovel.getChildCount(); i++) {
            View child = llNovel.getChildAt(i);
            // Only rows whose root is a ViewSwitcher are treated as image rows; child 1 is cast to
            // the ImageView that carries the illustration tag.
            if (!(child instanceof ViewSwitcher)) {
                continue;
            }
            ViewSwitcher switcher = (ViewSwitcher) child;
            ImageView image = (ImageView) switcher.getChildAt(1);
            String tag = (String) image.getTag();
            String url = getNovelInfoMgr().getNovelIllustUrl(novelId, tag);
            AppLog.d("tag: " + tag + ", url=" + url);
            // A null URL means the illustration info has not arrived yet; the info-updated
            // broadcast calls this method again when it does.
            if (url != null) {
                File imgpath = getCacheMgr().get(url);
                // On a cache miss a download is started, and the image-downloaded broadcast for
                // this novel reruns this check, which then loads the file from the cache.
                if (imgpath == null || !imgpath.exists()) {
                    getService().downloadImage(novelId, url, PixivService.ImgDownloadTag.NovelIllust, false);
                } else {
                    try {
                        image.setImageDrawable(BitmapDrawable.createFromPath(imgpath.getAbsolutePath()));
                        // The switcher moves to the image only after the drawable has loaded.
                        switcher.setDisplayedChild(1);
                    } catch (OutOfMemoryError e) {
                        AppLog.e("outofmemory", e);
                        new AlertDialog.Builder(NovelViewActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.out_of_memory))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    }
                }
            }
        }
    }
}
