/*
 * Part of the web service stand-in (see StubServer): the pages and JSON of the service, computed
 * from the data set in the form the app's parsers read, and the session state the app changes.
 */
package webstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes each request by host and path to a page or JSON reply built from the data set, and keeps
 * the login sessions, keyed by the PHPSESSID cookie, plus the one-time login form keys. loginForm
 * issues a post_key that login removes, so each form key works once; a new session then carries a
 * random token that the like call must send as x-csrf-token and the rating call as tt. Pages go
 * through page(), which adds the user script and profile block only for a logged-in session.
 */
public class Site {
    static final class Session {
        final Data.User user;
        final String tt;

        Session(Data.User user) {
            this.user = user;
            this.tt = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public final Data data;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> postKeys = ConcurrentHashMap.newKeySet();

    public Site(Data data) {
        this.data = data;
    }

    public int sessionCount() {
        return sessions.size();
    }

    public Response handle(Request req) {
        Session session = sessions.get(String.valueOf(req.cookie("PHPSESSID")));
        String host = req.host;
        // Every touch.pixiv.net request, whatever its path, gets the same fixed empty page.
        if (host.equals("touch.pixiv.net")) {
            return Response.html("<html><body></body></html>");
        }
        if (host.equals("accounts.pixiv.net") && req.path.equals("/login")) {
            return req.method.equals("POST") ? login(req) : loginForm();
        }
        if (host.equals("updates.example")) {
            return Response.json(Notices.version(data));
        }
        if (host.equals("i.pximg.net")) {
            return Images.serve(req.path);
        }
        if (host.equals("www.pixiv.net")) {
            if (req.url.startsWith("http:")) {
                return Response.redirect(301, "https" + req.url.substring(4));
            }
            if (session == null && !req.path.equals("/") && !req.path.equals("/logout.php")) {
                return Response.redirect(302, "https://accounts.pixiv.net/login");
            }
            Data.User me = session == null ? null : session.user;
            if (req.path.startsWith("/novel/")) {
                return Novels.handle(this, session, req);
            }
            int p = req.intParam("p", 1);
            switch (req.path) {
                case "/":
                    return Response.html(page(session, "", ""));
                case "/new_illust.php":
                    return illustList(session, "js-mount-point-search-result-list", data.newest(i -> i.restrict == 0), p);
                case "/new_illust_r18.php":
                    return illustList(session, "js-mount-point-search-result-list", data.newest(i -> i.restrict >= 1), p);
                case "/mypixiv_new_illust.php":
                    return illustList(session, "js-mount-point-search-result-list",
                            data.newest(i -> i.restrict == 0 && data.mypixiv.getOrDefault(me.id, Set.of()).contains(i.userId)), p);
                case "/bookmark_new_illust.php":
                    return illustList(session, "js-mount-point-latest-following",
                            data.newest(i -> i.restrict == 0 && data.follows.getOrDefault(me.id, Map.of()).containsKey(i.userId)), p);
                case "/bookmark_new_illust_r18.php":
                    return illustList(session, "js-mount-point-latest-following",
                            data.newest(i -> i.restrict >= 1 && data.follows.getOrDefault(me.id, Map.of()).containsKey(i.userId)), p);
                case "/ranking.php":
                    return Response.json(Ranking.json(data, req.param("mode"), req.param("date"), p));
                case "/search.php":
                    return illustList(session, "js-mount-point-search-result-list", search(req), p);
                case "/manage/illusts/": {
                    List<Data.Illust> mine = data.newest(i -> i.userId == me.id && (req.param("tag") == null || i.tags.contains(req.param("tag"))));
                    return Response.html(page(session, "", tagCloud(tagCounts(data.newest(i -> i.userId == me.id), i -> i.tags), "manage/illusts/?")
                            + countBadge(mine.size()) + Works.itemList(this, pageOf(mine, p, 20))));
                }
                case "/bookmark.php": {
                    long id = req.intParam("id", -1);
                    if (id > 0 && req.param("type") == null) {
                        List<Data.Illust> marked = illustsOf(data.bookmarksOf(id, 0, req.param("tag")));
                        return Response.html(page(session, "", tagCloud(bookmarkTagCounts(id), "bookmark.php?id=" + id + "&amp;")
                                + "<header></header>\n" + countBadge(marked.size()) + Works.lineList(pageOf(marked, p, 20))));
                    }
                    if ("user".equals(req.param("type"))) {
                        return Response.html(Users.list(this, session, Users.following(data, id > 0 ? id : me.id,
                                id > 0 ? 0 : "hide".equals(req.param("rest")) ? 1 : 0), p));
                    }
                    if ("reg_user".equals(req.param("type"))) {
                        return Response.html(Users.list(this, session, Users.followers(data, me.id), p));
                    }
                    if (req.param("type") == null) {
                        List<Data.Illust> marked = illustsOf(data.bookmarksOf(me.id, "hide".equals(req.param("rest")) ? 1 : 0, req.param("tag")));
                        return Response.html(page(session, "", tagCloud(bookmarkTagCounts(me.id), "bookmark.php?")
                                + countBadge(marked.size()) + Works.itemList(this, pageOf(marked, p, 20))));
                    }
                    break;
                }
                case "/member_illust.php": {
                    Data.Illust work = data.illusts.get((long) req.intParam("illust_id", -1));
                    if ("medium".equals(req.param("mode"))) {
                        return work == null ? Response.status(404) : Response.html(Viewer.medium(this, session, work));
                    } else if ("big".equals(req.param("mode")) || "manga_big".equals(req.param("mode"))) {
                        return Response.html("<html><body><img src=\"" + Viewer.image(work, req.intParam("page", 0), "original") + "\"></body></html>");
                    } else if ("manga".equals(req.param("mode"))) {
                        return Response.html(Viewer.manga(this, session, work));
                    }
                }
                    if (req.param("mode") == null) {
                        long id = req.intParam("id", -1);
                        List<Data.Illust> works = data.newest(i -> i.userId == id && i.tags.contains(String.valueOf(req.param("tag"))));
                        return Response.html(page(session, "", "<header></header>\n" + countBadge(works.size()) + Works.lineList(pageOf(works, p, 48))));
                    }
                    break;
                case "/member_tag_all.php": {
                    long id = req.intParam("id", -1);
                    Map<Integer, List<String>> byCount = new java.util.TreeMap<>(Comparator.reverseOrder());
                    tagCounts(data.newest(i -> i.userId == id), i -> i.tags).forEach((t, n) -> byCount.computeIfAbsent(n[0], k -> new ArrayList<>()).add(t));
                    StringBuilder sb = new StringBuilder("<div class=\"tagListNaviBody\">\n<dl>\n");
                    byCount.forEach((n, tags) -> {
                        sb.append("<dt>").append(n).append("</dt>\n<dd>");
                        tags.forEach(t -> sb.append("<a href=\"member_illust.php?id=").append(id).append("&amp;tag=").append(esc(t))
                                .append("\">").append(esc(t)).append("</a> "));
                        sb.append("</dd>\n");
                    });
                    return Response.html(page(session, "", sb.append("</dl>\n</div>\n").toString()));
                }
                case "/response.php": {
                    long id = req.intParam("id", -1);
                    List<Data.Illust> replies = data.newest(i -> i.responseTo > 0 && data.illusts.get(i.responseTo).userId == id);
                    StringBuilder sb = new StringBuilder(countBadge(replies.size()) + "<div class=\"search_a2_result linkStyleWorks\">\n<ul>\n");
                    for (Data.Illust i : pageOf(replies, p, 20)) {
                        sb.append("<li><a href=\"member_illust.php?mode=medium&amp;illust_id=").append(i.id).append("\"><img src=\"")
                                .append(thumbnailUrl(i)).append("\" alt=\"\">").append(esc(i.title)).append("</a></li>\n");
                    }
                    return Response.html(page(session, "", sb.append("</ul>\n</div>\n").toString()));
                }
                case "/ajax/illusts/like": {
                    Data.Illust work = data.illusts.get(Long.parseLong(req.body.replaceAll("\\D", "")));
                    if (!session.tt.equals(req.header("x-csrf-token", ""))) {
                        return Response.json("{\"error\":true,\"message\":\"invalid token\"}");
                    }
                    boolean added = work.likedBy.add(me.id);
                    if (added) {
                        data.likes.add(new Data.Event(0, me.id, work.id, java.time.LocalDate.now().toString(), null));
                    }
                    return Response.json("{\"error\":false,\"body\":{\"is_liked\":" + !added + "}}");
                }
                case "/rpc_rating.php": {
                    Data.Enquete enq = data.enquetes.get((long) req.intParam("i_id", -1));
                    if (enq == null || !session.tt.equals(req.param("tt")) || !"save2".equals(req.param("mode"))) {
                        return Response.status(400);
                    }
                    enq.answers.put(me.id, req.intParam("num", 0));
                    return Response.json("{}");
                }
                case "/bookmark_add.php":
                    if (req.method.equals("POST")) {
                        return "illust".equals(req.param("type")) ? Marks.add(this, session, req) : Users.follow(this, session, req);
                    }
                    return Response.html(Marks.form(this, session, data.illusts.get((long) req.intParam("illust_id", -1))));
                case "/bookmark_detail.php":
                    return Response.html(Marks.detail(this, session, req.intParam("illust_id", -1), p));
                case "/rpc_comment_history.php":
                    return Response.json(Marks.comments(this, session, req.intParam("i_id", -1)));
                case "/rpc/post_comment.php":
                case "/rpc_delete_comment.php":
                    return Response.json(Marks.change(this, session, req, req.path.equals("/rpc/post_comment.php")));
                case "/bookmark_setting.php":
                    return Users.follow(this, session, req);
                case "/mypixiv_all.php": {
                    long id = req.intParam("id", (int) me.id);
                    return Response.html(Users.list(this, session, new ArrayList<>(new java.util.TreeSet<>(data.mypixiv.getOrDefault(id, Set.of()))), p));
                }
                case "/rpc/notify_count.php":
                    return Response.json(Notices.count(this, session));
                // This path gets an empty JSON object, whatever the request holds.
                case "/rpc/notify.php":
                    return Response.json("{}");
                case "/notify_all.php":
                    return Response.html(Notices.all(this, session));
                case "/search_user.php":
                    return Response.html(Users.search(this, session, req));
                case "/rpc/recommender.php":
                    return Response.json(Users.recommend(this, session, req));
                case "/member.php":
                    return Response.html(page(session, "", Users.profile(this, session, data.users.get((long) req.intParam("id", -1)))));
                case "/view_all.php":
                    return history(session, "View history", data.views, "", p);
                case "/rating_all.php":
                    return history(session, "Rating history", data.likes, "10pt - ", p);
                case "/comment_all.php":
                    return history(session, "Comment history", data.comments, "", p);
                case "/logout.php":
                    if (session != null) {
                        sessions.values().remove(session);
                    }
                    return Response.redirect(302, "https://www.pixiv.net/")
                            .header("Set-Cookie", "PHPSESSID=deleted; Domain=.pixiv.net; Path=/");
                default:
                    break;
            }
        }
        if (host.equals("www.pixiv.net") && req.path.startsWith("/ajax/illust/")) {
            return Response.json(Viewer.ugoiraMeta(data.illusts.get(Long.parseLong(req.path.split("/")[3]))));
        }
        if (host.equals("www.pixiv.net") && req.path.startsWith("/ajax/user/")) {
            long id = Long.parseLong(req.path.split("/")[3]);
            return Response.json(req.path.endsWith("/profile/all") ? Users.profileAll(this, id) : Works.profileIllusts(this, req.url));
        }
        return Response.status(404);
    }

    /**
     * search.php: every word must match (s_tag_full a tag, s_tag part of a tag, s_tc the title or
     * caption); r18=1 keeps R-18 works only; scd is the first upload day; the order is newest first,
     * oldest first (date) or most bookmarked (popular_d).
     */
    private List<Data.Illust> search(Request req) {
        String[] words = String.valueOf(req.param("word")).toLowerCase(java.util.Locale.ROOT).trim().split("\\s+");
        String mode = String.valueOf(req.param("s_mode"));
        String scd = req.param("scd") == null ? "" : req.param("scd");
        List<Data.Illust> found = data.newest(i -> {
            if ("1".equals(req.param("r18")) && i.restrict == 0 || i.day().compareTo(scd) < 0) {
                return false;
            }
            for (String w : words) {
                boolean hit = mode.equals("s_tc") ? (i.title + " " + i.caption).toLowerCase(java.util.Locale.ROOT).contains(w)
                        : i.tags.stream().anyMatch(t -> mode.equals("s_tag") ? t.toLowerCase(java.util.Locale.ROOT).contains(w) : t.equalsIgnoreCase(w));
                if (!hit) {
                    return false;
                }
            }
            return true;
        });
        if ("date".equals(req.param("order"))) {
            java.util.Collections.reverse(found);
        } else if ("popular_d".equals(req.param("order"))) {
            found.sort(Comparator.comparingInt((Data.Illust i) -> data.bookmarkCount(i.id)).reversed());
        }
        return found;
    }

    List<Data.Illust> illustsOf(List<Data.Bookmark> marks) {
        List<Data.Illust> list = new ArrayList<>();
        for (Data.Bookmark b : marks) {
            list.add(data.illusts.get(b.illustId));
        }
        return list;
    }

    /** The count of each tag over the works or novels (its first element; the second, private, stays 0). */
    static <T> Map<String, int[]> tagCounts(List<T> items, java.util.function.Function<T, List<String>> tags) {
        Map<String, int[]> counts = new java.util.TreeMap<>();
        for (T item : items) {
            for (String t : tags.apply(item)) {
                counts.computeIfAbsent(t, k -> new int[2])[0]++;
            }
        }
        return counts;
    }

    /** Counts of the user's bookmark tags: public, then private. */
    Map<String, int[]> bookmarkTagCounts(long userId) {
        Map<String, int[]> counts = new java.util.TreeMap<>();
        for (Data.Bookmark b : data.bookmarksOf(userId, -1, null)) {
            for (String t : b.tags) {
                counts.computeIfAbsent(t, k -> new int[2])[b.restrict]++;
            }
        }
        return counts;
    }

    /** The tag cloud: "(public)" or "(public + private)" a tag. */
    static String tagCloud(Map<String, int[]> counts, String link) {
        StringBuilder sb = new StringBuilder("<ul class=\"tagCloud\">");
        counts.forEach((tag, n) -> sb.append("<li class=\"level").append(Math.min(5, 1 + n[0] / 3)).append("\"><a href=\"")
                .append(link).append("tag=").append(esc(tag)).append("\">").append(esc(tag)).append("<span class=\"cnt\">(").append(n[0])
                .append(n[1] > 0 ? " + " + n[1] : "").append(")</span></a></li>"));
        return sb.append("</ul>\n").toString();
    }

    private Response loginForm() {
        String key = UUID.randomUUID().toString();
        postKeys.add(key);
        return Response.html(page(null, "", "<form action=\"/login\" method=\"POST\">\n"
                + "<input type=\"hidden\" name=\"post_key\" value=\"" + key + "\">\n"
                + "<input type=\"text\" name=\"pixiv_id\"><input type=\"password\" name=\"password\">\n"
                + "</form>\n"));
    }

    private Response login(Request req) {
        Data.User user = data.userByLogin(String.valueOf(req.param("pixiv_id")));
        if (!postKeys.remove(String.valueOf(req.param("post_key"))) || user == null
                || !user.password.equals(req.param("password"))) {
            return loginForm();
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, new Session(user));
        return Response.redirect(302, req.param("return_to"))
                .header("Set-Cookie", "PHPSESSID=" + sid + "; Domain=.pixiv.net; Path=/");
    }

    static <T> List<T> pageOf(List<T> list, int p, int size) {
        int from = Math.min(list.size(), (Math.max(p, 1) - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    static String countBadge(int count) {
        return "<div class=\"column-header\"><h1 class=\"column-title\">Works</h1><span class=\"count-badge\">" + count + " results</span></div>\n";
    }

    /** A list page in the JSON layout: the items in the data-items attribute of the mount point. */
    private Response illustList(Session session, String mountPoint, List<Data.Illust> all, int p) {
        StringBuilder items = new StringBuilder("[");
        for (Data.Illust i : pageOf(all, p, 20)) {
            items.append(items.length() > 1 ? "," : "").append("{\"illustId\":\"").append(i.id)
                    .append("\",\"illustTitle\":").append(Json.str(i.title))
                    .append(",\"url\":").append(Json.str(thumbnailUrl(i)))
                    .append(",\"userId\":\"").append(i.userId)
                    .append("\",\"bookmarkCount\":").append(data.bookmarkCount(i.id))
                    .append(",\"pageCount\":").append(i.pages)
                    .append(",\"tags\":").append(Json.strings(i.tags)).append("}");
        }
        items.append("]");
        return Response.html(page(session, "", countBadge(all.size())
                + "<div id=\"" + mountPoint + "\" data-items=\"" + esc(items.toString()) + "\"></div>\n"));
    }

    /** A history page: a dt line with the date and a dd line with the work and its author per entry. */
    private Response history(Session session, String title, List<Data.Event> events, String point, int p) {
        Map<Long, Data.Event> latest = new LinkedHashMap<>();
        events.stream().filter(e -> e.userId == session.user.id && data.illusts.containsKey(e.illustId))
                .sorted(Comparator.comparing((Data.Event e) -> e.date).reversed())
                .forEach(e -> latest.putIfAbsent(e.illustId, e));
        List<Data.Event> all = new ArrayList<>(latest.values());
        StringBuilder sb = new StringBuilder("<h3 class=\"archiveListTitle\">" + title + "<span>" + all.size() + "</span></h3>\n"
                + "<div class=\"archiveListNaviBody\">\n<dl>\n");
        for (Data.Event e : pageOf(all, p, 20)) {
            Data.Illust i = data.illusts.get(e.illustId);
            Data.User author = data.users.get(i.userId);
            sb.append("<dt>").append(e.date, 0, 4).append("年").append(Integer.parseInt(e.date.substring(5, 7)))
                    .append("月").append(Integer.parseInt(e.date.substring(8, 10))).append("日</dt>\n")
                    .append("<dd><a href=\"/member_illust.php?mode=medium&illust_id=").append(i.id).append("\">")
                    .append(point).append(esc(i.title)).append("</a> <a href=\"/member.php?id=").append(author.id)
                    .append("\">").append(esc(author.name)).append("</a></dd>\n");
        }
        return Response.html(page(session, "", sb.append("</dl>\n</div>\n").toString()));
    }

    /**
     * The URL is fixed to the 150x150 first-page PNG for every work, whatever its page count.
     */
    static String thumbnailUrl(Data.Illust i) {
        return "https://i.pximg.net/c/150x150/img-master/" + i.id + "_p0_s.png";
    }

    /** An HTML page; a logged-in session gets the login line and the profile block. */
    String page(Session session, String head, String body) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
        if (session != null) {
            sb.append("<script>\n")
                    .append("pixiv.user.id = \"").append(session.user.id).append("\";\n")
                    .append(session.user.premium ? "pixiv.user.premium = true;\n" : "")
                    .append("pixiv.context.token = \"").append(session.tt).append("\";\n")
                    .append("</script>\n");
        }
        sb.append(head).append("</head>\n<body>\n");
        if (session != null) {
            sb.append("<div class=\"profile_area\"><a href=\"/member.php?id=").append(session.user.id)
                    .append("\" alt=\"").append(esc(session.user.name)).append("\"><img src=\"")
                    .append(Users.avatarUrl(session.user)).append("\"></a></div>\n");
        }
        return sb.append(body).append("</body>\n</html>\n").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
