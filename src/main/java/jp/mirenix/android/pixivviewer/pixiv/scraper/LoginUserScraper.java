/*
 * Pulls the logged-in user out of a page's script variables. The numeric id is required; a null
 * page or a missing id throws ScrapeFailureException. The premium flag is optional. Unless the
 * scraper is built for login checks only, it also reads the name and avatar from the profile
 * block. It keeps the page token, which getToken returns after scrape.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;

public class LoginUserScraper {

	private static final Pattern LOGIN_USER_PATTERN =
		Pattern.compile("pixiv\\.user\\.id\\s*=\\s*['\"](\\d+)['\"];");
	private static final Pattern PREMIUM_USER_PATTERN =
		Pattern.compile("pixiv\\.user\\.premium\\s*=\\s*true;");
	private static final Pattern TOKEN_PATTERN =
		Pattern.compile("pixiv\\.context\\.token\\s*=\\s*['\"]([^'\"]+)['\"];");
	private static final Pattern PROFILE_PATTERN = Pattern.compile(
		"<div\\s+class=\"profile_area\"\\s*><a\\s+href=\"/member\\.php\\?id=(\\d+)\"" +
		".+?alt=\"([^\"]+)\"[^>]*><img src=\"([^\"]+)");
	/**
	 * Holds the token found by the last full scrape. It stays null until one is found and is not
	 * cleared when a later scrape finds none.
	 */
	String tt;
	private boolean loginCheckOnly;

	public LoginUserScraper() {
		this(false);
	}

	/**
	 * With loginCheckOnly true, scrape returns after the id and premium flag, leaving the name,
	 * avatar and token unread.
	 */
	public LoginUserScraper(boolean loginCheckOnly) {
		this.loginCheckOnly = loginCheckOnly;
	}

	public PixivUserInfo scrape(String content) {
		if(content == null)
			throw new ScrapeFailureException("failed find login user id");
		PixivUserInfo info = new PixivUserInfo();
		Matcher matcher = LOGIN_USER_PATTERN.matcher(content);
		if(!matcher.find())
			throw new ScrapeFailureException("failed find login user id");
		info.id = Long.parseLong(matcher.group(1));
		matcher = PREMIUM_USER_PATTERN.matcher(content);
		if(matcher.find())
			info.premiumUser = true;
		if(loginCheckOnly)
			return info;
		matcher = PROFILE_PATTERN.matcher(content);
		if(matcher.find()) {
			// The name is entity-decoded, while the avatar URL is stored exactly as matched.
			info.name = Util.decodeHtmlEntities(matcher.group(2));
			info.avatarUrl = matcher.group(3);
			AppLog.d("found login user name:" + info.name);
		} else {
			AppLog.d("login user name not found");
		}
		// トークンを取得
		matcher = TOKEN_PATTERN.matcher(content);
		if(matcher.find()) {
			this.tt = matcher.group(1);
			AppLog.d("token found");
		} else {
			AppLog.w("no token found");
		}
		return info;
	}

	public String getToken() {
		return this.tt;
	}
}
