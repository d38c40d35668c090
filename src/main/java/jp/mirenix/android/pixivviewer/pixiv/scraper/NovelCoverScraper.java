package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the cover image URL from a novel's cover page (novel/show.php?mode=cover).
 */
public class NovelCoverScraper {

	private static final Pattern IMAGE_PATTERN = Pattern.compile("<img src=\"([^\"]+)");

	/**
	 * Returns the src of the first img tag of the cover block (or of the page, without one), or
	 * null when there is none.
	 */
	public String scrape(String html) {
		Matcher matcher = IMAGE_PATTERN.matcher(new ShrinkUtil("class=\"cover\"", "</body>").shrink(html));
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

}
