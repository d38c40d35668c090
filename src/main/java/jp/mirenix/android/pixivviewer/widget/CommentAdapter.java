/*
 * Supplies comment rows for one illustration, taking the comment array and the commenter names
 * from PixivInfoManager and the stamp images from PixivCacheManager. The list stays empty until
 * notifyDataSetChanged is called, which reloads the comments for illustId before redrawing. Each
 * row stores its user id on the name text and its comment entity on the delete button, so the
 * shared click listeners can tell which row was tapped.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivCommentInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.view.ViewUtil;

public class CommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private long illustId;
	private PixivCacheManager cm;
	private PixivInfoManager infoMgr;
	PixivCommentInfo[] comments;
	View.OnClickListener onNameClickListener;
	View.OnClickListener onDeleteClickListener;
	boolean isAllCommentDeletable;
	boolean showStamp;

	public CommentAdapter(Context context,
			long illustId,
			PixivInfoManager infoMgr, 
			PixivCacheManager cm,
			View.OnClickListener onNameClickListener,
			View.OnClickListener onDeleteClickListener,
			boolean isAllCommentDeletable,
			boolean showStamp) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.illustId = illustId;
		this.infoMgr = infoMgr;
		this.cm = cm;
		this.comments = new PixivCommentInfo[0];
		this.onNameClickListener = onNameClickListener;
		this.onDeleteClickListener = onDeleteClickListener;
		this.isAllCommentDeletable = isAllCommentDeletable;
		this.showStamp = showStamp;
	}
	
	@Override
	public int getCount() {
		return comments.length;
	}

	@Override
	public PixivCommentInfo getItem(int position) {
		return comments[position];
	}

	@Override
	public long getItemId(int position) {
		// Rows are identified by position, not by any comment field.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.comment_list_item, null);
		}
		
		ViewUtil vu = new ViewUtil(convertView);
		TextView txtName = vu.findTextView(R.id.txt_name);
		TextView txtComment = vu.findTextView(R.id.txt_comment);
		TextView txtDate = vu.findTextView(R.id.txt_comment_date);
		ImageView imgStamp = vu.findImageView(R.id.img_stamp);
		Button btnDeleteComment = vu.findButton(R.id.btn_delete_comment);
		
		txtName.setText(infoMgr.getUserInfo(comments[position].userId).name);
		txtName.setTag(comments[position].userId);
		// A comment with a stamp URL shows either the stamp image or an italic placeholder in
		// place of its text; otherwise the text is shown and the image hidden. The visibility of
		// both views is set in every branch because a recycled row may carry the other state.
		if(comments[position].stampUrl != null) {
			if(showStamp) {
				// The cache maps the stamp URL to a local file. If that file does not exist yet, a
				// loading image is shown and the image view is tagged with the URL's hashCode
				// boxed as a Long.
				File stampFile = cm.get(comments[position].stampUrl);
				if(!stampFile.exists()) stampFile = null;
				if(stampFile != null && stampFile.exists()) {
					imgStamp.setImageDrawable(BitmapDrawable.createFromPath(stampFile.getAbsolutePath()));
				} else {
					imgStamp.setImageResource(R.drawable.loading_thumb);
					imgStamp.setTag(Long.valueOf(comments[position].stampUrl.hashCode()));
				}
				imgStamp.setVisibility(View.VISIBLE);
				txtComment.setVisibility(View.GONE);
			} else {
				// スタンプを表示しない場合は斜体の代替テキストを出す
               String loadingStr = "[stamp]";
               SpannableStringBuilder sb = SpannableStringBuilder.valueOf(loadingStr);
               sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, loadingStr.length(), 0);
               txtComment.setText(sb);
               imgStamp.setVisibility(View.GONE);
               txtComment.setVisibility(View.VISIBLE);
			}
		} else {
			txtComment.setText(comments[position].comment);
			imgStamp.setVisibility(View.GONE);
			txtComment.setVisibility(View.VISIBLE);
		}
		txtDate.setText(comments[position].commentDate);
		txtName.setOnClickListener(onNameClickListener);

		// The delete button appears when every comment is deletable or this comment has a tt
		// value. For example, with isAllCommentDeletable false and tt null, the button is hidden
		// and its listener cleared, so a recycled row keeps no active handler.
		if(!isAllCommentDeletable && comments[position].tt == null) {
			btnDeleteComment.setVisibility(View.GONE);
			btnDeleteComment.setOnClickListener(null);
		} else {
			btnDeleteComment.setTag(comments[position]);
			btnDeleteComment.setVisibility(View.VISIBLE);
			btnDeleteComment.setOnClickListener(onDeleteClickListener);
		}

		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The reload must come before super, because super makes the list query getCount and
		// getView, which read this array.
		comments = infoMgr.getComments(illustId);
		super.notifyDataSetChanged();
	}
	
}
