/*
 * Reads comments from a JSON response whose body.html holds rendered comment markup, filling a
 * list of PixivCommentInfo and a list of distinct commenters as PixivUserInfo. One StringFinder
 * walks each comment block in order: id, user link and name, date, then either a stamp image or
 * text, then the delete link area. Both lists are fields that each scrape call appends to, so the
 * getters return everything gathered so far.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivCommentInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

import org.json.JSONObject;

public class CommentInfoScraper {
    private static final Pattern METADATE_PATTERN = Pattern.compile("<a href=\"member.php\\?id=(\\d+)\">([^<]+)</a>[^<]*<span class=\"comment-date\">([^<]+)");
    private static final Pattern COMMENT_PATTERN = Pattern.compile("<br\\s*/>([^<]+)");

    private long illustId;

    private List<PixivUserInfo> users = new Vector<>();

    private List<PixivCommentInfo> comments = new Vector<>();

    public CommentInfoScraper(long illustId) {
        this.illustId = illustId;
    }

    public void scrape(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            String body = obj.getJSONObject("body").getString("html");

            AppLog.d(body);

            StringFinder sf = new StringFinder(body);
            while (true) {
                // The loop ends when no further data-id value can be read.
                Long commentId = sf.find("data-id=").quotedLong('"', '"');
                if(commentId == null) {break;}
                PixivCommentInfo ci = new PixivCommentInfo();
                ci.illustId = illustId;
                ci.id = commentId;
                sf.find("class=\"comment\"");
                Long userId = sf.find("member.php?id=").back().quotedLong('=', '"');
                PixivUserInfo user = new PixivUserInfo();
                user.id = userId;
                ci.userId = userId;
                user.name = sf.quoted('>', '<');
                sf.find("class=\"date");
                ci.commentDate = sf.quoted('>', '<');
                String stampUrl = sf.find("<div").dquoted();
                // A comment counts as a stamp when the first quoted value after "<div" contains
                // "sticker"; stamps get empty text and the image's data-src as stampUrl.
                if (stampUrl.contains("sticker")) {
                    //スタンプだった場合
                    ci.comment = "";
                    stampUrl = sf.mayFail().find("<img").find("data-src=").dquoted();
                    ci.stampUrl = stampUrl;
                } else {
                    //スタンプでない場合
                    ci.comment = sf.quoted("<p>", "</p>");
                    // Line breaks are turned into newlines before entities are decoded, so "a<br
                    // />b" becomes "a", newline, "b".
                    ci.comment = ci.comment.replaceAll("<br\\s*/>", "\n");
                    ci.comment = Util.decodeHtmlEntities(ci.comment);
            }

                // After the second closing div, the text up to the next "</div>" is searched; a
                // delete-comment link there sets tt to the "DELETABLE" marker, otherwise tt is
                // left unset.
                sf.find("</div>").find("</div>").back();
                String deleteArea = sf.quoted(">", "</div>");
                StringFinder deleteSf = new StringFinder(deleteArea);
                if (deleteSf.mayFail().find("class=\"delete-comment").quoted('>', '<') != null) {
                    ci.tt = "DELETABLE";
                }
                // FIXME 取得できなかったら?

                boolean hasUser = false;
                // A commenter is added only if no stored user has the same id, so three comments
                // by one user give one user entry.
                for (PixivUserInfo u : this.users) {
                    if (user.id == u.id) {
                        hasUser = true;
                    }
                }
                if (!hasUser) {
                    users.add(user);
                }
                this.comments.add(ci);
            }
        } catch(Exception e) {
            AppLog.e("failed to parse", e);
        }
    }

    public List<PixivUserInfo> getUsers() {
        return this.users;
    }

    public List<PixivCommentInfo> getComments() {
        return this.comments;
    }
}
