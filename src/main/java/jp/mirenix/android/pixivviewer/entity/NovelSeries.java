/*
 * Mutable holder of a series id, a title and a user id.
 */
package jp.mirenix.android.pixivviewer.entity;

public class NovelSeries {
    public long userId;
    public long id;
    public String title;
}
