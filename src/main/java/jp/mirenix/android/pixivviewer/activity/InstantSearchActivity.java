/*
 * Shows a dialog listing the tags passed in the intent as check boxes. On search, it builds a
 * search condition from the checked tags and the spinner position. The condition is registered
 * through PixivInfoManager, and a search result list opens for the returned id. Both buttons
 * finish the dialog.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;
import java.util.Vector;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

public class InstantSearchActivity extends ResourceInjectionActivity {

	@ResourceView(R.id.ll_tags)
	private LinearLayout llTags;
	@ResourceView(R.id.spn_search_type)
	private Spinner spnSearchType;
	@ResourceView(R.id.btn_search)
	private Button btnSearch;
	@ResourceView(R.id.btn_cancel)
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtil.setDialogTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.instant_tag_search);

		// Final so the search click listener can read every box. Each box carries its
		// IllustTagInfo as its view tag.
		final List<CheckBox> cbList = new Vector<CheckBox>();
		Intent intent = getIntent();

		// Expects an array of IllustTagInfo; each element is cast without a check.
		Parcelable[] tags = intent
				.getParcelableArrayExtra("jp.mirenix.android.pixivviewer.tag");

		for (Parcelable tagP : tags) {
			IllustTagInfo info = (IllustTagInfo) tagP;
			CheckBox chk = new CheckBox(this);
			chk.setText(info.toString());

			chk.setTag(info);
			llTags.addView(chk);
			cbList.add(chk);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int pos = spnSearchType.getSelectedItemPosition();
				StringBuilder query = new StringBuilder();
				for (CheckBox chk : cbList) {
					if (chk.isChecked()) {
						// Joins checked tags with single spaces. For example, checking "A" and "B"
						// gives "A B".
						if (query.length() > 0) {
							query.append(" ");
						}
						query.append(((IllustTagInfo) chk.getTag()).tag);
					}
				}
				search(pos, query.toString(), getIntent().getBooleanExtra(
						"jp.mirenix.android.pixivviewer.novel", false));
				finish();
			}
		});

		// When the tag search type is novel, the search button is disabled and only cancel remains
		// usable.
		String tagSearchType = intent.getStringExtra("jp.mirenix.android.pixivviewer.tag_search_type");
		if ("novel".equals(tagSearchType)) {
			btnSearch.setEnabled(false);
		}

	}

	private void search(int type, String query, boolean novel) {
		PixivSearchCondition condition = new PixivSearchCondition();
		Vector<String> words = new Vector<String>();
		// An empty query still yields one empty word, because "".split returns a single empty
		// string. So with nothing checked, position 0 takes the single-word branch.
		for (String s : query.split("\\s+")) {
			words.add(s);
		}
		// Positions 0 and 1 depend on how many words there are and whether R-18 is present.
		// Position 2 maps to type 1 and position 3 to type 2. Any other position leaves the
		// condition's type unchanged.
		switch (type) {
		case 0:
			if (words.size() == 1) {
				condition.type = 0;
			} else {
				// Example: "A R-18" at position 0 becomes type 3 with words "A". "A B" stays type
				// 1 with both words.
				if (words.size() == 2 && words.contains("R-18")) {
					condition.type = 3;
					words.remove("R-18");
				} else {
					condition.type = 1;
				}
			}
			break;
		case 1:
			if (words.size() == 1) {
				condition.type = 3;
			} else {
				// Example: "A B" at position 1 becomes type 1 with words "R-18 A B". The tag is
				// inserted at the front only if it is absent.
				if (words.size() == 2 && words.contains("R-18")) {
					condition.type = 3;
					words.remove("R-18");
				} else {
					condition.type = 1;
					if (!words.contains("R-18")) {
						words.add(0, "R-18");
					}
				}
			}
			break;
		case 2:
			condition.type = 1;
			break;
		case 3:
			condition.type = 2;
			break;
		}
		condition.words = TextUtils.join(" ", words);

		// novel search types are offset by 10
		if (novel) {
			condition.type += 10;
		}
		PixivInfoManager mgr = new PixivInfoManager(this);
		condition.userId = mgr.getLoginUserId();

		// A negative id means registration failed, and no result screen is opened.
		final int searchCondId = mgr.register(condition);

		if (searchCondId >= 0) {
			Intent next = new Intent(
					this, novel ? NovelSearchResultListActivity.class : SearchResultListActivity.class);
			next.putExtra(
					"jp.mirenix.android.pixivviewer.search_condition_id",
					searchCondId);
			// Drops the saved LIST position before the new result list starts.
			mgr.clearLastPosition("LIST");
			startActivity(next);
		}
	}

}
