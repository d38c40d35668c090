/*
 * Fills a caller-supplied novel record and a new author record by scanning, line by line, the part
 * of a novel page from <script> to </body>. Each line passes through two separate if-chains. The
 * first reads the novel text, the meta lines, the author, the series and the title. The second
 * reads the tag-edit flag, the user's rating, the bookmark state, the form token and the
 * deleted-work error. A deleted-work error clears the title and ids and stops the scan.
 * getNovelInfo should be called after scrape, since it copies the author id into the series.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.EnqueteInfo;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.NovelSeries;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;

/**
 * 小説ページをスクレイピングして情報を取得する。
 */
public class MediumNovelPageScraper {
	
	private static final Pattern EVALUATED_PATTERN =
		Pattern.compile("<h4>あなたの評価 (\\d+)点（評価できるのは1日1回です）</h4>");
	private static final Pattern WORKS_DATA_PATTERN =
		Pattern.compile("<li>((\\d{1,2})/(\\d{1,2})/(\\d{4})\\s+(\\d+):(\\d+))</li>" +
			"<li>(?:\\S+\\s+(\\d+)P)");
	// 日本語版の日付形式
	private static final Pattern WORKS_DATA_PATTERN_JA =
		Pattern.compile("<li>((\\d{4})年(\\d{1,2})月(\\d{1,2})日\\s+(\\d+):(\\d+))</li>" +
			"<li>(?:小説\\s+(\\d+)P)");
	private static final Pattern DELETED_PATTERN =
		Pattern.compile("<span class=\"error\">.*該当作品は削除されたか、存在しない作品IDです。<");
	private static final Pattern TAG_PATTERN =
		Pattern.compile("((?:<span[^>]+>\\*</span>)?)<a href=\"/novel/tags\\.php\\?tag=[^>]+>([^<]+)");
	private static final Pattern ENQ_PATTERN =
		Pattern.compile("<tr><th>([^<]+)</th><td><span\\s+class=\"answer-\\d\">(\\d+)</span>");
	
	/**
	 * The caller's object, changed in place by scrape.
	 */
	private PixivNovelInfo info;
	private PixivUserInfo uinfo;
	
	public MediumNovelPageScraper(PixivNovelInfo info) {
		this.info = info;
		this.uinfo = new PixivUserInfo();
	}
	
