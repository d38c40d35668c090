/*
 * Parses a novel listing page into PixivNovelInfo entries. The page is split so that each novel
 * item starts a token. An item token creates a new entry, and every following token is checked
 * against each field pattern to fill in that entry. Author details given to the constructor are
 * set on every entry first, and a member link found on the page replaces them.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.NovelSeries;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

public class BasicNovelListScraper implements INovelListScraper {

	/**
	 * Null when the no-argument constructor is used. Otherwise its id and name are copied into
	 * each new entry.
	 */
	private PixivUserInfo user;

	public BasicNovelListScraper() {
	}
	public BasicNovelListScraper(PixivUserInfo user) {
		this.user = user;
	}

	@Override
	public List<PixivNovelInfo> scrape(String html) {
		html = new ShrinkUtil("<script>", "<footer").shrink(html);
		List<PixivNovelInfo> novelInfoList = new ArrayList<PixivNovelInfo>(20);
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		// Splits before "<li><div", dropping the "<li>", and before "<section", so each item
		// begins a token.
		splitter.setString(html.replaceAll("<li><div", "\n<div").replaceAll("<section", "\n<section"));
		boolean inList = false;
		PixivNovelInfo info = null;
		for (String token : splitter) {
			if (token.contains("<ul class=\"novel-items")) {
				AppLog.i("start list");
				inList = true;
			} else if (inList && (token.startsWith("<div class=\"novel-item") || token.startsWith("<section class=\"_novel-item"))) {
				info = new PixivNovelInfo();
				if (user != null) {
					info.userId = user.id;
					info.userName = user.name;
				}
				novelInfoList.add(info);
			} else if (info != null) {
				if (token.contains("href=\"/novel/show.php")) {
					StringFinder finder = new StringFinder(token);
					finder.find("/novel/show.php");
					finder.find("id=");
					// Reads the digits between '=' and the closing quote that follow the first
					// "id=" after the show.php link.
					info.id = (int) finder.back().quotedInt('=', '"');
				}
				int seriesIdStart = token.indexOf("href=\"/series.php?id=");
				// For href="/series.php?id=123" this finds "id=", moves past its '=', and reads up
				// to the quote, giving 123.
				if (seriesIdStart > 0) {
					seriesIdStart = token.indexOf('=', token.indexOf("id=", seriesIdStart) + 1) + 1;
					int seriesIdEnd = token.indexOf('"', seriesIdStart);
					NovelSeries series = new NovelSeries();
					series.id = Long.parseLong(token.substring(seriesIdStart, seriesIdEnd), 10);
					info.series = series;
				}
				if (token.indexOf("<img") >= 0 && token.contains("class=\"cover")) {
					int start = token.indexOf("src=");
					if (start >= 0) {
						start = token.indexOf('"', start + 1) + 1;
						int end = token.indexOf('"', start);
						String url = token.substring(start, end);
						info.thumbnailUrl = url;
					}
				}
				if (token.indexOf("data-src=") >= 0 && token.contains("=\"http://")) {
					String url = new StringFinder(token).find("data-src=").dquoted();
					if (url != null && url.startsWith("http://")) {
						info.thumbnailUrl = url;
					}
				}
				// For "<span>12</span>P<span>3,456</span>" the page count is the text before
				// "</span>P", giving 12. The character count is the text of the next span with
				// commas removed, giving 3456.
				int pageStart = token.indexOf("</span>P");
				if (pageStart > 0) {
					int pageNumStart = token.lastIndexOf('>', pageStart) + 1;
					info.totalPage = Integer.parseInt(token.substring(pageNumStart, token.indexOf('<', pageNumStart)), 10);
					int charsNumStart = token.indexOf("</span", pageStart + 1);
					charsNumStart = token.lastIndexOf('>', charsNumStart) + 1;
					String charsStr = token.substring(charsNumStart, token.indexOf('<', charsNumStart));
					info.charCount = Integer.parseInt(charsStr.replaceAll(",", ""), 10);
				}
				// Reads the text of the first inner element after class="chars". Non-digits are
				// removed, so "1,234 chars" gives 1234. Text with no digit is skipped.
				int charsStart = token.indexOf("class=\"chars");
				if (charsStart >= 0) {
					int charEnd = token.indexOf("</", charsStart + 1);
					if (charEnd >= 0) {
						charEnd = token.lastIndexOf('>', charEnd) + 1;
						String charsStr = token.substring(charEnd, token.indexOf('<', charEnd));
						if (charsStr.matches(".*[0-9].*")) {
							charsStr = charsStr.replaceAll("[^0-9]", "");
							info.charCount = Integer.parseInt(charsStr, 10);
						}
					}
				}
				if (token.contains("<h1 class=\"title")) {
					// Takes the text between the first '>' and '<' after the title's anchor tag.
					info.title = new StringFinder(token).find("<a").quoted('>', '<');
				}
				int userIdStart = token.indexOf("/novel/member.php?");
				if (userIdStart > 0) {
					// Finds the user id in the member.php link. The same id is copied into the
					// series if one was already found, and the user name is the entity-decoded
					// text of that anchor.
					userIdStart = token.indexOf("id=", userIdStart);
					if (userIdStart >= 0) {
						userIdStart = token.indexOf('=', userIdStart + 1) + 1;
						int userIdEnd = token.indexOf('"', userIdStart);
						info.userId = Long.parseLong(token.substring(userIdStart, userIdEnd), 10);
						if (info.series != null) {
							info.series.userId = info.userId;
						}
						int userNameStart = token.indexOf('>', userIdEnd + 1) + 1;
						int userNameEnd = token.indexOf('<', userNameStart);
						info.userName = Util.decodeHtmlEntities(token.substring(userNameStart, userNameEnd));
					}
				}
				// Handles one tag per token. Each tag rebuilds the array one element longer,
				// keeping earlier tags in order.
				if (token.contains("<a href=\"/novel/tags.php?tag=")) {
					StringFinder finder = new StringFinder(token);
					finder.find("/novel/tags.php");
					String tagWord = finder.quoted('>', '<');
					IllustTagInfo tagInfo = new IllustTagInfo();
					tagInfo.tag = tagWord;
					if (info.tags == null) {
						info.tags = new IllustTagInfo[] {tagInfo};
					} else {
						List<IllustTagInfo> tags = new ArrayList<IllustTagInfo>(Arrays.asList(info.tags));
						tags.add(tagInfo);
						info.tags = tags.toArray(new IllustTagInfo[tags.size()]);
					}
				}
				int captionStart = token.indexOf("<p>");
				// The caption is the text of the first paragraph up to the next tag.
				if (captionStart > 0) {
					captionStart = token.indexOf('>', captionStart + 1) + 1;
					int captionEnd = token.indexOf('<', captionStart);
					String caption = token.substring(captionStart, captionEnd);
					info.captionForList = caption;
				}
			} else if (inList && token.startsWith("</div>")) {
				break;
			}
		}
		return novelInfoList;
	}

}
