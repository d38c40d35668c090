/*
 * Lists the saved search conditions. A tap opens the novel or illustration result list for that
 * condition. The context menu moves, edits, opens or removes a condition; the options menu exports
 * or imports all conditions to one fixed file in the public Downloads folder after a confirmation.
 * Every change goes through the shared PixivInfoManager and is then followed by
 * notifyDataSetChanged on the adapter, which reads from that manager.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;
import jp.mirenix.android.pixivviewer.widget.SearchConditionListAdapter;

public class BookmarkedSearchConditionActivity extends ResourceInjectionActivity {
	@ResourceView(R.id.lv_conditions)
	private ListView lvConditions;

	/**
	 * The adapter reads through this same manager, so changes made through it appear after
	 * notifyDataSetChanged.
	 */
	private PixivInfoManager infoMgr;
	private SearchConditionListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the layout inflated below.
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.bookmarked_search_condition);
		this.setTitle(this.getString(
				R.string.window_title,
				this.getString(R.string.search_condition_title)));

		this.infoMgr = new PixivInfoManager(this);
		this.adapter = new SearchConditionListAdapter(this, this.infoMgr);

		this.lvConditions.setAdapter(this.adapter);
		this.lvConditions.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PixivSearchCondition cond = (PixivSearchCondition) parent
						.getItemAtPosition(position);

				// The stored position under "LIST" is cleared before any result list opens, here
				// and in the context menu's open item.
				infoMgr.clearLastPosition("LIST");

				Class<?> cls = SearchResultListActivity.class;
				if (cond.isNovel()) {
					cls = NovelSearchResultListActivity.class;
				}

				Intent intent = new Intent(
						BookmarkedSearchConditionActivity.this, cls);
				// The adapter's row id serves as the condition id and is narrowed to int.
				intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id", (int) id);
				BookmarkedSearchConditionActivity.this.startActivity(intent);
			}
		});
		this.registerForContextMenu(this.lvConditions);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the rows each time the screen returns to the foreground, so changes made while
		// it was hidden show up.
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenuInfo info = item.getMenuInfo();
		if (info instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) info;
			// Row id of the long-pressed item, used as the condition id by every case below.
			int id = (int) acmi.id;

			switch (item.getItemId()) {
			case R.id.menu_move_up:
				this.infoMgr.moveSearchConditionUp(id);
				this.adapter.notifyDataSetChanged();
				return true;
			case R.id.menu_move_down:
				this.infoMgr.moveSearchConditionDown(id);
				this.adapter.notifyDataSetChanged();
				return true;
			case R.id.menu_edit:
				this.edit(id);
				return true;
			case R.id.menu_open:
				this.infoMgr.clearLastPosition("LIST");

				// Novel conditions open the novel result list, as a click does.
				Intent intent = new Intent(this, this.infoMgr.getSearchCondition(id).isNovel()
						? NovelSearchResultListActivity.class : SearchResultListActivity.class);
				intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id", id);
				this.startActivity(intent);
				return true;
			case R.id.menu_remove:
				this.infoMgr.removeSearchCondition(id);
				this.adapter.notifyDataSetChanged();
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.lv_conditions) {
			this.getMenuInflater().inflate(R.menu.search_condition_context_menu,
					menu);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.search_condition_menu, menu);
		return true;
	}

	/**
	 * Export and import are enabled only while external storage is mounted; a null menu is simply
	 * accepted.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menu == null) {
			return true;
		}
		boolean mounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		menu.findItem(R.id.menu_export).setEnabled(mounted);
		menu.findItem(R.id.menu_import).setEnabled(mounted);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With storage not mounted, every item returns false here, including ones that would reach
		// the default branch.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}
		// Export and import use this one fixed path, so an import reads back what the last export
		// wrote.
		final File path = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"pixplorer_search_conditions.txt");
		File parent = path.getParentFile();
		// If the Downloads folder cannot be created, a toast is shown and neither action runs.
		if (!parent.exists()) {
            // Make sure the download directory exists.
			if (!parent.mkdirs()) {
                // parent dir could not be created
				Toast.makeText(this, R.string.failed_to_create_save_dir, Toast.LENGTH_LONG).show();
                return false;
			}
        }
		
		switch (item.getItemId()) {
		case R.id.menu_export:
			AlertDialog dlg = new AlertDialog.Builder(this)
					.setMessage(
							this.getString(
									R.string.search_condition_export_message,
									path.getAbsolutePath()))
					.setPositiveButton(android.R.string.yes,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// Only the logged-in user's conditions are written. An
										// IOException is reported in a dialog.
										infoMgr.saveSearchConditions(path,
												infoMgr.getLoginUserId());
										Toast.makeText(
												BookmarkedSearchConditionActivity.this,
												R.string.success,
												Toast.LENGTH_SHORT).show();
									} catch (IOException e) {
										AlertDialog dlg = new AlertDialog.Builder(
												BookmarkedSearchConditionActivity.this)
												.setMessage(R.string.failed)
												.setPositiveButton(
														android.R.string.ok,
														null).create();
										dlg.show();
									}
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();

			dlg.show();
			return true;

		case R.id.menu_import:
			dlg = new AlertDialog.Builder(this)
					.setMessage(
							this.getString(
									R.string.search_condition_import_message,
									path.getAbsolutePath()))
					.setPositiveButton(android.R.string.yes,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										infoMgr.restoreSearchConditions(path);
										Toast.makeText(
												BookmarkedSearchConditionActivity.this,
												R.string.success,
												Toast.LENGTH_SHORT).show();

										// Refreshes the list so the imported conditions show.
										adapter.notifyDataSetChanged();
									} catch (IOException e) {
										AlertDialog dlg = new AlertDialog.Builder(
												BookmarkedSearchConditionActivity.this)
												.setMessage(R.string.failed)
												.setPositiveButton(
														android.R.string.ok,
														null).create();
										dlg.show();
									}
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();

			dlg.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the condition editor for the given condition id.
	 */
	private void edit(int id) {
		Intent intent = new Intent(this, SearchConditionActivity.class);
		intent.putExtra("jp.mirenix.android.pixivviewer.search_condition_id", id);
		this.startActivity(intent);
	}
}
