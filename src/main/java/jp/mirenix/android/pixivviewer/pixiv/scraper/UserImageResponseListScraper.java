/*
 * Extracts illustrations from an image-response list page, limited to the body. Scanning starts at
 * the search_a2_result linkStyleWorks div and takes each trimmed li line holding a medium-mode
 * link. It stops at the first bare closing div. Each line is matched for id, thumbnail and title,
 * and a line that fails the pattern is dropped without a log.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;

public class UserImageResponseListScraper implements IIllustListScraper {

	/**
	 * Group 1 is the illust id, group 2 is the img src, and group 3 is the text right after the
	 * img tag, used as the title. The img must follow the link directly and carry at least one
	 * more character after src before its closing bracket.
	 */
	private static final Pattern ELEMENT_PATTERN
			= Pattern.compile("<a href=\"member_illust\\.php\\?mode=medium(?:&|&amp;)illust_id=(\\d+)[^\"]*\"><img" +
									  " src=\"([^\"]+)\"[^>]+>([^<]+)");

	@Override
	public List<PixivIllustInfo> scrape(String html) {
		html = new ShrinkUtil("<body>","</body>").shrink(html);

		List<PixivIllustInfo> resultList = new Vector<PixivIllustInfo>();
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(html);
		boolean started = false;
		for (String line0 : splitter) {
			String line = line0.trim();
			// The start marker must equal the whole trimmed line, so extra attributes or markup on
			// that line keep the scan from starting.
			if (!started && line.equals("<div class=\"search_a2_result linkStyleWorks\">")) {
				AppLog.d("list start");
				started = true;
			} else if (started && line.startsWith("<li><a href=\"member_illust.php?mode=medium")) {
				AppLog.d("in list :" + line);
				Matcher m = ELEMENT_PATTERN.matcher(line);
				if(m.find()){
					PixivIllustInfo illustInfo = new PixivIllustInfo();
					illustInfo.setId(Long.parseLong(m.group(1)));
					illustInfo.setThumbnailUrl(m.group(2));
					illustInfo.setTitle(Util.decodeHtmlEntities(m.group(3)));
					resultList.add(illustInfo);
				}
			} else if (started && line.equals("</div>")) {
				break;
			}
		}
		return resultList;
	}

}
