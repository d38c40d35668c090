/*
 * Shows a manga one page at a time with previous and next buttons, tracking a zero-based
 * currentPage. When the service connects, the last stored position for this illustration is
 * restored. Each page change refreshes the button states and page label and loads the page through
 * loadPage. When the manga info arrives, only the buttons and label are refreshed. Thumbnails are
 * ignored.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class MangaViewActivity extends AbstractMangaViewActivity {

	@ResourceView(R.id.btn_next)
	private ImageButton btnNext;
	@ResourceView(R.id.btn_prev)
	private ImageButton btnPrev;
	@ResourceView(R.id.txt_page)
	private TextView txtPage;

	private int currentPage;

	@Override
	protected View[] getControlledViews() {
		return new View[] { btnNext, btnPrev };
	}

	@Override
	protected int getCurrentSelectedPage() {
		return currentPage;
	}

	@Override
	protected void onPixivServiceConnected(PixivService service) {
		super.onPixivServiceConnected(service);
		// A negative stored position means none was recorded, so the page stays at 0.
		int lastPage = (int) getInfoMgr().getLastPosition("MANGA", illustId);
		if (lastPage >= 0) {
			currentPage = lastPage;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both buttons start disabled; onMangaInfoUpdated enables them once the page count is
		// known.
		btnNext.setEnabled(false);
		btnPrev.setEnabled(false);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentPage++;
				onCurrentPageChanged();
			}
		});
		btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentPage--;
				onCurrentPageChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setThumbnailImage(int page, File file) {
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.manga_view;
	}

	/**
	 * Previous is enabled above page 0 and next while currentPage + 1 is below the page count.
	 * Example: with 3 pages, at index 2 next is disabled and the label shows page 3 of 3. The page
	 * loads even if the list is still null.
	 */
	private void onCurrentPageChanged() {
		btnPrev.setEnabled(currentPage > 0);
		PixivMangaInfo[] mangaInfoList = getMangaInfoList();
		if (mangaInfoList != null) {
			btnNext.setEnabled(currentPage + 1 < mangaInfoList.length);
			txtPage.setText(getString(R.string.manga_page, currentPage + 1, mangaInfoList.length));
		}
		loadPage(currentPage, false);
	}

	@Override
	protected void onMangaInfoUpdated() {
		PixivMangaInfo[] mangaInfoList = getMangaInfoList();
		if (mangaInfoList != null) {
			btnPrev.setEnabled(currentPage > 0);
			btnNext.setEnabled(currentPage + 1 < mangaInfoList.length);
			txtPage.setText(getString(R.string.manga_page, currentPage + 1, mangaInfoList.length));
		}
	}

	@Override
	protected void showPrevPage() {
		currentPage--;
		onCurrentPageChanged();
	}

	@Override
	protected void showNextPage() {
		currentPage++;
		onCurrentPageChanged();
	}
}
