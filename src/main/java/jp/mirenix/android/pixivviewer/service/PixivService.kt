/*
 * Android service that turns calls from bound clients into background work against one shared
 * PixivUserAgent and answers only through intent broadcasts. onCreate builds the agent, the info,
 * cache and preference helpers and an image-download looper thread; until it runs, every `!!`
 * field access throws. Most request methods create a task from the service and the agent and
 * execute it at once. An image request becomes an ImageDownloader that is posted to the looper,
 * locked per tag and URL in imgDownloadingMap by precheck, and fetched on a fresh thread by run.
 * onDestroy stops the looper and closes the agent.
 */
package jp.mirenix.android.pixivviewer.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.IProgressCallback
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.HistoryCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.HistoryListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.LoginUserScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ScrapeFailureException
import jp.mirenix.android.pixivviewer.preference.PixivPreference
import jp.mirenix.android.pixivviewer.service.task.AddFavoriteTask
import jp.mirenix.android.pixivviewer.service.task.AllNotificationTask
import jp.mirenix.android.pixivviewer.service.task.AnswerEnqueteTask
import jp.mirenix.android.pixivviewer.service.task.BookmarkDetailTask
import jp.mirenix.android.pixivviewer.service.task.BookmarkIllustAddTask
import jp.mirenix.android.pixivviewer.service.task.BookmarkIllustEditTask
import jp.mirenix.android.pixivviewer.service.task.BookmarkNewIllustR18Task
import jp.mirenix.android.pixivviewer.service.task.BookmarkNewIllustTask
import jp.mirenix.android.pixivviewer.service.task.BookmarkTask
import jp.mirenix.android.pixivviewer.service.task.DeleteCommentTask
import jp.mirenix.android.pixivviewer.service.task.EditFavoriteTask
import jp.mirenix.android.pixivviewer.service.task.FavoritedTask
import jp.mirenix.android.pixivviewer.service.task.FavoritesTask
import jp.mirenix.android.pixivviewer.service.task.GetCommentTask
import jp.mirenix.android.pixivviewer.service.task.LoginTask
import jp.mirenix.android.pixivviewer.service.task.LogoutTask
import jp.mirenix.android.pixivviewer.service.task.MemberBookmarkListTask
import jp.mirenix.android.pixivviewer.service.task.MemberIllustBigTask
import jp.mirenix.android.pixivviewer.service.task.MemberIllustListTask
import jp.mirenix.android.pixivviewer.service.task.MemberIllustMangaBigTask
import jp.mirenix.android.pixivviewer.service.task.MemberIllustMangaTask
import jp.mirenix.android.pixivviewer.service.task.MemberIllustMediumTask
import jp.mirenix.android.pixivviewer.service.task.MemberImageResponseListTask
import jp.mirenix.android.pixivviewer.service.task.MemberTask
import jp.mirenix.android.pixivviewer.service.task.MyIllustListTask
import jp.mirenix.android.pixivviewer.service.task.MypixivNewIllustTask
import jp.mirenix.android.pixivviewer.service.task.MypixivsTask
import jp.mirenix.android.pixivviewer.service.task.NewIllustR18Task
import jp.mirenix.android.pixivviewer.service.task.NewIllustTask
import jp.mirenix.android.pixivviewer.service.task.NotifyCountTask
import jp.mirenix.android.pixivviewer.service.task.PostCommentTask
import jp.mirenix.android.pixivviewer.service.task.RankingDailyFemaleR18Task
import jp.mirenix.android.pixivviewer.service.task.RankingDailyFemaleTask
import jp.mirenix.android.pixivviewer.service.task.RankingDailyMaleR18Task
import jp.mirenix.android.pixivviewer.service.task.RankingDailyMaleTask
import jp.mirenix.android.pixivviewer.service.task.RankingDailyR18Task
import jp.mirenix.android.pixivviewer.service.task.RankingDailyTask
import jp.mirenix.android.pixivviewer.service.task.RankingMonthlyTask
import jp.mirenix.android.pixivviewer.service.task.RankingR18GTask
import jp.mirenix.android.pixivviewer.service.task.RankingRookieTask
import jp.mirenix.android.pixivviewer.service.task.RankingWeeklyR18Task
import jp.mirenix.android.pixivviewer.service.task.RankingWeeklyTask
import jp.mirenix.android.pixivviewer.service.task.RatingTask
import jp.mirenix.android.pixivviewer.service.task.RecommendedUsersTask
import jp.mirenix.android.pixivviewer.service.task.SearchTask
import jp.mirenix.android.pixivviewer.service.task.SearchUserTask
import jp.mirenix.android.pixivviewer.service.task.UserFavoritesTask
import jp.mirenix.android.pixivviewer.service.task.UserMypixivsTask

