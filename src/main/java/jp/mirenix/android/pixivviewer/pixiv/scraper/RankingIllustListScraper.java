/*
 * Turns a ranking page into a list of illustration entries. A JSON body is handed to scrapeJson.
 * HTML is split into lines and scanned from the ranking container to the first closing section
 * tag. Each section line yields an id, a thumbnail URL, a decoded title and space-separated tags,
 * and a line without an id adds nothing.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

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

public class RankingIllustListScraper implements IIllustListScraper {
	private boolean lowRes;

	public RankingIllustListScraper(boolean lowRes) {
		this.lowRes = lowRes;
	}

	@Override
	public List<PixivIllustInfo> scrape(String html) {
		// Any body whose first character is an opening brace is parsed as JSON; leading whitespace
		// is not skipped, so such a body goes down the HTML path.
		if (html.startsWith("{")) {
			return scrapeJson(html);
		}
		List<PixivIllustInfo> resultList = new ArrayList<PixivIllustInfo>(50);


		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		//newline ahead of flags
		html = html.replaceAll("<(section id=|div class=\"ranking-items)", "\n<$1");
		splitter.setString(html);

		boolean start = false;
		for (String line : splitter) {
			if (!start && line.startsWith("<div class=\"ranking-items-container")) {
				AppLog.d("list start");
				start = true;
			} else if (start && line.startsWith("</section>")) {
				AppLog.d("list end");
				break;
			} else if (start && line.startsWith("<section id=")) {
				StringFinder finder = new StringFinder(line);
				// Leaves the finder on illust_id= so that quoted reads from its equals sign up to
				// the next double quote.
				finder.find("member_illust.php?").find("illust_id=").back();
				String idStr = finder.quoted('=', '"');
				// Drops any following query parameter, e.g. 12345&ref=x becomes 12345.
				if (idStr != null && idStr.indexOf('&') >= 0) {
					idStr = idStr.substring(0, idStr.indexOf('&'));
				}
				Long illustId = idStr != null ? Long.parseLong(idStr) : null;



				finder.find("<img");
				String srcAttr = null;

				// data-src is used only when it falls inside the first img tag, before that tag's
				// closing bracket; otherwise the plain src attribute is read.
				int dataSrcOffset = line.indexOf("data-src=",finder.getOffset());
				if(dataSrcOffset >= 0 && dataSrcOffset < line.indexOf('>', finder.getOffset())){
					srcAttr = finder.mayFail().find("data-src=").dquoted();
				}else{
					srcAttr = finder.mayFail().find("src=").dquoted();
				}

				// The title is the anchor text inside the h2, searched from the position after the
				// image.
				String title = finder.find("<h2><a").quoted('>', '<');
				if(title != null){
					title = Util.decodeHtmlEntities(title);
				}

				// Title and thumbnail may still be null here; only the id decides whether the
				// entry is kept.
				if (illustId != null) {
					PixivIllustInfo illustInfo = new PixivIllustInfo();
					illustInfo.setId(illustId);
					illustInfo.setTitle(title);
					illustInfo.setThumbnailUrl(srcAttr);
					int tagsIndex = line.indexOf("data-tags=");
					if(tagsIndex >= 0){
						// 10 is the length of data-tags=, so the search for the opening quote
						// starts just after the equals sign; e.g. a value of "a b  c" splits into
						// three tags.
						int quo1 = line.indexOf('"',tagsIndex + 10);
						int quo2 = line.indexOf('"',quo1 + 1);
						String tagParam = line.substring(quo1 + 1, quo2).trim();
						String[] tags = tagParam.split("\\s+");
						IllustTagInfo[] tagInfos = new IllustTagInfo[tags.length];
						illustInfo.setTags(tagInfos);
						for(int cnt = 0; cnt < tags.length; cnt ++){
							IllustTagInfo tag = new IllustTagInfo();
							tag.tag = tags[cnt];
							tagInfos[cnt] = tag;
						}
					}
					resultList.add(illustInfo);
				}
			}
		}
		return resultList;
	}

	/**
	 * Reads illust_id, title, url and tags from each element of contents. Each entry is added to
	 * the list before its fields are set, so a missing key ends parsing and keeps the entries
	 * built so far, including the partly filled one.
	 */
	private List<PixivIllustInfo> scrapeJson(String json){
		List<PixivIllustInfo> resultList = new ArrayList<PixivIllustInfo>();
		try {
			JSONObject root = new JSONObject(json);
			JSONArray contents = root.getJSONArray("contents");
			for (int i = 0; i < contents.length(); i++) {
				JSONObject item = contents.getJSONObject(i);
				PixivIllustInfo info = new PixivIllustInfo();
				resultList.add(info);
				info.setId(item.getLong("illust_id"));
				info.setTitle(item.getString("title"));
				info.setThumbnailUrl(item.getString("url"));
				JSONArray tags = item.getJSONArray("tags");
				info.setTags(new IllustTagInfo[tags.length()]);
				for(int j = 0; j < tags.length(); j ++){
					IllustTagInfo tag = new IllustTagInfo();
					info.getTags()[j] = tag;
					tag.tag = tags.getString(j);
				}
			}
		} catch (JSONException e) {
			AppLog.e("fail to scrape json", e);
		}
		return resultList;
	}

}
