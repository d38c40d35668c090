/*
 * Turns an illustration listing page into PixivIllustInfo entries. If the page has the
 * search-result mount point, the JSON array in its data-items attribute is parsed by
 * scrapeJsonArray. Otherwise the HTML is narrowed, the showcase section is removed, and the text
 * is split so that each li, section or ul tag starts a token. Tokens are read from the start of
 * the image-items list up to a footer or script tag. A count-list token adds its bookmark count to
 * the item collected just before it.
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

public class BasicIllustListScraper implements IIllustListScraper  {

	@Override
	public List<PixivIllustInfo> scrape(String html) {
		// Any failure in the JSON path returns an empty list. It never falls back to the HTML
		// parsing below.
		if (html.contains("id=\"js-mount-point-search-result-list\"")) {
			StringFinder finder = new StringFinder(html);
			finder.find("id=\"js-mount-point-search-result-list\"");
			finder.find("data-items");
			// Html.fromHtml unescapes the attribute text, turning &quot; into quote marks, so the
			// JSON can be parsed.
			String json = Html.fromHtml(finder.dquoted()).toString();

			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(json);
				return scrapeJsonArray(jsonArray);
			} catch (Exception e) {
				AppLog.e("failed to scrape json", e);
				return new ArrayList<PixivIllustInfo>();
			}
		}

		html = new ShrinkUtil("<div class=\"layout-body\"", "<footer").shrink(html);

		List<PixivIllustInfo> infoList = new ArrayList<PixivIllustInfo>(20);
		// remove showcase area
		int si = html.indexOf("<section class=\"showcase\"");
		if (si >= 0) {
			// The search starts 10 characters later to skip past the opening tag. Only the
			// section's content is removed, and its closing tag stays in place.
			int se = html.indexOf("</section>", si + 10);
			if (se >= 0) {
				html = html.substring(0, si) + html.substring(se);
			}
		}
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		// Puts a line break before each "<li ", "<section " and "<ul " so every list item starts
		// its own token.
		splitter.setString(html.replaceAll("<(li|section|ul) ", "\n<$1 "));
		boolean inList = false;
		for (String token : splitter) {
			if (!inList && (token.startsWith("<ul class=\"image-items") ||
					token.startsWith("<ul class=\"_image-items"))) {
				AppLog.d("start list");
				inList = true;
			} else if (inList && (token.contains("<footer")
			                      || token.startsWith("<script"))) {
				AppLog.d("end list");
				break;
			} else if (inList) {
				if (token.startsWith("<li class=\"image-item")) {
					if (token.contains("uarea=showcase")) {
						continue;
					}
					StringFinder finder = new StringFinder(token);
					// The id and the h1 title are read without mayFail. The item is added only
					// when the finder reports no failure.
					Long id = finder.find("illust_id=").back().quotedLong('=', '"');
					String thumbUrl = finder.mayFail().find("data-src=").back().dquoted();
					if (thumbUrl == null) {
						// Falls back to a plain img src when the lazy-load data-src attribute is
						// missing.
						thumbUrl = finder.mayFail().find("<img src=").dquoted();
					}
					String tagsStr = finder.mayFail().find("data-tags=").back().dquoted();
					Long userId = finder.mayFail().find("data-user-id=").quotedLong('"', '"');
					String title = Util.decodeHtmlEntities(finder.find("<h1").quoted('>', '<'));
					if (!finder.isFailed()) {
						PixivIllustInfo info = new PixivIllustInfo();
						info.setId(id);
						info.setThumbnailUrl(thumbUrl);
						info.setTitle(title);
						if (tagsStr != null) {
							// Splits on runs of whitespace, so "a b  c" gives three tags.
							String[] tags = tagsStr.split("\\s+");
							info.setTags(new IllustTagInfo[tags.length]);
							for (int i = 0; i < tags.length; i++) {
								IllustTagInfo tag = new IllustTagInfo();
								tag.tag = tags[i];
								info.getTags()[i] = tag;
							}
						}
						if (userId != null) {
							info.setUserId(userId);
						}
						infoList.add(info);
					}
				} else if (token.startsWith("<ul class=\"count-list\"") && infoList.size() > 0) {
					StringFinder finder = new StringFinder(token);
					Integer bookmarkCount = finder.mayFail().find("<a href=\"/bookmark_detail.php").find("<i class=\"_icon").find("</i>").back().quotedInt('>', '<');
					if (bookmarkCount != null) {
						infoList.get(infoList.size() - 1).setBookmarkCount(bookmarkCount);
					}
				}
			}
		}
		return infoList;
	}

	/**
	 * Each object must have illustId, illustTitle, url, userId, bookmarkCount and pageCount.
	 * Calling toString before parsing accepts both 123 and "123". A missing key or a bad number
	 * throws, and the caller then returns an empty list.
	 */
	private List<PixivIllustInfo> scrapeJsonArray(JSONArray jsonArray) throws JSONException {
		List<PixivIllustInfo> infoList = new ArrayList<PixivIllustInfo>();
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			PixivIllustInfo info = new PixivIllustInfo();
			infoList.add(info);
			info.setId(Long.parseLong(json.get("illustId").toString()));
			info.setTitle(json.getString("illustTitle"));
			info.setThumbnailUrl(json.getString("url"));
			info.setUserId(Long.parseLong(json.get("userId").toString()));
			info.setBookmarkCount(Integer.parseInt(json.get("bookmarkCount").toString()));
			info.setMangaPage(Integer.parseInt(json.get("pageCount").toString()));

			if (json.has("tags")) {
				JSONArray tagArray = json.getJSONArray("tags");
				ArrayList<IllustTagInfo> tagInfos = new ArrayList<IllustTagInfo>();
				for (int j = 0; j < tagArray.length(); j++) {
					IllustTagInfo tagInfo = new IllustTagInfo();
					tagInfo.tag = tagArray.getString(j);
					tagInfos.add(tagInfo);
				}
				info.setTags(tagInfos.toArray(new IllustTagInfo[tagInfos.size()]));
			}
		}
		return infoList;
	}

}
