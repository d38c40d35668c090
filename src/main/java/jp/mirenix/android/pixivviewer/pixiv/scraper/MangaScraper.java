/*
 * Builds one manga page entry per pixiv.context.images assignment in the page script, numbering
 * pages from 0 in match order. Each entry gets a derived mobile thumbnail URL. Any
 * pixiv.context.thumbnailImages assignments then replace those thumbnails in the same order.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo;

public class MangaScraper {

	private static Pattern MANGA_MEDIUM_PATTERN =
		Pattern.compile("pixiv\\.context\\.images\\[\\d+\\]\\s*=\\s*['\"]([^\\?'\"]+)");
	private static Pattern MANGA_THUMBNAIL_PATTERN =
		Pattern.compile("pixiv\\.context\\.thumbnailImages\\[\\d+\\]\\s*=\\s*['\"]([^\\?'\"]+)");
	
	private long illustId;
	
	public MangaScraper(long illustId) {
		this.illustId = illustId;
	}
	
	public List<PixivMangaInfo> scrape(String content) {
		Matcher matcher = MANGA_MEDIUM_PATTERN.matcher(content);
		List<PixivMangaInfo> list = new Vector<PixivMangaInfo>();
		int page = 0;
		while(matcher.find()) {
			PixivMangaInfo info = new PixivMangaInfo();
			info.illust_id = illustId;
			info.page = page++;
			// Script strings escape slashes as \/, so they are restored. The pattern already stops
			// before any '?' query part.
			info.viewUrl = matcher.group(1).replaceAll("\\\\/", "/");
			int pos = info.viewUrl.lastIndexOf("/");
			String filename = info.viewUrl.substring(pos + 1);
			// サムネイルは/mobile/以下の128x128の画像
			filename = filename.replaceFirst("_p(\\d+)\\.\\w+$", "_128x128_p$1.jpg");
			info.thumbnailUrl = info.viewUrl.substring(0, pos) + "/mobile/" + filename;
			list.add(info);
		}
		// サムネイルのURLがあれば順番に上書きする。
		matcher = MANGA_THUMBNAIL_PATTERN.matcher(content);
		page = 0;
		while(matcher.find()) {
			// Thumbnail matches beyond the number of pages are ignored.
			if(page >= list.size())
				break;
			PixivMangaInfo info = list.get(page++);
			info.thumbnailUrl = matcher.group(1).replaceAll("\\\\/", "/");
		}
		return list;
	}

}
