/*
 * Receives the id and URL of a thumbnail not yet on disk.
 */
package jp.mirenix.android.pixivviewer.widget;

public interface MissingThumbnailHandler {
	public void missing(long id, String thumbUrl);
}
