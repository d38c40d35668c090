/*
 * Runs pixiv novel requests in the background for clients bound through PixivNovelServiceBinder.
 * Each public request method starts an AsyncTask that fetches a page or RPC response through the
 * shared user agent and scrapes it. The task stores what it finds in the info managers and reports
 * the outcome with LocalIntent broadcasts rather than return values. Paged list requests share
 * BaseAsyncTaskForPagedAPI, which stores scraped novels under a list-type key and page number,
 * updates the stored max page from the item count and rechecks the login user from each page.
 * onCreate must run before any request, because it creates the agent and managers that every task
 * dereferences.
 */
package jp.mirenix.android.pixivviewer.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.content.LocalIntent;
import jp.mirenix.android.pixivviewer.entity.BookmarkEditInfo;
import jp.mirenix.android.pixivviewer.entity.CloudTag;
import jp.mirenix.android.pixivviewer.entity.NovelIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivRpcParameter;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent;
import jp.mirenix.android.pixivviewer.pixiv.scraper.BasicNovelListScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkEditScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkTagScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.INovelListScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.LoginUserScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.MediumNovelPageScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.NovelCoverScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.NovelIllustInfoScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.RankingNovelListScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.RpcParameterScraper;
import jp.mirenix.android.pixivviewer.pixiv.scraper.ScrapeFailureException;
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserInfoScraper;

import org.json.JSONException;

/**
 * Every request method returns at once, so callers learn results only by listening for the
 * broadcast actions used below. Most results carry the novel id in the illust_id extra.
 */
public class PixivNovelService extends Service {

    /**
     * If set before onCreate, this replaces the agent the service would build. It is static, so it
     * applies to every later service instance until it is set back to null.
     */
    private static PixivUserAgent testUa = null;
    private PixivInfoManager mgr;
    private PixivNovelInfoManager nmgr;
    private PixivUserAgent ua;

