/*
 * Feeds a list of notifications to a list view, showing each one's message, time and a cached
 * thumbnail. getView looks the thumbnail up through the cache manager. When the file is present,
 * it decodes the file and records the notification id in loadedIds. When the file is absent, it
 * shows a placeholder, drops the id and reports the id and URL to the MissingThumbnailHandler.
 * setNotifications replaces the data and also resizes loadedIds, and isLoaded answers which rows
 * already show a decoded image.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivNotification;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;

public class NotificationAdapter extends BaseAdapter {
    LayoutInflater inflator;
    PixivCacheManager cm;
    PixivNotification[] notifications = new PixivNotification[0];
    MissingThumbnailHandler handler;
    /**
     * Ids of notifications whose thumbnail has been decoded, packed from index 0; the first 0
     * marks the end of the used part.
     */
    long[] loadedIds = new long[0];

    public NotificationAdapter(Activity activity,
            MissingThumbnailHandler handler) {
        inflator = activity.getLayoutInflater();
        cm = new PixivCacheManager(activity);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return notifications.length;
    }

    @Override
    public Object getItem(int position) {
        return notifications[position];
    }

    @Override
    public long getItemId(int position) {
        return notifications[position].id;
    }

    public void setNotifications(PixivNotification[] notifications) {
        this.notifications = notifications;
        // Keeps the old ids that still fit: growing from 3 to 5 slots copies all 3 and leaves two
        // zero slots, while shrinking from 5 to 2 keeps only the first 2.
        long[] old = loadedIds;
        loadedIds = new long[notifications.length];
        System.arraycopy(old, 0, loadedIds, 0, Math.min(old.length, loadedIds.length));
        notifyDataSetChanged();
    }

    /**
     * Scans the packed ids and stops at the first empty slot, so only ids before it count.
     */
    public boolean isLoaded(int position) {
        long itemId = getItemId(position);
        for (long id : loadedIds) {
            if (id == itemId) {
                return true;
            }
            if (id == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Adds the id at the first empty slot unless it is already there; when every slot holds
     * another id, nothing is recorded.
     */
    private void markAsLoaded(long id) {
        for (int i = 0; i < loadedIds.length; ++i) {
            if (loadedIds[i] == id) {
                break;
            }
            if (loadedIds[i] == 0) {
                loadedIds[i] = id;
                break;
            }
        }
    }

    /**
     * Removes the id by moving the last used id into its slot, which keeps the used ids packed.
     * With [5, 7, 9, 0], removing 5 finds i = 0 and the first zero at 3, so j = 2, giving [9, 7,
     * 0, 0]. An id that is not found leaves the array unchanged.
     */
    private void markAsUnloaded(long id) {
        int i = 0;
        for (; i < loadedIds.length; ++i) {
            if (loadedIds[i] == id) {
                break;
            }
        }
        if (loadedIds.length <= i) {
            return;
        }
        int j = i + 1;
        for (; j < loadedIds.length; ++j) {
            if (loadedIds[j] == 0) {
                break;
            }
        }
        --j; // index of the last loaded id
        if (i == j) { // last item?
            loadedIds[i] = 0;
        } else {
            loadedIds[i] = loadedIds[j];
            loadedIds[j] = 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.notification_item, null);
        }

        PixivNotification notification = notifications[position];
        ((TextView) convertView.findViewById(R.id.txt_message))
                .setText(notification.message);
        ((TextView) convertView.findViewById(R.id.txt_notified_at))
                .setText(notification.notifiedAt);

        ImageView thumbnail = (ImageView) convertView
                .findViewById(R.id.img_thumbnail);

        File thumbFile = (notification.thumbnailUrl != null) ? cm
                .get(notification.thumbnailUrl) : null;

        // Visibility is reset first because a recycled row may have been hidden for a notification
        // without a thumbnail URL.
        thumbnail.setVisibility(View.VISIBLE);
        // No URL means no cache lookup, so the image slot is hidden rather than shown as loading.
        if (thumbFile == null) {
            thumbnail.setVisibility(View.INVISIBLE);
        } else if (thumbFile.exists()) {
            try {
                thumbnail.setImageDrawable(BitmapDrawable
                        .createFromPath(thumbFile.getAbsolutePath()));
                markAsLoaded(notification.id);
            } catch (OutOfMemoryError e) {
                AppLog.e("outofmemory", e);
                thumbnail.setImageResource(R.drawable.out_of_memory);
            }
        } else {
            thumbnail.setImageResource(R.drawable.loading_thumb);
            // Dropping the id makes isLoaded report false until a later getView finds the file.
            markAsUnloaded(notification.id);
            handler.missing(notification.id, notification.thumbnailUrl);
        }

        return convertView;
    }
}
