/*
 * Mutable notification record; targetId defaults to -1, and the other fields take Java defaults.
 */
package jp.mirenix.android.pixivviewer.entity;

public class PixivNotification {
	public long id;
	public String type;
	public String thumbnailUrl;
	public boolean unread;
	public long targetId = -1;
	public String notifiedAt;
	public String message;
}
