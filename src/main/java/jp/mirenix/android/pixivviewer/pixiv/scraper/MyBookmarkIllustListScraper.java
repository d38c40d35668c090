/*
 * Turns the HTML of an illustration list page into PixivIllustInfo entries, one per thumbnail
 * item. scrape first evens out newlines inside img tags with fixImgTag. It then cuts out the item
 * list region and flattens it so each item sits on its own line. ELEMENT_PATTERN is run on each
 * line for id, thumbnail URL and title, then COUNT_PATTERN and BOOKMARK_COUNT_PATTERN on the text
 * after that match.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;

public class MyBookmarkIllustListScraper implements IIllustListScraper {
    /**
     * Group 1 is the numeric id, group 2 the https thumbnail URL whose host does not begin with
     * "source", and group 3 the title text of the h1 title element. The optional tail allows a
     * page-count block between the closing div and the next anchor.
     */
    private static final Pattern ELEMENT_PATTERN = Pattern.compile("<a\\shref=\"/?member_illust\\.php\\?mode=medium(?:&amp;|&)illust_id=(\\d+)[^\"]*\"[^>]*>(?:<div\\s+class=\"\\s*_?layout-thumbnail[^>]*>)?<img.*src=\"(https://(?!source)[^\"]+)\"[^>]*>(?:<div[^>]*></div>)?(?:</div>(?:<div class=\"page-count\"><div class=\"icon\"></div><span>\\d+</span></div>)?</a><a[^>]+>)?(?:<h1 class=\"title[^>]+>)([^<]+)<");
    private static final Pattern COUNT_PATTERN = Pattern.compile("span class=\"count\">(\\d+)</");
    private static final Pattern BOOKMARK_COUNT_PATTERN = Pattern.compile("class=\"_icon sprites-bookmark-badge[^\"]*\"></i>(\\d+)");

    public List<PixivIllustInfo> scrape(String html) {
        boolean isPremium = html.contains("pixiv.user.premium = true");
        //不正なIMG TAGによりタグ探しが邪魔されるのを防ぐ
        html = fixImgTag(html);

        List<PixivIllustInfo> list = new ArrayList<PixivIllustInfo>(20);
        Pattern p;
        Matcher m;
        // With DOTALL and a greedy .*, the region runs from the first list opening to the last of
        // the three end markers found anywhere after it.
        p = Pattern.compile("<ul class=\"_image-items.*(?:<div id=\"header-banner|<section id=\"illust-recommend|<div class=\"ad-footer)", Pattern.DOTALL);
        m = p.matcher(html);
        String illusts;
        if (m.find()) {
            // Newlines are removed, then one is put before each item start by a zero-width
            // lookahead, so the li tag stays at the line start. For example, `<ul..><li
            // class="image-item">A<li class="image-item">B` becomes the lines `<ul..>`, `<li..>A`
            // and `<li..>B`.
            illusts = m.group().replaceAll("\n", "").replaceAll("(?=<li\\s*class=\"image-item\")", "\n");
        } else {
            // With no end marker, the region runs to the end of the document.
            p = Pattern.compile("ul class=\"_image-items.*", Pattern.DOTALL);
            m = p.matcher(html);
            if(m.find()) {
                illusts = m.group().replaceAll("\n", "").replaceAll("(?=<li\\s*class=\"image-item\")", "\n");
            } else {
                AppLog.e("cannot find work list");
                return list;
            }
        }

        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
        splitter.setString(illusts);
        for(String line:splitter){
            AppLog.d(line);
            // Skips the list-opening text before the first item.
            if(!line.startsWith("<li")) continue;
            m = ELEMENT_PATTERN.matcher(line);
            if (m.find()) {
                long id = Long.parseLong(m.group(1));
                String url = m.group(2);
                String title = Util.decodeHtmlEntities(m.group(3));
                PixivIllustInfo info = new PixivIllustInfo();
                info.setId(id);
                info.setThumbnailUrl(url);
                info.setTitle(title);
                // The item is added before its counts are read, so a bad count section still keeps
                // the id, URL and title.
                list.add(info);

wtf:                {
                    line = line.substring(m.end());
                    m = COUNT_PATTERN.matcher(line);

                    List<Integer> numbers = new Vector<Integer>();
                    while (m.find()) {
                        numbers.add(Integer.parseInt(m.group(1)));
                    }
                    // Exactly three numbers are read as the rating, comment and view counts, and
                    // none leaves them unset. Any other amount logs and leaves the labelled block,
                    // which also skips the bookmark count.
                    if(numbers.size()!=3&&numbers.size()!=0){
                        AppLog.e("somthing wrong:"+numbers.size());
                        break wtf;
                    }

                    if (numbers.size() == 3) {
                        info.setRatingCount(numbers.get(0));
                        info.setRatingPoint(numbers.get(0));
                        info.setCommentCount(numbers.get(1));
                        info.setViews(numbers.get(2));
                    }

                    m = BOOKMARK_COUNT_PATTERN.matcher(line);
                    if(m.find()){
                        info.setBookmarkCount(Integer.parseInt(m.group(1)));
                    }else{
                        info.setBookmarkCount(0);
                    }
                }
                }
            }
        return list;
    }
    /**
     * Replaces each newline between `<img` and the next `>` with a space, so the later newline
     * removal cannot glue attributes together: `<img\nsrc=` becomes `<img src=`. Swapping one
     * character for one keeps every index, so closeBracket stays valid during the inner loop.
     */
    private String fixImgTag(String html){
        StringBuilder htmlBuilder = new StringBuilder(html);
        int i=0;
        int count=0;
        while (true){
            i = htmlBuilder.indexOf("<img", i);
            if(i<=0) break;
            int closeBracket = htmlBuilder.indexOf(">", i + 1);
            if(closeBracket<0) break;
            int j;
            for(j=i+3;j<closeBracket;j++){
                if(htmlBuilder.charAt(j)=='\n'){
                    htmlBuilder.replace(j,j+1," ");
                    count++;
                }
            }
            i=closeBracket+1;
        }
        AppLog.d(Integer.toString(count)+" newlines replaced");
        return htmlBuilder.toString();
    }
}
