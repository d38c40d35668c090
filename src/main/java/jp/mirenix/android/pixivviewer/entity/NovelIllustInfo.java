/*
 * Holder linking a novel id to a tag and a URL; the id defaults to -1.
 */
package jp.mirenix.android.pixivviewer.entity;

public class NovelIllustInfo {
	public long novelId = -1;
	public String tag = null;
	public String url = null;
}
