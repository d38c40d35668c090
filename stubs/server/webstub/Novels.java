/*
 * Part of the web service stand-in (see StubServer): the novel pages (lists, rankings, searches,
 * a user's novels, a novel with its text and cover, its embedded illustrations, rating,
 * questionnaires and their answers, and bookmarks).
 */
package webstub;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Novels {
    private Novels() {
    }

    static String cover(Data.Novel n, String size) {
        return "https://i.pximg.net/novel-cover-" + size + "/" + n.id + "_cover.png";
    }

    /** One novel of a list: its own line for each field, as the list scrapers read them. */
    private static void item(StringBuilder sb, Site site, Data.Novel n, String start) {
        Data.User u = site.data.users.get(n.userId);
        sb.append(start).append("\n<a href=\"/novel/show.php?id=").append(n.id).append("\"><img class=\"cover\" src=\"")
                .append(cover(n, "thumb")).append("\"></a>\n<h1 class=\"title\"><a href=\"/novel/show.php?id=").append(n.id).append("\">")
                .append(Site.esc(n.title)).append("</a></h1>\n");
        if (n.series > 0) {
            sb.append("<a href=\"/series.php?id=").append(n.series).append("\">Series ").append(n.series).append("</a>\n");
        }
        sb.append("<a href=\"/novel/member.php?id=").append(u.id).append("\">").append(Site.esc(u.name)).append("</a>\n")
                .append("<ul><li><span>").append(n.pages()).append("</span>P</li><li><span class=\"chars\">").append(n.text.length())
                .append("</span></li></ul>\n");
        for (String t : n.tags) {
            sb.append("<a href=\"/novel/tags.php?tag=").append(Site.esc(t)).append("\">").append(Site.esc(t)).append("</a>\n");
        }
        sb.append("<div class=\"caption\"><p>").append(Site.esc(n.caption)).append("</p></div>\n");
    }

    /** A novel list page: the count badge, then the list, ending right before the footer. */
    static String list(Site site, Site.Session session, List<Data.Novel> all, int p, String before) {
        StringBuilder sb = new StringBuilder(before + "<div><span class=\"count-badge\">" + all.size() + " results</span></div>\n<ul class=\"novel-items\">\n");
        for (Data.Novel n : Site.pageOf(all, p, 20)) {
            item(sb, site, n, "<li><div class=\"novel-item\">");
            sb.append("</div></li>\n");
        }
        return site.page(session, "", sb.append("</ul>\n<footer></footer>\n").toString());
    }

    static Response handle(Site site, Site.Session session, Request req) {
        Data data = site.data;
        long me = session.user.id;
        int p = req.intParam("p", 1);
        Set<Long> followed = data.follows.getOrDefault(me, Map.of()).keySet();
        Set<Long> mypixiv = data.mypixiv.getOrDefault(me, Set.of());
        switch (req.path) {
            case "/novel/new.php":
                return Response.html(list(site, session, data.newestNovels(n -> n.restrict == 0), p, ""));
            case "/novel/new_r18.php":
                return Response.html(list(site, session, data.newestNovels(n -> n.restrict >= 1), p, ""));
            case "/novel/bookmark_new.php":
                return Response.html(list(site, session, data.newestNovels(n -> n.restrict == 0 && followed.contains(n.userId)), p, ""));
            case "/novel/bookmark_new_r18.php":
                return Response.html(list(site, session, data.newestNovels(n -> n.restrict >= 1 && followed.contains(n.userId)), p, ""));
            case "/novel/mypixiv_new.php":
                return Response.html(list(site, session, data.newestNovels(n -> n.restrict == 0 && mypixiv.contains(n.userId)), p, ""));
            case "/novel/mypixiv_new_r18.php":
                return Response.html(list(site, session, data.newestNovels(n -> n.restrict >= 1 && mypixiv.contains(n.userId)), p, ""));
            case "/novel/ranking.php":
                return Response.html(ranking(site, session, String.valueOf(req.param("mode")), p));
            case "/novel/tags.php":
            case "/novel/tags_r18.php":
            case "/novel/search.php":
                return Response.html(list(site, session, search(data, req), p, ""));
            case "/novel/member.php": {
                long id = req.intParam("id", -1);
                List<Data.Novel> works = data.newestNovels(n -> n.userId == id && (req.param("tag") == null || n.tags.contains(req.param("tag"))));
                return Response.html(list(site, session, works, p, Users.profileLine(site, session, data.users.get(id)) + "\n"
                        + Site.tagCloud(Site.tagCounts(data.newestNovels(n -> n.userId == id), n -> n.tags), "novel/member.php?id=" + id + "&amp;")));
            }
            case "/novel/show.php": {
                Data.Novel n = data.novels.get((long) req.intParam("id", -1));
                if (n == null) {
                    return Response.html(site.page(session, "", "<span class=\"error\">該当作品は削除されたか、存在しない作品IDです。</span>\n"));
                }
                return Response.html("cover".equals(req.param("mode"))
                        ? site.page(session, "", "<div class=\"cover\"><img src=\"" + cover(n, "large") + "\"></div>\n") : show(site, session, n));
            }
            case "/novel/rpc_novel_illust.php": {
                StringBuilder sb = new StringBuilder("[");
                for (String id : String.valueOf(req.param("illust_ids")).split(",")) {
                    Data.Illust i = id.isEmpty() ? null : data.illusts.get(Long.parseLong(id));
                    if (i != null) {
                        sb.append(sb.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\",\"html\":")
                                .append(Json.str("<img alt=\"\" src=\"" + Viewer.image(i, 0, "regular") + "\"/>")).append("}");
                    }
                }
                return Response.json(sb.append("]").toString());
            }
            case "/novel/rpc_rating.php": {
                Data.Novel n = data.novels.get((long) req.intParam("i_id", -1));
                Data.Enquete enq = data.novelEnquetes.get((long) req.intParam("i_id", -1));
                boolean answer = "save2".equals(req.param("mode"));
                if (n == null || !session.tt.equals(req.param("tt")) || answer && enq == null) {
                    return Response.status(400);
                }
                if (answer) {
                    enq.answers.put(me, req.intParam("num", 0));
                } else {
                    n.ratings.put(me, req.intParam("score", 0));
                }
                return Response.json("{}");
            }
            case "/novel/bookmark_add.php":
                return req.method.equals("POST") ? bookmark(site, session, req)
                        : Response.html(bookmarkForm(site, session, data.novels.get((long) req.intParam("id", -1))));
            default:
                return Response.status(404);
        }
    }

    /** novel/ranking.php: the ranking of the mode on the latest day, 50 a page, by likes and ratings. */
    static String ranking(Site site, Site.Session session, String mode, int p) {
        Data data = site.data;
        int restrict = mode.equals("r18g") ? 2 : mode.endsWith("_r18") ? 1 : 0;
        String end = data.novels.values().stream().map(Data.Novel::day).max(Comparator.naturalOrder()).get();
        String from = java.time.LocalDate.parse(end).minusDays(mode.startsWith("daily") ? 1 : 7).toString();
        Map<Long, String> first = data.novels.values().stream().collect(Collectors.toMap(n -> n.userId, Data.Novel::day, (a, b) -> a.compareTo(b) < 0 ? a : b));
        List<Data.Novel> ranked = data.novels.values().stream()
                .filter(n -> n.restrict == restrict && n.day().compareTo(from) > 0 && (!mode.equals("rookie") || first.get(n.userId).compareTo(from) > 0))
                .sorted(Comparator.comparingInt((Data.Novel n) -> n.likesByOthers + n.ratings.size()).reversed().thenComparing(n -> n.id))
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("<div><span class=\"count-badge\">" + ranked.size() + " results</span></div>\n<section class=\"_ranking-items\">\n");
        for (Data.Novel n : Site.pageOf(ranked, p, 50)) {
            item(sb, site, n, "<section class=\"_novel-item\">");
        }
        return site.page(session, "", sb.append("</section>\n<footer></footer>\n").toString());
    }

    /** The novel searches: tags.php (exact tag), tags_r18.php (exact tag, R-18), search.php (s_tag partial tag, s_tc title and caption). */
    static List<Data.Novel> search(Data data, Request req) {
        boolean byTag = req.path.startsWith("/novel/tags");
        String[] words = String.valueOf(byTag ? req.param("tag") : req.param("word")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        String mode = byTag ? "exact" : String.valueOf(req.param("s_mode"));
        String scd = req.param("scd") == null ? "" : req.param("scd");
        Predicate<Data.Novel> match = n -> {
            if (req.path.endsWith("_r18.php") && n.restrict == 0 || n.day().compareTo(scd) < 0) {
                return false;
            }
            for (String w : words) {
                boolean hit = mode.equals("s_tc") ? (n.title + " " + n.caption).toLowerCase(Locale.ROOT).contains(w)
                        : n.tags.stream().anyMatch(t -> mode.equals("s_tag") ? t.toLowerCase(Locale.ROOT).contains(w) : t.equalsIgnoreCase(w));
                if (!hit) {
                    return false;
                }
            }
            return true;
        };
        List<Data.Novel> found = data.newestNovels(match);
        if ("date".equals(req.param("order"))) {
            java.util.Collections.reverse(found);
        } else if ("popular_d".equals(req.param("order"))) {
            found.sort(Comparator.comparingInt((Data.Novel n) -> n.likesByOthers).reversed());
        }
        return found;
    }

    /** novel/show.php: the author, the meta line (with the questionnaire), rating, bookmark state, tt, the RPC parameters and the text. */
    static String show(Site site, Site.Session session, Data.Novel n) {
        n.views++;
        Data.User u = site.data.users.get(n.userId);
        Integer score = n.ratings.get(session.user.id);
        Data.Bookmark mark = site.data.novelBookmarks.getOrDefault(session.user.id, Map.of()).get(n.id);
        StringBuilder tags = new StringBuilder();
        for (String t : n.tags) {
            tags.append("<a href=\"/novel/tags.php?tag=").append(Site.esc(t)).append("\">").append(Site.esc(t)).append("</a> ");
        }
        int sum = n.ratings.values().stream().mapToInt(Integer::intValue).sum();
        Data.Enquete enq = site.data.novelEnquetes.get(n.id);
        return site.page(session, "", "<script>\npixiv.context.userId = '" + u.id + "';\n</script>\n"
                + "<a href=\"/member.php?id=" + u.id + "\" class=\"user-link\"><img src=\"" + Users.avatarUrl(u) + "\" alt=\"\"><h1 class=\"user\">"
                + Site.esc(u.name) + "</h1></a>\n"
                + "<div class=\"meta\"><h1 class=\"title\">" + Site.esc(n.title) + "</h1><p class=\"caption\">" + Site.esc(n.caption) + "</p><ul><li>"
                + n.uploaded.substring(0, 4) + "年" + Integer.parseInt(n.uploaded.substring(5, 7)) + "月" + Integer.parseInt(n.uploaded.substring(8, 10))
                + "日 " + n.uploaded.substring(11) + "</li><li>小説 " + n.pages() + "P</li></ul><span class=\"view-count\">" + n.views
                + "</span><span class=\"rated-count\">" + n.ratings.size() + "</span><span class=\"score-count\">" + sum + "</span>"
                + (n.restrict == 1 ? "[ R-18 ]" : n.restrict == 2 ? "[ R-18G ]" : "") + tags
                + (enq != null ? Viewer.questionnaire(enq, session.user.id) : "") + "</div>\n"
                + (n.series > 0 ? "<a href=\"/series.php?id=" + n.series + "\">Series " + n.series + "</a>\n" : "")
                + (score != null ? "<h4>あなたの評価 " + score + "点（評価できるのは1日1回です）</h4>\n" : "<h4>あなたの評価</h4>\n")
                + "<div class=\"bookmark\">" + (mark != null ? "<a href=\"/bookmark_detail.php?illust_id=" + n.id + "\">bookmarked</a>" : "") + "</div>\n"
                + "<form><input type=\"hidden\" name=\"tt\" value=\"" + session.tt + "\"></form>\n"
                + "<span id=\"rpc_t_id\">x</span><span id=\"rpc_i_id\">" + n.id + "</span><span id=\"rpc_u_id\">" + session.user.id
                + "</span><span id=\"rpc_e_id\">" + u.id + "</span><span id=\"rpc_qr\">0</span><span id=\"rpc_mtime\">1400000000</span><span id=\"rpc_x_restrict\">"
                + n.restrict + "</span><span id=\"rpc_restrict\">0</span>\n"
                + "<textarea name=\"novel_text\">\n" + Site.esc(n.text) + "\n</textarea>\n");
    }

    /** novel/bookmark_add.php?id=N: the bookmark form, as for works, with the single-quoted tag list. */
    static String bookmarkForm(Site site, Site.Session session, Data.Novel n) {
        StringBuilder tags = new StringBuilder("{");
        Map<String, Integer> totals = new java.util.TreeMap<>();
        site.data.novelBookmarks.getOrDefault(session.user.id, Map.of()).values().forEach(b -> b.tags.forEach(t -> totals.merge(t, 1, Integer::sum)));
        totals.forEach((t, c) -> tags.append(tags.length() > 1 ? "," : "").append("\"").append(t).append("\":{\"total\":").append(c).append("}"));
        return Marks.formPage(site, session, site.data.novelBookmarks.getOrDefault(session.user.id, Map.of()).get(n.id), n.tags,
                "'" + tags.append("}") + "'");
    }

    static Response bookmark(Site site, Site.Session session, Request req) {
        long id = Marks.save(site.data.novelBookmarks, session, req);
        return id < 0 ? Response.status(403) : Response.redirect(302, "https://www.pixiv.net/novel/show.php?id=" + id);
    }
}
