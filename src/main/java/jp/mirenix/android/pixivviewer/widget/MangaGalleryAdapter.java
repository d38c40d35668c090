/*
 * Backs a gallery with one pre-inflated view per manga page, each showing the loading image until
 * setImage puts in the page's file. All views are created in the constructor and returned
 * unchanged by getView, so convertView is ignored and every page view stays in memory.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import java.io.File;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;

public class MangaGalleryAdapter extends BaseAdapter implements SpinnerAdapter {

	View[] views;
	
	public MangaGalleryAdapter(Context context, PixivIllustInfo info) {
		views = new View[info.getMangaPage()];
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < views.length; i++) {
			views[i] = inflater.inflate(R.layout.manga_view_item, null);
		}
		for (View view : views) {
			((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.loading_thumb);
		}
	}
	
	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public ImageView getItem(int position) {
		return ((ImageView)views[position].findViewById(R.id.imageView));
	}

	@Override
	public long getItemId(int position) {
		return views[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return views[position];
	}

	public void setImage(int position, File file) {
		ImageView v = getItem(position);
		// Decodes on the calling thread; center-crop is set only when a real page replaces the
		// loading image.
		v.setImageDrawable(BitmapDrawable.createFromPath(file.getAbsolutePath()));
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
}
