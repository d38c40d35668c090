/*
 * Turns a page of works by followed users into PixivIllustInfo entries. When the page carries the
 * latest-following mount point, its data-items attribute is unescaped and parsed as a JSON array
 * in scrapeJsonArray. Otherwise the page body is cut out, the showcase section removed, and the
 * HTML split so each li, section and ul tag starts a line for a line-by-line scan. In that scan a
 * count-list line adds a bookmark count to the most recently added illust, so it relies on
 * following its item.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入りユーザーのイラストの一覧表示スクレーパ
 */
public class FavoriteIllustListScraper implements IIllustListScraper {

    @Override
    public List<PixivIllustInfo> scrape(String html) {
        if (html.contains("id=\"js-mount-point-latest-following\"")) {
            // jsonで埋め込まれている場合
            String dataStr = new StringFinder(html).find("id=\"js-mount-point-latest-following\"").find("data-items").dquoted();
            // Html.fromHtml decodes entities such as &quot; in the attribute value, turning it
            // back into parseable JSON.
            String dataStrDecoded = Html.fromHtml(dataStr).toString();
            try {
                JSONArray obj = new JSONArray(dataStrDecoded);
                return scrapeJsonArray(obj);
            } catch (Exception e) {
                AppLog.e("failed to scrape json", e);
                return new ArrayList<>();
            }
        }
        html = new ShrinkUtil("<div class=\"layout-body\"", "<footer").shrink(html);
        List<PixivIllustInfo> ret = new ArrayList<>(20);

        // The showcase section is cut from its start up to, not including, its closing tag, so its
        // items never reach the scan.
        int start = html.indexOf("<section class=\"showcase\"");
        if(start >= 0) {
            int end = html.indexOf("</section>", start + 10);
            if(end >= 0) {
                html = html.substring(0, start) + html.substring(end);
            }
        }

        TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('\n');
        // "...</a><li class=..." becomes "...</a>" and a new line starting "<li class=...", so
        // each item can be found with startsWith.
        sp.setString(html.replaceAll("<(li|section|ul) ","\n<$1 "));
        boolean started = false;
        for (String s : sp) {
            // The list begins at an image-items or _image-items ul and ends at the first footer or
            // script line after it.
            if(!started && (s.startsWith("<ul class=\"image-items") || s.startsWith("<ul class=\"_image-items"))) {
                started = true;
                AppLog.d("start list");
            } else if(started && (s.contains("<footer") || s.startsWith("<script"))) {
                AppLog.d("end list");
                break;
            } else if(!started) {
                continue;
            }
            if(s.startsWith("<li class=\"image-item")) {
                // Showcase items that remain in the list are skipped.
                if (s.contains("uarea=showcase")) {continue;}
                PixivIllustInfo iii = new PixivIllustInfo();
                StringFinder sf = new StringFinder(s);
                Long id = sf.find("illust_id=").back().quotedLong('=', '"');
                String thumbnailUrl = sf.mayFail().find("data-src=").back().dquoted();
                if(thumbnailUrl == null) {
                    thumbnailUrl = sf.mayFail().find("<img src=").dquoted();
                }
                String tags = sf.mayFail().find("data-tags=").back().dquoted();
                Long userId = sf.mayFail().find("data-user-id=").quotedLong('"', '"');
                String title = Util.decodeHtmlEntities(sf.find("<h1").quoted('>', '<'));

                // An item is added only when the finder is not failed after the title lookup; tags
                // and user id are optional.
                if(!sf.isFailed()) {
                    iii.setId(id);
                    iii.setThumbnailUrl(thumbnailUrl);
                    iii.setTitle(title);
                    if(tags != null) {
                        String tags_ = tags;
                        // data-tags holds space-separated tags, so "cat dog" gives two
                        // IllustTagInfo entries.
                        String tagNames[] = tags_.split("\\s+");
                        iii.setTags(new IllustTagInfo[tagNames.length]);
                        for(int i = 0; i < tagNames.length; i++) {
                            IllustTagInfo iti = new IllustTagInfo();
                            iti.tag = tagNames[i];
                            iii.getTags()[i] = iti;
                        }
                    }
                    if(userId != null) {
                        iii.setUserId(userId);
                    }
                    ret.add(iii);
                }
            } else if(s.startsWith("<ul class=\"count-list\"")) {
                // A count list seen before any item is ignored, since there is no item to attach
                // it to.
                if(ret.size() <= 0) {continue;}
                Integer bookmarkCount = new StringFinder(s).mayFail().find("<a href=\"/bookmark_detail.php").find("<i class=\"_icon").find("</i>").back().quotedInt('>','<');
                if(bookmarkCount != null) {
                    ret.get(ret.size() - 1).setBookmarkCount(bookmarkCount);
                }
            }
        }

        // Exit
        return ret;
    }

    /**
     * Each array element gives id, title, thumbnail url, user id, bookmark count and page count;
     * values are read through toString and parsed, so numeric and string JSON values both work. A
     * missing required key throws JSONException, which scrape turns into an empty list; tags are
     * optional.
     */
    private List<PixivIllustInfo> scrapeJsonArray(JSONArray array) throws JSONException {
        List<PixivIllustInfo> ret = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            PixivIllustInfo info = new PixivIllustInfo();
            ret.add(info);
            info.setId(Long.parseLong(obj.get("illustId").toString()));
            info.setTitle(obj.getString("illustTitle"));
            info.setThumbnailUrl(obj.getString("url"));
            info.setUserId(Long.parseLong(obj.get("userId").toString()));
            info.setBookmarkCount(Integer.parseInt(obj.get("bookmarkCount").toString()));
            info.setMangaPage(Integer.parseInt(obj.get("pageCount").toString()));
            if (obj.has("tags")) {
                JSONArray tagsArray = obj.getJSONArray("tags");
                ArrayList<IllustTagInfo> tagList = new ArrayList<>();
                for (int j = 0; j < tagsArray.length(); j++) {
                    IllustTagInfo tag = new IllustTagInfo();
                    tag.tag = tagsArray.getString(j);
                    tagList.add(tag);
                }
                info.setTags(tagList.toArray(new IllustTagInfo[tagList.size()]));
            }
        }
        return ret;
    }
}
