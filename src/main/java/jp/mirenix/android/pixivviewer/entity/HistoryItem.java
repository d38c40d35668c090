/*
 * Mutable record of one history entry; ids and point default to -1.
 */
package jp.mirenix.android.pixivviewer.entity;

public class HistoryItem {
	public String date;
	public int type;
	public long illustId = -1;
	public long userId = -1;
	public String title;
	public int point = -1;
	public String userName;
}
