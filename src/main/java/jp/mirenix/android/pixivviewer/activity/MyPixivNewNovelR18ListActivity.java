/*
 * R-18 novel list screen passing list type 950 and its own title resource to
 * BaseNovelListActivity.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class MyPixivNewNovelR18ListActivity extends BaseNovelListActivity {

	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_novel_r18_new_arrival_of_mypixiv;
	}

	@Override
	protected int getListType() {
		return 950;
	}

}
