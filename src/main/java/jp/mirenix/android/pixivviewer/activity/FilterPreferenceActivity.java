/*
 * Shows the logged-in user's filter words in a list and lets the user add or delete them.
 * FilterManager holds the stored entries. After every add or delete the activity reloads the whole
 * list for userId and hands the array to FilterListAdapter, which renders each entry's word and
 * type name. A type is stored as a number that indexes the filter_type_items string array, both in
 * a row and in the context-menu header.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.FilterInfo;
import jp.mirenix.android.pixivviewer.pixiv.FilterManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

public class FilterPreferenceActivity extends ResourceInjectionActivity {
	
	/**
	 * Backs the list with a plain array that setData replaces wholesale; it starts empty, so
	 * getCount is 0 before the first load.
	 */
	private static class FilterListAdapter extends BaseAdapter {

		private FilterInfo[] data = new FilterInfo[0];

		private Context context;
		private LayoutInflater inflator;

		public FilterListAdapter(Context context) {
			this.context = context;
			this.inflator = ((Activity) context).getLayoutInflater();
		}

		public void setData(FilterInfo[] data) {
			this.data = data;
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			AppLog.d("HERE:pos=" + pos);
			if (convertView == null) {
				// A new row is inflated only when the list supplies no view to reuse; both text
				// fields are rewritten on every call, so a reused row shows no stale text.
				convertView = inflator.inflate(R.layout.filter_list_item, null);
			}
			TextView txtWord = (TextView) convertView.findViewById(R.id.txt_word);
			TextView txtType = (TextView) convertView.findViewById(R.id.txt_type);
			FilterInfo item = getItem(pos);
			if (item == null) {
				return convertView;
			}
			if (txtWord != null) {
				txtWord.setText(item.word);
			}
			if (txtType != null) {
				// item.type must be a valid index into filter_type_items, or this throws
				// ArrayIndexOutOfBoundsException.
				txtType.setText(context.getResources().getStringArray(R.array.filter_type_items)[item.type]);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public FilterInfo getItem(int pos) {
			return data[pos];
		}

		@Override
		public long getItemId(int pos) {
			// The stored seq becomes the row id, so ids follow stored entries rather than list
			// positions.
			return getItem(pos).seq;
		}
	}

	@ResourceView(R.id.btn_add)
	private Button btnAdd;
	@ResourceView(R.id.lv_filter)
	private ListView lvFilter;

	private FilterListAdapter adapter;
	private FilterManager fmgr;
	private long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_edit);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lvFilter);
		adapter = new FilterListAdapter(this);
		lvFilter.setAdapter(adapter);
		fmgr = new FilterManager(this);
		userId = new PixivInfoManager(this).getLoginUserId();
		// A negative id means no user is logged in, and filters are kept per user, so the screen
		// is closed.
		if (userId < 0) {
			Toast.makeText(this, R.string.filter_require_login, Toast.LENGTH_SHORT).show();
			finish();
		}
		adapter.setData(fmgr.getFilterInfoList(userId));
	}

	private void add() {
		View v = getLayoutInflater().inflate(R.layout.filter_input, null);
		final EditText edtWord = (EditText) v.findViewById(R.id.edt_word);
		final Spinner spnType = (Spinner) v.findViewById(R.id.spn_type);
		// AlertDialog.Builderを使ってダイアログを表示
		new AlertDialog.Builder(this).setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = edtWord.getText().toString();
				// The spinner position is stored as the type, so the spinner's item order must
				// line up with filter_type_items, which later turns the number back into a name.
				int type = spnType.getSelectedItemPosition();
				if (text.trim().length() == 0) {
					return;
				}
				// Trimming first stops split from yielding an empty leading word; for example "
				// cat   dog " becomes {"cat", "dog"}, and each word is registered separately with
				// the same type.
				String[] words = text.trim().split("\\s+");
				add(words, type);
			}}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private void add(String[] words, int type) {
		for (String word : words) {
			FilterInfo item = new FilterInfo();
			item.word = word;
			item.type = type;
			item.userId = userId;
			AppLog.d("adding :" + item.word + ":" + item.type + ":" + item.userId);
			fmgr.register(item);
		}
		// The list is reloaded once, after all words are registered, rather than once per word.
		adapter.setData(fmgr.getFilterInfoList(userId));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == lvFilter.getId()) {
			AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// ami.position is the long-pressed row's index in the adapter array; the header reads,
			// for example, "cat(typeName)".
			FilterInfo item = adapter.getItem(ami.position);
			menu.setHeaderTitle(String.format("%1$s(%2$s)", item.word, getResources().getStringArray(R.array.filter_type_items)[item.type]));
			getMenuInflater().inflate(R.menu.filter_context_menu, menu);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_filter_delete) {
			AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			FilterInfo filter = adapter.getItem(ami.position);
			// Removes the entry through FilterManager, then reloads so the list matches what is
			// stored.
			fmgr.delete(filter);
			adapter.setData(fmgr.getFilterInfoList(userId));
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
