/*
 * Pulls notification entries out of a page. It finds the first line that begins with the
 * pixiv.context.notificationItems assignment and parses the bracketed array on it as JSON. Each
 * object in the array, together with a message template from buildTemplate, is passed to
 * PixivNotificationUtil.buildNotificationParam. Errors while parsing the page data are logged, and
 * the objects collected up to that point are still used. The declared JSONException can come from
 * parsing the template.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivNotification;
import jp.mirenix.android.pixivviewer.pixiv.PixivNotificationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationScraper {
    public List<PixivNotification> scrape(String content) throws JSONException {
        List<JSONObject> notifyList = new Vector<JSONObject>();
        ShrinkUtil shrinker;
        shrinker = new ShrinkUtil("</h3>", "/body");
        content = shrinker.shrink(content);

        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
        splitter.setString(content);
        for (String line : splitter) {
            if (line.startsWith("pixiv.context.notificationItems")) {
                int begin = line.indexOf('=');
                // A matching line without '=', '[' or ']' ends the scan with no notifications.
                if (begin < 0) break;
                begin = line.indexOf('[', begin);
                int end = line.lastIndexOf(']');
                if (begin < 0 || end < 0) break;
                // begin sits on the first '[' after '=' and end is moved past the last ']'. For
                // example, `...Items = [{"a":1}];` gives `[{"a":1}]`.
                String json = line.substring(begin, ++end);
                JSONTokener token = new JSONTokener(json);
                Object value = null;
                try {
                    value = token.nextValue();
                    // A value that parses but is not an array adds nothing.
                    if(value instanceof JSONArray){
                        JSONArray arr = (JSONArray)value;
                        for(int i=0;i<arr.length();i++){
                            JSONObject object = arr.getJSONObject(i);
                            notifyList.add(object);
                        }
                    }
                } catch (JSONException e) {
                    // Objects added before a failing element remain in the list.
                    AppLog.e("json parse error", e);
                }
                // Only the first matching line is used, whether or not it parsed.
                break;
            }
        }
        // The template is parsed again on each call.
        JSONObject template = buildTemplate();
        List<PixivNotification> notifications = new Vector<PixivNotification>(notifyList.size());
        for (JSONObject item : notifyList){
            PixivNotification notification;
            notification = PixivNotificationUtil.buildNotificationParam(template, item);
            // Entries for which the util returns null are dropped.
            if(notification == null) continue;
            notifications.add(notification);
        }
        return notifications;
    }

    /**
     * Builds the message template, keyed by notification type, with {{= name}}-style placeholders,
     * plus the ranking_contexts and notifyTypes lookup maps. The literal uses unquoted keys and
     * single-quoted strings, which the org.json tokener accepts.
     */
    private static JSONObject buildTemplate()
            throws JSONException {
        JSONTokener token = new JSONTokener("" +
                "{bookmarked            : \"{{= count}}人以上のユーザーが<span>「{{= title}}」</span>をブックマークしました。\"," +
                "scored                : \"<span>「{{= title}}」</span>の評価点数が{{= score}}点を超えました。\"," +
                "commented             : \"{{= count}}人のユーザーが<span>「{{= title}}」</span>にコメントしました。\"," +
                "tagged                : \"<span>「{{= title}}」</span>に'{{= tag}}'タグが追加されました。\"," +
                "content_response      : \"<span>{{= name}}</span>さんから<span>「{{= title}}」</span>へのイメージレスポンスが届きました。\"," +
                "favorited             : \"{{html names}}があなたをお気に入りユーザーに追加しました。\"," +
                "requested_friend      : \"<span>{{= name}}</span>さんからマイピク申請が届きました。\"," +
                "approve_friend        : \"<span>{{= name}}</span>さんがあなたのマイピク申請を承認しました。\"," +
                "received_stacc_message: \"スタックフィードで<span>{{= name}}</span>さんがあなたへコメントしました。\"," +
                "ranked_in             : \"<span>「{{= title}}」</span>が{{= context}}で'{{= position}}'位にランクインしました。\"," +
                "message               : \"<span>{{= name}}</span>さんから<span>「{{= title}}」</span>のメッセージが届きました。\"," +
                "name_base             : \"<span>{{= name}}</span>さん\"," +
                "other_user_count      : \"他{{= count}}人のユーザー\"," +
                "other_unread_notify   : \"<span>他{{= count}}件</span>以上の{{= notifyType}}があります\"," +
                "booth_item            : \"<span>{{= name}}</span>さんが<span>{{= item}}</span>をBOOTHで販売開始しました。\"," +
                "ranking_contexts      : {" +
                "daily    : 'デイリーランキング'," +
                "weekly   : 'ウィークリーランキング'," +
                "monthly  : 'マンスリーランキング'," +
                "rookie   : 'ルーキーランキング'," +
                "daily_r18: 'R-18 デイリーランキング'," +
                "r18g     : 'R-18G ランキング'," +
                "male     : '男子に人気'," +
                "female   : '女子に人気'}," +
                "notifyTypes           : {" +
                "message    : '新着メッセージ'," +
                "information: '新着通知'}}" +
                "");
        // The cast holds because the literal starts with '{'.
        return (JSONObject) token.nextValue();
    }
}
