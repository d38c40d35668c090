/*
 * Constants are stored by name and restored through valueOf in PixivPreference.
 */
package jp.mirenix.android.pixivviewer.preference;

public enum ReturningBehavior {
	Back,
    Current,
}