/**
 * Bound service; every bind gets a new PixivServiceBinder wrapping this instance, so all clients
 * share the fields below.
 */
class PixivService : Service() {

    /**
     * Kind of image being fetched. Each value keys its own lock map in imgDownloadingMap and
     * travels in every download broadcast as the "tag" extra; run picks an extra header URL for
     * Thumbnail, NovelThumbnail and Avator only.
     */
    enum class ImgDownloadTag {
        Thumbnail,
        Medium,
        Big,
        Manga,
        MangaThumbnail,
        MangaBig,
        MiniAvator,
        Avator,
        NovelThumbnail,
        NovelCover,
        NovelIllust,
        Stamp
    }

    /**
     * These four are null until onCreate; ua is set back to null by onDestroy, after which any
     * request method fails at `ua!!`.
     */
    private var ua: PixivUserAgent? = null
    private var mgr: PixivInfoManager? = null
    private var cacheMgr: PixivCacheManager? = null
    private var prefs: PixivPreference? = null

    private var imgDownloadThread: ImageDownloadThread? = null

    /**
     * Per tag, maps a URL to the time in milliseconds its download lock was taken. It is read and
     * written from the main thread, the looper thread and worker threads, so every access
     * synchronizes on the map itself.
     */
    private val imgDownloadingMap = HashMap<ImgDownloadTag, MutableMap<String, Long>>()

