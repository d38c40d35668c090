/*
 * Feeds a list with one row per BookmarkDetailUserInfo, showing the date, the user name, the tags
 * joined by spaces and the comment. The array starts empty and is replaced whole by setList;
 * setList does not notify the list, so callers must do that themselves. Subclasses can change the
 * row layout through getItemLayoutResourceId, and getThumbnailUrl gives each row's avatar URL by
 * position.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.BookmarkDetailUserInfo;

public class BookmarkDetailListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	protected BookmarkDetailUserInfo[] infoList;
	protected Context context;

	public BookmarkDetailListAdapter(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// とりあえず空のリストを用意しとく
		infoList = new BookmarkDetailUserInfo[0];
		
		this.context = context;
	}

	/**
	 * アイテムをセットする
	 * @param infoList
	 */
	public void setList(BookmarkDetailUserInfo[] infoList) {
		// A null array is ignored, so the previous list stays in place and getCount keeps working.
		if(infoList == null) return;
		this.infoList = infoList;
	}
	
	/**
	 * infoListの内部にuserIdが一致する要素があるかを調べる
	 * (画像ファイルは登録しない)
	 * @param userId
	 * @param imageFile
	 * @return true if a matching entry exists.
	 */
	public boolean setAvatorFile(long userId, File imageFile) {
		// Only reports whether userId is present. For example, with users 5 and 9 loaded, userId 9
		// returns true, and imageFile is not used.
		for(BookmarkDetailUserInfo info : infoList) {
			if(info.userId == userId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * サムネイルのURLを取得
	 * @param position
	 * @return url for PixivCache
	 */
	public String getThumbnailUrl(int position) {
		return infoList[position].userMicroAvatorUrl;
	}
	
	@Override
	public int getCount() {
		return infoList.length;
	}

	@Override
	public Object getItem(int position) {
		return infoList[position];
	}

	@Override
	public long getItemId(int position) {
		// The user id doubles as the row id, so two entries for the same user share an id.
		return infoList[position].userId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, because every text field is overwritten below and
		// no stale value carries over.
		if(convertView == null) {
			convertView = inflater.inflate(getItemLayoutResourceId(), null);
		}

		BookmarkDetailUserInfo info = infoList[position];
		AppLog.d("name=" + info.userName);
		((TextView)convertView.findViewById(R.id.txt_date)).setText(info.date);
		((TextView)convertView.findViewById(R.id.txt_user_name)).setText(info.userName);
		((TextView)convertView.findViewById(R.id.txt_tags)).setText(info.tags != null ? 
				TextUtils.join(" ", info.tags) : "");
		((TextView)convertView.findViewById(R.id.txt_comment)).setText(info.comment != null ? info.comment : "");

		
		return convertView;
	}
	
	protected int getItemLayoutResourceId() {
		return R.layout.bookmark_detail_item;
	}
	
	/**
	 * Every position counts as loaded here.
	 */
	public boolean isLoaded(int position) {
		return true;
	}
	
}
