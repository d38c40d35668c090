/*
 * User list screen giving BaseUserListActivity the mypixiv_title string and list type 50002, with
 * no behavior of its own.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class MypixivListActivity extends BaseUserListActivity {

	@Override
	protected int getTitleResourceId() {
		return R.string.mypixiv_title;
	}

	@Override
	protected int getListType() {
		return 50002;
	}
}
