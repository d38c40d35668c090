/*
 * Parses a JSON object response for the popboard and message counts and keeps them for the
 * getters. Each scrape call resets both to 0 first, so the getters report only the latest call,
 * and 0 before any call.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import jp.mirenix.android.pixivviewer.AppLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotifyCountScraper {
    int popboardCount;
    int messageCount;

    public NotifyCountScraper(){
        popboardCount = 0;
        messageCount = 0;
    }

    public void scrape(String content) {
        popboardCount = 0;
        messageCount = 0;
        try {
            AppLog.d("notify content: "+content);
            // Null or empty content leaves both counts at 0.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            JSONTokener tok = new JSONTokener(content);
            JSONObject obj;
            // A top-level value that is not an object fails this cast with ClassCastException,
            // which is not caught here.
            obj = (JSONObject) tok.nextValue();
            if (obj.has("popboard")) {
                popboardCount = obj.getInt("popboard");
                AppLog.d("got popboard:"+popboardCount);
            }
            if (obj.has("message")) {
                messageCount = obj.getInt("message");
                AppLog.d("got message:"+messageCount);
            }
        } catch (JSONException e) {
            // A count read before the error keeps its value.
            AppLog.e("failed to parse json", e);
        }
    }

    public int getPopboardCount(){
        return popboardCount;
    }
    public int getMessageCount(){
        return messageCount;
    }
}
