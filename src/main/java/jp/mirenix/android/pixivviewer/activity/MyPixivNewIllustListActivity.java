/*
 * Illustration list screen supplying only its title resource and list type 200 to
 * BaseIllustListActivity.
 */
package jp.mirenix.android.pixivviewer.activity;

import jp.mirenix.android.pixivviewer.R;

public class MyPixivNewIllustListActivity extends BaseIllustListActivity {
	@Override
	protected int getTitleResourceId() {
		return R.string.list_title_new_arrival_of_mypixiv;
	}

	@Override
	protected int getListType() {
		return 200;
	}
}
