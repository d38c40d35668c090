/*
 * Part of the web service stand-in (see StubServer): notifications, their unread counts, and the
 * version file of the app's update host.
 */
package webstub;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

final class Notices {
    private Notices() {
    }

    /** rpc/notify_count.php: the unread notifications (popboard) and messages of the session user. */
    static String count(Site site, Site.Session session) {
        int popboard = 0;
        int message = 0;
        for (String[] n : site.data.notifications) {
            if (Long.parseLong(n[2]) == session.user.id && n[4].equals("yes")) {
                if (n[3].equals("message")) {
                    message++;
                } else {
                    popboard++;
                }
            }
        }
        return "{\"popboard\":" + popboard + ",\"message\":" + message + "}";
    }

    /** notify_all.php: the session user's notifications as one line of JSON, each with the details of its type. */
    static String all(Site site, Site.Session session) {
        StringBuilder items = new StringBuilder("[");
        for (String[] n : site.data.notifications) {
            if (Long.parseLong(n[2]) != session.user.id) {
                continue;
            }
            Data.User from = n[6].equals("-") ? null : site.data.users.get(Long.parseLong(n[6]));
            Data.Illust work = n[7].equals("-") ? null : site.data.illusts.get(Long.parseLong(n[7]));
            String user = from == null ? "" : "{\"name\":" + Json.str(from.name) + ",\"url\":" + Json.str(Users.avatarUrl(from)) + "}";
            String target = work == null ? "" : "{\"id\":" + work.id + ",\"title\":" + Json.str(work.title) + ",\"url\":" + Json.str(Site.thumbnailUrl(work)) + "}";
            String details;
            switch (n[3]) {
                case "favorited":
                    details = "{\"users\":[" + user + "]}";
                    break;
                case "message":
                    details = "{\"user\":" + user + ",\"target\":" + target + "}";
                    break;
                case "content_response":
                    details = "{\"from\":{\"id\":" + n[7] + ",\"user\":" + user + "},\"target\":" + target + "}";
                    break;
                case "tagged":
                    details = "{\"tag\":[" + Json.str(n[8]) + "],\"target\":" + target + "}";
                    break;
                case "scored":
                    details = "{\"score\":" + n[8] + ",\"target\":" + target + "}";
                    break;
                case "ranked_in":
                    details = "{\"context\":" + Json.str(n[8].split(":")[0]) + ",\"position\":" + n[8].split(":")[1] + ",\"target\":" + target + "}";
                    break;
                default:
                    details = "{\"count\":" + n[8] + ",\"target\":" + target + "}";
                    break;
            }
            items.append(items.length() > 1 ? "," : "").append("{\"id\":").append(n[1]).append(",\"type\":\"").append(n[3])
                    .append("\",\"unread\":").append(n[4].equals("yes")).append(",\"notified_at\":")
                    .append(LocalDateTime.parse(n[5].replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC)).append(",\"details\":").append(details).append("}");
        }
        return site.page(session, "", "<h3>Notifications</h3>\npixiv.context.notificationItems = " + items.append("];") + "\n");
    }

    /** version.json: the newest version for the app's package, under every target SDK level. */
    static String version(Data data) {
        StringBuilder sb = new StringBuilder("{\"jp.mirenix.android.pixivviewer\":{");
        for (int sdk = 14; sdk <= 35; sdk++) {
            sb.append(sdk > 14 ? "," : "").append("\"").append(sdk).append("\":{\"url\":").append(Json.str(data.version[1]))
                    .append(",\"version\":").append(Json.str(data.version[0])).append("}");
        }
        return sb.append("}}").toString();
    }
}
