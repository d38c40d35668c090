/*
 * Turns a user listing page into PixivUserInfo entries. It removes HTML comments, then narrows the
 * text with markers from three page layouts. The text is split before list, item and div tags, and
 * each item token that has an id= attribute becomes one user. Parsing stops at a closing ul tag or
 * the page-list.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

public class BasicUserListScraper implements IUserListScraper {

	@Override
	public List<PixivUserInfo> scrape(String html) {
		html = html.replaceAll("(?s)<!--.*?-->", "");
		html = new ShrinkUtil("<section id=\"search-result\"", "<footer id=\"global-footer\">").shrink(html);
		html = new ShrinkUtil("<div class=\"menu-items\"", "<footer id=\"global-footer\">").shrink(html);
		html = new ShrinkUtil("<ul class=\"member-items\"", "<footer id=\"global-footer\">").shrink(html);
		List<PixivUserInfo> userList = new Vector<PixivUserInfo>();
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		// Lookaheads split without removing the tags. Divs with the user-icon-container class are
		// excluded so an icon stays in the same token as its item.
		splitter.setString(html.replaceAll("(?=</?ul|<li class=\"member-item|<li>(?:<input name=|<a href=\"/member\\.php)|<div class=\"(?!user-icon-container))", "\n"));
		boolean inList = false;
		for (String token : splitter) {
			if (token.startsWith("<div class=\"members\"") || token.startsWith("<ul class=\"member-items") || token.startsWith("<ul class=\"user-list")) {
				inList = true;
			} else if (inList && (token.startsWith("<li>") || token.startsWith("<li class=\"member-item\"") || token.startsWith("<div class=\"usericon\""))) {
				PixivUserInfo info = new PixivUserInfo();
				StringFinder finder = new StringFinder(token);
				// Tokens without "id=" are skipped. Otherwise the first "id=" value in the token
				// becomes the user id.
				finder.find("id=");
				if (finder.isFailed()) {
					continue;
				}
				info.id = finder.back().quotedLong('=', '"');
				// The avatar comes from src=, or from data-profile_img= if there is no src.
				info.avatarUrl = finder.mayFail().find("src=").dquoted();
				if (info.avatarUrl == null) {
					info.avatarUrl = finder.mayFail().find("data-profile_img=").dquoted();
				}
				// The name is set only when data-user_name is present, and is entity-decoded.
				String dataName = finder.mayFail().find("data-user_name=").dquoted();
				if (dataName != null) {
					info.name = Util.decodeHtmlEntities(dataName);
				}
				userList.add(info);
			} else if (inList && (token.equals("</ul>") || token.startsWith("<ul class=\"page-list"))) {
				AppLog.i("user list end");
				break;
			}
		}
		return userList;
	}
}
