/*
 * Novel list screen configured by a title string and list type 200, with everything else left to
 * BaseNovelListActivity.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class MyPixivNewNovelListActivity extends BaseNovelListActivity {

	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_novel_mypixiv_new;
	}

	@Override
	protected int getListType() {
		return 200;
	}

}
