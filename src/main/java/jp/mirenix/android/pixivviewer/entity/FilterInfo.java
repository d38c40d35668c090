/*
 * Mutable holder of a seq number, a type, a user id and a word.
 */
package jp.mirenix.android.pixivviewer.entity;

public class FilterInfo {
	public int seq;
	public int type;
	public long userId;
	public String word;
}
