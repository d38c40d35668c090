/*
 * Saves the manga pages of one illustration to storage, either all pages into a directory or a
 * single page as a file. onCreate reads the illustration id and page from the launching intent.
 * When the service connects, the page list is taken from the info manager, or fetched through the
 * service and awaited as a MANGA_INFO_UPDATED broadcast. A negative page leads to saveManga and
 * any other page to saveImage; both build a path and pass it through a save dialog, or straight
 * through saveWithoutDialog. The validated path goes to MangaSaveService, whose broadcasts drive
 * the progress dialog and finish the activity with a result.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.service.MangaSaveService;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.view.ViewUtil;

public class MangaSaveActivity extends AbstractPixivActivity {

	private long illustId;
	/**
	 * Negative (the default when the extra is absent) means save every page; otherwise it is an
	 * index into mangaInfoList.
	 */
	private int page;
	/**
	 * Non-null from the moment a save is prepared until SAVE_SUCCESS or SAVE_FAILED arrives; the
	 * receiver uses this to tell that a save is already under way.
	 */
	private ProgressDialog prgDiag;
	/**
	 * Canonical target path, set before the service starts and re-read on SAVE_SUCCESS to check
	 * what was written.
	 */
	private String savePath;
	/**
	 * Its length is both the progress maximum for a whole-manga save and the file count expected
	 * in the target directory.
	 */
	private PixivMangaInfo[] mangaInfoList;
	private boolean openAfterSave;

	@Override
	protected void onPixivServiceConnected(PixivService service) {
		super.onPixivServiceConnected(service);
		try {
			mangaInfoList = getInfoMgr().getMangaInfoList(illustId);
		} catch (RuntimeException e) {
			AppLog.w("failed to get manga info");
		}
		if (mangaInfoList == null || mangaInfoList.length == 0) {
			// The list is missing or empty, so the service is asked to fetch it; the answer comes
			// back as MANGA_INFO_UPDATED or MANGA_INFO_GET_FAILED.
			service.memberIllustManga(illustId);
		} else {
			if (page < 0) {
				saveManga();
			} else {
				saveImage();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		Intent intent = getIntent();
		illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
		page = intent.getIntExtra("jp.mirenix.android.pixivviewer.page", -1);
		// finish() does not return early, so onCreate still runs to the end; the activity just
		// closes afterwards.
		if (illustId < 0) {
			AppLog.e("something wrong");
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.SAVE_SUCCESS");
		filter.addAction("jp.mirenix.android.pixivviewer.SAVE_FAILED");
		filter.addAction("jp.mirenix.android.pixivviewer.PROGRESS");
		filter.addAction("jp.mirenix.android.pixivviewer.PROGRESS_START");
		filter.addAction("jp.mirenix.android.pixivviewer.PROGRESS_FINISH");
		filter.addAction("jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED");
		filter.addAction("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED");
		// Registered only between onStart and onStop, so broadcasts sent while the activity is
		// stopped are not seen.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("jp.mirenix.android.pixivviewer.PROGRESS_START".equals(action)) {
				if (prgDiag != null) {
					prgDiag.setProgress(0);
				}
			} else if ("jp.mirenix.android.pixivviewer.PROGRESS".equals(action)) {
				if (prgDiag != null) {
					// Each PROGRESS broadcast adds one step; the maximum is the page count (or 1
					// for a single page).
					prgDiag.setProgress(prgDiag.getProgress() + 1);
				}
			} else if ("jp.mirenix.android.pixivviewer.PROGRESS_FINISH".equals(action)) {
				if (prgDiag != null) {
					prgDiag.setProgress(prgDiag.getMax());
				}
			} else if ("jp.mirenix.android.pixivviewer.SAVE_SUCCESS".equals(action)) {
				File file = new File(savePath);
				// A single file counts as success if it exists; a directory counts only if it
				// holds at least one entry per page. Example: 5 pages and 4 files gives
				// failed_to_save_some.
				if (file.isFile() || (file.isDirectory() && file.listFiles().length >= mangaInfoList.length)) {
					Toast.makeText(MangaSaveActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MangaSaveActivity.this, R.string.failed_to_save_some, Toast.LENGTH_LONG).show();
				}
				if (prgDiag != null) {
					prgDiag.dismiss();
					prgDiag = null;
				}
				// The saved path is returned to the caller only for a single-file save with
				// openAfterSave set.
				if (file.isFile() && openAfterSave) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("jp.mirenix.android.pixivviewer.path", file.getAbsolutePath());
					MangaSaveActivity.this.setResult(RESULT_OK, resultIntent);
				} else {
					MangaSaveActivity.this.setResult(RESULT_OK);
				}
				finish();
			} else if ("jp.mirenix.android.pixivviewer.SAVE_FAILED".equals(action)) {
				Toast.makeText(MangaSaveActivity.this, R.string.failed_to_save_some, Toast.LENGTH_LONG).show();
				if (prgDiag != null) {
					prgDiag.dismiss();
					prgDiag = null;
				}
				MangaSaveActivity.this.setResult(RESULT_CANCELED);
				finish();
			} else if ("jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED".equals(action)) {
				// update manga info
				if (prgDiag != null) {
					// A save has already started, so a late info update must not start a second
					// one.
					return;
				}
				try {
					mangaInfoList = getInfoMgr().getMangaInfoList(illustId);
				} catch (RuntimeException e) {
					AppLog.e("failed to get manga info", e);
				}
				if (mangaInfoList == null || mangaInfoList.length == 0) {
					Toast.makeText(MangaSaveActivity.this, R.string.failed, Toast.LENGTH_LONG).show();
					MangaSaveActivity.this.setResult(RESULT_CANCELED);
					finish();
				} else {
					if (page < 0) {
						saveManga();
					} else {
						saveImage();
					}
				}
			} else if ("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED".equals(action)) {
				Toast.makeText(MangaSaveActivity.this, R.string.failed, Toast.LENGTH_LONG).show();
				MangaSaveActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		}

	};

	protected void saveManga() {
		if (getService() == null) {
			return;
		}
		PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
		if (illust == null) {
			return;
		}
		PixivUserInfo userInfo = getInfoMgr().getUserInfo(illust.getUserId());
		File saveBaseDir = Util.getSaveBaseDir();
		String pathTemplate = getPrefs().getSaveTemplate();
		pathTemplate = Util.fillTemplate(pathTemplate, illust, userInfo);
		try {
			// Canonicalizing an absolute template collapses "." and ".." segments before the path
			// is split.
			if (pathTemplate.startsWith("/")) {
				pathTemplate = new File(pathTemplate).getCanonicalPath();
			}
		} catch (IOException e) {
			showAlert(R.string.invalid_path);
			return;
		}
		// The trailing slash is dropped so the last segment becomes the editable name and is not
		// left empty.
		if (pathTemplate.endsWith("/")) {
			pathTemplate = pathTemplate.substring(0, pathTemplate.length() - 1);
		}
		// An empty template falls back to the base save directory plus the base_save_dir string
		// plus "%t", filled again. A relative template is placed under the base save directory.
		if (pathTemplate.length() == 0) {
			pathTemplate = saveBaseDir.getAbsolutePath() + File.separator + getString(R.string.base_save_dir)
					+ File.separator + "%t";
			pathTemplate = Util.fillTemplate(pathTemplate, illust, userInfo);
		} else if (pathTemplate.startsWith("/") == false) {
			pathTemplate = saveBaseDir.getAbsolutePath() + File.separator + pathTemplate;
		}
		// The path is split at its last slash. Example: "/sdcard/pixiv/title" gives the fixed part
		// "/sdcard/pixiv/" and the editable rest "title".
		String fixed = pathTemplate.substring(0, pathTemplate.lastIndexOf('/') + 1);
		String ext = "/"; // marks a directory save (no extension)
		String rest = pathTemplate.substring(pathTemplate.lastIndexOf('/') + 1);
		View v = getLayoutInflater().inflate(R.layout.save_dialog, null);
		ViewUtil viewUtil = new ViewUtil(v);
		viewUtil.findTextView(R.id.txt_fixed_part).setText(fixed);
		viewUtil.findTextView(R.id.txt_ext).setText(ext);
		// CheckBox 関連
		CheckBox chkOpen = viewUtil.findCheckBox(R.id.chk_open_after_save);
		// The open-after-save option is hidden and forced off for directory saves.
		chkOpen.setChecked(false);
		chkOpen.setVisibility(View.GONE);
		viewUtil.findEditText(R.id.edt_rest_part).setText(rest);
		if (getPrefs().getSaveWithoutDialog()) {
			// The maximum progress is the page count, and page -1 tells the later steps not to add
			// a page extra.
			saveWithoutDialog(v, mangaInfoList.length, -1);
		} else {
			save(v, mangaInfoList.length, -1);
		}
	}

	private void saveImage() {
		if (getService() == null) {
			return;
		}
		PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
		if (illust == null) {
			return;
		}
		PixivUserInfo userInfo = getInfoMgr().getUserInfo(illust.getUserId());
		if (userInfo == null) {
			return;
		}
		File saveBaseDir = Util.getSaveBaseDir();
		// page is used directly as an index here.
		String viewUrl = mangaInfoList[page].viewUrl;
		if (viewUrl == null) {
			return;
		}
		int extStart = viewUrl.lastIndexOf(".");
		int extEnd = viewUrl.lastIndexOf("?");
		// The extension runs from the last dot to the query string, or to the end if there is
		// none. Example: ".../img_p0.jpg?123" gives "jpg".
		String ext = viewUrl.substring(extStart + 1, extEnd < 0 ? viewUrl.length() : extEnd);
		String pathTemplate = getPrefs().getSaveTemplate();
		pathTemplate = Util.fillTemplate(pathTemplate, illust, userInfo);
		try {
			if (pathTemplate.startsWith("/")) {
				pathTemplate = new File(pathTemplate).getCanonicalPath();
			}
		} catch (IOException e) {
			showAlert(R.string.invalid_path);
			return;
		}
		if (pathTemplate.endsWith("/")) {
			pathTemplate = pathTemplate.substring(0, pathTemplate.length() - 1);
		}
		if (pathTemplate.length() == 0) {
			pathTemplate = saveBaseDir.getAbsolutePath() + File.separator + getString(R.string.base_save_dir)
					+ File.separator + "%t";
			pathTemplate = Util.fillTemplate(pathTemplate, illust, userInfo);
		} else if (pathTemplate.startsWith("/") == false) {
			pathTemplate = saveBaseDir.getAbsolutePath() + File.separator + pathTemplate;
		}
		String fixed = pathTemplate.substring(0, pathTemplate.lastIndexOf('/') + 1);
		// The page suffix keeps single-page names apart. Example: "title" at page 3 becomes
		// "title_p3".
		String rest = pathTemplate.substring(pathTemplate.lastIndexOf('/') + 1) + "_p" + page;
		View v = getLayoutInflater().inflate(R.layout.save_dialog, null);
		ViewUtil viewUtil = new ViewUtil(v);
		viewUtil.findTextView(R.id.txt_fixed_part).setText(fixed);
		// The leading dot means txt_ext never equals "/", so save and saveWithoutDialog treat this
		// as a file save.
		viewUtil.findTextView(R.id.txt_ext).setText("." + ext);
		viewUtil.findEditText(R.id.edt_rest_part).setText(rest);
		if (getPrefs().getSaveWithoutDialog()) {
			saveWithoutDialog(v, 1, page);
		} else {
			save(v, 1, page);
		}
	}

	/**
	 * Shows the editable save-as dialog. OK rebuilds the path from the dialog, checks it, prepares
	 * the service intent, and either starts it or asks before overwriting. Cancel or dismissal
	 * finishes with RESULT_CANCELED.
	 */
	private void save(final View v, final int maxProgress, final int page) {
		new AlertDialog.Builder(this).setTitle(R.string.save_as).setView(v)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String fixed = ViewUtil.getText(v, R.id.txt_fixed_part);
						String ext = ViewUtil.getText(v, R.id.txt_ext);
						boolean noExt = ext.equals("/");
						try {
							StringBuilder sb = new StringBuilder(fixed);
							sb.append(ViewUtil.getText(v, R.id.edt_rest_part).trim());
							if (noExt == false) {
								sb.append(ext);
							}
							// Canonicalizing resolves "." and ".." segments typed into the
							// editable part before the prefix check.
							savePath = new File(sb.toString()).getAbsoluteFile().getCanonicalPath();
							// The final path must stay inside the fixed directory. Example: fixed
							// "/sdcard/pixiv/" with rest "../x" resolves to "/sdcard/x" and is
							// rejected.
							if (savePath.startsWith(fixed) == false) {
								showAlert(R.string.invalid_path);
								return;
							}
						} catch (IOException e) {
							AppLog.e("invalid path", e);
							showAlert(R.string.invalid_path);
							return;
						}
						// Storage state is checked only for paths under external storage.
						if (savePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
								&& (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) == false) {
							showAlert(R.string.strage_not_mounted);
							return;
						}
						// In a directory save the path itself is the target directory; in a file
						// save it is the file's parent.
						File saveDir = noExt ? new File(savePath) : new File(savePath).getParentFile();
						// Existence is recorded before mkdirs, so the overwrite check below still
						// knows whether the directory was there before.
						boolean exists = saveDir.exists();
						if (exists == false && saveDir.mkdirs() == false) {
							showAlert(R.string.failed_to_create_save_dir);
						} else if (saveDir.canWrite() == false) {
							showAlert(R.string.permission_denied);
						} else {
							CheckBox chkOpen = (CheckBox) v.findViewById(R.id.chk_open_after_save);
							openAfterSave = chkOpen.isChecked();
							// saveService 呼び出し
							prgDiag = new ProgressDialog(MangaSaveActivity.this);
							prgDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							prgDiag.setMax(maxProgress);
							prgDiag.setProgress(0);
							prgDiag.setIndeterminate(false);
							prgDiag.setTitle(getString(R.string.manga_saving));

							final Intent intent = new Intent(MangaSaveActivity.this, MangaSaveService.class);
							intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
							intent.putExtra("jp.mirenix.android.pixivviewer.path", savePath);
							// The page extra is added only for a single-page save; a whole-manga
							// save sends no page.
							if (page >= 0) {
								intent.putExtra("jp.mirenix.android.pixivviewer.page", page);
							}

							// ユーザーによる確認が必要
							if (noExt && exists || noExt == false && new File(savePath).exists()) {
								saveWithConfirm(v, maxProgress, page, noExt, intent);
							} else {
								prgDiag.show();
								startService(intent);
							}

						}
					}
				}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).create().show();
	}

	/**
	 * Runs the same checks and service launch as the dialog's OK handler, but directly on the
	 * view's preset values without showing it. An existing target still goes through
	 * saveWithConfirm.
	 */
	private void saveWithoutDialog(final View v, final int maxProgress, final int page) {
		String fixed = ViewUtil.getText(v, R.id.txt_fixed_part);
		String ext = ViewUtil.getText(v, R.id.txt_ext);
		boolean noExt = ext.equals("/");
		try {
			StringBuilder sb = new StringBuilder(fixed);
			sb.append(ViewUtil.getText(v, R.id.edt_rest_part).trim());
			if (noExt == false) {
				sb.append(ext);
			}
			savePath = new File(sb.toString()).getAbsoluteFile().getCanonicalPath();
			if (savePath.startsWith(fixed) == false) {
				showAlert(R.string.invalid_path);
				return;
			}
		} catch (IOException e) {
			AppLog.e("invalid path", e);
			showAlert(R.string.invalid_path);
			return;
		}
		if (savePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
				&& (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) == false) {
			showAlert(R.string.strage_not_mounted);
			return;
		}
		File saveDir = noExt ? new File(savePath) : new File(savePath).getParentFile();
		boolean exists = saveDir.exists();
		if (exists == false && saveDir.mkdirs() == false) {
			showAlert(R.string.failed_to_create_save_dir);
		} else if (saveDir.canWrite() == false) {
			showAlert(R.string.permission_denied);
		} else {
			CheckBox chkOpen = (CheckBox) v.findViewById(R.id.chk_open_after_save);
			openAfterSave = chkOpen.isChecked();
			// saveService 呼び出し
			prgDiag = new ProgressDialog(MangaSaveActivity.this);
			prgDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prgDiag.setMax(maxProgress);
			prgDiag.setProgress(0);
			prgDiag.setIndeterminate(false);
			prgDiag.setTitle(getString(R.string.manga_saving));

			final Intent intent = new Intent(MangaSaveActivity.this, MangaSaveService.class);
			intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
			intent.putExtra("jp.mirenix.android.pixivviewer.path", savePath);
			if (page >= 0) {
				intent.putExtra("jp.mirenix.android.pixivviewer.page", page);
			}

			// ユーザーによる確認が必要
			if (noExt && exists || noExt == false && new File(savePath).exists()) {
				saveWithConfirm(v, maxProgress, page, noExt, intent);
			} else {
				prgDiag.show();
				startService(intent);
			}

		}
	}

	/**
	 * Asks before overwriting. OK shows the progress dialog and starts the prepared intent; cancel
	 * or dismissal finishes with RESULT_CANCELED.
	 */
	private void saveWithConfirm(final View v, final int maxProgress, final int page, final boolean noExt,
			final Intent intent) {
		new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}).setMessage(noExt ? R.string.overwrite_confirm_dir : R.string.overwrite_confirm_file)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prgDiag.show();
						startService(intent);
					}
				}).setNeutralButton(R.string.overwrite_confirm_change, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The change option copies the fixed part, extension, name and checkbox
						// state and visibility into a newly inflated view, then reopens save. v
						// may still belong to the earlier dialog, and a View can have only one
						// parent.
						View newV = getLayoutInflater().inflate(R.layout.save_dialog, null);
						ViewUtil viewUtil = new ViewUtil(newV);
						viewUtil.findTextView(R.id.txt_fixed_part).setText(
								ViewUtil.getText(v, R.id.txt_fixed_part));
						viewUtil.findTextView(R.id.txt_ext).setText(ViewUtil.getText(v, R.id.txt_ext));
						viewUtil.findEditText(R.id.edt_rest_part).setText(
								ViewUtil.getText(v, R.id.edt_rest_part));
						CheckBox chkOpen = viewUtil.findCheckBox(R.id.chk_open_after_save);
						CheckBox chkOriginal = (CheckBox) ViewUtil.find(v, R.id.chk_open_after_save);
						chkOpen.setChecked(chkOriginal.isChecked());
						chkOpen.setVisibility(chkOriginal.getVisibility());
						save(newV, maxProgress, page);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).create().show();
	}

	@Override
	protected int getDisplayTheme() {
		String theme = getPrefs().getDisplayTheme();
		if ("white".equals(theme)) {
			return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth;
		} else if ("black".equals(theme)) {
			return android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth;
		}
		return android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth;
	}

}
