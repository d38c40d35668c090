package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;

/**
 * Rows of the saved search conditions: the words with their search type, and a mark on novel
 * conditions.
 */
public class SearchConditionListAdapter extends BaseAdapter {

	/** Position in R.array.search_condition_types of each stored base type 0 to 3. */
	private static final int[] TYPE_POSITIONS = {0, 2, 3, 1};

	private LayoutInflater inflater;
	private PixivInfoManager infoMgr;
	private String[] typeNames;
	private String novelMark;
	private PixivSearchCondition[] conditions = new PixivSearchCondition[0];

	public SearchConditionListAdapter(Context context, PixivInfoManager infoMgr) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeNames = context.getResources().getStringArray(R.array.search_condition_types);
		novelMark = context.getString(R.string.search_condition_novel_mark);
		this.infoMgr = infoMgr;
	}

	@Override
	public int getCount() {
		return conditions.length;
	}

	@Override
	public Object getItem(int position) {
		return conditions[position];
	}

	@Override
	public long getItemId(int position) {
		return conditions[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.search_condition_item, null);
		PixivSearchCondition cond = conditions[position];
		int type = cond.getBaseType();
		String typeName = type >= 0 && type < TYPE_POSITIONS.length ? typeNames[TYPE_POSITIONS[type]] : "";
		((TextView)view.findViewById(R.id.txt_words)).setText(cond.words + " (" + typeName + ")");
		((TextView)view.findViewById(R.id.txt_novel_mark)).setText(cond.isNovel() ? novelMark : "");
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		conditions = infoMgr.getSearchConditionList();
		super.notifyDataSetChanged();
	}
}
