/*
 * Collects user search conditions or a user id and opens the matching screen. The search button
 * clears the saved LIST position, then sends the name, the comment and two checkbox flags to
 * UserSearchResultListActivity. The direct-jump button opens UserDashboardActivity for a typed
 * numeric user id.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

public class UserSearchConditionActivity extends ResourceInjectionActivity {
	
	
	@ResourceView(R.id.btn_search) private Button btnSearch;
	@ResourceView(R.id.btn_direct_jump) private Button btnDirectJump;
	@ResourceView(R.id.edt_user_id) private EditText edtUserId;
	@ResourceView(R.id.edt_name) private EditText edtName;
	@ResourceView(R.id.edt_comment) private EditText edtComment;
	@ResourceView(R.id.chk_no_illust) private CheckBox chkNoIllust;
	@ResourceView(R.id.chk_mf) private CheckBox chkMf;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_search_condition);
		
		// The screen title is nested inside the shared window_title format string.
		String title = getString(R.string.user_search_title);
		title = getString(R.string.window_title, title);
		setTitle(title);
		
		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		
		btnDirectJump.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				directJump();
			}
		});
		
	}
	
	private void directJump() {
		String userIdString = edtUserId.getText().toString();
		// isDigitsOnly accepts an empty string, so the length check is what rejects empty input.
		if (userIdString.length() == 0 || !TextUtils.isDigitsOnly(userIdString)) {
			return;
		}
		long userId;
		try {
			// Digits alone can still overflow a long, for example twenty nines, so a parse failure
			// also returns silently.
			userId = Long.parseLong(userIdString);
		} catch (NumberFormatException e) {
			return;
		}
		Intent intent = new Intent(this, UserDashboardActivity.class);
		// The user id travels under the illust_id extra key, the same key UserProfileActivity
		// reads its user id from.
		intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
		startActivity(intent);
	}
	
	private void search() {
		String name = edtName.getText().toString();
		String comment = edtComment.getText().toString();
		
		// At least one of name or comment must be non-empty; otherwise a dialog with only an OK
		// button is shown and nothing is launched.
		if (name.length() == 0 && comment.length() == 0) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.user_search_empty_condition)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
			return;
		}
		
		boolean mf = chkMf.isChecked();
		boolean noIllust = chkNoIllust.isChecked();
		
		PixivInfoManager infoMgr = new PixivInfoManager(this);
		// The saved LIST position is cleared each time before a new search is launched.
		infoMgr.clearLastPosition("LIST");
		
		Intent intent = new Intent(this, UserSearchResultListActivity.class);
		// These extra keys match the ones UserSearchResultListActivity reads; an unchecked box
		// arrives as false, which is also the default there for a missing flag.
		intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id.name", name);
		intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id.comment", comment);
		intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id.mf", mf);
		intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id.no_illust", noIllust);
		startActivity(intent);
	}
	
	
}
