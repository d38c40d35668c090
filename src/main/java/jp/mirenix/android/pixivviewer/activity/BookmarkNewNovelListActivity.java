/*
 * Sets list type 100 and its title string resource for the inherited novel list screen.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class BookmarkNewNovelListActivity extends BaseNovelListActivity {
	@Override
	protected int getListType() {
		return 100;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_novel_favorite_new;
	}
}
