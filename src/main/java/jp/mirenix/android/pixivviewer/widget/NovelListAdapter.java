/*
 * Shows novels in a list view, one row per novel with title, thumbnail, caption, character and
 * page count, series marker, author and tags. setNovelList copies only the fields that rows need
 * into LightweightNovelInfo objects and flags restricted ones. Thumbnails are found lazily in
 * getView through the cache manager, or supplied by setThumbnailFile. Subclasses can swap the row
 * layout through getItemLayoutResourceId, but the layout must still contain every view that
 * getView looks up.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;

public class NovelListAdapter extends BaseAdapter {
    private PixivCacheManager cm;
    protected Context context;
    private LayoutInflater inflater;
    protected LightweightNovelInfo[] novelList;
    /**
     * Whether R-18 tags count as restricted; R-18G tags are restricted either way.
     */
    private boolean restricted;

    public NovelListAdapter(Context context, PixivCacheManager cm,
            boolean restricted) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        novelList = new LightweightNovelInfo[0];
        this.cm = cm;
        this.context = context;
        this.restricted = restricted;
    }

    /**
     * Replaces the whole list, and a null argument keeps the current list. It does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setNovelList(PixivNovelInfo[] novels) {
        if (novels == null) {
            return;
        }
        novelList = new LightweightNovelInfo[novels.length];
        for (int i = 0; i < novelList.length; i++) {
            LightweightNovelInfo li = new LightweightNovelInfo();
            PixivNovelInfo ni = novels[i];
            li.id = ni.id;
            li.thumbnailUrl = ni.thumbnailUrl;
            li.title = ni.title;
            li.caption = ni.captionForList;
            li.charCount = ni.charCount;
            li.totalPage = ni.totalPage;
            li.userName = ni.userName;
            if (ni.tags != null) {
                li.tags = new String[ni.tags.length];
                for (int j = 0; j < ni.tags.length; ++j) {
                    li.tags[j] = ni.tags[j].tag;
                    // With restricted false, the tags R-18 and foo leave the item unrestricted.
                    // With restricted true, the R-18 tag flags it. An R-18G tag flags the item in
                    // both cases.
                    if ((restricted && "R-18".equals(ni.tags[j].tag))
                            || "R-18G".equals(ni.tags[j].tag)) {
                        li.restricted = true;
                    }
                }
            }
            if (ni.series != null) {
                li.seriesId = ni.series.id;
            } else {
                // -1 means no series, and getView then hides the series label.
                li.seriesId = -1;
            }
            novelList[i] = li;
        }
    }

    /**
     * Records a downloaded thumbnail for the novel with this id. It returns true only when the
     * novel is found and not restricted, that is when its row would show the image; an unknown id
     * returns false.
     */
    public boolean setThumbnailFile(long id, File thumbFile) {
        for (LightweightNovelInfo ni : novelList) {
            if (ni.id == id) {
                ni.thumbnailFile = thumbFile;
                return !ni.restricted;
            }
        }
        return false;
    }

    public boolean isLoaded(int position) {
        // An index past the end is reported with the index and the list length; a negative index
        // fails on the array access below.
        if (position >= novelList.length) {
            throw new ArrayIndexOutOfBoundsException("idx=" + position
                    + ", len=" + novelList.length);
        }
        // Loaded means a file is recorded and still exists on disk, so a cache file deleted later
        // counts as not loaded.
        return (novelList[position].thumbnailFile != null)
                && novelList[position].thumbnailFile.exists();
    }

    public String getThumbnailUrl(int position) {
        return novelList[position].thumbnailUrl;
    }

    @Override
    public int getCount() {
        return novelList.length;
    }

    @Override
    public Object getItem(int position) {
        return novelList[position];
    }

    @Override
    public long getItemId(int position) {
        return novelList[position].id;
    }

    protected int getItemLayoutResourceId() {
        return R.layout.novel_list_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(getItemLayoutResourceId(), null);
        }
        LightweightNovelInfo ni = novelList[position];
        AppLog.d("title=" + ni.title);
        ((TextView) convertView.findViewById(R.id.txt_title))
                .setText(ni.title);

        ImageView thumbnail = (ImageView) convertView
                .findViewById(R.id.img_thumbnail);
        // The id tag is set on every bind because a recycled image view may still carry the tag of
        // the novel it showed before.
        thumbnail.setTag(ni.id);
        // The cache is consulted only until a file is found once; a file that does not exist yet
        // leaves thumbnailFile null, so the next getView tries again.
        if ((ni.thumbnailFile == null) && (ni.thumbnailUrl != null)
                && !TextUtils.isEmpty(ni.thumbnailUrl)) {
            File file = cm.get(ni.thumbnailUrl);
            if (file.exists()) {
                ni.thumbnailFile = file;
            }
        }

        // Restricted novels always show the restricted image, even when a cached thumbnail exists.
        if (ni.restricted) {
            thumbnail.setImageResource(R.drawable.restricted);
        } else if ((ni.thumbnailFile != null) && (ni.thumbnailFile.exists())) {
            thumbnail.setImageDrawable(BitmapDrawable
                    .createFromPath(ni.thumbnailFile.getAbsolutePath()));
        } else {
            thumbnail.setImageResource(R.drawable.loading_thumb);
        }

        ((TextView) convertView.findViewById(R.id.txt_caption))
                .setText((ni.caption != null) ? ni.caption : "");
        ((TextView) convertView.findViewById(R.id.txt_char_count))
                .setText(context.getString(R.string.novel_list_char_count_fmt,
                        ni.charCount, ni.totalPage));
        TextView txtSeries = (TextView) convertView
                .findViewById(R.id.txt_series);
        if (ni.seriesId >= 0) {
            txtSeries.setVisibility(View.VISIBLE);
        } else {
            txtSeries.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.txt_author))
                .setText(context.getString(R.string.novel_list_author_fmt,
                        ni.userName));
        ((TextView) convertView.findViewById(R.id.txt_tags))
                .setText((ni.tags != null) ? TextUtils.join("/", ni.tags) : "");

        return convertView;
    }

    protected static class LightweightNovelInfo {
        public long id;
        public String thumbnailUrl;
        public String title;
        public String caption;
        public int charCount;
        public int totalPage;
        public String userName;
        public String[] tags;
        public boolean restricted;
        public long seriesId = -1;

        public File thumbnailFile;
    }

}
