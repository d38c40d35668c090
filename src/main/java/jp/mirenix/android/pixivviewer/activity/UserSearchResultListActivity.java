/*
 * Shows user search results for the name, comment and flags passed by UserSearchConditionActivity.
 * It pages through the service's user search under the fixed list type 80010.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.mirenix.android.pixivviewer.ListPageRequester;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class UserSearchResultListActivity extends BaseUserListActivity {
	
	
	private String name;
	private String comment;
	private boolean mf;
	private boolean noIllust;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The extras are read after super.onCreate; missing flags default to false.
		this.name = intent.getStringExtra("jp.mirenix.android.pixivviewer.search_condition_id.name");
		this.comment = intent.getStringExtra("jp.mirenix.android.pixivviewer.search_condition_id.comment");
		this.mf = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.search_condition_id.mf", false);
		this.noIllust = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.search_condition_id.no_illust", false);
	}
	
	@Override
	protected ListPageRequester createRequester(final int listType) {
		ListPageRequester requester = new ListPageRequester() {
			@Override
			public void request(PixivService service, int nextPage) {
				// The fields are read when request runs, not when the requester is built. The
				// service takes noIllust before mf, the reverse of the field order.
				service.searchUser(name, comment, noIllust, mf, nextPage);
			}
		};
		return requester;
	}
	
	@Override
	protected int getListType() {
		return 80010;
	}
	
	@Override
	protected int getTitleResourceId() {
		return R.string.user_search_result_title;
	}
	
	
}
