package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.List;

import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;

/**
 * Common entry point for scrapers that turn one response into novels.
 */
public interface INovelListScraper {
    /**
     * 小説一覧のスクレーパ
     * @param response レスポンス
     * @return スクレイピングされた小説一覧
     */
    List<PixivNovelInfo> scrape(String response);
}
