/*
 * Illustration list screen with list type 800 and the R-18 new-arrivals title, inheriting all
 * other behavior from BaseIllustListActivity.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class NewIllustR18ListActivity extends BaseIllustListActivity {
	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_r18_new_arrival_of_all;
	}

	@Override
	protected int getListType() {
		return 800;
	}
}
