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

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;

/**
 * Rows of a user list: the avatar, tagged with the user id, and the user's name.
 */
public class UserListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private PixivCacheManager cm;
	protected PixivUserInfo[] userList = new PixivUserInfo[0];

	public UserListAdapter(Context context, PixivCacheManager cm) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cm = cm;
	}

	public void setUserList(PixivUserInfo[] list) {
		if (list == null) return;
		this.userList = list;
	}

	/**
	 * Keeps the avatar file for the user; true when a row has this user.
	 */
	public boolean setAvatorFile(long userId, File file) {
		boolean found = false;
		for (PixivUserInfo info : userList) {
			if (info.id == userId) {
				info.avatarFile = file.getAbsolutePath();
				found = true;
			}
		}
		return found;
	}

	public boolean isLoaded(int position) {
		String file = userList[position].avatarFile;
		return file != null && new File(file).exists();
	}

	public String getThumbnailUrl(int position) {
		return userList[position].avatarUrl;
	}

	@Override
	public int getCount() {
		return userList.length;
	}

	@Override
	public Object getItem(int position) {
		return userList[position];
	}

	@Override
	public long getItemId(int position) {
		return userList[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.user_list_item, null);
		PixivUserInfo info = userList[position];
		((TextView)view.findViewById(R.id.txt_user_name)).setText(info.name);
		ImageView img = (ImageView)view.findViewById(R.id.img_author);
		img.setTag(info.id);
		if (info.avatarFile == null && info.avatarUrl != null) {
			File f = cm.get(info.avatarUrl);
			if (f != null && f.exists()) {
				info.avatarFile = f.getAbsolutePath();
			}
		}
		if (isLoaded(position)) {
			img.setImageDrawable(BitmapDrawable.createFromPath(info.avatarFile));
		} else {
			img.setImageResource(R.drawable.loading_thumb);
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
