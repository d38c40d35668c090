/*
 * Common contract for scrapers that turn an illust list page into PixivIllustInfo entries.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.List;

import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;

/**
 * イラスト一覧用スクレーパインターフェース
 */
public interface IIllustListScraper {
    List<PixivIllustInfo> scrape(String html);
}
