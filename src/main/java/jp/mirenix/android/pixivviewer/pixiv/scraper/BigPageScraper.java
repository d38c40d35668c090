/*
 * Returns the first img src value on the page, or null if there is none. Entities in that value
 * stay encoded.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BigPageScraper {

	private static final Pattern IMAGE_PATTERN = Pattern.compile("<img src=\"([^\"]+)", Pattern.MULTILINE);
	public String scrape(String html) {
		Matcher matcher = IMAGE_PATTERN.matcher(html);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

}
