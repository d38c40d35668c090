/*
 * Part of the web service stand-in (see StubServer): the work lists of the own works, bookmarks
 * and a user's works pages, and the works of the profile ajax.
 */
package webstub;

import java.util.List;

final class Works {
    private Works() {
    }

    /** The own works and bookmarks list: one li an item with likes, comments, views and bookmarks. */
    static String itemList(Site site, List<Data.Illust> works) {
        StringBuilder sb = new StringBuilder("<ul class=\"_image-items\">");
        for (Data.Illust i : works) {
            long comments = site.data.comments.stream().filter(c -> c.illustId == i.id).count();
            sb.append("<li class=\"image-item\"><a href=\"/member_illust.php?mode=medium&amp;illust_id=").append(i.id)
                    .append("\" class=\"work\"><div class=\"_layout-thumbnail\"><img src=\"").append(Site.thumbnailUrl(i))
                    .append("\" class=\"_thumbnail\"></div></a><a href=\"/member_illust.php?mode=medium&amp;illust_id=").append(i.id)
                    .append("\"><h1 class=\"title\" title=\"").append(Site.esc(i.title)).append("\">").append(Site.esc(i.title))
                    .append("</h1></a><ul class=\"count-list\"><li><span class=\"count\">").append(i.likes())
                    .append("</span></li><li><span class=\"count\">").append(comments)
                    .append("</span></li><li><span class=\"count\">").append(i.views)
                    .append("</span></li><li><a href=\"/bookmark_detail.php?illust_id=").append(i.id)
                    .append("\"><i class=\"_icon sprites-bookmark-badge\"></i>").append(site.data.bookmarkCount(i.id))
                    .append("</a></li></ul></li>");
        }
        return sb.append("</ul><div class=\"ad-footer\"></div>\n").toString();
    }

    /** A user's works or bookmarks list: one line an item, closed by a line of its own. */
    static String lineList(List<Data.Illust> works) {
        StringBuilder sb = new StringBuilder("<div class=\"display_editable_works\">\n<ul class=\"_image-items\">\n");
        for (Data.Illust i : works) {
            sb.append("<li class=\"image-item\"><a href=\"/member_illust.php?mode=medium&amp;illust_id=").append(i.id)
                    .append("\" class=\"work\"><div class=\"_layout-thumbnail\"><img src=\"").append(Site.thumbnailUrl(i))
                    .append("\" class=\"_thumbnail\" data-tags=\"").append(Site.esc(String.join(" ", i.tags)))
                    .append("\"></div></a><a href=\"/member_illust.php?mode=medium&amp;illust_id=").append(i.id)
                    .append("\"><h1 class=\"title\" title=\"").append(Site.esc(i.title)).append("\">").append(Site.esc(i.title))
                    .append("</h1></a></li>\n");
        }
        return sb.append("</ul>\n</div>\n").toString();
    }

    /** The works of the ids[] in the URL, in their order. */
    static String profileIllusts(Site site, String url) {
        StringBuilder sb = new StringBuilder("{\"error\":false,\"body\":{\"works\":{");
        boolean first = true;
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith("ids%5B%5D=")) {
                Data.Illust i = site.data.illusts.get(Long.parseLong(pair.substring(10)));
                sb.append(first ? "" : ",").append("\"").append(i.id).append("\":{\"title\":").append(Json.str(i.title))
                        .append(",\"pageCount\":").append(i.pages).append(",\"url\":").append(Json.str(Site.thumbnailUrl(i))).append("}");
                first = false;
            }
        }
        return sb.append("}}}").toString();
    }
}