    /**
     * Affects only services created after this call, since onCreate reads testUa once.
     */
    public static void setTestUserAgent(PixivUserAgent ua) {
        PixivNovelService.testUa = ua;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this instance, so clients call the public methods
        // on the service object directly.
        return new PixivNovelServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.i("service onCreate");
        if (testUa == null) {
            ua = new PixivUserAgent(this);
        } else {
            ua = testUa;
        }
        // mgr holds user, login, tag and search-condition data. nmgr holds novel lists, novel
        // details and max pages per list type.
        mgr = new PixivInfoManager(this);
        nmgr = new PixivNovelInfoManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.i("Service onDestroy");
        // When onDestroy runs on the main looper's thread, closing the agent is handed to a new
        // thread so close never runs there. The field is cleared from that thread after closing.
        if (Thread.currentThread().equals(this.getMainLooper().getThread())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (PixivNovelService.this.ua != null) {
                        PixivNovelService.this.ua.close();
                        PixivNovelService.this.ua = null;
                    }
                }
            }).start();
        } else {
            if (ua != null) {
                ua.close();
                ua = null;
            }
        }
    }

    /**
     * Each list request only chooses the page source and a list-type key. Fetching, scraping,
     * storing and broadcasting all happen in BaseAsyncTaskForPagedAPI.doInBackground.
     */
    public void newNovels(final int page) {
        new BaseAsyncTaskForPagedAPI() {

            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_new(page);
            }

            @Override
            int getListType() {
                // The key must differ from every other list's key, because nmgr stores the novels
                // and the max page per key; reusing a key would mix two lists.
                return 0;
            }

        }.execute(page);
    }

    public void newNovelsOfFavorites(final int page) {
        new BaseAsyncTaskForPagedAPI() {
            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_bookmark_new(page);
            }

            @Override
            int getListType() {
                return 100;
            }

        }.execute(page);
    }

    public void newNovelsOfMyPixiv(final int page) {
        new BaseAsyncTaskForPagedAPI() {

            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_mypixiv_new(page);
            }

            @Override
            int getListType() {
                return 200;
            }

        }.execute(page);
    }

    public void newNovelsR18(final int page) {
        new BaseAsyncTaskForPagedAPI() {
            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_new_r18(page);
            }

            @Override
            int getListType() {
                return 800;
            }

        }.execute(page);
    }

    public void newNovelsOfFavoritesR18(final int page) {
        new BaseAsyncTaskForPagedAPI() {
            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_bookmark_new_r18(page);
            }

            @Override
            int getListType() {
                return 900;
            }
        }.execute(page);
    }

    public void newNovelsOfMyPixivR18(final int page) {
        new BaseAsyncTaskForPagedAPI() {
            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_mypixiv_new_r18(page);
            }

            @Override
            int getListType() {
                return 950;
            }
        }.execute(page);
    }

    /**
     * Ranking lists use RankingAsynkTask, which swaps in the ranking scraper and counts 50 items
     * per page when deriving the max page.
     */
    public void dailyRanking(final int page) {
        new RankingAsynkTask() {

            @Override
            String getPageContent(int page) {
                // Only the ranking mode constant differs among the ranking methods; the page
                // number is passed through unchanged.
                return PixivNovelService.this.ua.novel_ranking(PixivUserAgent.Companion.getNOVEL_RANKING_MODE_DAILY(), page);
            }

            @Override
            int getListType() {
                return 300;
            }
        }.execute(page);
    }


    public void dailyRankingR18(final int page) {
        new RankingAsynkTask() {

            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_ranking(PixivUserAgent.Companion.getNOVEL_RANKING_MODE_DAILY_R18(), page);
            }

            @Override
            int getListType() {
                return 1000;
            }
        }.execute(page);
    }

    public void weeklyRanking(final int page) {
        new RankingAsynkTask() {

            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_ranking(PixivUserAgent.Companion.getNOVEL_RANKING_MODE_WEEKLY(), page);
            }

            @Override
            int getListType() {
                return 400;
            }
        }.execute(page);
    }

    public void weeklyRankingR18(final int page) {
        new RankingAsynkTask() {
            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_ranking(PixivUserAgent.Companion.getNOVEL_RANKING_MODE_WEEKLY_R18(), page);
            }

            @Override
            int getListType() {
                return 1100;
            }
        }.execute(page);
    }

    public void rankingR18G(final int page) {
        new RankingAsynkTask() {
            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_ranking(PixivUserAgent.Companion.getNOVEL_RANKING_MODE_R18G(), page);
            }

            @Override
            int getListType() {
                return 1200;
            }

        }.execute(page);
    }

    public void rookieRanking(final int page) {
        new RankingAsynkTask() {

            @Override
            String getPageContent(int page) {
                return PixivNovelService.this.ua.novel_ranking(PixivUserAgent.Companion.getNOVEL_RANKING_MODE_ROOKIE(), page);
            }

            @Override
            int getListType() {
                return 1300;
            }
        }.execute(page);
    }


    /**
     * Returns the max page that paged tasks store after scraping an item count. Before the first
     * successful load of a list, it returns whatever nmgr holds for that key.
     */
    public int getPageLimit(int type) {
        return this.nmgr.getMaxPage(type);
    }

    /**
     * Loads a novel's detail page and broadcasts one of three results. NOVEL_INFO_GET_FAILED is
     * sent for an empty response or a scrape error, NOVEL_INFO_DELETED when the page shows the
     * deletion notice, and NOVEL_INFO_UPDATED after the novel and its author are stored.
     */
    public void getNovelMedium(long id) {
        new AsyncTask<Long, Void, Void>() {

            @Override
            protected Void doInBackground(Long... params) {
                long i_id = params[0];

                String content = PixivNovelService.this.ua.novel_show(i_id, PixivUserAgent.Companion.getNOVEL_SHOW_MODE_DEFAULT());
                // An empty or null page ends the task here, with nothing stored.
                if (TextUtils.isEmpty(content)) {
                    AppLog.e("null content");
                    Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_GET_FAILED");
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", i_id);
                    PixivNovelService.this.sendBroadcast(intent);
                    return null;
                }
                // A deleted or unknown id is recognised only by this notice text in the returned
                // HTML. Nothing is stored in that case.
                if (content.contains(">該当作品は削除されたか、存在しない作品IDです。<")) {
                    AppLog.e("deleted");
                    Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_DELETED");
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", i_id);
                    PixivNovelService.this.sendBroadcast(intent);
                } else {
                    // The currently stored info is handed to the scraper. Whatever
                    // scraper.getNovelInfo returns afterwards is what gets registered.
                    PixivNovelInfo novel = PixivNovelService.this.nmgr.getNovelInfo(i_id);
                    MediumNovelPageScraper scraper = new MediumNovelPageScraper(novel);
                    try {
                        // Any exception from scraping is caught, reported as a failure, and ends
                        // the task before anything is registered.
                        scraper.scrape(content);
                    } catch (Exception e) {
                        AppLog.e("novel scrape failed", e);
                        Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_GET_FAILED");
                        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", i_id);
                        PixivNovelService.this.sendBroadcast(intent);
                        return null;
                    }
                    // RPC parameters are scraped from the same page and kept on the novel.
                    // getNovelIllust needs them later and does nothing when they are null.
                    PixivRpcParameter param = (new RpcParameterScraper()).scrape(content);
                    AppLog.d("RPC Param:" + param);
                    novel = scraper.getNovelInfo();
                    // The page does not carry the id; a novel not yet stored has none.
                    novel.id = i_id;
                    novel.rpcParam = param;
                    PixivNovelService.this.nmgr.register(novel);

                    // The author scraped from the page is registered as well, so user details are
                    // available alongside the novel.
                    PixivUserInfo user = scraper.getUserInfo();
                    PixivNovelService.this.mgr.register(user);
                    Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_UPDATED");
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novel.id);
                    PixivNovelService.this.sendBroadcast(intent);
                }
                return null;
            }
        }.execute(id);
    }

    /**
     * Scrapes a novel's cover URL from the cover view of its show page. It broadcasts
     * NOVEL_INFO_UPDATED when a URL is found, and NOVEL_INFO_GET_FAILED when the page is empty or
     * has no cover.
     */
    public void getNovelCover(long id) {
        new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                final long i_id = params[0];
                // The agent's last-accessed URL is set to the novel's show page before the cover
                // request is made.
                PixivNovelService.this.ua.setLastAccessedUrl(getNovelUrl(i_id));
                String content = PixivNovelService.this.ua.novel_show(i_id, PixivUserAgent.Companion.getNOVEL_SHOW_MODE_COVER());
                if (TextUtils.isEmpty(content)) {
                    Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_GET_FAILED");
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", i_id);
                    PixivNovelService.this.sendBroadcast(intent);
                    return null;
                }
                PixivNovelInfo novel = PixivNovelService.this.nmgr.getNovelInfo(i_id);
                NovelCoverScraper scraper = new NovelCoverScraper();
                // coverUrl is overwritten on the in-memory object even when the scraper finds
                // nothing. The object is registered only when the URL is non-null.
                novel.coverUrl = scraper.scrape(content);
                if (novel.coverUrl != null) {
                    PixivNovelService.this.nmgr.register(novel);
                    Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_UPDATED");
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novel.id);
                    PixivNovelService.this.sendBroadcast(intent);
                } else {
                    Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_INFO_GET_FAILED");
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", i_id);
                    PixivNovelService.this.sendBroadcast(intent);
                }
                return null;
            }
        }.execute(id);
    }

    /**
     * Fetches the illustrations embedded in a novel through an RPC call built from the parameters
     * that getNovelMedium stored. A null param only logs and returns, with no broadcast.
     */
    public void getNovelIllust(final long novel_id, final String[] illust_ids, final PixivRpcParameter param) {
        if (param == null) {
            AppLog.e("RpcParam null");
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    // The page URL is built from param.i_id, while novel_id keys the stored
                    // illustration URLs and the broadcast.
                    PixivNovelService.this.ua.setLastAccessedUrl(getNovelUrl(param.i_id));
                    final String content = PixivNovelService.this.ua.novel_rpc_novel_illust(illust_ids, param.mtime, param.i_id, param.x_restrict, param.x_restrict, param.u_id);
                    try {
                        NovelIllustInfoScraper scraper = new NovelIllustInfoScraper(novel_id);
                        // Each scraped entry adds one URL under its tag for this novel. Entries
                        // are added one by one, so a JSONException thrown by scrape leaves nothing
                        // stored, while an exception from addNovelIllustUrl partway through leaves
                        // the earlier entries stored.
                        for (NovelIllustInfo info : scraper.scrape(content)) {
                            PixivNovelService.this.nmgr.addNovelIllustUrl(novel_id, info.tag, info.url);
                        }
                        Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_ILLUST_INFO_UPDATED");
                        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novel_id);
                        PixivNovelService.this.sendBroadcast(intent);
                    } catch (JSONException e) {
                        AppLog.e("something wrong", e);
                        Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_ILLUST_INFO_GET_FAILED");
                        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novel_id);
                        PixivNovelService.this.sendBroadcast(intent);
                    }
                } catch (UnsupportedEncodingException e) {
                    AppLog.e("error", e);
                } catch (Exception e) {
                    AppLog.e("unknown error", e);
                }
                return null;
            }

        }.execute();

    }

    /**
     * Posts a rating score for novel id and broadcasts RATE_SUCCESS or RATE_FAILED. The score is
     * added to the locally stored rating only when the server call succeeds.
     */
    public void rating(final long id, final int score, final String tt) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long u_id = PixivNovelService.this.mgr.getLoginUserId();
                // A negative id means no login user is known; the request fails before any network
                // call.
                if (u_id < 0) {
                    AppLog.e("failed to get login user id!");
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED");
                    PixivNovelService.this.sendBroadcast(intent);
                    return null;
                }
                if (PixivNovelService.this.ua.novel_rpc_rating(
                        PixivUserAgent.Companion.getRATING_MODE_SAVE(), u_id, id,
                        0, score, tt)) {
                    PixivNovelService.this.nmgr.addRatingPoint(id, score);
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.RATE_SUCCESS");
                    PixivNovelService.this.sendBroadcast(intent);
                } else {
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED");
                    PixivNovelService.this.sendBroadcast(intent);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Uses the same login check and RATE_SUCCESS or RATE_FAILED broadcasts as rating, but sends
     * num under a different rating mode. No local data is updated on success.
     */
    public void answerEnquete(final long id, final int num, final String tt) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long u_id = PixivNovelService.this.mgr.getLoginUserId();
                if (u_id < 0) {
                    AppLog.e("failed to get login user id!");
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED");
                    PixivNovelService.this.sendBroadcast(intent);
                    return null;
                }
                if (PixivNovelService.this.ua.novel_rpc_rating(
                        PixivUserAgent.Companion.getRATING_MODE_SAVE2(), u_id, id,
                        1, num, tt)) {
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.RATE_SUCCESS");
                    PixivNovelService.this.sendBroadcast(intent);
                } else {
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED");
                    PixivNovelService.this.sendBroadcast(intent);
                }
                return null;
            }
        }.execute();
    }


    /**
     * Loads a novel's bookmark form, rechecks the login user from that page and scrapes the form
     * values. It broadcasts BOOKMARK_EDIT_INFO_CHANGED with the scraped info, or
     * BOOKMARK_EDIT_INFO_FAILURE when tt is empty or any step throws.
     */
    public void bookmarkNovelEdit(long novel_id) {
        new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                try {
                    long novel_id = params[0];
                    String result = PixivNovelService.this.ua.novel_bookmark_add(novel_id);
                    recheckLoginUser(result);
                    BookmarkEditScraper scraper = new BookmarkEditScraper();
                    BookmarkEditInfo info = scraper.scrape(result);
                    // A non-empty tt is the only test of success. A page that scrapes without
                    // error but yields an empty tt counts as a failure.
                    if (info.tt.length() > 0) {
                        Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_CHANGED");
                        intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_info", info);
                        PixivNovelService.this.sendBroadcast(intent);
                    } else {
                        LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE");
                        PixivNovelService.this.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    AppLog.e("failed to get bookmark edit info", e);
                    LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE");
                    PixivNovelService.this.sendBroadcast(intent);
                }
                return null;
            }
        }.execute(novel_id);
    }

    /**
     * Submits a bookmark with the given tt, restriction, comment and tag. add selects the add
     * submit value, and false selects the edit one. The outcome is a single BOOKMARK_SUCCESS or
     * BOOKMARK_FAILED broadcast with no extras.
     */
    public void bookmarkNovelAdd(final String tt, final long novel_id, final int restrict, final String comment, final String tag, final boolean add) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String action;

                if (PixivNovelService.this.ua.novel_bookmark_add(
                        PixivUserAgent.Companion.getBOOKMARK_ADD_MODE_ADD(),
                        tt,
                        novel_id,
                        PixivUserAgent.Companion.getBOOKMARK_ADD_TYPE_ILLUST(),
                        "",
                        restrict,
                        comment, tag, add ? PixivUserAgent.Companion.getBOOKMARK_ADD_SUBMIT_ADD() : PixivUserAgent.Companion.getBOOKMARK_ADD_SUBMIT_EDIT())) {
                    action = "jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS";
                } else {
                    action = "jp.mirenix.android.pixivviewer.BOOKMARK_FAILED";
                }
                LocalIntent intent = new LocalIntent(action);
                PixivNovelService.this.sendBroadcast(intent);
                return null;
            }
        }.execute();
    }

    /**
     * Builds the show-page URL that the cover and illustration requests set as the last-accessed
     * URL.
     */
    private static String getNovelUrl(long i_id) {
        return "http://www.pixiv.net/novel/show.php?id=" + i_id;
    }

    /**
     * Updates the stored login user id and premium flag from any fetched page. A
     * ScrapeFailureException is ignored, which leaves the stored login state unchanged, for
     * example on pages that lack the login markup.
     */
    private void recheckLoginUser(String html) {
        try {
            LoginUserScraper login_scraper = new LoginUserScraper(true);
            PixivUserInfo info = login_scraper.scrape((html));
            mgr.registerLoginUser(info.id, info.premiumUser);
        } catch (ScrapeFailureException e) {
        }
    }

    /**
     * Runs a search described by the stored condition for type. The condition is read on the
     * calling thread before the task starts, so later changes to it do not affect this request.
     */
    public void search(final int type, int page, final String order, final String scd) {
        final PixivSearchCondition cond = mgr.getSearchCondition(type);
        new BaseAsyncTaskForPagedAPI() {
            @Override
            String getPageContent(int page) {
                String ret;
                int base_type = cond.getBaseType();
                // Base type 0 uses novel_tags and 3 uses novel_tags_r18. Any other value uses
                // novel_search, in tag mode for 1 and title/caption mode otherwise.
                if (base_type == 0) {
                    ret = PixivNovelService.this.ua.novel_tags(cond.words, page, order, scd);
                } else if (base_type == 3) {
                    ret = PixivNovelService.this.ua.novel_tags_r18(cond.words, page, order, scd);
                } else {
                    ret = PixivNovelService.this.ua.novel_search(base_type == 1
                            ? PixivUserAgent.Companion.getSEARCH_MODE_TAG()
                            : PixivUserAgent.Companion.getSEARCH_MODE_TITLE_CAPTION(),
                            cond.words, page, order, scd);
                }
                return ret;
            }

            @Override
            int getListType() {
                // Each search type gets its own list key offset by 10000; for example, type 2
                // stores its pages under key 10002.
                return type + 10000;
            }

        }.execute(page);
    }

    /**
     * Lists a member's novels, optionally filtered by tag. Fetching the page also registers the
     * member if unknown, together with their bookmark tags, so later screens can read both from
     * mgr.
     */
    public void memberNovelList(final long u_id, final String tag, int page) {
        new BaseAsyncTaskForPagedAPI() {

            @Override
            String getPageContent(int page) {
                String ret = PixivNovelService.this.ua.novel_member(u_id, tag, page);

                // ユーザ情報の更新
                if (!PixivNovelService.this.mgr.isUserExists(u_id)) {
                    // The user is scraped from the list page only when mgr has no record for u_id,
                    // so an existing record is not refreshed here.
                    UserInfoScraper user_scraper = new UserInfoScraper(u_id, false);
                    user_scraper.scrape(ret);
                    PixivNovelService.this.mgr.register(user_scraper.getUserInfo());
                }

                // タグ情報の更新
                BookmarkTagScraper tag_scraper = new BookmarkTagScraper(u_id, 0);
                CloudTag[] tags = tag_scraper.scrape(ret);
                // A null or empty tag array is skipped, so an existing stored tag set is kept as
                // it is.
                if (tags != null && tags.length > 0) {
                    PixivNovelService.this.mgr.register(tags);
                }

                return ret;
            }

            @Override
            int getListType() {
                // The list key is derived per user and offset by 50010, which keeps each member
                // list apart from the fixed list keys and the search keys.
                return PixivNovelService.this.nmgr.getUserListType(u_id, 0) + 50010;
            }

            @Override
            protected INovelListScraper getScraper() {
                // doInBackground calls this after getPageContent, so a user first seen on this
                // page is already registered when it is looked up here.
                return new BasicNovelListScraper(PixivNovelService.this.mgr.getUserInfo(u_id));
            }
        }.execute(page);
    }

    /**
     * Template for paged list tasks. Subclasses supply the page source and list key. They may also
     * replace the list scraper, the count scraper (returning null skips max-page handling) or the
     * page size used to derive the max page.
     */
    private abstract class BaseAsyncTaskForPagedAPI extends AsyncTask<Object, Void, Void> {
        private int page;

        abstract int getListType();

        abstract String getPageContent(int page);

        protected INovelListScraper getScraper() {
            return new BasicNovelListScraper();
        }

        protected ItemCountScraper getCountScraper() {
            return new ItemCountScraper();
        }

        @Override
        protected Void doInBackground(Object... args) {
            int ret_count = -1;
            // args[0] is the boxed int passed through execute(int); the cast unboxes it.
            page = (int) args[0];

            String content = getPageContent(page);
            // An empty or null page sends NOVEL_LIST_GET_FAILED. Nothing is stored and the max
            // page is left unchanged.
            if (TextUtils.isEmpty(content)) {
                LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_LIST_GET_FAILED");
                PixivNovelService.this.sendBroadcast(intent);
                return null;
            }

            // The login state is refreshed from every list page before scraping, so a session
            // change seen on any page is recorded.
            recheckLoginUser(content);

            List<PixivNovelInfo> vec = getScraper().scrape(content);
            int type = getListType();
            // The scraped novels are stored as the given page of this list key, before the count
            // is checked.
            PixivNovelService.this.nmgr.register(type, page, vec);

            ItemCountScraper cs = getCountScraper();
            if (cs != null) {
                int count = cs.scrape(content);
                AppLog.i("got count:" + count);
                // Only a positive count updates anything. Zero or a negative result leaves
                // ret_count at -1 and the stored max page as it was.
                if (count > 0) {
                    ret_count = count;
                    int cur_max = PixivNovelService.this.nmgr.getMaxPage(getListType());
                    // This is ceiling division. With 45 items and 20 per page, 1 + 44 / 20 = 3
                    // pages; with exactly 40 items, 1 + 39 / 20 = 2 pages.
                    int max = 1 + ((count - 1) / countPerPage());
                    // NOVEL_LIST_MAX_PAGE_CHANGED is broadcast only when the derived value differs
                    // from the stored one.
                    if (cur_max != max) {
                        PixivNovelService.this.nmgr.setMaxPage(getListType(), max);
                        LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_LIST_MAX_PAGE_CHANGED");
                        PixivNovelService.this.sendBroadcast(intent);
                    }
                }
            }

            // NOVEL_LIST_CHANGED is sent after every successful fetch. The count extra is attached
            // only when a positive count was scraped.
            Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.NOVEL_LIST_CHANGED");
            if (ret_count >= 0) {
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_count", ret_count);
            }
            PixivNovelService.this.sendBroadcast(intent);

            return null;
        }

        /**
         * This overload lets callers pass an int directly. It is boxed into the Object varargs and
         * runs through AsyncTask's default execute.
         */
        public AsyncTask<Object, Void, Void> execute(int page) {
            return super.execute(page);
        }

        protected int countPerPage() {
            // The page size for non-ranking lists, used only to derive the max page from the item
            // count.
            return 20;
        }
    }

    /**
     * Ranking variant that uses the ranking list scraper and 50 items per page. For example, 120
     * ranked items give 1 + 119 / 50 = 3 pages.
     */
    private abstract class RankingAsynkTask extends BaseAsyncTaskForPagedAPI {
        @Override
        protected INovelListScraper getScraper() {
            return new RankingNovelListScraper();
        }

        @Override
        protected int countPerPage() {
            return 50;
        }
    }
}
