/*
 * Mutable holder of one page's index and its view, original and thumbnail URLs.
 */
package jp.mirenix.android.pixivviewer.entity;

public class PixivMangaInfo {
	public long illust_id;
	public int page;
	public String viewUrl;
	public String originalUrl;
	public String thumbnailUrl;
}
