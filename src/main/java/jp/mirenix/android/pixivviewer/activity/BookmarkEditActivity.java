/*
 * Edits or adds a bookmark for one illustration, with public/private choice, comment and tags.
 * onCreate reads the illustration id and flags from the intent, and onStart disables the controls
 * and registers a receiver. When the service connects, the header is filled and the bookmark's
 * current data is requested. Every reply comes back as a broadcast: the edit info fills the form
 * and enables it, and a submit result closes the screen with result 0 on success or 1 on failure.
 * post() reads the token from the received info, so it runs only once that info has arrived.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.ShareUtil;
import jp.mirenix.android.pixivviewer.entity.BookmarkEditInfo;
import jp.mirenix.android.pixivviewer.entity.CloudTag;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class BookmarkEditActivity extends AbstractPixivActivity {
	/**
	 * Dialog ids shared by showDialog, dismissDialog and onCreateDialog; the first is shown while
	 * the edit info loads, the second while submitting.
	 */
	private static final int DLG_GET_INFORMATION = 1;
	private static final int DLG_SUBMITTING = 2;

	@ResourceView(R.id.img_thumbnail)
	private ImageView imgThumbnail;
	@ResourceView(R.id.txt_title)
	private TextView txtTitle;
	@ResourceView(R.id.txt_author_name)
	private TextView txtAuthorName;

	@ResourceView(R.id.rd_public)
	private RadioButton rdPublic;
	@ResourceView(R.id.rd_private)
	private RadioButton rdPrivate;

	@ResourceView(R.id.edt_comment)
	private EditText edtComment;
	@ResourceView(R.id.edt_tags)
	private EditText edtTags;
	@ResourceView(R.id.spn_btags_work)
	private Spinner spnBtagsWork;
	@ResourceView(R.id.spn_btags_users)
	private Spinner spnBtagsUsers;

	@ResourceView(R.id.chk_share)
	private CheckBox chkShare;

	@ResourceView(R.id.btn_add_bookmark)
	private Button btnAddBookmark;

	/**
	 * Set from the intent; -1 means the extra was missing.
	 */
	private long illustId;
	private ProgressDialog prgDiag;
	/**
	 * Last bookmark info from the service; post() reads its tt field, so it must be set before any
	 * submit.
	 */
	private BookmarkEditInfo info;
	/**
	 * True when adding a bookmark, false when editing. It picks the button label and whether the
	 * share box shows, and it is passed on to the service.
	 */
	private boolean editAdd = false;
	/**
	 * When true, the receiver fills the tags from preferences and submits as soon as the edit info
	 * arrives, with no user input.
	 */
	private boolean instantBookmark = false;

	@Override
	protected void onPixivServiceConnected(PixivService service) {
		PixivInfoManager infoMgr = getInfoMgr();
		PixivIllustInfo illust = infoMgr.getIllust(this.illustId);
		File cached = this.getCacheMgr().get(illust.getThumbnailUrl());
		if (cached != null && cached.exists()) {
			Drawable img = BitmapDrawable.createFromPath(cached
					.getAbsolutePath());
			this.imgThumbnail.setImageDrawable(img);
		} else {
			service.downloadImage(illust.getId(), illust.getThumbnailUrl(),
					PixivService.ImgDownloadTag.Thumbnail, false);
		}

		this.txtTitle.setText(illust.getTitle());

		PixivUserInfo userInfo = infoMgr.getUserInfo(illust.getUserId());
		this.txtAuthorName.setText(userInfo.name);
		// The receiver dismisses this dialog when the edit info or its failure arrives.
		this.showDialog(DLG_GET_INFORMATION);
		service.bookmarkIllustEdit(this.illustId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens, even though it has text fields.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.bookmark_edit);
		this.setTitle(this.getString(
				R.string.window_title,
				this.getString(R.string.bookmark_window_title)));

		Intent intent = this.getIntent();
		this.illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
		// finish() only schedules closing, so the rest of onCreate still runs.
		if (this.illustId == -1) {
			AppLog.e("something wrong");
			this.finish();
		}
		this.editAdd = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.bookmark_type",
				false);

		this.instantBookmark = intent.getBooleanExtra(
				"jp.mirenix.android.pixivviewer.instant_bookmark", false);

		this.btnAddBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post();
			}
		});
		this.btnAddBookmark
				.setText(this.editAdd ? R.string.bookmark_edit_add_bookmark
						: R.string.bookmark_edit_edit_bookmark);
		// Sharing is offered only when adding.
		this.chkShare.setVisibility(this.editAdd ? View.VISIBLE : View.GONE);
	}

	/**
	 * Gate for both spinner listeners. It becomes true only after bookMarkInfoChanged has built
	 * the spinners, so selections made before that never touch the tags field.
	 */
	private boolean readyToSelectBtag = false;

	/**
	 * Handles every reply from the service. Each branch is chosen by the intent action.
	 */
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (prgDiag != null) {
				prgDiag.cancel();
				prgDiag = null;
			}

			String action = intent.getAction();
			if ("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_CHANGED".equals(action)) {
				// 詳細情報を受け取れた
				BookmarkEditActivity.this.dismissDialog(DLG_GET_INFORMATION);
				setControlsEnabled(true);
				info = intent
						.getParcelableExtra("jp.mirenix.android.pixivviewer.bookmark_info");
				bookMarkInfoChanged(info);
				// Set after the spinners are rebuilt, so building them cannot add tags.
				readyToSelectBtag = true;

				// The preferred tags replace the loaded ones before submitting. post() still
				// applies its tag limit.
				if (instantBookmark) {
					String instantBookmarkTags = getPrefs()
							.getInstantBookmarkTags();

					edtTags.setText(instantBookmarkTags);
					post();
				}
			} else if ("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE"
					.equals(action)) {
				// 情報の取得に失敗した
				BookmarkEditActivity.this.dismissDialog(DLG_GET_INFORMATION);
				Toast.makeText(BookmarkEditActivity.this, R.string.failed,
						Toast.LENGTH_LONG).show();
				// Result 1 tells the caller the bookmark failed; 0 below means success.
				BookmarkEditActivity.this.setResult(1);
				BookmarkEditActivity.this.finish();
			} else if ("jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS".equals(action)) {
				// ブックマークの登録に成功した
				BookmarkEditActivity.this.dismissDialog(DLG_SUBMITTING);

				// The box is visible only when adding, so sharing only happens for a new bookmark.
				if (chkShare.isChecked()) {
					try {
						PixivInfoManager infoMgr = getInfoMgr();
						PixivIllustInfo illust = infoMgr
								.getIllust(illustId);
						PixivUserInfo userInfo = infoMgr
								.getUserInfo(illust.getUserId());
						ShareUtil.share(BookmarkEditActivity.this,
								getString(R.string.bookmark_edit_share_message),
								illust, userInfo);
					} catch (Exception e) {
						AppLog.e("failed to share", e);
						Toast.makeText(BookmarkEditActivity.this,
								R.string.something_wrong, Toast.LENGTH_SHORT)
								.show();
					}
				}

				Toast.makeText(BookmarkEditActivity.this, R.string.success,
						Toast.LENGTH_LONG).show();
				BookmarkEditActivity.this.setResult(0);
				BookmarkEditActivity.this.finish();
			} else if ("jp.mirenix.android.pixivviewer.BOOKMARK_FAILED".equals(action)) {
				// ブックマークの登録に失敗した
				BookmarkEditActivity.this.dismissDialog(DLG_SUBMITTING);
				Toast.makeText(BookmarkEditActivity.this, R.string.failed,
						Toast.LENGTH_LONG).show();
				BookmarkEditActivity.this.setResult(1);
				BookmarkEditActivity.this.finish();
			} else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
				long id = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
				String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
				if (id == -1 || path == null) {
					AppLog.e("invalid id,path id=" + id + ", path=" + path);
					return;
				}
				// Downloads for other illustrations arrive through the same broadcast and are
				// ignored here.
				if (id != BookmarkEditActivity.this.illustId) {
					AppLog.d("expected id=" + illustId + " but " + id);
					return;
				}

				Drawable img = BitmapDrawable.createFromPath(path);
				imgThumbnail.setImageDrawable(img);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// Controls stay disabled until the edit info arrives, which keeps post() from running
		// while info is null.
		this.setControlsEnabled(false);

		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_CHANGED");
		filter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE");
		filter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_FAILED");
		filter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS");
		filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
		// Registered here and unregistered in onStop, so broadcasts sent while the screen is
		// stopped are not received.
		this.registerReceiver(this.bcReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		this.unregisterReceiver(this.bcReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DLG_GET_INFORMATION:
		case DLG_SUBMITTING:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(this.getString((id == DLG_GET_INFORMATION) ? R.string.bookmark_edit_info_getting
					: R.string.bookmark_edit_submitting));
			return dlg;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills the form from the received info: restrict 0 selects public, anything else private.
	 * Both tag spinners are rebuilt with the "select tag" label as their first entry, and picking
	 * any other entry appends that tag through addTag.
	 */
	private void bookMarkInfoChanged(BookmarkEditInfo info) {
		if (info.restrict == 0) {
			this.rdPublic.setChecked(true);
		} else {
			this.rdPrivate.setChecked(true);
		}

		this.edtComment.setText(info.comment);
		this.edtTags.setText(info.tag);
		this.spnBtagsWork.setSelected(false);
		this.spnBtagsUsers.setSelected(false);

		final String selectTagLabel = this
				.getString(R.string.bookmark_select_tag);
		final ArrayAdapter<String> btagsWorkAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line);
		btagsWorkAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btagsWorkAdapter.add(selectTagLabel);

		for (String tag : info.btags_work) {
			btagsWorkAdapter.add(tag);
		}

		this.spnBtagsWork.setAdapter(btagsWorkAdapter);
		this.spnBtagsWork
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (!readyToSelectBtag) {
							return;
						}

						String item = btagsWorkAdapter.getItem(position);
						if (item != null && item.length() > 0
								&& !item.equals(selectTagLabel)) {
							// タグを追加
							addTag(edtTags, item);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// One slot longer than btags_user, so the placeholder can take index 0. btags_user_cnt
		// needs at least as many entries as btags_user.
		CloudTag[] tags = new CloudTag[info.btags_user.length + 1];
		for (int i = 0; i < tags.length - 1; i++) {
			CloudTag t = new CloudTag();
			t.tag = info.btags_user[i];
			t.count = info.btags_user_cnt[i];
			tags[i + 1] = t;
		}

		// the first entry is the placeholder label
		tags[0] = new CloudTag();
		tags[0].tag = selectTagLabel;
		// Maximum count for the placeholder entry.
		tags[0].count = Integer.MAX_VALUE;

		String utagSortOrder = getPrefs().getUtagSortOrder();
		if ("dictionary".equals(utagSortOrder)
				&& tags.length > 1) {
			// Sorting from index 1 keeps the placeholder first. Example: server order "b","a"
			// becomes placeholder,"a","b"; with any other setting the server order stays.
			Arrays.sort(tags, 1, tags.length, UTAG_DICT_COMPARATOR);
		}

		final ArrayAdapter<CloudTag> btagsUserAdapter = new ArrayAdapter<CloudTag>(
				this, android.R.layout.simple_spinner_item, tags);
		btagsUserAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spnBtagsUsers.setAdapter(btagsUserAdapter);
		this.spnBtagsUsers
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (!readyToSelectBtag) {
							return;
						}

						CloudTag item = btagsUserAdapter.getItem(position);
						// The placeholder is recognised by its label text and never added.
						if (item.tag != null && item.tag.length() > 0
								&& !item.tag.equals(selectTagLabel)) {
							addTag(edtTags, item.tag);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Appends a tag unless the field already holds 10 or more whitespace-separated tokens, in
	 * which case it only shows the alert.
	 */
	private void addTag(EditText edit, String tag) {
		String tags = edit.getText().toString();
		// Example: "  cat dog " trims to "cat dog", which gives 2 tokens. An empty field gives one
		// empty token, so its count is 1.
		String[] split = tags.trim().split("\\s+");
		if (split.length >= 10) {
			alertTooManyTags();
			return;
		}

		// Whole-tag match skips tags already present: "cat" is not added again to "cat dog", but
		// is added to "cats dog" and "cat-dog".
		if (!Pattern.compile("(?<!\\S)" + Pattern.quote(tag) + "(?!\\S)")
				.matcher(tags).find()) {
			// A space is always prepended, so an empty field becomes " cat". The leading space
			// does not change the token count.
			edit.getText().append(" " + tag);
		}
	}

	private void alertTooManyTags() {
		new AlertDialog.Builder(BookmarkEditActivity.this)
				.setMessage(R.string.bookmark_edit_too_many_tags)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
	}

	/**
	 * Dictionary order for user tags. A null tag counts as "" and sorts first. compareTo is
	 * case-sensitive, so "Z" comes before "a".
	 */
	private static Comparator<CloudTag> UTAG_DICT_COMPARATOR = new Comparator<CloudTag>() {
		@Override
		public int compare(CloudTag lhs, CloudTag rhs) {
			String utag1 = lhs.tag == null ? "" : lhs.tag;
			String utag2 = rhs.tag == null ? "" : rhs.tag;
			return utag1.compareTo(utag2);
		}
	};

	/**
	 * Rejects more than 10 tokens, so exactly 10 is allowed. addTag refuses at 10, which stops a
	 * spinner pick from making an 11th, but typing can still exceed the limit and is caught here.
	 */
	private void post() {
		String tags = edtTags.getText().toString();
		String[] split = tags.trim().split("\\s+");
		if (split.length > 10) {
			alertTooManyTags();
			return;
		}

		this.showDialog(DLG_SUBMITTING);

		// Restrict 0 for public and 1 for private, the same mapping bookMarkInfoChanged reads. The
		// raw tag text is sent untrimmed.
		this.getService().bookmarkIllustAdd(this.info.tt, this.illustId,
				this.rdPublic.isChecked() ? 0 : 1,
				this.edtComment.getText().toString(),
				this.edtTags.getText().toString(), this.editAdd);
	}

	/**
	 * The share checkbox is left out and stays enabled.
	 */
	private void setControlsEnabled(boolean enabled) {
		this.rdPublic.setEnabled(enabled);
		this.rdPrivate.setEnabled(enabled);
		this.edtComment.setEnabled(enabled);
		this.edtTags.setEnabled(enabled);
		this.spnBtagsWork.setEnabled(enabled);
		this.spnBtagsUsers.setEnabled(enabled);
		this.btnAddBookmark.setEnabled(enabled);
	}
}
