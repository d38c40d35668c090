/*
 * Builds novel entries from a ranking page by cutting the HTML to the span from the ads area to
 * the footer, breaking lines before each section and each div with an id, and scanning the lines
 * in order. Once the ranking-items section is seen, each novel-item section opens a new entry that
 * is added to the list at once, and each later line fills fields of that current entry until the
 * next one opens. Every line is tested against all field patterns, so one line can set several
 * fields.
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
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

public class RankingNovelListScraper implements INovelListScraper {

	@Override
	public List<PixivNovelInfo> scrape(String html) {
		// Limits scanning to the part between the ads area and the footer.
		html = new ShrinkUtil("<div class=\"ads_area", "<footer").shrink(html);
		List<PixivNovelInfo> resultList = new ArrayList<PixivNovelInfo>(20);
		PixivNovelInfo novelInfo = null;
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		// Puts each section and each div with an id at the start of a line, so the startsWith
		// checks below can match.
		html = html.replaceAll("<(section|div id=)", "\n<$1");
		splitter.setString(html);
		boolean started = false;
		for (String line : splitter) {
			if (!started && line.startsWith("<section class=\"_ranking-items")) {
				AppLog.i("start list");
				started = true;
				continue;
			}else if(started && line.startsWith("<section class=\"_novel-item")){
				novelInfo = new PixivNovelInfo();
				resultList.add(novelInfo);
				continue;
			}
			// Lines before the first novel item have no entry to fill.
			if (novelInfo == null) {
				continue;
			}
			if (line.contains("href=\"/novel/show.php")) {
				final StringFinder novelFinder = new StringFinder(line);
				novelFinder.find("/novel/show.php").find("id=").back();
				// The id is the number between the equals sign of id= in the show.php link and the
				// closing quote.
				novelInfo.id = novelFinder.quotedInt('=', '"').intValue();
			}
			int sIdx = line.indexOf("href=\"/series.php?id=");
			// The series id runs from the equals sign to the closing quote; a link at position 0
			// of the line is not taken.
			if(sIdx > 0){
				int idIdx = line.indexOf("id=", sIdx);
				int eqIdx = line.indexOf('=', idIdx + 1);
				int quoIdx = line.indexOf('"',eqIdx + 1);
				NovelSeries series = new NovelSeries();
				series.id = Long.parseLong(line.substring(eqIdx + 1, quoIdx),10);
				novelInfo.series = series;
			}
			// A cover image src gives a first thumbnail, and a later data-src holding an http URL
			// replaces it.
			if(line.indexOf("<img") >= 0 && line.contains("class=\"cover")){
				int srcIdx = line.indexOf("src=");
				if(srcIdx >= 0){
					int quo1 = line.indexOf('"',srcIdx + 1);
					int quo2 = line.indexOf('"',quo1 + 1);
					novelInfo.thumbnailUrl = line.substring(quo1 + 1, quo2);
				}
			}
			if(line.indexOf("data-src=") >= 0 &&  line.contains("=\"http://")){
				StringFinder sf = new StringFinder(line);
				String url = sf.find("data-src=").dquoted();
				if(url != null && url.startsWith("http://")){
					novelInfo.thumbnailUrl = url;

				}
			}
			// The page count is the text just before the </span>P marker, between the previous >
			// and the next <. The char count is the text of the next span with commas removed,
			// e.g. 12,345 becomes 12345.
			int pageIndex = line.indexOf("</span>P");
			if(pageIndex > 0){
				int gtIndex = line.lastIndexOf('>',pageIndex);
				int ltIndex = line.indexOf('<',gtIndex + 1);
				novelInfo.totalPage = Integer.parseInt(line.substring(gtIndex +1,ltIndex), 10);


				int spanIndex = line.indexOf("</span",pageIndex  +1);
				gtIndex = line.lastIndexOf('>',spanIndex);
				ltIndex = line.indexOf('<',gtIndex + 1);
				String charCount = line.substring(gtIndex + 1, ltIndex);
				novelInfo.charCount = Integer.parseInt(charCount.replaceAll(",", ""),10);
			}

			final int charsIndex = line.indexOf("class=\"chars");
			// A chars-class line replaces the count with all of its digits joined, e.g. "1,234
			// chars" becomes 1234; text with no digits leaves the count unchanged.
			if(charsIndex >= 0){
				int spanEnd = line.indexOf("</", charsIndex + 1);
				if(spanEnd >= 0){
					int gtIndex = line.lastIndexOf('>',spanEnd);
					int ltIndex = line.indexOf('<',gtIndex + 1);
					String charStr = line.substring(gtIndex + 1, ltIndex);
					if(charStr.matches(".*[0-9].*")){
						novelInfo.charCount = Integer.parseInt(charStr.replaceAll("[^0-9]", ""),10);
					}
				}
			}

			if(line.contains("<h1 class=\"title")){
				StringFinder titleFinder = new StringFinder(line);
				// The title is the anchor text inside the h1.
				String title = titleFinder.find("<a").quoted('>','<');
				novelInfo.title = title;
			}

			final int userIndex = line.indexOf("/novel/member.php?");
			// The author id is copied to the series only when the series link came on this or an
			// earlier line of the same entry. The user name is the link text after the quote,
			// entity-decoded.
			if(userIndex > 0){
				final int idIndex = line.indexOf("id=", userIndex);
				if(idIndex >= 0){
					int eqIndex = line.indexOf('=', idIndex + 1);
					int quoIndex2 = line.indexOf('\"', eqIndex + 1);
					novelInfo.userId = Long.parseLong(line.substring(eqIndex +1, quoIndex2), 10);
					if (novelInfo.series != null) {
						novelInfo.series.userId = novelInfo.userId;
					}
					int gtIndex = line.indexOf('>', quoIndex2 + 1);
					int ltIndex = line.indexOf('<', gtIndex );
					String userName = line.substring(gtIndex + 1, ltIndex);
					novelInfo.userName = Util.decodeHtmlEntities(userName);
				}
			}
			// Each tag link appends one tag by copying the array into a new array one element
			// longer.
			if(line.startsWith("<a href=\"/novel/tags.php?tag=")) {
				final StringFinder sf = new StringFinder(line);
				String tagWord = sf.quoted('>', '<');
				final IllustTagInfo tag = new IllustTagInfo();
				tag.tag = tagWord;
				if (novelInfo.tags == null) {
					novelInfo.tags = new IllustTagInfo[] { tag };
				} else {
					List<IllustTagInfo> list = new ArrayList<>(Arrays.asList(novelInfo.tags));
					list.add(tag);
					novelInfo.tags = list.toArray(new IllustTagInfo[list.size()]);
				}
			}
			int pIdx = line.indexOf("<p>");
			// The text from the paragraph up to the next tag becomes the list caption; a later <p>
			// line replaces it, and a <p> at the very start of a line is not taken.
			if(pIdx > 0){
				int gtIdx = line.indexOf('>', pIdx + 1);
				int ltIdx = line.indexOf('<', gtIdx);
				String desc = line.substring(gtIdx + 1, ltIdx);
				novelInfo.captionForList = desc;
			}
		}

		return resultList;
	}

}
