/*
 * Hands bound clients the PixivNovelService instance, so they call its methods directly within the
 * same process.
 */
package jp.mirenix.android.pixivviewer.service;

import android.os.Binder;

public class PixivNovelServiceBinder extends Binder {
    private PixivNovelService service;

    public PixivNovelServiceBinder(PixivNovelService service) {
        this.service = service;
    }

    public PixivNovelService getService() {
        return service;
    }
}
