/*
 * Saves one illustration to a file the user names, running as a dialog-themed activity with an
 * empty layout. Once the PixivService is connected, saveImage loads the illustration and its
 * author from the info manager; if the large image URL is not known yet, it asks the service to
 * fetch it and waits for an ILLUST_INFO_UPDATED broadcast to run again. It builds a default path
 * from the save template, splits it into a fixed directory and an editable name, and then either
 * shows a save dialog or goes straight to the path checks. BigIllustSaveService does the actual
 * write, and its SAVE_SUCCESS or SAVE_FAILED broadcast closes the activity with a result.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.service.BigIllustSaveService;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.view.ViewUtil;

public class IllustSaveActivity extends AbstractPixivActivity {

	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the matching progress
	 * dialog.
	 */
	protected static final int DIALOG_SAVE_PROGRESS = 0;
	/**
	 * Read from the launching intent, and -1 when the extra is absent.
	 */
	private long illustId;
	/**
	 * Set once a path passes the checks in save or saveWithoutDialog, and returned to the caller
	 * on SAVE_SUCCESS when openAfterSave is set.
	 */
	private String savePath;
	private boolean openAfterSave;

	/**
	 * Registered only between onStart and onStop, so broadcasts that arrive while the activity is
	 * stopped are not seen.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("jp.mirenix.android.pixivviewer.SAVE_SUCCESS".equals(action)) {
				Toast.makeText(IllustSaveActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				dismissDialog(DIALOG_SAVE_PROGRESS);
				if (openAfterSave) {
					Intent result = new Intent();
					// The caller gets the saved path back only when the open-after-save box was
					// ticked.
					result.putExtra("jp.mirenix.android.pixivviewer.path", savePath);
					IllustSaveActivity.this.setResult(RESULT_OK, result);
				} else {
					IllustSaveActivity.this.setResult(RESULT_OK);
				}
				finish();

			} else if ("jp.mirenix.android.pixivviewer.SAVE_FAILED".equals(action)) {
				dismissDialog(DIALOG_SAVE_PROGRESS);
				IllustSaveActivity.this.setResult(RESULT_CANCELED);
				finish();
				showAlert(R.string.failed_to_save);
			} else if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED".equals(action)) {
				// The large URL requested in saveImage has arrived, so the whole path computation
				// runs again.
				saveImage();
			} else if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED".equals(action)) {
				Toast.makeText(IllustSaveActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				IllustSaveActivity.this.setResult(RESULT_CANCELED);
				finish();
			} else if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED".equals(action)) {
				Toast.makeText(IllustSaveActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				IllustSaveActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		}};

	@Override
	protected void onPixivServiceConnected(PixivService s) {
		super.onPixivServiceConnected(s);
		// Saving starts only once the service exists, because saveImage may need it to fetch the
		// large URL.
		saveImage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		illustId = getIntent().getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
		// With no illustration id there is nothing to save.
		if (illustId < 0) {
			AppLog.e("something wrong");
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("jp.mirenix.android.pixivviewer.SAVE_SUCCESS");
		iFilter.addAction("jp.mirenix.android.pixivviewer.SAVE_FAILED");
		iFilter.addAction("jp.mirenix.android.pixivviewer.PROGRESS");
		iFilter.addAction("jp.mirenix.android.pixivviewer.PROGRESS_START");
		iFilter.addAction("jp.mirenix.android.pixivviewer.PROGRESS_FINISH");
		iFilter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED");
		iFilter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED");
		iFilter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED");
		this.registerReceiver(br, iFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(br);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_SAVE_PROGRESS:
			ProgressDialog d = new ProgressDialog(this);
			d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Indeterminate; it is shown when the service is started and stays up until a
			// SAVE_SUCCESS or SAVE_FAILED broadcast dismisses it.
			d.setIndeterminate(true);
			d.setTitle(getString(R.string.manga_saving));
			return d;
		}
		return super.onCreateDialog(id);
	}

	private void saveImage() {
		// Each missing prerequisite closes the activity, and so does an ugoira, which this path
		// does not save.
		if (getService() == null) {
			finish();
			return;
		}

		PixivIllustInfo illustInfo = getInfoMgr().getIllust(illustId);
		if (illustInfo == null) {
			finish();
			return;
		}
		if (illustInfo.isUgoira()) {
			Toast.makeText(this, R.string.cannot_save_ugoira, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		PixivUserInfo userInfo = getInfoMgr().getUserInfo(illustInfo.getUserId());
		if (userInfo == null) {
			finish();
			return;
		}
		File saveBaseDir = Util.getSaveBaseDir();

		// With no large URL yet, the method requests it and returns; ILLUST_INFO_UPDATED re-enters
		// this method, while ILLUST_INFO_DELETED or ILLUST_INFO_GET_FAILED ends the activity
		// instead.
		if ((illustInfo.getLargeUrl()) == null) {
			getService().memberIllustBig(illustId);
			return;
		}

		int poddt = illustInfo.getLargeUrl().lastIndexOf(".");
		int questionMark = illustInfo.getLargeUrl().lastIndexOf("?");
		// The extension is the text after the last '.', up to a '?' if there is one; for example
		// ".../123_big.jpg?1400" gives "jpg", and with no '?' it runs to the end of the URL.
		String extention = illustInfo.getLargeUrl().substring(poddt + 1, (questionMark < 0 ? illustInfo.getLargeUrl().length() : questionMark));

		String initialPath = Util.fillTemplate(getPrefs().getSaveTemplate(), illustInfo, userInfo);

		String canonName = initialPath;
		try {
			// Canonicalizing an absolute template resolves "." and ".." in it; a relative one is
			// placed under saveBaseDir below.
			if (initialPath.startsWith("/")) {
				canonName = new File(initialPath).getCanonicalPath();
			}
		} catch (IOException e) {
			showAlert(R.string.invalid_path);
			return;
		}
		// A template that ends in a directory would otherwise leave an empty file name after the
		// split below.
		if (canonName.endsWith("/")) {
			canonName = canonName.substring(0, canonName.length() - 1);
		}
		// An empty template falls back to the app's save folder under saveBaseDir, with "%t"
		// filled in as the name; a relative template is placed under saveBaseDir.
		if (canonName.length() == 0) {
			canonName = Util.fillTemplate(saveBaseDir.getAbsolutePath() + File.separator + getString(R.string.base_save_dir) + File.separator + "%t", illustInfo, userInfo);
		} else if (!canonName.startsWith("/")) {
			canonName = saveBaseDir.getAbsolutePath() + File.separator + canonName;
		}
		// fixedPart keeps everything up to and including the last '/', and restPart is the
		// editable file name; for example "/sdcard/pixiv/123" gives "/sdcard/pixiv/" and "123".
		// The user edits only the name, and the prefix check in save keeps the final path inside
		// fixedPart.
		String fixedPart = canonName.substring(0, canonName.lastIndexOf('/') + 1);
		String restPart = canonName.substring(canonName.lastIndexOf('/') + 1);

		View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.save_dialog, null);
		ViewUtil v = new ViewUtil(layout);
		v.findTextView(R.id.txt_fixed_part).setText(fixedPart);
		v.findTextView(R.id.txt_ext).setText("." + extention);
		v.findEditText(R.id.edt_rest_part).setText(restPart);
		// Both branches read the same inflated layout, so its defaults, including the
		// open-after-save box, apply even when no dialog is shown.
		if (getPrefs().getSaveWithoutDialog()) {
			saveWithoutDialog(layout);
		} else {
			save(layout);
		}
	}

	private void save(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_as)
		.setView(v)
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}).setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String fixedPart = ViewUtil.getText(v, R.id.txt_fixed_part);
				String ext = ViewUtil.getText(v, R.id.txt_ext);
				// The extension is appended unless its text reads as the path separator.
				boolean hasExt = !ext.equals(File.separator);
				try {
					StringBuilder pathBuilder = new StringBuilder(fixedPart);
					pathBuilder.append(ViewUtil.getText(v, R.id.edt_rest_part));
					if (hasExt) {
						pathBuilder.append(ext);
					}
					// Canonicalizing resolves ".." and symbolic links, so a name such as "../x"
					// under "/sdcard/pixiv/" becomes "/sdcard/x" and fails the prefix check below.
					savePath = new File(pathBuilder.toString()).getAbsoluteFile().getCanonicalPath();
					// reject paths that leave the fixed directory
					if (!savePath.startsWith(fixedPart)) {
						showAlert(R.string.invalid_path);
						return;
					}
				} catch (IOException e) {
					AppLog.e("invalid path", e);
					showAlert(R.string.invalid_path);
					return;
				}
				// Only paths under external storage need that storage to be mounted; other paths
				// go straight to the directory checks.
				if (savePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					showAlert(R.string.strage_not_mounted);
				} else {
					File outDir = new File(savePath).getParentFile();
					if (!outDir.exists()) {
						// Missing parent folders are created here; if that fails, or the folder is
						// not writable, an alert is shown and no service is started.
						if (!outDir.mkdirs()) {
							showAlert(R.string.failed_to_create_save_dir);
							return;
						}
					}
					if (!outDir.canWrite()) {
						showAlert(R.string.permission_denied);
						return;
					}
					// Read only after the path is accepted, because the receiver uses it on
					// SAVE_SUCCESS.
					openAfterSave = ((CheckBox) v.findViewById(R.id.chk_open_after_save)).isChecked();
					Intent intent = new Intent(IllustSaveActivity.this, BigIllustSaveService.class);
					intent.putExtra("jp.mirenix.android.pixivviewer.illust_id",illustId);
					intent.putExtra("jp.mirenix.android.pixivviewer.path",savePath);
					// An existing file is overwritten only after the user confirms in
					// saveWithConfirm.
					if (new File(savePath).exists()) {
						saveWithConfirm(v, intent);
					} else {
						showDialog(DIALOG_SAVE_PROGRESS);
						startService(intent);
					}
				}
			}}).setNeutralButton(android.R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}).create().show();
	}

	/**
	 * Runs the same checks and service start as the OK button in save, using the default path
	 * without asking; a clash with an existing file still brings up saveWithConfirm.
	 */
	private void saveWithoutDialog(final View v) {

			String fixedPart = ViewUtil.getText(v, R.id.txt_fixed_part);
			String ext = ViewUtil.getText(v, R.id.txt_ext);
			boolean hasExt = !ext.equals(File.separator);
			try {
				StringBuilder pathBuilder = new StringBuilder(fixedPart);
				pathBuilder.append(ViewUtil.getText(v, R.id.edt_rest_part));
				if (hasExt) {
					pathBuilder.append(ext);
				}
				savePath = new File(pathBuilder.toString()).getAbsoluteFile().getCanonicalPath();
				// reject paths that leave the fixed directory
				if (!savePath.startsWith(fixedPart)) {
					showAlert(R.string.invalid_path);
					return;
				}
			} catch (IOException e) {
				AppLog.e("invalid path", e);
				showAlert(R.string.invalid_path);
				return;
			}
			if (savePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				showAlert(R.string.strage_not_mounted);
			} else {
				File outDir = new File(savePath).getParentFile();
				if (!outDir.exists()) {
					if (!outDir.mkdirs()) {
						showAlert(R.string.failed_to_create_save_dir);
						return;
					}
				}
				if (!outDir.canWrite()) {
					showAlert(R.string.permission_denied);
					return;
				}
				openAfterSave = ((CheckBox) v.findViewById(R.id.chk_open_after_save)).isChecked();
				Intent intent = new Intent(IllustSaveActivity.this, BigIllustSaveService.class);
				intent.putExtra("jp.mirenix.android.pixivviewer.illust_id",illustId);
				intent.putExtra("jp.mirenix.android.pixivviewer.path",savePath);
				if (new File(savePath).exists()) {
					saveWithConfirm(v, intent);
				} else {
					showDialog(DIALOG_SAVE_PROGRESS);
					startService(intent);
				}
			}
		}

	/**
	 * Offers three choices: OK starts the service with the prepared intent, the change button
	 * reopens the save dialog, and cancel or back ends the activity with RESULT_CANCELED.
	 */
	private void saveWithConfirm(final View v, final Intent i) {
		new AlertDialog.Builder(this)
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setMessage(R.string.overwrite_confirm_file)
		.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_SAVE_PROGRESS);
				startService(i);
			}
		})
		.setNeutralButton(R.string.overwrite_confirm_change, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// A fresh layout is inflated instead of reusing v, which already sits in the
				// earlier dialog; it carries over the typed name and the checkbox's state and
				// visibility.
				View layout = getLayoutInflater().inflate(R.layout.save_dialog, null);
				ViewUtil v2 = new ViewUtil(layout);
				v2.findTextView(R.id.txt_fixed_part).setText(ViewUtil.getText(v, R.id.txt_fixed_part));
				v2.findTextView(R.id.txt_ext).setText(ViewUtil.getText(v, R.id.txt_ext));
				v2.findEditText(R.id.edt_rest_part).setText(ViewUtil.getText(v, R.id.edt_rest_part));
				CheckBox chk2 = v2.findCheckBox(R.id.chk_open_after_save);
				CheckBox chk1 = (CheckBox) ViewUtil.find(v, R.id.chk_open_after_save);
				chk2.setChecked(chk1.isChecked());
				chk2.setVisibility(chk1.getVisibility());
				save(layout);
			}
		}).setNegativeButton(android.R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}).create().show();
	}
	@Override
	protected int getDisplayTheme() {
		String back = getPrefs().getDisplayTheme();
		// "white" selects the light dialog theme; any other value, including null, gets the dark
		// one.
		if ("white".equals(back)) {
			return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth;
		} else if ("black".equals(back)) {

			return android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth;
		} else {

			return android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth;
		}
	}
}
