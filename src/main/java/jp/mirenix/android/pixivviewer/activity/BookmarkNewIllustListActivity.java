/*
 * Sets list type 100 and its title string resource for the inherited illustration list screen.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class BookmarkNewIllustListActivity extends BaseIllustListActivity {
	@Override
	protected int getListType() {
		return 100;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_new_arrival_of_favorites;
	}
}
