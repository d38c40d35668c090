/*
 * Loads the comment history of one cached illustration, replaces the stored comments with the
 * scraped ones and broadcasts the result with the illustration id. The request needs the cached
 * illustration's tt and user id. When stamps are shown, stamp images of the new comments are
 * queued for download before the success broadcast.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.CommentInfoScraper
import jp.mirenix.android.pixivviewer.service.PixivService

internal class GetCommentTask(service: PixivService, ua: PixivUserAgent, val illustId: Long) : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        // コメントを取得する
        val tt: String?

        run {
            // tt comes from the cached illust. If the illust is not cached or has no tt, the task
            // reports a failure without a request.
            val illust = mgr.getIllust(illustId)
            tt = if (illust != null) illust!!.tt else null
            if (tt == null) {
                val intent = LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_GET_FAILED")
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
                service.sendBroadcast(intent)
                return null
            }
            val html = ua.rpc_comment_history(illustId, illust!!.userId, 1, tt)

            // An empty response counts as failure and leaves the stored comments unchanged.
            if (html.length > 0) {
                val scraper = CommentInfoScraper(illustId)
                scraper.scrape(html)
                // Comments are removed before new ones are registered, so the stored set matches
                // this response instead of merging with earlier loads.
                mgr.removeComments(illustId)
                val users = scraper.users
                mgr.registerUsers(users)
                val comments = scraper.comments
                mgr.registerComments(comments)

                // スタンプ画像をダウンロードする
                val uids = ArrayList<Long>()
                val urls = ArrayList<String>()
                if (prefs.showStamp) {
                    for (info in comments) {
                        val url = info.stampUrl
                        if (url != null) {
                            // Each stamp id is the URL's hash code widened to Long, so the same
                            // URL always gives the same id, but different URLs can collide.
                            uids.add(url.hashCode().toLong())
                            urls.add(url)
                        }
                    }
                    // This still runs with empty arrays when no comment has a stamp.
                    service.downloadImages(uids.toLongArray(), urls.toTypedArray(),
                            PixivService.ImgDownloadTag.Stamp)
                }

                // Only the success broadcast also carries the tt.
                val intent = LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_GET_SUCCESS")
                intent.putExtra("jp.mirenix.android.pixivviewer.tt", tt)
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
                service.sendBroadcast(intent)
            } else {
                val intent = LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_GET_FAILED")
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
                service.sendBroadcast(intent)
            }
        }


        return null
    }
}
