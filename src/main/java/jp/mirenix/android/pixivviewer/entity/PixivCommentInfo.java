/*
 * Mutable comment record; ids default to -1, comment to empty, and commentDate to a placeholder in
 * year 9999.
 */
package jp.mirenix.android.pixivviewer.entity;

public class PixivCommentInfo {

	public long id = -1;
	public long illustId = -1;
	public long userId = -1;
	public String commentDate = "9999-01-01 00:00:00";
	public String comment = "";

	/**
	 * pixiv側のパースに依存する情報
	 */
	public String tt;
	public String stampUrl;
}
