/*
 * Defines the contract for turning a fetched page's text into a list of users.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.List;

import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;

public interface IUserListScraper {
	List<PixivUserInfo> scrape(String content);
}
