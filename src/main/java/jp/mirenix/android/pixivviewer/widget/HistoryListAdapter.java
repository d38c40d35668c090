/*
 * Binds history rows from a Cursor into history_list_item views, showing the date, title, user
 * name and, when present, a point value. The cursor must provide DATE, POINT, TITLE and USER_NAME
 * columns, since getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.R;

public class HistoryListAdapter extends CursorAdapter {

    public HistoryListAdapter(Context context, Cursor c) {
        super(context, c);
    }

    public HistoryListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView txt_date = (TextView)view.findViewById(R.id.txt_date);
        final TextView txt_point = (TextView)view.findViewById(R.id.txt_point);
        final TextView txt_title = (TextView)view.findViewById(R.id.txt_title);
        final TextView txt_author = (TextView)view.findViewById(R.id.txt_author);
        String date = cursor.getString(cursor.getColumnIndexOrThrow("DATE"));
        int point = cursor.getInt(cursor.getColumnIndexOrThrow("POINT"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("TITLE"));
        String author = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
        txt_date.setText(date);
        // A negative POINT hides the point view, while 0 and above are formatted with
        // history_point_fmt. Both branches set visibility because row views are reused across
        // cursor positions.
        if (point >= 0) {
            txt_point.setText(context.getString(R.string.history_point_fmt, point));
            txt_point.setVisibility(View.VISIBLE);
        }
        else {
            txt_point.setVisibility(View.GONE);
        }
        txt_title.setText(title);
        txt_author.setText(author);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // レイアウトIDを指定してViewを作る
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout parameters on the XML root are not applied.
        View retView = inflater.inflate(R.layout.history_list_item, null);

        // データをViewに入れる
        bindView(retView, context, cursor);

        // Viewを返す
        return retView;
    }

}
