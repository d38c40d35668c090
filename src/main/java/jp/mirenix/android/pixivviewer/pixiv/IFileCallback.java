/*
 * Callback contract that hands over a File together with a long delay value.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import java.io.File;

public interface IFileCallback {
	public void execute(long delay, File file);
}