	public void scrape(String content) {
		// 後半だけに絞り込む
		content = new ShrinkUtil("<script>", "</body>").shrink(content);
		// tt is reset so that the first name="tt" line of this run is the one kept.
		info.tt = null;
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(content);
		StringBuilder builder = null;
		boolean readingNovelText = false;
		Matcher matcher;
		for(String line : splitter) {
			if(line.contains("<textarea name=\"novel_text\"")) {
				AppLog.d("start novel text");
				// <textarea>の後ろから書いてあるかもしれない
				int pos = line.lastIndexOf('>');
				// Text may follow the opening tag on the same line. For example, `<textarea
				// name="novel_text" rows="9">Once` starts the buffer with "Once", and a line
				// ending in '>' starts it empty.
				String left = (pos == line.length() - 1) ? "" : line.substring(pos + 1);
				builder = new StringBuilder(left);
				builder.append('\n');
				readingNovelText = true;
			} else if(readingNovelText){
				// テキスト読み込み中
				int end = line.indexOf("</textarea>");
				if(end >= 0) {
					// 終わり。</textarea>だけの行かもしれない
					builder.append(line.substring(0, end));
					// Lines are joined with '\n', then <br /> tags are removed before entities are
					// decoded, so "a<br />\nb" becomes "a\nb".
					info.text = Util.decodeHtmlEntities(
						builder.toString().replaceAll("<br\\s*/>", ""));
					AppLog.d("got novel text:" + info.text.length());
					readingNovelText = false;
				} else {
					builder.append(line);
					builder.append('\n');
				}
			} else if(line.startsWith("<nav>") || line.contains("<span class=\"answer-")
					|| line.contains("class=\"meta\"")) {
				// <nav>、アンケート、メタ情報の行から作品の情報を取り出す
				int pos = line.indexOf("<p class=\"caption\"");
				if(pos > 0) {
					pos++;
					int start = line.indexOf('>', pos) + 1;
					int end = line.indexOf("</p", start);
					// 閉じタグの後ろに空白を入れる
					info.caption = line.substring(start, end).replaceAll("(</[^>]+>)", "$1 ");
				}
				pos = line.indexOf("<h1 class=\"title\"");
				if(pos > 0) {
					pos++;
					int start = line.indexOf('>', pos) + 1;
					int end = line.indexOf('<', start);
					info.title = line.substring(start, end).replaceAll("(</[^>]+>)", "$1 ");
				}
				pos = line.indexOf("class=\"view-count\"");
				if(pos > 0) {
					pos++;
					int start = line.indexOf('>', pos) + 1;
					int end = line.indexOf('<', start);
					// This and the two counts below read the text up to the next '<'. It must be
					// digits, or parseInt throws out of scrape.
					info.views = Integer.parseInt(line.substring(start, end));
				}
				pos = line.indexOf("class=\"rated-count\"");
				if(pos > 0) {
					pos++;
					int start = line.indexOf('>', pos) + 1;
					int end = line.indexOf('<', start);
					info.ratingCount = Integer.parseInt(line.substring(start, end));
				}
				pos = line.indexOf("class=\"score-count\"");
				if(pos > 0) {
					pos++;
					int start = line.indexOf('>', pos) + 1;
					int end = line.indexOf('<', start);
					info.ratingPoint = Integer.parseInt(line.substring(start, end));
				}
				// The English date format is tried first and the Japanese one second. Group 1
				// keeps the whole date and time text as shown, and group 7 holds the page count.
				matcher = WORKS_DATA_PATTERN.matcher(line);
				if(matcher.find()) {
					info.pubDate = matcher.group(1);
					// 総ページ数
					String pages = matcher.group(7);
					if(pages != null && pages.length() > 0)
						info.totalPage = Integer.parseInt(pages);
				} else {
					matcher = WORKS_DATA_PATTERN_JA.matcher(line);
					if(matcher.find()) {
						info.pubDate = matcher.group(1);
						String pages = matcher.group(7);
						if(pages != null && pages.length() > 0)
							info.totalPage = Integer.parseInt(pages);
					}
				}
				// These flags, the enquete data and the tags are reassigned on every matching
				// line. So the last nav, answer or meta line decides them, and tags can end up
				// empty.
				info.r18 = line.contains("[ R-18 ]");
				info.r18g = line.contains("[ R-18G ]");
				if(line.contains("class=\"questionnaire\""))
					info.enqEnabled = line.contains("pixiv.context.answered = false");
				matcher = ENQ_PATTERN.matcher(line);
				ArrayList<EnqueteInfo> array = new ArrayList<EnqueteInfo>();
				while(matcher.find()) {
					EnqueteInfo enq = new EnqueteInfo();
					enq.answer = matcher.group(1);
					enq.answerCount = Integer.parseInt(matcher.group(2));
					array.add(enq);
				}
				if(array.isEmpty() == false) {
					info.enquete = array.toArray(new EnqueteInfo[array.size()]);
					pos = line.indexOf("class=\"stats\"");
					if(pos > 0) {
						pos++;
						// Takes the text after the second '>' following class="stats", which skips
						// that element's own tag and one more.
						pos = line.indexOf('>', line.indexOf('>', pos) + 1) + 1;
						int end = line.indexOf('<', pos);
						info.enqTitle = Util.decodeHtmlEntities(line.substring(pos, end));
					}
				}
				ArrayList<IllustTagInfo> tagArray = new ArrayList<IllustTagInfo>();
				matcher = TAG_PATTERN.matcher(line);
				while(matcher.find()) {
					IllustTagInfo item = new IllustTagInfo();
					// A tag counts as a user tag when it is preceded by the span holding '*'.
					item.userTag = matcher.group(1) != null && matcher.group(1).length() > 0;
					item.tag = Util.decodeHtmlEntities(matcher.group(2));
					tagArray.add(item);
				}
				info.tags = tagArray.toArray(new IllustTagInfo[tagArray.size()]);
			} else if(line.contains("pixiv.context.userId = ")) {
				// The id sits between the last two quotes, with single quotes tried before double.
				// For example, `pixiv.context.userId = '123';` gives 123, stored in both records.
				String ender = "'";
				int end = line.lastIndexOf(ender);
				if(end < 0) {
					ender = "\"";
					end = line.lastIndexOf(ender);
				}
				int start = line.lastIndexOf(ender, end - 1);
				info.userId = uinfo.id = Long.parseLong(line.substring(start + 1, end));
			} else if(line.contains("class=\"user-link\"")) {
				// アバターと名前をまとめて処理
				int pos = line.indexOf("<img src=");
				if(pos > 0) {
					int start = line.indexOf('"', pos) + 1;
					int end = line.indexOf('"', start);
					uinfo.avatarUrl = line.substring(start, end);
				}
				pos = line.indexOf(" class=\"user\">");
				if(pos > 0) {
					// Skips the 8 characters of ` class="`, so the next '>' ends the user tag.
					pos += 8;
					int start = line.indexOf('>', pos) + 1;
					int end = line.indexOf('<', start);
					uinfo.name = line.substring(start, end);
				}
			} else if(line.startsWith("<h2><span class=\"f18b\"><a href=\"/member.php?")) {
				// 投稿者の名前
				int pos = line.indexOf("title=");
				int start = line.indexOf(">", pos) + 1;
				int end = line.indexOf("<", start + 1);
				uinfo.name = Util.decodeHtmlEntities(line.substring(start, end));
			} else if(info.series == null && line.contains("href=\"/series.php?id=")) {
				int pos = line.indexOf("href=\"/series.php");
				pos = line.indexOf("id=", pos);
				pos = line.indexOf('=', pos);
				int end = line.indexOf('"', pos);
				NovelSeries series = new NovelSeries();
				series.id = Long.parseLong(line.substring(pos + 1, end));
				pos = line.indexOf('>', end);
				end = line.indexOf('<', pos);
				series.title = line.substring(pos + 1, end);
				info.series = series;
			} else if(line.startsWith("<h3>")) {
				int start = line.indexOf('>') + 1;
				int end = line.indexOf('<', start);
				info.title = Util.decodeHtmlEntities(line.substring(start, end));
			}
			// This chain runs for every line, whether or not the chain above matched.
			if (line.contains("onclick=\"startTagEdit()\"")){
				info.tagEditable = true;
			} else if(line.startsWith("<h4>あなたの評価")) {
				matcher = EVALUATED_PATTERN.matcher(line);
				if(matcher.find()) {
					info.userRatingPoint = Integer.parseInt(matcher.group(1));
				} else {
					// A rating header that does not match the full pattern counts as 0 points.
					info.userRatingPoint = 0;
				}
			} else if(line.startsWith("<div class=\"bookmark\">")) {
				// The work counts as bookmarked when the bookmark block links to
				// bookmark_detail.php.
				info.bookmarked = line.contains("bookmark_detail.php");
			} else if (info.tt == null && line.contains("name=\"tt\"")) {
				int pt = line.indexOf("name=\"tt\"");
				pt = line.indexOf("value=", pt);
				int start = line.indexOf('"', pt) + 1;
				int end = line.indexOf('"', start);
				info.tt = line.substring(start, end);
			} else if (line.startsWith("<span class=\"error\"")) {
				matcher = DELETED_PATTERN.matcher(line);
				if (matcher.find()) {
					info.title = null;
					info.userId = -1;
					uinfo.id = -1;
					// Scanning stops here, but fields already set in this run other than the title
					// and ids keep their values.
					break;
				}
			}
		}
	}
	
	/**
	 * Hands the author id to the series, which scrape itself does not set.
	 */
	public PixivNovelInfo getNovelInfo() {
		if(info.series != null)
			info.series.userId = uinfo.id;
		return info;
	}
	
	public PixivUserInfo getUserInfo() {
		return uinfo;
	}

}
