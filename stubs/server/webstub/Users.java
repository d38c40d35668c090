/*
 * Part of the web service stand-in (see StubServer): a user's profile page and profile ajax.
 */
package webstub;

import java.util.Map;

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
        return "{\"error\":false,\"message\":\"\",\"body\":{\"illusts\":{" + illusts + "},\"manga\":{" + manga
                + "},\"novels\":{" + novels + "},\"bookmarkCount\":{\"public\":{\"illust\":" + site.data.bookmarksOf(userId, 0, null).size()
                + ",\"novel\":0},\"private\":{\"illust\":0,\"novel\":0}}}}";
    }
}
