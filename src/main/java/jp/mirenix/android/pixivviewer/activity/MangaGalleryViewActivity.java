/*
 * Manga viewer that shows pages in a Gallery and supplies the hooks AbstractMangaViewActivity
 * calls. The adapter is only built once the Pixiv service connects, from the illust looked up by
 * illustId. At that point the last MANGA position is restored. Tapping or selecting a page loads
 * it normally. A long press loads it with the second flag true, and only when the cache location
 * is ext.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.MangaGalleryAdapter;

public class MangaGalleryViewActivity extends AbstractMangaViewActivity {

	@ResourceView(R.id.gal_manga)
	private Gallery gallery;

	private MangaGalleryAdapter adapter;

	protected int getCurrentSelectedPage() {
		return gallery.getSelectedItemPosition();
	}

	protected View[] getControlledViews() {
		return new View[] {gallery};
	}


	protected void setThumbnailImage(int page, File thumbnail) {
		// Thumbnails that arrive before the service connects are dropped, since no adapter exists
		// yet.
		if (adapter == null) {
			return;
		}
		adapter.setImage(page, thumbnail);

		adapter.notifyDataSetChanged();

	}

	protected void onPixivServiceConnected(PixivService service) {
		super.onPixivServiceConnected(service);
		PixivInfoManager infoMgr = getInfoMgr();

		PixivIllustInfo illustInfo = infoMgr.getIllust(illustId);
		adapter = new MangaGalleryAdapter(this, illustInfo);
		gallery.setAdapter(adapter);

		// The stored position is a long narrowed to int. A negative value skips restoring, leaving
		// the gallery's own initial selection.
		int startPage = (int)infoMgr.getLastPosition("MANGA", illustId);
		if (startPage >= 0) {
			gallery.setSelection(startPage);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				loadPage(position, false);
			}
		});
		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The long press reports handled only when loadPage returns true. With other cache
				// locations it is never consumed.
				if (getPrefs().getCacheLocation().equals("ext")) {
					return loadPage(position, true);
				} else {
					return false;
				}
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Selection changes, including those from showPrevPage and showNextPage, load the
			// page. A tap on the same item loads it again.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				loadPage(position, false);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	protected void showPrevPage() {
		// Steps the selection by one page from getCurrentSelectedPage. The selection listener then
		// loads the new page.
		gallery.setSelection(getCurrentSelectedPage() - 1);
	}

	protected void showNextPage() {
		gallery.setSelection(getCurrentSelectedPage() + 1);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.manga_gallery_view;
	}

}
