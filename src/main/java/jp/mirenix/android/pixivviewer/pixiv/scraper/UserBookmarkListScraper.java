/*
 * Extracts illustrations from a user's bookmark list page. The body is cut to the image-items
 * list, line breaks inside img tags become spaces, and a newline is placed before each list item,
 * so each item's markup sits on one line. Lines from the list start up to a bare closing div are
 * matched against one pattern for id, thumbnail URL and title; lines that fail to match are logged
 * and skipped.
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

public class UserBookmarkListScraper implements IIllustListScraper {

	/**
	 * Group 1 is the illust id. Group 2 is the thumbnail URL, which must be http or https with a
	 * host not starting with source.; the greedy .* takes the last matching src on the line. Group
	 * 3 is the first text after the optional bookmark, page-count, link and h1 markup.
	 */
	private static final Pattern ELEMENT_PATTERN
			= Pattern.compile("<a href=\"/?member_illust\\.php\\?mode=medium(?:&|&amp;)illust_id=(\\d+)[^\"]*\"" +
									  "[^>]*>(?:<div\\s+class=\"_layout-thumbnail[^>]*>)?<img.*src=\"(https?:" +
									  "//(?!source\\.)[^\"]+)\"[^>]*>(?:<div class=\"_one-click-bookmark[^>]*>" +
									  "</div>)?" +
									  "(?:</div><div class=\"page-count\"><div class=\"icon\"></div>" +
									  "<span>\\d+</span>)?(?:</div></a>)?(?:<a[^>]*>)?(?:<h1[^>]+>)?([^<]+)");

	@Override
	public List<PixivIllustInfo> scrape(String html) {
		String html2 = new ShrinkUtil("<ul class=\"_image-items", "</body>").shrink(html);
		// Must run before the line split, or an img tag spread over several lines would leave its
		// src off the item's line.
		html2 = fixImgTag(html2);
		//newline ahead of flags
		html2 = html2.replaceAll("<li (class=\"image-item|id=)", "\n<li $1");

		List<PixivIllustInfo> resultList = new Vector<PixivIllustInfo>();
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(html2);
		boolean started = false;
		for (String line0 : splitter) {
			// Trimmed so indented markup still matches startsWith and equals.
			String line = line0.trim();
			if (!started && line.contains("<ul class=\"_image-items")) {
				AppLog.d("list start");
				started = true;
			} else if (started && (line.startsWith("<li id=\"li_")
					|| line.startsWith("<li class=\"image-item")
					|| line.startsWith("<a href=\"member_illust.php?mode=medium&illust_id="))) {
				Matcher m = ELEMENT_PATTERN.matcher(line);
				if(m.find()){
					PixivIllustInfo illustInfo = new PixivIllustInfo();
					illustInfo.setId(Long.parseLong(m.group(1)));
					illustInfo.setThumbnailUrl(m.group(2));
					illustInfo.setTitle(Util.decodeHtmlEntities(m.group(3)));
					resultList.add(illustInfo);
				}else{
					AppLog.d("not match");
				}
			} else if (started && line.equals("</div>")) {
				break;
			}
		}
		return resultList;
	}

	private String fixImgTag(String html){
		StringBuilder sb = new StringBuilder(html);
		int idx = 0;
		// Newlines from inside each img tag up to the next /> become spaces, and the search
		// resumes after it. A tag with no later /> is passed over, so its newlines stay.
		while((idx = sb.indexOf("<img",idx)) > 0){
			idx++;
			int endIdx = sb.indexOf("/>",idx);
			if(endIdx < 0){ //no '/>'
				continue;
			}
			for(int i = idx + 2;i < endIdx;i++){
				if(sb.charAt(i) == '\n' ){
					sb.replace(i,i + 1, " ");
				}
			}

			idx = endIdx + 1;
		}
		return sb.toString();
	}
}
