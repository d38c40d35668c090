/*
 * Extends the illustration list adapter for the user's own works, keeping comment, view, rating
 * and bookmark counts in a larger holder and printing them on rows. The base setIllustList creates
 * holders through the overridden hook, so every real entry is a MyLightweightIllustInfo. getView
 * adds the count text after the base has bound the row. Filtering is always turned off.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;

public class MyIllustListAdapter extends IllustListAdapter {
	
	public MyIllustListAdapter(Context context, PixivCacheManager cm,
			ItemType itemType, boolean restrictR18) {
		super(context, cm, false, itemType, restrictR18);
	}

	private class MyLightweightIllustInfo extends LightweightIllustInfo {
		int commentCount;
		int views;
		int ratingCount;
		int ratingPoint;
		int bookmarkCount;
	}
	
	@Override
	protected LightweightIllustInfo createLightweightIllustInfo() {
		return new MyLightweightIllustInfo();
	}
	
	@Override
	protected void fillUpIllustInfo(final LightweightIllustInfo info, final PixivIllustInfo list) {
		super.fillUpIllustInfo(info, list);
		
		MyLightweightIllustInfo mInfo = ((MyLightweightIllustInfo)info);
		mInfo.bookmarkCount = list.getBookmarkCount();
		mInfo.commentCount = list.getCommentCount();
		mInfo.views = list.getViews();
		mInfo.ratingCount = list.getRatingCount();
		mInfo.ratingPoint = list.getRatingPoint();
	}
	
	@Override
	protected int getItemLayoutResourceId() {
		switch (itemType) {
		case List:
			return R.layout.my_illust_list_item;
		case Grid:
		case Grid64:
			// Only List gets its own layout; both grid types use the base layouts.
			return super.getItemLayoutResourceId();
		default:
			return super.getItemLayoutResourceId();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		TextView txtPoints = (TextView) view.findViewById(R.id.txt_points);
		// Skipped when the row's layout has no points text view.
		if (txtPoints != null) {
			MyLightweightIllustInfo info = (MyLightweightIllustInfo) illustList[position]; 
			txtPoints.setText(context.getString(R.string.my_illust_list_points,
					info.commentCount, info.views, info.ratingCount, info.ratingPoint, info.bookmarkCount));
		}
		
		return view;
	}
}
