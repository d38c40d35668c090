/*
 * Extracts user entries from a user search results page. scrape cuts the HTML down to the result
 * container, puts each ul and li tag on its own line, then walks the lines. Collecting starts at
 * the recommendation list's opening tag and stops at a line that is exactly a closing ul or at a
 * no-item marker. Each item line yields a PixivUserInfo with id, avatar URL, decoded name and an
 * optional decoded comment, and items whose lookups fail are dropped.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

public class UserSearchResultListScraper implements IUserListScraper{

    public List<PixivUserInfo> scrape(String html) {
        // Everything before the result container and from the first style tag on is discarded
        // before the lines are split.
        String src = new ShrinkUtil(
                "<div class=\"user-search-result-container\">", // from
                "<style" // to
        ).shrink(html);
        List<PixivUserInfo> ret = new Vector<PixivUserInfo>();

        boolean flag = false;
        TextUtils.SimpleStringSplitter f = new TextUtils.SimpleStringSplitter('\n');
        // The newline goes before each tag while $1 keeps the tag name, so "<ul x><li y>" becomes
        // "\n<ul x>\n<li y>" and every item starts a line of its own.
        f.setString(src.replaceAll("<(ul|li)", "\n<$1"));
        for(String line: f){
            if(line.startsWith("<ul class=\"user-recommendation-items")){
                AppLog.i("user list start");
                flag = true;
                continue;
            }
            if(flag && line.equals("</ul>")){
                AppLog.i("user list end");
                break;
            }
            if(!flag){
                continue;
            }
            if(line.contains("class=\"no-item\"")){
                AppLog.i("no item");
                break;
            }
            if(line.startsWith("<li class=\"user-recommendation-item")){

                StringFinder scr = new StringFinder(line);
                Long id = scr.find("/member.php").quotedLong('=', '"');
                String thumbUrl = scr.find("data-src=").back().dquoted();
                String name = scr.find("class=\"title").quoted('>', '<');
                // The caption is the one lookup made after mayFail, and a null comment is handled
                // below; when isFailed reports a failure the whole item is skipped.
                String comment = scr.mayFail().find("class=\"caption").quoted('>', '<');
                if(scr.isFailed()){
                    continue;
                }
                PixivUserInfo user = new PixivUserInfo();
                user.id = id;
                user.avatarUrl = thumbUrl;
                user.name = Util.decodeHtmlEntities(name);
                if(comment != null){
                    user.comment = Util.decodeHtmlEntities(comment);
                }
                ret.add(user);
            }
        }
        return ret;
    }

}
