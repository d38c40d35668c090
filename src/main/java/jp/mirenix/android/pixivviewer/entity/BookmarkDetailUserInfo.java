/*
 * Mutable holder for one user's bookmark entry; seq defaults to -1 rather than 0.
 */
package jp.mirenix.android.pixivviewer.entity;

public class BookmarkDetailUserInfo {
	public int seq = -1;
	public long illustId;
	public String[] tags;
	public long userId;
	public String date;
	public String userName;
	public String userMicroAvatorUrl;
	public String comment;
}
