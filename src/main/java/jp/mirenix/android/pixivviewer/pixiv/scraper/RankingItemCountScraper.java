/*
 * Reports how many ranked items a ranking offers. From JSON it reads rank_total, giving 0 if
 * parsing fails; from HTML it counts the li lines inside the items list in the body and multiplies
 * the count by 50.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import jp.mirenix.android.pixivviewer.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingItemCountScraper extends ItemCountScraper {

	@Override
	public int scrape(final String html) {
		if (html.startsWith("{")){
			try {
				JSONObject root = new JSONObject(html);
				return root.getInt("rank_total");
			} catch (JSONException e) {
				AppLog.e("failed to parse json",e);
				return 0;
			}
		}
		String html2 = new ShrinkUtil("<body>", "</body>").shrink(html);

		int count = 0;
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(html2);
		boolean started = false;
		for (String line : splitter) {
			if (!started && line.equals("<ul class=\"items\">")) {
				started = true;
			} else if (started && line.startsWith("<li")) {
				count++;
			} else if (started && line.equals("</ul>")) {
				break;
			}
		}
		// E.g. 3 li lines give 150; a page without the items list gives 0.
		return count * 50;
	}
}
