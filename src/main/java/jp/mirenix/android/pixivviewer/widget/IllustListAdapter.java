/*
 * Turns arrays of illustration records into list or grid rows, swapping in a restricted or
 * filtered image when an item is blocked. setIllustList copies each record into a slim per-row
 * holder through the overridable create and fill hooks. getView then runs the tag filter once per
 * holder, looks up the cached thumbnail file, and asks the missing-thumbnail handler to fetch it
 * when absent. After a fetch, setThumbFile stores the file and reports whether the row may show
 * it. An optional last view becomes a trailing extra row, counted only once the list is rebuilt
 * after it is set.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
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
import jp.mirenix.android.pixivviewer.entity.FilterInfo;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.FilterManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;

public class IllustListAdapter extends BaseAdapter {
	
	/**
	 * Chooses the row layout in getItemLayoutResourceId.
	 */
	public enum ItemType {
		List,
		Grid,
		Grid64
	}
	
	private LayoutInflater inflater;

	/**
	 * One entry per illustration, plus a trailing placeholder when lastView is set; setIllustList
	 * replaces the whole array rather than resizing it.
	 */
	protected LightweightIllustInfo[] illustList;
	
	private PixivCacheManager cm;
	
	/**
	 * Null until setMissingHandler is called; getView then skips the fetch request.
	 */
	private MissingThumbnailHandler missingHandler = null;
	
	protected Context context;
	
	private boolean restrictR18 = false;
	
	/**
	 * When filter is true, the logged-in user's filter rules are loaded once here; otherwise
	 * filterInfo stays null and getView never filters.
	 */
	public IllustListAdapter(Context context, PixivCacheManager cm, 
			boolean filter, ItemType itemType, boolean restrictR18) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		illustList = new LightweightIllustInfo[0];
		this.cm = cm;
		this.context = context;
		
		if (filter) {
			FilterManager fm = new FilterManager(context);
			PixivInfoManager im = new PixivInfoManager(context);
			filterInfo = fm.getFilterInfoList(im.getLoginUserId());
			AppLog.d("got " + filterInfo.length + " filter info");
		}
		this.itemType = itemType;
		this.restrictR18 = restrictR18;
	}

	/**
	 * Per-row copy of a record: restricted is set once in fillUpIllustInfo, while filtered and
	 * filterChecked are set later in getView.
	 */
	protected class LightweightIllustInfo {
		public long id;
		public File thumbFile;
		public boolean filtered;
		public boolean restricted;
		public String title;
		public IllustTagInfo[] tags;
		public String thumbUrl;

		/**
		 * Becomes true once the tag filter has run for this entry, so getView filters each entry
		 * at most once.
		 */
		public boolean filterChecked;
	}
	
	private FilterInfo[] filterInfo;
	
	protected ItemType itemType;
	
	protected int getItemLayoutResourceId() {
		switch (itemType) {
		case List:
			return R.layout.illust_list_item;
		case Grid:
			return R.layout.illust_list_item_grid;
		case Grid64:
			return R.layout.illust_list_item_grid64;
		default:
			return R.layout.illust_list_item;
		}
	}
	
	private View lastView = null;
	
	/**
	 * Only an empty list is rebuilt here, giving a single placeholder row; a non-empty list keeps
	 * its length until the next setIllustList.
	 */
	public void setLastView(View lastView) {
		this.lastView= lastView;
		if (illustList.length == 0) {
			setIllustList(new PixivIllustInfo[0]);
		}
	}
	
	public void setIllustList(PixivIllustInfo[] list) {
		// A null list is ignored and the previous rows stay.
		if (list == null) return;
		
		// For example, 20 records with a last view give 21 slots, and index 20 is the placeholder.
		illustList = new LightweightIllustInfo[list.length + (lastView == null ? 0 : 1)];
		for (int i = 0; i < list.length; i++) {
			LightweightIllustInfo info = createLightweightIllustInfo();
			fillUpIllustInfo(info, list[i]);
			
			illustList[i] = info;
		}
		if (lastView != null) {
			// placeholder entry shown as lastView
			LightweightIllustInfo info = new LightweightIllustInfo();
			// The placeholder is pre-marked as checked and unfiltered, with id -1 and no tags,
			// title or thumbnail.
			info.filterChecked = true;
			info.filtered = false;
			info.id = -1;
			info.tags = new IllustTagInfo[0];
			info.thumbFile = null;
			info.thumbUrl = null;
			info.title = null;
			illustList[illustList.length - 1] = info;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Subclasses can return a larger holder here; fillUpIllustInfo then receives that same object.
	 */
	protected LightweightIllustInfo createLightweightIllustInfo() {
		return new LightweightIllustInfo();
	}
	
	protected void fillUpIllustInfo(final LightweightIllustInfo info, final PixivIllustInfo list) {
		info.id = list.getId();
		info.thumbUrl = list.getThumbnailUrl();
		info.title = list.getTitle();
		info.tags = list.getTags();
		
		// Only when restrictR18 is set: restricted if either R-18 flag is true, or if any tag
		// equals "R-18" or "R-18G" exactly.
		boolean r18 = false;
		if (restrictR18) {
			if (list.getR18() || list.getR18g()) {
				r18 = true;
			}
			if (!r18 && list.getTags() != null) {
				for (IllustTagInfo tag : list.getTags()) {
					if ("R-18".equals(tag.tag) || "R-18G".equals(tag.tag)) {
						r18 = true;
					}
				}
			}
		}
		
		if (r18) {
			info.restricted = true;
		}
	}
	
	/**
	 * Linear scan by id that returns true only when the entry exists and is neither filtered nor
	 * restricted, meaning the row will show the file; an unknown id gives false.
	 */
	public boolean setThumbFile(long id, File file) {
		for (LightweightIllustInfo info : illustList) {
			if (info.id == id) {
				info.thumbFile = file;
				return !(info.filtered || info.restricted);
			}
		}
		
		return false;
	}
	
	public void setMissingHandler(MissingThumbnailHandler missingHandler) {
		this.missingHandler = missingHandler;
	}
	
	/**
	 * Throws for p past the end. The placeholder row always counts as loaded; other rows count
	 * only when their thumbnail file exists on disk.
	 */
	public boolean isLoaded(int p) {
		if (p >= illustList.length) {
			throw new ArrayIndexOutOfBoundsException("idx=" + p + ", len=" + illustList.length);
		}
		
		if (lastView != null && p == illustList.length - 1) {
			return true;
		}
		
		if (illustList[p].thumbFile != null && illustList[p].thumbFile.exists()) {
			return true;
		}
		
		return false;
	}
	
	public String getThumbnailUrl(int p) {
		return illustList[p].thumbUrl;
	}

	@Override
	public int getCount() {
		return illustList.length;
	}

	@Override
	public Object getItem(int position) {
		return illustList[position];
	}

	@Override
	public long getItemId(int position) {
		return illustList[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder position returns the caller's view as is, never recycled or bound.
		if (lastView != null && position == illustList.length - 1) {
			return lastView;
		}

		View view;
		// A recycled view is reused only if it has a thumbnail image view, so a non-item view is
		// not bound as a row.
		if (convertView != null && convertView.findViewById(R.id.img_thumbnail) != null) {
			view = convertView;
		} else {
			view = inflater.inflate(getItemLayoutResourceId(), null);
		}
		final LightweightIllustInfo info = illustList[position];
		((TextView)view.findViewById(R.id.txt_title)).setText(info.title);
		final ImageView img = (ImageView)view.findViewById(R.id.img_thumbnail);
		img.setTag(info.id);
		
		// The filter runs only when rules exist, the entry is unchecked and it has tags; entries
		// with null tags stay unchecked and unfiltered.
		if (filterInfo != null && !info.filterChecked && info.tags != null) {
			Util.FilterResult result = Util.checkFilter(info.title, info.tags, filterInfo);
			if (result.equals(Util.FilterResult.NoDisp)) {
				info.filtered = true;
			}
			info.filterChecked = true;
		}

		// Restricted takes precedence over filtered, and either one shows a fixed image without
		// touching the cache.
		if (info.restricted) {
			img.setImageResource(R.drawable.restricted);
		} else if (info.filtered) {
			img.setImageResource(R.drawable.filtered);
		} else {
			// The cache is checked only while no file is known; the file from cm.get is kept only
			// if it already exists.
			if (info.thumbFile == null && info.thumbUrl != null) {
				File f = cm.get(info.thumbUrl);
				if (f.exists()) {
					info.thumbFile = f;
				}
			}
			if (info.thumbFile != null && info.thumbFile.exists()) {
				try {
					img.setImageDrawable(BitmapDrawable.createFromPath(info.thumbFile.getAbsolutePath()));
				} catch (OutOfMemoryError e) {
					AppLog.e("outofmemory", e);
					img.setImageResource(R.drawable.out_of_memory);
				}
			} else {
				// The handler is called on every bind while the file is absent, so it can receive
				// the same id more than once.
				img.setImageResource(R.drawable.loading_thumb);
				if (missingHandler != null) missingHandler.missing(info.id, info.thumbUrl);
			}
		}
		
		return view;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
