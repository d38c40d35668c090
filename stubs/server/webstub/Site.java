/*
 * Part of the web service stand-in (see StubServer): the pages and JSON of the service, computed
 * from the data set in the form the app's parsers read, and the session state the app changes.
 */
package webstub;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
        if (host.equals("touch.pixiv.net")) {
            return Response.html("<html><body></body></html>");
        }
        if (host.equals("accounts.pixiv.net") && req.path.equals("/login")) {
            return req.method.equals("POST") ? login(req) : loginForm();
        }
        if (host.equals("www.pixiv.net")) {
            if (req.url.startsWith("http:")) {
                return Response.redirect(301, "https" + req.url.substring(4));
            }
            switch (req.path) {
                case "/":
                    return Response.html(page(session, "", ""));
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
        return Response.status(404);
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
                    .append(avatarUrl(session.user)).append("\"></a></div>\n");
        }
        return sb.append(body).append("</body>\n</html>\n").toString();
    }

    static String avatarUrl(Data.User user) {
        return "https://i.pximg.net/user-profile/img/" + user.id + "_170.png";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
