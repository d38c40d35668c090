/*
 * Lists a user's novels, decoding the user id and user list type from the list type passed in the
 * launching Intent, and titles the window with the user's name and an optional tag. onCreate fills
 * the fields before calling super.onCreate, and getTitleResourceId and setWindowTitle then read
 * them.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager;

public class UserNovelListActivity extends BaseNovelListActivity {
	
	
	private long userId;
	private int userListType;
	private String tag;
	private int listType;
	private boolean fromImplicit;
	
	@Override
	protected int getListType() {
		// Shifts the Intent's list type into this screen's range, so list type 3 reports 50013.
		return listType + 50010;
	}
	
	@Override
	protected int getTitleResourceId() {
		// Any user list type other than 0 yields -1, which makes setWindowTitle leave the title
		// unchanged.
		if (userListType != 0) {
			return -1;
		}
		
		return tag == null ? R.string.user_works_title : R.string.user_works_title_tag;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// パラメータチェック
		Intent intent = getIntent();
		listType = intent.getIntExtra("jp.mirenix.android.pixivviewer.list_type", -1);
		if (listType < 0) {
			AppLog.e("something wrong");
			// Android throws if onCreate returns without calling super.onCreate, so it still runs
			// on this early exit before finish.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		fromImplicit = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.from_implicit", false);
		
		Number[] userListTypeInfo = new PixivNovelInfoManager(this).getUserListType(listType);
		if (userListTypeInfo == null) {
			AppLog.e("something wrong");
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		// Element 0 of the looked-up pair is the user id and element 1 is the user list type; a
		// null pair ends the screen in the same way as a bad list type.
		userId = userListTypeInfo[0].longValue();
		userListType = userListTypeInfo[1].intValue();
		tag = intent.getStringExtra("jp.mirenix.android.pixivviewer.tag");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setWindowTitle() {
		final int r = getTitleResourceId(); if (r < 0) { return; }
		
		PixivUserInfo user = null;
		try {
			// Screens opened implicitly skip the user lookup and get an empty name in the title; a
			// lookup exception leaves the title unset.
			if (!fromImplicit) {
				user = getInfoMgr().getUserInfo(userId);
			}
		} catch (Exception e) {
			AppLog.e("something wrong", e);
			return;
		}
		
		String userName = user != null ? user.name : "";
		if (tag != null) {
			setTitle(getString(r, userName, tag));
		} else {
			setTitle(getString(r, userName));
		}
	}
	
}
