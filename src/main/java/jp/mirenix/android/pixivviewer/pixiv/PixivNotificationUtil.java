/*
 * Turns one raw notification JSON object, plus an object of message templates, into a
 * PixivNotification entity. buildNotificationParam first gathers type, id, display name, image
 * URL, target id and a rendered message into a scratch JSONObject. Each branch picks the template
 * named after the notification type and fills it through replaceTemplate. The scratch values are
 * then copied into the entity, with tags stripped, the unread flag normalised and the timestamp
 * formatted. Types with no matching branch produce null.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.entity.PixivNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; nothing keeps state between calls.
 */
public class PixivNotificationUtil {

    // Matches placeholders of the form {{= key}} or {{html key}}
    private static final Pattern TEMPLATE_REPLACE_PATTERN = Pattern.compile("\\{\\{(=|html) ([^}]+)\\}\\}");

    /**
     * Returns def only when the key is absent; a present value that is not numeric makes getLong
     * throw JSONException.
     */
    private static long getLong(JSONObject json, String key, long def) throws JSONException {
        return json.has(key) ? json.getLong(key) : def;
    }

    /**
     * Yields null for an absent key, so callers must check the key exists before using the result.
     */
    private static String getString(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    /**
     * Fills each placeholder from params and keeps all other text. For example, "{{= name}} liked
     * {{html title}}" with name "A" and title "<b>Sky</b>" gives "A liked Sky". A null or empty
     * template gives "". Null params return the template unchanged, with its placeholders still in
     * it.
     */
    public static String replaceTemplate(String dst, JSONObject params) throws JSONException {

        if (TextUtils.isEmpty(dst)) {
            return "";
        }

        if (params == null) {
            return dst;
        }

        StringBuilder sb = new StringBuilder();
        Matcher m = TEMPLATE_REPLACE_PATTERN.matcher(dst);
        // p marks the end of the previous match, so the literal text between placeholders is
        // copied across.
        int p = 0;
        while (m.find()) {
            sb.append(dst.substring(p, m.start(0)));
            String mode = m.group(1);
            String key = m.group(2);

            // A key missing from params renders as an empty string rather than failing.
            String replacedString = params.has(key) ? String.valueOf(params.get(key)) : "";
            if (mode.equals("html")) {
                // Tags are removed before Util.decodeHtmlEntities runs, so only markup present in
                // the raw value is stripped.
                replacedString = Util.decodeHtmlEntities(replacedString.replaceAll("<[^>]+>", ""));
            }
            sb.append(replacedString);

            p = m.end(0);
        }
        // Appends whatever follows the last placeholder, or the whole template if nothing matched.
        sb.append(dst.substring(p));
        return sb.toString();
    }

    /**
     * message supplies one template per type name, plus name_base, other_user_count and
     * ranking_contexts. A branch throws JSONException when a field it requires is missing.
     */
    public static PixivNotification buildNotificationParam(JSONObject message, JSONObject notification) throws JSONException {
        JSONObject p = new JSONObject();

        String type = notification.getString("type");
        p.put("type", type);
        p.put("id", notification.get("id"));

        // Missing details or target become empty objects, so a later lookup of an absent field
        // throws JSONException instead of NullPointerException.
        JSONObject details = notification.has("details") ? notification.getJSONObject("details") : null;
        if (details == null) {
            details = new JSONObject();
        }
        JSONObject target = details.has("target") ? details.getJSONObject("target") : null;
        if (target == null) {
            target = new JSONObject();
        }

        if ("message".equals(type)) {
            JSONObject user = details.getJSONObject("user");
            p.put("name", user.get("name")).put("image_url", user.get("url")).put("target_id", target.get("id"));
            JSONObject params = new JSONObject();
            params.put("name", user.get("name")).put("title", target.get("title"));
            p.put("message", replaceTemplate(message.getString("message"), params));
        } else if ("bookmarked".equals(type)) {
            p.put("name", target.get("title"));
            p.put("image_url", target.get("url"));
            p.put("target_id", target.get("id"));
            JSONObject params = new JSONObject();
            params.put("title", target.get("title"));
            params.put("count", details.get("count"));
            p.put("message", replaceTemplate(message.getString("bookmarked"), params));
        } else if ("scored".equals(type)) {
            p.put("name", target.get("title"));
            p.put("image_url", target.get("url"));
            p.put("target_id", target.get("id"));
            JSONObject params = new JSONObject();
            params.put("title", target.get("title"));
            params.put("score", details.get("score"));
            p.put("message", replaceTemplate(message.getString("scored"), params));
        } else if ("commented".equals(type)) {
            p.put("name", target.get("title"));
            p.put("image_url", target.get("url"));
            p.put("target_id", target.get("id"));
            JSONObject params = new JSONObject();
            params.put("title", target.get("title"));
            params.put("count", details.get("count"));
            p.put("message", replaceTemplate(message.getString("commented"), params));
        } else if ("tagged".equals(type)) {
            p.put("name", target.get("title"));
            p.put("image_url", target.get("url"));
            p.put("target_id", target.get("id"));
            JSONObject params = new JSONObject();
            params.put("title", target.get("title"));
            // Only the first tag is used; an empty tag array throws.
            params.put("tag", details.getJSONArray("tag").get(0));
            p.put("message", replaceTemplate(message.getString("tagged"), params));
        } else if ("content_response".equals(type)) {
            // target_id comes from details.from instead of target and stays unset (later -1) when
            // absent. The name lookup below still requires from.user.
            if (details.has("from")) {
                JSONObject from = details.getJSONObject("from");
                if (from.has("id")) {
                    p.put("target_id", from.get("id"));
                }
            }
            p.put("name", target.get("title"));
            p.put("image_url", target.get("url"));
            JSONObject params = new JSONObject();
            params.put("title", target.get("title"));
            params.put("name", details.getJSONObject("from").getJSONObject("user").get("name"));
            p.put("message", replaceTemplate(message.getString("content_response"), params));
        } else if ("favorited".equals(type)) {
            JSONArray users = details.getJSONArray("users");
            // Shows at most three users, each rendered through name_base and joined with ", ".
            // With five users, three names are listed and other_user_count is filled with 2. An
            // empty users array fails at getJSONObject(0) further down. This branch sets no
            // target_id.
            String[] names = new String[Math.min(users.length(), 3)];
            int nameViewMax = Math.min(users.length(), 3);
            for (int i = 0; i < nameViewMax; ++i) {
                JSONObject params = new JSONObject();
                params.put("name", users.getJSONObject(i).get("name"));
                names[i] = replaceTemplate(message.getString("name_base"), params);
            }
            StringBuilder otherUsers = new StringBuilder(TextUtils.join(", ", names));
            if (users.length() > 3) {
                JSONObject params = new JSONObject();
                params.put("count", users.length() - 3);
                otherUsers.append(replaceTemplate(message.getString("other_user_count"), params));
            }

            JSONObject user = users.getJSONObject(0);
            p.put("name", user.get("name"));
            p.put("image_url", user.get("url"));
            JSONObject params = new JSONObject();
            params.put("names", otherUsers.toString());
            p.put("message", replaceTemplate(message.getString("favorited"), params));
        } else if ("requested_friend".equals(type)) {
            JSONObject user = details.getJSONArray("users").getJSONObject(0);
            p.put("name", user.get("name"));
            p.put("image_url", user.get("url"));
            JSONObject params = new JSONObject();
            params.put("name", user.get("name"));
            p.put("message", replaceTemplate(message.getString("requested_friend"), params));
        } else if ("approve_friend".equals(type)) {
            JSONObject user = details.getJSONArray("users").getJSONObject(0);
            p.put("name", user.get("name"));
            p.put("image_url", user.get("url"));
            JSONObject params = new JSONObject();
            params.put("name", user.get("name"));
            p.put("message", replaceTemplate(message.getString("approve_friend"), params));
        } else if ("received_stacc_message".equals(type)) {
            JSONObject user = details.getJSONArray("users").getJSONObject(0);
            p.put("name", user.get("name"));
            p.put("image_url", user.get("url"));
            JSONObject params = new JSONObject();
            params.put("name", user.get("name"));
            p.put("message", replaceTemplate(message.getString("received_stacc_message"), params));
        } else if ("ranked_in".equals(type)) {
            p.put("name", target.get("title"));
            p.put("image_url", target.get("url"));
            JSONObject params = new JSONObject();
            params.put("title", target.get("title"));
            // The context string from details is a key into message.ranking_contexts, and the
            // value found there fills the template.
            params.put("context", message.getJSONObject("ranking_contexts").get(details.getString("context")));
            params.put("position", details.get("position"));
            p.put("message", replaceTemplate(message.getString("ranked_in"), params));
        } else if ("booth_item".equals(type)) {
            JSONObject user = details.getJSONArray("users").getJSONObject(0);
            JSONObject item = details.getJSONArray("items").getJSONObject(0);
            p.put("name", user.get("name"));
            p.put("image_url", user.get("url"));
            JSONObject params = new JSONObject();
            params.put("name", user.get("name"));
            params.put("item", item.get("title"));
            p.put("message", replaceTemplate(message.getString("booth_item"), params));
        }

        // Only a type without a branch leaves message unset; such notifications are dropped by
        // returning null.
        if (!p.has("message")) {
            return null;
        }

        PixivNotification n = new PixivNotification();
        n.id = getLong(p, "id", -1);
        // Strips tags from the whole rendered message, including any markup that came from the
        // template text itself.
        n.message = getString(p, "message").replaceAll("<[^>]+>", "");
        n.targetId = getLong(p, "target_id", -1);
        n.thumbnailUrl = getString(p, "image_url");
        n.type = getString(p, "type");
        // unread may be a number (any non-zero value means true) or a boolean; any other type, or
        // an absent key, leaves the entity's default.
        Object unread = notification.has("unread") ? notification.get("unread") : null;
        if (unread instanceof Number) {
            n.unread = ((Number)unread).intValue() != 0;
        } else if (unread instanceof Boolean) {
            n.unread = ((Boolean)unread).booleanValue();
        }
        // notified_at is taken as seconds and multiplied by 1000 for Date. When it is absent, the
        // current time is used. The output uses the default locale and time zone.
        n.notifiedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(notification
                .has("notified_at") ? new Date(notification.getLong("notified_at") * 1000) : new Date());
        return n;
    }

}
