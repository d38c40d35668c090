/*
 * Part of the web service stand-in (see StubServer): the pages of one work, its images and what
 * the app does with it (likes, questionnaire answers).
 */
package webstub;

import java.util.Map;

final class Viewer {
    private Viewer() {
    }

    static String image(Data.Illust i, int page, String size) {
        return size.equals("original") ? "https://i.pximg.net/img-original/" + i.id + "_p" + page + ".png"
                : size.equals("square") ? "https://i.pximg.net/c/128x128/img-master/" + i.id + "_p" + page + "_square.png"
                : "https://i.pximg.net/img-master/" + i.id + "_p" + page + "_master1200.png";
    }

    /** A questionnaire on one line: answered or not by the user, its title, and each choice with its count. */
    static String questionnaire(Data.Enquete enq, long userId) {
        StringBuilder sb = new StringBuilder("<section class=\"questionnaire\"><script>pixiv.context.answered = ")
                .append(enq.answers.containsKey(userId)).append(";</script><div class=\"stats\"><h1>").append(Site.esc(enq.title)).append("</h1><table>");
        for (int k = 0; k < enq.choices.size(); k++) {
            int n = k + 1;
            sb.append("<tr><th>").append(Site.esc(enq.choices.get(k))).append("</th><td><span class=\"answer-").append(n).append("\">")
                    .append(enq.answers.values().stream().filter(a -> a == n).count()).append("</span></td></tr>");
        }
        return sb.append("</table></div></section>").toString();
    }

    /** member_illust.php?mode=medium: the JSON of globalInitData, or the HTML form for a work with a questionnaire. */
    static String medium(Site site, Site.Session session, Data.Illust i) {
        Data data = site.data;
        i.views++;
        data.views.add(new Data.Event(0, session.user.id, i.id, java.time.LocalDate.now().toString(), null));
        Data.User author = data.users.get(i.userId);
        Data.Bookmark mark = data.bookmarks.getOrDefault(session.user.id, Map.of()).get(i.id);
        Data.Enquete enq = data.enquetes.get(i.id);
        if (enq != null) {
            StringBuilder sb = new StringBuilder("<script>\npixiv.context.userId = '" + author.id + "';\n</script>\n")
                    .append("<h3>").append(Site.esc(i.title)).append("</h3>\n")
                    .append("<div class=\"works_display\"><img src=\"").append(image(i, 0, "regular")).append("\"></div>\n")
                    .append("<div class=\"original-image\"><img src=\"").append(image(i, 0, "original")).append("\"></div>\n")
                    .append("<section class=\"work-info\"><span class=\"view-count\">").append(i.views)
                    .append("</span><span class=\"rated-count\">").append(i.likes()).append("</span><span class=\"score-count\">")
                    .append(i.likes()).append("</span><p class=\"caption ui-expander-target\">").append(Site.esc(i.caption))
                    .append("</p></section>\n").append(questionnaire(enq, session.user.id))
                    .append("\n<a href=\"/member.php?id=").append(author.id).append("\" class=\"user-link\"><div style=\"background-image:'")
                    .append(Users.avatarUrl(author)).append("'\"></div><span class=\"user-name\">").append(Site.esc(author.name)).append("</span></a>\n")
                    .append("<section class=\"work-tags\">");
            for (String t : i.tags) {
                sb.append("<a href=\"/search.php?s_mode=s_tag_full&amp;word=").append(Site.esc(t)).append("\">").append(Site.esc(t)).append("</a> ");
            }
            return site.page(session, "", sb.append("</section>\n").append(mark != null ? "<section class=\"action\"><a class=\"edit-bookmark\"></a></section>\n" : "").toString());
        }
        StringBuilder tags = new StringBuilder();
        for (String t : i.tags) {
            tags.append(tags.length() > 0 ? "," : "").append("{\"tag\":").append(Json.str(t)).append(",\"locked\":true,\"deleted\":false}");
        }
        String json = "{\"token\":\"" + session.tt + "\",\"preload\":{\"illust\":{\"" + i.id + "\":{\"illustTitle\":" + Json.str(i.title)
                + ",\"illustComment\":" + Json.str(i.caption) + ",\"uploadDate\":\"" + i.uploaded + "\",\"xRestrict\":" + i.restrict
                + ",\"illustType\":" + (i.type.equals("ugoira") ? 2 : i.type.equals("manga") ? 1 : 0)
                + ",\"urls\":{\"thumb\":" + Json.str(Site.thumbnailUrl(i)) + ",\"regular\":" + Json.str(image(i, 0, "regular"))
                + ",\"original\":" + Json.str(image(i, 0, "original")) + "},\"tags\":{\"tags\":[" + tags + "],\"isLocked\":false}"
                + ",\"likeData\":" + i.likedBy.contains(session.user.id) + ",\"pageCount\":" + i.pages
                + ",\"bookmarkCount\":" + data.bookmarkCount(i.id) + ",\"likeCount\":" + i.likes() + ",\"viewCount\":" + i.views
                + ",\"bookmarkData\":" + (mark != null ? "{\"id\":\"" + i.id + "\",\"private\":" + (mark.restrict == 1) + "}" : "null")
                + "}},\"user\":{\"" + author.id + "\":{\"name\":" + Json.str(author.name) + ",\"image\":" + Json.str(Users.avatarUrl(author)) + "}}}}";
        return site.page(session, "<script>\nvar globalInitData = (function(arg){ return Object.freeze(arg); })("
                + json.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026") + ");\n</script>\n", "");
    }

    /** member_illust.php?mode=manga: the view and thumbnail images of every page. */
    static String manga(Site site, Site.Session session, Data.Illust i) {
        StringBuilder sb = new StringBuilder("<script>\n");
        for (int k = 0; k < i.pages; k++) {
            sb.append("pixiv.context.images[").append(k).append("] = \"").append(image(i, k, "regular").replace("/", "\\/")).append("\";\n");
            sb.append("pixiv.context.thumbnailImages[").append(k).append("] = \"").append(image(i, k, "square").replace("/", "\\/")).append("\";\n");
        }
        return site.page(session, sb.append("</script>\n").toString(), "");
    }

    /** ajax/illust/I/ugoira_meta: the zips and their frames. */
    static String ugoiraMeta(Data.Illust i) {
        // Every work gets the same three 100 ms frames here, whatever the work, whereas the real
        // service lists each ugoira's own frame files and delays.
        return "{\"error\":false,\"body\":{\"src\":\"https://i.pximg.net/img-zip-ugoira/" + i.id + "_ugoira600x600.zip\","
                + "\"originalSrc\":\"https://i.pximg.net/img-zip-ugoira/" + i.id + "_ugoira1920x1080.zip\","
                + "\"frames\":[{\"file\":\"000000.png\",\"delay\":100},{\"file\":\"000001.png\",\"delay\":100},{\"file\":\"000002.png\",\"delay\":100}]}}";
    }
}
