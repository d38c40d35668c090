/*
 * Gets an item count from the page body between <body> and </body>. A count-badge span wins, and
 * the digits inside it are read. Otherwise it uses the first number on the third line after a line
 * that is exactly the search_top_result div. It returns -1 when neither gives a number.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;

/**
 * ページ中の件数表示からアイテム数を求める。
 */
public class ItemCountScraper {

	private static final Pattern ITEM_COUNT_PATTERN = Pattern.compile("\\d+");
	private static final Pattern ITEM_COUNT_PATTERN2 =
		Pattern.compile("><span\\s+class=\"count-badge\">\\D*(\\d+)\\D*<");
	
	public int scrape(String content) {
		ShrinkUtil shrinkUtil = new ShrinkUtil("<body>", "</body>");
		String body = shrinkUtil.shrink(content);
		Matcher matcher = ITEM_COUNT_PATTERN2.matcher(body);
		if(matcher.find()) {
			AppLog.d("found count-badge pattern");
			return Integer.parseInt(matcher.group(1));
		}
		// count-badgeが無いときは<div class="search_top_result">の行から
		// 3行後にある数字を件数とする
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(body);
		int block = -1;
		for(String line : splitter) {
			if(line.equals("<div class=\"search_top_result\">")) {
				// block counts down over the lines that follow. For example, with the lines
				// marker, a, b, c, only c is searched. If c has no digits, scanning goes on, and a
				// later marker line can restart the countdown.
				block = 3;
			} else if(block > 0) {
				if(--block == 0) {
					matcher = ITEM_COUNT_PATTERN.matcher(line);
					if(matcher.find())
						return Integer.parseInt(matcher.group(0));
				}
			}
		}
		return -1;
	}

}
