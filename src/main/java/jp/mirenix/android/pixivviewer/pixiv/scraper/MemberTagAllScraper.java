/*
 * Reads a member's tag list after the tagListNaviBody div line. Each <dt> line sets a count. Each
 * following <dd> line gives one CloudTag per </a>, holding the text between the preceding '>' and
 * that </a> together with the latest count. Scanning ends at </dl>.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.CloudTag;

public class MemberTagAllScraper {
	public CloudTag[] scrape(String content) {
		content = new ShrinkUtil("<div class=\"tagListNaviBody\">", "</body>").shrink(content);
		ArrayList<CloudTag> tagList = new ArrayList<CloudTag>();
		boolean found = false;
		// The count carries over to every <dd> line until the next <dt>.
		int count = 0;
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(content);
		for (String line : splitter) {
			if (found == false && line.equals("<div class=\"tagListNaviBody\">")) {
				found = true;
				AppLog.i("tag list start");
			} else if (found && line.startsWith("<dt")) {
				int start = line.indexOf(">") + 1;
				int end = line.indexOf("<", start);
				try {
					count = Integer.parseInt(line.substring(start, end));
				} catch (NumberFormatException e) {
					AppLog.w("failed to parse count:", e);
					// A count that is not a number becomes -1 for the tags that follow.
					count = -1;
				}
			} else if (found && line.startsWith("<dd")) {
				int pos = 0;
				String strtag = "</a>";
				int length = strtag.length();
				do {
					pos = line.indexOf(strtag, pos);
					if (pos < 0)
						break;
					// For example, `<dd><a href="x">cat</a>` yields "cat".
					int start = line.lastIndexOf(">", pos - 1);
					if (start < 0)
						break;
					CloudTag item = new CloudTag();
					item.tag = line.substring(start + 1, pos);
					item.count = count;
					tagList.add(item);
					// Moves past this </a> so that the next search finds the following tag.
					pos += length;
				} while (pos > 0);
			} else if (found && line.equals("</dl>")) {
				AppLog.i("bookmarktag list end");
				break;
			}
		}
		return tagList.toArray(new CloudTag[tagList.size()]);
	}
}
