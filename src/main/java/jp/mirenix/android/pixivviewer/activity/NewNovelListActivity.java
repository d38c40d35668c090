/*
 * Novel list screen with list type 0 and the list_title_novel_new title, otherwise relying on
 * BaseNovelListActivity.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class NewNovelListActivity extends BaseNovelListActivity {
	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_novel_new;
	}

	@Override
	protected int getListType() {
		return 0;
	}
}
