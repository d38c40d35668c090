/*
 * Gives bound clients direct access to the PixivService instance it was created with.
 */
package jp.mirenix.android.pixivviewer.service;

import android.os.Binder;

public class PixivServiceBinder extends Binder {
	private PixivService service;

	public PixivServiceBinder(PixivService service) {
		this.service = service;
	}
	
	public PixivService getService() {
		return this.service;
	}
}
