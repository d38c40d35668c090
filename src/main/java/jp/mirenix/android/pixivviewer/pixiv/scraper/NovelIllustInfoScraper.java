/*
 * Parses a JSON array into a NovelIllustInfo array of the same length. Each entry gets the
 * constructor's novel id, the object's "id" as its tag, and the URL from the src attribute in its
 * "html" string. A top-level value that is not an array fails the cast.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import jp.mirenix.android.pixivviewer.entity.NovelIllustInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NovelIllustInfoScraper {
    private long novelId;

    public NovelIllustInfoScraper(long novelId){
        this.novelId = novelId;
    }
    public NovelIllustInfo[] scrape(String content)throws JSONException {

        JSONTokener token = new JSONTokener(content);
        JSONArray illustArray;
        illustArray = (JSONArray) token.nextValue();
        NovelIllustInfo[] infos = new NovelIllustInfo[illustArray.length()];
        for (int i = 0; i < illustArray.length(); i++) {

            JSONObject illustJson;
            illustJson = illustArray.getJSONObject(i);
            NovelIllustInfo info = new NovelIllustInfo();
            info.novelId = novelId;

            info.tag = illustJson.getString("id");
            //<img alt="" src="URL"/>
            String img = illustJson.getString("html");
            int begin = img.indexOf("src=");
            if(begin>=0){
                // Finds the quote after src= and starts just past it, so `<img alt="" src="URL"/>`
                // yields URL up to the next quote. Without src=, url stays unset.
                begin = img.indexOf('"', begin+1) + 1;
                int end = img.indexOf('"', begin);
                info.url = img.substring(begin,end);
            }
            infos[i] = info;
        }
        return infos;
    }

}
