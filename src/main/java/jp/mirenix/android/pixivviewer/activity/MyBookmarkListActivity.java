/*
 * Shows the user's own bookmarks, split into public or private and optionally narrowed to one tag.
 * onCreate reads both choices from the launching Intent before base setup. getListType and
 * setWindowTitle derive from those two fields, and onStart hands the list type and tag to the info
 * manager. Changing visibility from the menu, or picking a tag in the dialog, never mutates this
 * instance: toggleBookmark clears the saved list position, starts a new copy of this activity with
 * the new extras and finishes the current one.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.CloudTag;

public class MyBookmarkListActivity extends BaseIllustListActivity {
	/**
	 * Read once from the Intent; it defaults to true when the extra is absent.
	 */
	private boolean publicBookmark;
	/**
	 * Null means no tag filter; otherwise it is the tag used for both the list type and the title.
	 */
	private String tag;

	@Override
	protected int getTitleResourceId() {
		// Returns -1 rather than a string id; the title is composed in setWindowTitle from
		// visibility and tag.
		return -1;
	}

	@Override
	protected int getListType() {
		// The two flags map to four codes: public untagged gives 700, public tagged 710, private
		// untagged 720, private tagged 730.
		if (publicBookmark) {
			if (tag == null) {
				return 700;
			} else {
				return 710;
			}
		} else {
			if (tag == null) {
				return 720;
			} else {
				return 730;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		publicBookmark = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.public", true);
		tag = intent.getStringExtra("jp.mirenix.android.pixivviewer.tag");
		// Extras are stored before super.onCreate so the fields are already set when the base
		// class runs its own setup.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		getInfoMgr().setCurrentTag(getListType(), tag, null, null);
		super.onStart();
	}

	@Override
	protected void setWindowTitle() {
		// Starts from the private label and swaps to the public one only when publicBookmark is
		// true.
		int title_id = R.string.private_bookmark;
		if (publicBookmark) {
			title_id = R.string.public_bookmark;
		}

		// Without a tag only the visibility label is embedded; with tag X the tag format receives
		// X followed by that label.
		if (tag == null) {
			setTitle(getString(
					R.string.window_title,
					getString(R.string.list_title_my_bookmarks,
							getString(title_id))));

		} else {
			setTitle(getString(
					R.string.window_title,
					getString(R.string.list_title_my_bookmarks_tag,
							tag,
							getString(title_id))));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = true;
		getMenuInflater().inflate(R.menu.bookmark_menu, menu);
		// Only the item for the opposite visibility is shown, so choosing it always switches; on a
		// public list only menu_private is visible.
		if (publicBookmark) {
			menu.findItem(R.id.menu_public).setVisible(false);
			menu.findItem(R.id.menu_private).setVisible(true);
		} else {
			menu.findItem(R.id.menu_public).setVisible(true);
			menu.findItem(R.id.menu_private).setVisible(false);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_public:
			// Switches visibility while keeping the current tag.
			toggleBookmark(true, tag);
			return true;
		case R.id.menu_private:
			toggleBookmark(false, tag);
			return true;
		case R.id.menu_tags:
			// Two fixed entries precede the fetched tags in the dialog, so tags[i] appears at
			// position i + 2.
			final CloudTag[] tags = getInfoMgr().getCloudTagList(-1L, 1);
			CharSequence[] tagNames = new CharSequence[tags.length + 2];

			tagNames[0] = getString(R.string.bookmark_tag_all);
			// A fixed literal entry; the click handler passes the same literal back as the tag.
			tagNames[1] = "\u672a\u5206\u985e";
			for (int i = 0; i<tags.length; i++) {
				tagNames[i + 2] = tags[i].toString();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bookmark_choose_tag);
			builder.setItems(tagNames, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String toShow = null;
					// Position 0 leaves toShow null, reopening the list unfiltered; position 1
					// passes the literal entry; position 3 maps to tags[1].
					if (which == 0) { // All

					} else if (which == 1) {
						toShow = "\u672a\u5206\u985e";

					} else {
						toShow = tags[which - 2].tag;
					}
					// Keeps the current visibility from the field and changes only the tag.
					toggleBookmark(publicBookmark, toShow);
				}
			});
			builder.setNeutralButton(android.R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void toggleBookmark(boolean publicBookmark, String toShow) {
		// Clears the saved position under the key LIST before this list is replaced.
		getInfoMgr().clearLastPosition("LIST");

		Intent intent = new Intent(this, MyBookmarkListActivity.class);
		// Set because this activity finishes right after, so the new instance takes its place
		// instead of stacking above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		intent.putExtra("jp.mirenix.android.pixivviewer.public", publicBookmark);
		intent.putExtra("jp.mirenix.android.pixivviewer.tag", toShow);
		startActivity(intent);
		finish();
	}
}