    override fun onBind(intent: Intent): IBinder? {
        return PixivServiceBinder(this)
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.i("service onCreate")
        // A user agent passed to setTestUserAgent before the service starts replaces the real one.
        ua = if (testUa == null) {
            PixivUserAgent(this)
        } else {
            testUa
        }
        mgr = PixivInfoManager(this)
        cacheMgr = PixivCacheManager(this, true)
        prefs = PixivPreference(this)

        // 設定の変更を受け取る
        val filter = IntentFilter()
        // Changes to preferences arrive as this broadcast and go to preferenceChangedReceiver;
        // onDestroy unregisters it.
        filter.addAction("jp.mirenix.android.pixivviewer.PREFERENCE_CHANGED")
        registerReceiver(preferenceChangedReceiver, filter)

        // Filling in an empty map for every tag lets the `imgDownloadingMap[tag]!!` lookups
        // elsewhere assume the entry exists.
        synchronized(imgDownloadingMap) {
            imgDownloadingMap.clear()
            for (v in ImgDownloadTag.values()) {
                imgDownloadingMap[v] = HashMap()
            }
        }

        // The handler is created inside run() on the new thread. It stays null until that thread
        // has prepared its looper, so reading it waits until then.
        imgDownloadThread = ImageDownloadThread().also {
            Thread(it).start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.i("Service onDestroy")
        unregisterReceiver(preferenceChangedReceiver)
        // A Message with no obj is the quit signal for the handler. The handler getter blocks
        // until the looper is ready, so this cannot slip in before the thread starts.
        imgDownloadThread?.handler?.sendMessage(Message())

        if (prefs!!.clearCacheOnExit) {
            cacheMgr!!.clear()
        }

        // On the main thread, close() is moved to a new thread; on any other thread it runs
        // inline.
        if (Thread.currentThread() == mainLooper.thread) {
            Thread {
                ua?.apply {
                    close()
                    ua = null
                }
            }.start()
        } else {
            ua?.apply {
                close()
                ua = null
            }
        }
    }

    /**
     * Only the cache_location and cache_limit keys make the cache manager reload its settings;
     * other keys and a missing key are just logged.
     */
    private val preferenceChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val key = intent.getStringExtra("key")
            AppLog.d("preference changed: $key")
            if ("cache_location" == key || "cache_limit" == key) {
                cacheMgr!!.cachePreferenceChanged(this@PixivService)
            }
        }
    }

    /**
     * Each request method starts its task and returns at once with nothing; whatever the task
     * produces is reported by the task itself.
     */
    fun login(pixivId: String, password: String?) {
        LoginTask(this, ua!!, pixivId, password).execute()
    }

    fun logout() {
        LogoutTask(this, ua!!).execute()
    }

    fun rating(illustId: Long, score: Int, tt: String) {
        RatingTask(this, ua!!, illustId, score, tt).execute()
    }

    fun answerEnquete(illustId: Long, num: Int, tt: String) {
        AnswerEnqueteTask(this, ua!!, illustId, num, tt).execute()
    }

    fun newIllust(page: Int) {
        NewIllustTask(this, ua!!, page).execute()
    }

    fun bookmarkNewIllust(page: Int) {
        BookmarkNewIllustTask(this, ua!!, page).execute()
    }

    fun mypixivNewIllust(page: Int) {
        MypixivNewIllustTask(this, ua!!, page).execute()
    }

    fun newIllustR18(page: Int) {
        NewIllustR18Task(this, ua!!, page).execute()
    }

    fun bookmarkNewIllustR18(page: Int) {
        BookmarkNewIllustR18Task(this, ua!!, page).execute()
    }

    fun myIllustList(tag: String?, page: Int) {
        // The task takes page before tag, which is the reverse of this method's parameter order.
        MyIllustListTask(this, ua!!, page, tag).execute()
    }

    fun bookmark(publicBookmark: Boolean, tag: String?, page: Int) {
        // The task takes page first, then the public flag and tag.
        BookmarkTask(this, ua!!, page, publicBookmark, tag).execute()
    }

    /**
     * date may be null and is passed to the task unchanged; the ranking methods below follow the
     * same pattern.
     */
    fun rankingDaily(page: Int, date: String?) {
        RankingDailyTask(this, ua!!, page, date).execute()
    }

    fun rankingDailyMale(page: Int, date: String?) {
        RankingDailyMaleTask(this, ua!!, page, date).execute()
    }

    fun rankingDailyFemale(page: Int, date: String?) {
        RankingDailyFemaleTask(this, ua!!, page, date).execute()
    }

    fun rankingWeekly(page: Int, date: String?) {
        RankingWeeklyTask(this, ua!!, page, date).execute()
    }

    fun rankingMonthly(page: Int, date: String?) {
        RankingMonthlyTask(this, ua!!, page, date).execute()
    }

    fun rankingRookie(page: Int, date: String?) {
        RankingRookieTask(this, ua!!, page, date).execute()
    }

    fun rankingDailyR18(page: Int, date: String?) {
        RankingDailyR18Task(this, ua!!, page, date).execute()
    }

    fun rankingDailyMaleR18(page: Int, date: String?) {
        RankingDailyMaleR18Task(this, ua!!, page, date).execute()
    }

    fun rankingDailyFemaleR18(page: Int, date: String?) {
        RankingDailyFemaleR18Task(this, ua!!, page, date).execute()
    }

    fun rankingWeeklyR18(page: Int, date: String?) {
        RankingWeeklyR18Task(this, ua!!, page, date).execute()
    }

    fun rankingR18G(page: Int, date: String?) {
        RankingR18GTask(this, ua!!, page, date).execute()
    }

    @JvmOverloads
    fun memberIllustMedium(illustId: Long, cancelThumbnail: Boolean = true) {
        // When cancelThumbnail is true, this drops every pending thumbnail lock. Thumbnail
        // downloads still in flight then fail removeLock() and finish without broadcasting
        // IMAGE_DOWNLOADED. A new request for the same URL is not blocked by the old lock.
        if (cancelThumbnail) {
            synchronized(imgDownloadingMap) { imgDownloadingMap[ImgDownloadTag.Thumbnail]!!.clear() }
        }
        MemberIllustMediumTask(this, ua!!, illustId).execute()
    }

    fun memberIllustManga(illustId: Long) {
        // Unlike memberIllustMedium, this always clears the manga-thumbnail locks, so manga
        // thumbnails still downloading finish without an IMAGE_DOWNLOADED broadcast.
        synchronized(imgDownloadingMap) { imgDownloadingMap[ImgDownloadTag.MangaThumbnail]!!.clear() }
        MemberIllustMangaTask(this, ua!!, illustId).execute()
    }

    fun memberIllustBig(illustId: Long) {
        MemberIllustBigTask(this, ua!!, illustId).execute()
    }

    fun memberIllustMangaBig(illustId: Long, page: Int) {
        MemberIllustMangaBigTask(this, ua!!, illustId, page).execute()
    }

    fun bookmarkIllustEdit(illustId: Long) {
        BookmarkIllustEditTask(this, ua!!, illustId).execute()
    }

    fun bookmarkIllustAdd(tt: String, illustId: Long, restrict: Int, comment: String, tag: String, add: Boolean) {
        BookmarkIllustAddTask(this, ua!!, tt, illustId, restrict, comment, tag, add).execute()
    }

    /**
     * Java callers get two-, three- and four-argument forms, with order and scd defaulting to
     * null.
     */
    @JvmOverloads
    fun search(searchConditionId: Int, page: Int, order: String? = null, scd: String? = null) {
        // The task takes page before searchConditionId.
        SearchTask(this, ua!!, page, searchConditionId, order, scd).execute()
    }

    fun member(id: Long) {
        MemberTask(this, ua!!, id).execute()
    }

    fun memberIllustList(userId: Long, tag: String?, page: Int) {
        // The task takes page, then userId and tag.
        MemberIllustListTask(this, ua!!, page, userId, tag).execute()
    }

    fun memberBookmarkList(userId: Long, tag: String?, page: Int) {
        MemberBookmarkListTask(this, ua!!, page, userId, tag).execute()
    }

    fun memberImageResponseList(userId: Long, page: Int) {
        MemberImageResponseListTask(this, ua!!, page, userId).execute()
    }

    fun addFavorite(tt: String, userId: Long, restrict: Int) {
        AddFavoriteTask(this, ua!!, tt, userId, restrict).execute()
    }

    fun editFavorite(tt: String, userId: Long, restrict: Int) {
        EditFavoriteTask(this, ua!!, tt, userId, restrict).execute()
    }

    fun favorites(page: Int, isPublic: Boolean) {
        FavoritesTask(this, ua!!, page, isPublic).execute()
    }

    fun favorited(page: Int) {
        FavoritedTask(this, ua!!, page).execute()
    }

    fun mypixivs(page: Int) {
        MypixivsTask(this, ua!!, page).execute()
    }

    fun getUserFavorites(id: Long, page: Int) {
        UserFavoritesTask(this, ua!!, page, id).execute()
    }

    fun getUserMypixivs(id: Long, page: Int) {
        UserMypixivsTask(this, ua!!, page, id).execute()
    }

    fun getRecommendedUsers(page: Int) {
        RecommendedUsersTask(this, ua!!, page).execute()
    }

    fun searchUser(nick: String?, comment: String?, includeNoIllustUser: Boolean, nickSearchMatchFull: Boolean, page: Int) {
        SearchUserTask(this, ua!!, page, nick, comment, includeNoIllustUser, nickSearchMatchFull).execute()
    }

    fun getComments(illustId: Long) {
        GetCommentTask(this, ua!!, illustId).execute()
    }

    fun postComment(illustId: Long, tt: String?, comment: String) {
        PostCommentTask(this, ua!!, illustId, tt, comment).execute()
    }

    fun deleteComment(illustId: Long, tt: String?, commentId: Long, isUsersWork: Boolean) {
        DeleteCommentTask(this, ua!!, illustId, tt, commentId, isUsersWork).execute()
    }

    fun bookmarkDetail(illustId: Long, page: Int) {
        BookmarkDetailTask(this, ua!!, illustId, page).execute()
    }

    fun notifyCount() {
        NotifyCountTask(this, ua!!).execute()
    }

    fun getAllNotification() {
        AllNotificationTask(this, ua!!).execute()
    }

    /**
     * History pages: viewAll, ratingAll and commentAll differ only in the agent call used and in
     * the type number (0, 1 or 2) stamped on every scraped item.
     */
    fun viewAll(page: Int) {
        object : AsyncTaskForHistoryPage() {
            override fun getContent(page: Int): String? {
                return ua!!.view_all(page)
            }

            override fun getHistoryType(): Int {
                return 0
            }
        }.execute(page)
    }

    fun ratingAll(page: Int) {
        object : AsyncTaskForHistoryPage() {
            override fun getContent(page: Int): String? {
                return ua!!.rating_all(page)
            }

            override fun getHistoryType(): Int {
                return 1
            }
        }.execute(page)
    }

    fun commentAll(page: Int) {
        object : AsyncTaskForHistoryPage() {
            override fun getContent(page: Int): String? {
                return ua!!.comment_all(page)
            }

            override fun getHistoryType(): Int {
                return 2
            }
        }.execute(page)
    }

    /**
     * A null URL is dropped without any broadcast. Otherwise the request is queued on the download
     * looper, and handler!! waits on the latch until that looper is ready.
     */
    fun downloadImage(id: Long, url: String?, tag: ImgDownloadTag, progress: Boolean) {
        AppLog.d("s.downloadImage:$id:$url:$tag:$progress")

        if (url == null) {
            return
        }

        var cb: IProgressCallback? = null

        // A progress callback exists only when asked for; downloadImages always passes false, so
        // batch downloads send no PROGRESS intents.
        if (progress) {
            cb = object : IProgressCallback {
                // lastProgress gives each PROGRESS intent its diff_progress: calls with 100 and
                // then 250 report diffs of 100 and 150. Until setMaxProgress runs, max_progress is
                // sent as 0.
                internal var lastProgress: Long = 0
                internal var maxProgress: Long = 0

                override fun setProgress(progress: Long) {
                    val intent = LocalIntent("jp.mirenix.android.pixivviewer.PROGRESS")
                    intent.putExtra("jp.mirenix.android.pixivviewer.progress", progress)
                    intent.putExtra("jp.mirenix.android.pixivviewer.max_progress", maxProgress)
                    intent.putExtra("jp.mirenix.android.pixivviewer.diff_progress", progress - lastProgress)
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id)
                    intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag)
                    sendBroadcast(intent)

                    lastProgress = progress
                }

                override fun setMaxProgress(progress: Long) {
                    // PROGRESS_START carries the total in both the progress and the max_progress
                    // extras.
                    val intent = LocalIntent("jp.mirenix.android.pixivviewer.PROGRESS_START")
                    intent.putExtra("jp.mirenix.android.pixivviewer.progress", progress)
                    intent.putExtra("jp.mirenix.android.pixivviewer.max_progress", progress)
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id)
                    intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag)
                    sendBroadcast(intent)

                    maxProgress = progress
                }

                // This PROGRESS_FINISH has no progress extra, unlike the one precheck sends on a
                // cache hit, which carries the file length.
                override fun finishProgress() {
                    val intent = LocalIntent("jp.mirenix.android.pixivviewer.PROGRESS_FINISH")
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id)
                    intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag)
                    sendBroadcast(intent)
                }
            }
        }

        Message().also {
            it.obj = ImageDownloader(id, url, tag, cb)
            imgDownloadThread!!.handler!!.sendMessage(it)
        }
    }

    /**
     * urlList must have at least as many entries as idList; entries past idList's length are
     * ignored and null URLs are skipped.
     */
    fun downloadImages(idList: LongArray, urlList: Array<out String?>, tag: ImgDownloadTag) {
        AppLog.d("downloadImages n=${idList.size}")
        for (i in idList.indices) {
            if (urlList[i] != null)
                downloadImage(idList[i], urlList[i], tag, false)
        }
    }

    /**
     * Delegates to the info manager, which maps the list type to its page limit.
     */
    fun getPageLimit(type: Int): Int {
        return mgr!!.getMaxPage(type)
    }

    /**
     * The history page HTML also identifies the logged-in user, so each fetched page refreshes the
     * user ID and premium flag held by the info manager. A scrape failure is swallowed and leaves
     * the registration unchanged.
     */
    private fun recheckLoginUser(content: String?) {
        var isPremiumUser = false
        try {
            val info = LoginUserScraper(true).scrape(content)
            val userId = info.id
            isPremiumUser = info.premiumUser
            mgr!!.registerLoginUser(userId, isPremiumUser)
        } catch (e: ScrapeFailureException) {
        }

    }

    /**
     * Inner class, so it reaches ua, mgr and sendBroadcast of the enclosing service. Subclasses
     * supply only the page fetch and the history type number.
     */
    private abstract inner class AsyncTaskForHistoryPage : AsyncTask<Int, Void, Void>() {
        internal abstract fun getContent(page: Int): String?
        internal abstract fun getHistoryType(): Int

        override fun doInBackground(vararg params: Int?): Void? {
            // The callers always pass one non-null page to execute, so page!! holds.
            val page = params[0]
            val content = getContent(page!!)
            // A failed fetch sends only ILLUST_LIST_GET_FAILED; nothing is registered.
            if (content == null) {
                val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED")
                sendBroadcast(intent)
                return null
            }

            // The login user is updated before the list is parsed, so it changes even if the list
            // turns out to be empty.
            recheckLoginUser(content)

            val list = HistoryListScraper().scrape(content)
            val totalCount = HistoryCountScraper().scrape(content)
            for (item in list) {
                item.type = getHistoryType()
            }

            mgr!!.registerHistories(list)

            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED")
            // A negative count leaves the extra out entirely, so receivers must handle its
            // absence.
            if (totalCount >= 0) {
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_count", totalCount)
            }
            sendBroadcast(intent)

            return null
        }
    }

    /**
     * One image request. precheck runs on the download looper thread; run runs on a new thread
     * started only when precheck returns 0.
     */
    private inner class ImageDownloader(
            private val id_: Long,
            private val url_: String,
            private val tag_: ImgDownloadTag,
            private val cb_: IProgressCallback?
    ) : Runnable {

        /**
         * Returns true only if this URL still has a lock entry. It returns false when
         * memberIllustMedium or memberIllustManga cleared the tag's map, or when a later precheck
         * already replaced a stale entry.
         */
        private fun removeLock(): Boolean {
            synchronized(imgDownloadingMap) {
                val map = imgDownloadingMap[tag_]!!
                if (map.containsKey(url_)) {
                    map.remove(url_)
                    return true
                }
            }
            return false
        }

        // 0: download needed, 1: already being downloaded, 2: served from cache, 3: lock already released
        internal fun precheck(): Int {
            // A lock younger than 10000 ms means a duplicate request, which is dropped with no
            // broadcast. With a lock taken at t=1000, a request at t=8000 sees 11000 > 8000 and
            // gets 1; at t=12000, 11000 > 12000 is false, so the entry is replaced.
            synchronized(imgDownloadingMap) {
                val map = imgDownloadingMap[tag_]!!
                if (map.containsKey(url_)) {
                    val lock = map[url_]
                    if (lock != null && lock + 10000 > System.currentTimeMillis()) {
                        return 1
                    } else {
                        map.remove(url_)
                    }
                }
                // Takes or renews the lock with the current time. Every path that gets past this
                // line owns the lock until removeLock.
                map[url_] = System.currentTimeMillis()
            }

            // The cache is checked outside the synchronized block. A hit releases the lock and
            // answers from disk without starting a worker thread.
            val file = cacheMgr!!.get(url_)
            if (file != null && file.exists()) {
                // If the lock was cleared meanwhile, the cached file is not announced at all.
                if (!removeLock())
                    return 3

                if (cb_ != null) {
                    val progressFinishIntent = LocalIntent("jp.mirenix.android.pixivviewer.PROGRESS_FINISH")
                    progressFinishIntent.putExtra("jp.mirenix.android.pixivviewer.progress", file.length())
                    progressFinishIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id_)
                    progressFinishIntent.putExtra("jp.mirenix.android.pixivviewer.tag", tag_)
                    AppLog.d("downloaded " + file)
                    sendBroadcast(progressFinishIntent)
                }

                val intent = LocalIntent("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED")
                intent.putExtra("jp.mirenix.android.pixivviewer.path", file.absolutePath)
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id_)
                intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag_)
                AppLog.d("downloaded " + file)
                sendBroadcast(intent)

                return 2
            }

            // Returns 0 with the lock still held; run releases it after the download.
            return 0
        }

        override fun run() {
            // 再チェック
            val file = cacheMgr!!.get(url_)
            var extraHeaderUrl: String? = null
            // The extra header URL is chosen only when the cache gives a file that does not exist
            // yet; otherwise mirror gets null.
            if (file != null && !file.exists()) {
                when (tag_) {
                    ImgDownloadTag.Thumbnail -> extraHeaderUrl = "https://www.pixiv.net/mypage.php"
                    ImgDownloadTag.NovelThumbnail -> extraHeaderUrl = "https://www.pixiv.net/novel/"
                    ImgDownloadTag.Avator -> extraHeaderUrl = "https://www.pixiv.net/member.php?id=" + id_
                    else -> {
                    }
                }

            }
            if (file == null || !file.exists()) {
                // On failure the lock is left in place, so the same URL is refused by precheck
                // until 10 seconds after the lock was taken, and is then treated as stale.
                if (!ua!!.mirror(url_, file, cb_, extraHeaderUrl)) {
                    val intent = LocalIntent("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED")
                    intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id_)
                    intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag_)
                    sendBroadcast(intent)
                    return
                }
            }

            // A lock cleared during the download suppresses IMAGE_DOWNLOADED even though the file
            // is now cached.
            if (!removeLock())
                return

            val intent = LocalIntent("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED")
            intent.putExtra("jp.mirenix.android.pixivviewer.path", file.absolutePath)
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id_)
            intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag_)
            AppLog.d("downloaded " + file)

            sendBroadcast(intent)
        }
    }

    /**
     * Nested rather than inner, so it holds no reference to the service. It owns the looper that
     * serializes all precheck calls.
     */
    private class ImageDownloadThread : Runnable {

        /**
         * Counted down once, after the handler is assigned in run.
         */
        private val ready = CountDownLatch(1)

        /**
         * Every read waits on the latch, so callers never see the null handler that exists before
         * the looper is prepared. If the thread never runs, readers block forever.
         */
        @Volatile
        internal var handler: Handler? = null
            get() {
                ready.await()
                return field
            }

        override fun run() {
            Looper.prepare()

            // The no-argument Handler binds to this thread's looper, which was prepared just
            // above.
            handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    val v = msg.obj as ImageDownloader?
                    if (v == null) {
                        Looper.myLooper()!!.quit()
                        return
                    }

                    // Results 1, 2 and 3 end here. Each download that is needed gets its own
                    // thread, with no limit on how many run at once.
                    if (v.precheck() == 0) {
                        try {
                            Thread(v).start()
                        } catch (e: RejectedExecutionException) {
                            AppLog.w("Rejected!")
                            handler!!.sendMessageDelayed(msg, 1000)
                        }

                    }
                }
            }
            ready.countDown()

            // Blocks here, handling messages one at a time, until quit() is called.
            Looper.loop()
        }
    }

    companion object {

        /**
         * Held for the whole process and used by every service instance created after it is set.
         */
        private var testUa: PixivUserAgent? = null

        fun setTestUserAgent(ua: PixivUserAgent) {
            testUa = ua
        }
    }
}
