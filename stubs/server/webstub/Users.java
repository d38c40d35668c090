/*
 * Part of the web service stand-in (see StubServer): a user's profile page and profile ajax.
 */
package webstub;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Users {
    private Users() {
    }

    static String avatarUrl(Data.User user) {
        return "https://i.pximg.net/user-profile/img/" + user.id + "_170.png";
    }

    /** The profile line: avatar and name, the follow state with its restrict, and tt. */
    static String profileLine(Site site, Site.Session session, Data.User user) {
        Integer restrict = site.data.follows.getOrDefault(session.user.id, Map.of()).get(user.id);
        return "<div class=\"profile\"><a href=\"/member.php?id=" + user.id + "\" class=\"user-link\"><div style=\"background-image:url('"
                + avatarUrl(user) + "')\"></div><h1 class=\"user-name\">" + Site.esc(user.name) + "</h1></a><span class=\"follow-button"
                + (restrict != null ? " _hidden" : "") + "\"></span><input type=\"hidden\" name=\"tt\" value=\"" + session.tt
                + "\"><form action=\"/bookmark_setting.php\"><label><input type=\"radio\" name=\"restrict\" value=\"0\""
                + (restrict != null && restrict == 0 ? " checked" : "") + ">public</label><label><input type=\"radio\" name=\"restrict\" value=\"1\""
                + (restrict != null && restrict == 1 ? " checked" : "") + ">private</label></form></div>";
    }

    /** member.php: the profile line, the counts, the works and the profile table. */
    static String profile(Site site, Site.Session session, Data.User user) {
        if (user == null) {
            return "";
        }
        Data data = site.data;
        long works = data.illusts.values().stream().filter(i -> i.userId == user.id).count();
        long replies = data.illusts.values().stream().filter(i -> i.responseTo > 0 && data.illusts.get(i.responseTo).userId == user.id).count();
        return profileLine(site, session, user) + "\n"
                + "<aside><a href=\"/bookmark.php?type=user&id=" + user.id + "\"><span class=\"unit-count\">"
                + data.follows.getOrDefault(user.id, Map.of()).size() + "</span></a></aside>\n"
                + "<aside><a href=\"/mypixiv_all.php?id=" + user.id + "\"><span class=\"unit-count\">"
                + data.mypixiv.getOrDefault(user.id, java.util.Set.of()).size() + "</span></a></aside>\n"
                + "<p class=\"worksListOthersTitle\"><a href=\"/member_illust.php?id=" + user.id + "\">Works (" + works + ")</a></p>\n"
                + "<p class=\"worksListOthersTitle\"><a href=\"bookmark.php?id=" + user.id + "\">Bookmarks ("
                + data.bookmarksOf(user.id, 0, null).size() + ")</a></p>\n"
                + "<p class=\"worksListOthersTitle\"><a href=\"response.php?id=" + user.id + "\">Image responses (" + replies + ")</a></p>\n"
                + "<p class=\"worksListOthersTitle\"><a href=\"/novel/member.php?id=" + user.id + "\">Novels ("
                + data.novels.values().stream().filter(n -> n.userId == user.id).count() + ")</a></p>\n"
                + "<table class=\"ws_table profile\">\n<tr><td class=\"td1\">Nickname</td>\n<td class=\"td2\">" + Site.esc(user.name)
                + "</td></tr>\n</table>\n</div>\n";
    }

    /** A user list page (followed users, followers, my-pixiv): one member-item a user, 20 a page. */
    static String list(Site site, Site.Session session, List<Long> ids, int p) {
        StringBuilder sb = new StringBuilder("<ul class=\"member-items\">\n");
        for (long id : Site.pageOf(ids, p, 20)) {
            Data.User u = site.data.users.get(id);
            sb.append("<li class=\"member-item\"><a href=\"/member.php?id=").append(u.id).append("\"><img src=\"").append(avatarUrl(u))
                    .append("\" data-user_name=\"").append(Site.esc(u.name)).append("\"></a></li>\n");
        }
        return site.page(session, "", sb.append("</ul>\n<footer id=\"global-footer\"></footer>\n").toString());
    }

    /** Users followed by the user with the restrict (or any when negative). */
    static List<Long> following(Data data, long userId, int restrict) {
        return data.follows.getOrDefault(userId, Map.of()).entrySet().stream().filter(e -> restrict < 0 || e.getValue() == restrict)
                .map(Map.Entry::getKey).sorted().collect(Collectors.toList());
    }

    static List<Long> followers(Data data, long userId) {
        return data.follows.entrySet().stream().filter(e -> e.getValue().containsKey(userId)).map(Map.Entry::getKey).sorted()
                .collect(Collectors.toList());
    }

    /** search_user.php: users by name (part, or whole with nick_mf=1) and comment; with no words, the page that seeds recommendations. */
    static String search(Site site, Site.Session session, Request req) {
        if (req.param("s_mode") == null) {
            return site.page(session, "<script>\npixiv.context.userRecommendSampleUser = '"
                    + following(site.data, session.user.id, -1).stream().map(String::valueOf).collect(Collectors.joining(",")) + "';\n</script>\n",
                    "<form><input type=\"hidden\" name=\"tt\" value=\"" + session.tt + "\"></form>\n");
        }
        String nick = String.valueOf(req.param("nick") == null ? "" : req.param("nick")).toLowerCase(Locale.ROOT);
        String comment = String.valueOf(req.param("comment") == null ? "" : req.param("comment")).toLowerCase(Locale.ROOT);
        boolean whole = "1".equals(req.param("nick_mf"));
        boolean withoutWorks = "0".equals(req.param("i"));
        List<Data.User> found = site.data.users.values().stream()
                .filter(u -> (whole ? u.name.equalsIgnoreCase(nick) : u.name.toLowerCase(Locale.ROOT).contains(nick))
                        && u.comment.toLowerCase(Locale.ROOT).contains(comment)
                        && (withoutWorks || site.data.illusts.values().stream().anyMatch(i -> i.userId == u.id)))
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("<div class=\"user-search-result-container\">\n<ul class=\"user-recommendation-items\">\n");
        for (Data.User u : Site.pageOf(found, req.intParam("p", 1), 20)) {
            sb.append("<li class=\"user-recommendation-item\"><a href=\"/member.php?id=").append(u.id).append("\" data-src=\"").append(avatarUrl(u))
                    .append("\"></a><a class=\"title\" href=\"/member.php?id=").append(u.id).append("\">").append(Site.esc(u.name))
                    .append("</a><p class=\"caption\">").append(Site.esc(u.comment)).append("</p></li>\n");
        }
        return site.page(session, "", sb.append("</ul>\n</div>\n<style></style>\n").toString());
    }

    /** rpc/recommender.php: users followed by the sample users that the session user does not follow yet. */
    static String recommend(Site site, Site.Session session, Request req) {
        Set<Long> mine = site.data.follows.getOrDefault(session.user.id, Map.of()).keySet();
        StringBuilder sb = new StringBuilder("{\"recommend_users\":[");
        Arrays.stream(String.valueOf(req.param("sample_users")).split(",")).filter(s -> !s.isEmpty())
                .flatMap(s -> following(site.data, Long.parseLong(s), 0).stream()).distinct()
                .filter(id -> id != session.user.id && !mine.contains(id)).limit(100).forEach(id -> {
                    Data.User u = site.data.users.get(id);
                    sb.append(sb.length() > 20 ? "," : "").append("{\"user_id\":\"").append(u.id).append("\",\"user_name\":")
                            .append(Json.str(u.name)).append(",\"img\":").append(Json.str(avatarUrl(u))).append(",\"user_comment\":")
                            .append(Json.str(u.comment)).append("}");
                });
        return sb.append("]}").toString();
    }

    /** bookmark_add.php of type user (follow) and bookmark_setting.php (change its restrict). */
    static Response follow(Site site, Site.Session session, Request req) {
        if (!session.tt.equals(req.param("tt"))) {
            return Response.status(403);
        }
        site.data.follows.computeIfAbsent(session.user.id, k -> new java.util.concurrent.ConcurrentHashMap<>())
                .put(Long.parseLong(req.param("user_id")), req.intParam("restrict", 0));
        return Response.redirect(302, "https://www.pixiv.net/member.php?id=" + req.param("user_id"));
    }

    /** ajax/user/U/profile/all: the ids of the user's works and the count of public bookmarks. */
    static String profileAll(Site site, long userId) {
        StringBuilder illusts = new StringBuilder();
        StringBuilder manga = new StringBuilder();
        for (Data.Illust i : site.data.newest(i -> i.userId == userId)) {
            StringBuilder to = i.type.equals("manga") ? manga : illusts;
            to.append(to.length() > 0 ? "," : "").append("\"").append(i.id).append("\":null");
        }
        StringBuilder novels = new StringBuilder();
        site.data.newestNovels(n -> n.userId == userId).forEach(n -> novels.append(novels.length() > 0 ? "," : "").append("\"").append(n.id).append("\":null"));
        // Private bookmark counts and both novel bookmark counts are always 0 in this stub, and
        // the public illust count is the user's restrict-0 bookmarks, whereas the real service
        // reports the user's actual counts.
        return "{\"error\":false,\"message\":\"\",\"body\":{\"illusts\":{" + illusts + "},\"manga\":{" + manga
                + "},\"novels\":{" + novels + "},\"bookmarkCount\":{\"public\":{\"illust\":" + site.data.bookmarksOf(userId, 0, null).size()
                + ",\"novel\":0},\"private\":{\"illust\":0,\"novel\":0}}}}";
    }
}
