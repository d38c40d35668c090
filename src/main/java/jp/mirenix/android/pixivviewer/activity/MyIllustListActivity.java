/*
 * Shows the user's own works, optionally limited to one tag taken from the launching Intent.
 * onCreate stores the tag before base setup. onStart reports the list type and tag to the info
 * manager, and createAdapter supplies a MyIllustListAdapter built from the cache manager, item
 * type and R-18 setting. A tag chosen in the options-menu dialog restarts the activity through
 * toggle, which clears the saved list position, launches a new instance carrying the tag and
 * finishes this one.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import jp.mirenix.android.di.annotation.WithOptionMenu;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.CloudTag;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.widget.IllustListAdapter;
import jp.mirenix.android.pixivviewer.widget.MyIllustListAdapter;

/**
 * The menu_tags item handled in onOptionsItemSelected comes from the menu resource named here.
 */
@WithOptionMenu(R.menu.my_illust_list_menu)
public class MyIllustListActivity extends BaseIllustListActivity {
	/**
	 * Null means all works; otherwise it is the tag filter.
	 */
	private String tag;

	@Override
	protected int getTitleResourceId() {
		return -1;
	}

	@Override
	protected int getListType() {
		// 600 for the unfiltered list, 601 when a tag is set.
		if (tag == null) {
			return 600;
		} else {
			return 601;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tag = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		getInfoMgr().setCurrentTag(getListType(), tag, null, null);
		super.onStart();
	}

	@Override
	protected IllustListAdapter createAdapter(Context context) {
		return new MyIllustListAdapter(context, getCacheMgr(), getAdapterItemType(), isR18Restricted());
	}

	@Override
	protected void setWindowTitle() {
		// Reads the tag from the Intent again, giving the same value stored in onCreate.
		String tag = getIntent().getStringExtra("jp.mirenix.android.pixivviewer.tag");
		if (tag == null) {
			setTitle(R.string.list_title_my_works);
		} else {
			setTitle(getString(R.string.list_title_my_works_tag, tag));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_tags:
			PixivInfoManager mgr = getInfoMgr();
			// Only one fixed entry precedes the tags here, so tags[i] sits at position i + 1.
			final CloudTag[] tags = mgr.getCloudTagList(-1L, 0);
			CharSequence[] tagNames = new CharSequence[tags.length + 1];

			tagNames[0] = getString(R.string.bookmark_tag_all);
			for (int i = 0; i<tags.length; i++) {
				tagNames[i + 1] = tags[i].toString();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bookmark_choose_tag);
			builder.setItems(tagNames, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String toShow = null;
					// Position 0 keeps toShow null for the full list; position 2 maps to tags[1].
					if (which == 0) { // All

					} else {
						toShow = tags[which - 1].tag;
					}
					toggle(toShow);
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

	private void toggle(String toShow) {
		// Resets the saved LIST position so the replacement list starts fresh.
		getInfoMgr().clearLastPosition("LIST");

		Intent intent = new Intent(this, MyIllustListActivity.class);
		// The current instance finishes right after, so the new one replaces it.
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		intent.putExtra("jp.mirenix.android.pixivviewer.tag", toShow);
		startActivity(intent);
		finish();
	}
}
