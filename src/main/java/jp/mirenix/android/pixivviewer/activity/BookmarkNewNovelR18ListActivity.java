/*
 * Sets list type 900 and its R18 title string resource for the inherited novel list screen.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class BookmarkNewNovelR18ListActivity extends BaseNovelListActivity {
	@Override
	protected int getListType() {
		return 900;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_novel_r18_new_arrival_of_favorites;
	}
}
