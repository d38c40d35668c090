/*
 * Illustration list screen with list type 0 and the all-new-arrivals title; BaseIllustListActivity
 * supplies everything else.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class NewIllustListActivity extends BaseIllustListActivity {
	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_new_arrival_of_all;
	}

	@Override
	protected int getListType() {
		return 0;
	}
}
