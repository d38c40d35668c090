/*
 * Part of the web service stand-in (see StubServer): bookmarks (the edit form and its save, for
 * works and novels; who bookmarked a work) and comments (reading, posting, deleting).
 */
package webstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class Marks {
    private Marks() {
    }

    /** bookmark_add.php?type=illust&illust_id=I: the form prefilled from the bookmark, with the tags of the work and the user's tags. */
    static String form(Site site, Site.Session session, Data.Illust i) {
        StringBuilder tags = new StringBuilder("{");
        site.bookmarkTagCounts(session.user.id).forEach((t, n) -> tags.append(tags.length() > 1 ? "," : "")
                .append("\\u0022").append(t).append("\\u0022:{\\u0022total\\u0022:").append(n[0] + n[1]).append("}"));
        return formPage(site, session, site.data.bookmarks.getOrDefault(session.user.id, Map.of()).get(i.id), i.tags,
                "\"" + tags.append("}") + "\"");
    }

    /** A bookmark form: the bookmark's values, the work's tags and the user's tags (a quoted JS string) between two tt fields. */
    static String formPage(Site site, Site.Session session, Data.Bookmark mark, List<String> workTags, String userTags) {
        String hiddenTt = "<input type=\"hidden\" name=\"tt\" value=\"" + session.tt + "\">\n";
        return site.page(session, "", "<form action=\"bookmark_add.php\" method=\"post\">\n" + hiddenTt
                + "<input type=\"text\" name=\"comment\" value=\"" + Site.esc(mark == null ? "" : mark.comment) + "\">\n"
                + "<input type=\"text\" name=\"tag\" value=\"" + Site.esc(mark == null ? "" : String.join(" ", mark.tags)) + "\">\n"
                + "<input type=\"radio\" name=\"restrict\" value=\"0\"" + (mark == null || mark.restrict == 0 ? " checked" : "")
                + "> <input type=\"radio\" name=\"restrict\" value=\"1\"" + (mark != null && mark.restrict == 1 ? " checked" : "") + ">\n"
                + "<ul class=\"list-items\"><li>" + workTags.stream().map(Site::esc).collect(Collectors.joining("</li><li>")) + "</li></ul>\n"
                + "<script>pixiv.context.tags = " + userTags + ";</script>\n" + hiddenTt + "</form>\n");
    }

    /** bookmark_add.php POST of type illust: adds or updates the session user's bookmark. */
    static Response add(Site site, Site.Session session, Request req) {
        long id = save(site.data.bookmarks, session, req);
        return id < 0 ? Response.status(403) : Response.redirect(302, "https://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + id);
    }

    /** Adds or updates the session user's bookmark from the posted form; the id, or -1 for a wrong tt. */
    static long save(Map<Long, Map<Long, Data.Bookmark>> marks, Site.Session session, Request req) {
        if (!session.tt.equals(req.param("tt"))) {
            return -1;
        }
        long id = Long.parseLong(req.param("id"));
        List<String> tags = Arrays.stream(String.valueOf(req.param("tag")).split("\\s+")).filter(t -> !t.isEmpty()).collect(Collectors.toList());
        marks.computeIfAbsent(session.user.id, k -> new ConcurrentHashMap<>()).put(id, new Data.Bookmark(id,
                req.intParam("restrict", 0), java.time.LocalDateTime.now().toString().substring(0, 16).replace('T', ' '),
                new ArrayList<>(tags), String.valueOf(req.param("comment"))));
        return id;
    }

    /** bookmark_detail.php: the public bookmarks of the work, 50 a page, with the public+private badge. */
    static String detail(Site site, Site.Session session, long illustId, int p) {
        List<long[]> marks = new ArrayList<>();
        int[] counts = new int[2];
        site.data.bookmarks.forEach((user, byIllust) -> {
            Data.Bookmark b = byIllust.get(illustId);
            if (b != null) {
                counts[b.restrict]++;
                if (b.restrict == 0) {
                    marks.add(new long[] {user});
                }
            }
        });
        marks.sort((a, b) -> site.data.bookmarks.get(b[0]).get(illustId).date.compareTo(site.data.bookmarks.get(a[0]).get(illustId).date));
        StringBuilder sb = new StringBuilder("<div class=\"list-option\"><span class=\"count-detail-badge\">" + counts[0] + "+" + counts[1]
                + "</span></div>\n<ul class=\"bookmark-items\">\n");
        for (long[] m : Site.pageOf(marks, p, 50)) {
            Data.User u = site.data.users.get(m[0]);
            Data.Bookmark b = site.data.bookmarks.get(m[0]).get(illustId);
            sb.append("<li class=\"bookmark-item\"><span class=\"date\">").append(b.date, 0, 4).append("年").append(b.date, 5, 7).append("月")
                    .append(b.date, 8, 10).append("日</span><a href=\"/bookmark.php?id=").append(u.id).append("&amp;rest=show\"><img src=\"")
                    .append(Users.avatarUrl(u)).append("\"><span class=\"user-name\">").append(Site.esc(u.name)).append("</span></a>");
            if (!b.tags.isEmpty()) {
                sb.append("<ul class=\"tags\">");
                b.tags.forEach(t -> sb.append("<li><span class=\"tag-icon\"></span><a href=\"/bookmark.php?id=").append(u.id)
                        .append("&amp;tag=").append(Site.esc(t)).append("\">").append(Site.esc(t)).append("</a></li>"));
                sb.append("</ul>");
            }
            if (!b.comment.isEmpty()) {
                sb.append("<span class=\"comment\">").append(Site.esc(b.comment)).append("</span>");
            }
            sb.append("</li>\n");
        }
        return site.page(session, "", sb.append("</ul>\n").toString());
    }

    /** rpc_comment_history.php: every comment of the work as the html of a JSON body. */
    static String comments(Site site, Site.Session session, long illustId) {
        long author = site.data.illusts.get(illustId).userId;
        StringBuilder html = new StringBuilder();
        for (Data.Event c : site.data.comments) {
            if (c.illustId != illustId) {
                continue;
            }
            Data.User u = site.data.users.get(c.userId);
            html.append("<li class=\"comment-item\" data-id=\"").append(c.id).append("\"><div class=\"comment\"><a href=\"member.php?id=")
                    .append(u.id).append("\" class=\"user-name\">").append(Site.esc(u.name)).append("</a><span class=\"date\">")
                    .append(c.date.replace('-', '/')).append("</span>");
            if (c.text.startsWith("stamp:")) {
                html.append("<div class=\"sticker-box\"><img class=\"sticker\" data-src=\"https://i.pximg.net/common/stamp/")
                        .append(c.text.substring(6)).append("_s.png\"></div>");
            } else {
                html.append("<div class=\"body\"><p>").append(Site.esc(c.text).replace("\n", "<br />")).append("</p></div>");
            }
            html.append("</div><div class=\"comment-footer\">").append(c.userId == session.user.id || author == session.user.id
                    ? "<a class=\"delete-comment\" href=\"#\">delete</a>" : "").append("</div></li>");
        }
        return "{\"error\":false,\"body\":{\"html\":" + Json.str(html.toString()) + "}}";
    }

    /** rpc/post_comment.php and rpc_delete_comment.php. */
    static String change(Site site, Site.Session session, Request req, boolean post) {
        if (!session.tt.equals(req.param("tt"))) {
            return "{\"error\":true,\"message\":\"invalid token\"}";
        }
        if (post) {
            long id = site.data.comments.stream().mapToLong(c -> c.id).max().orElse(0) + 1;
            site.data.comments.add(new Data.Event(id, session.user.id, Long.parseLong(req.param("illust_id")),
                    java.time.LocalDateTime.now().toString().substring(0, 16).replace('T', ' '), req.param("comment")));
            return "{\"error\":false,\"message\":\"ok\",\"body\":{\"comment_id\":" + id + "}}";
        }
        long illustId = Long.parseLong(req.param("i_id"));
        long author = site.data.illusts.get(illustId).userId;
        boolean removed = site.data.comments.removeIf(c -> c.id == Long.parseLong(req.param("del_id")) && c.illustId == illustId
                && (c.userId == session.user.id || author == session.user.id));
        return removed ? "{\"error\":false,\"message\":\"ok\"}" : "{\"error\":true,\"message\":\"not found\"}";
    }
}
