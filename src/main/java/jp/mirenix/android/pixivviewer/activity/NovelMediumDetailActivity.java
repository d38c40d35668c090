/*
 * Shows the details of one novel on a dialog-style screen and lets the user rate it, bookmark it,
 * answer or view its poll, and open its tags, author, comments and caption links. The novel id and
 * token come from the launching intent in onStart. Every displayed value is then read from the
 * novel info manager by novelInfoChanged, which runs when either service connects and whenever a
 * NOVEL_INFO_UPDATED broadcast arrives. Ratings, poll answers and comments are sent to the
 * services, whose results come back as broadcasts handled by bdReceiver; a successful rating
 * requests the novel again, so fresh data returns along the same path.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.EnqueteInfo;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivService;

/**
 * 小説詳細を表示する画面.
 */
public class NovelMediumDetailActivity extends AbstractPixivNovelActivity {

	private static Pattern ANCHOR_PATTERN = Pattern.compile("(?:illust|event|user|novel|chat|drawr)/\\d+|(?:STICKAM|USTREAM/[cr]|pixpedia)/\\S+|h?ttp://\\S+");
	@ResourceView(R.id.btn_rate)
	private Button btnRate;
	@ResourceView(R.id.spn_rate)
	private Spinner spnRate;
	@ResourceView(R.id.btn_bookmark)
	private Button btnBookmark;
	@ResourceView(R.id.btn_edit_bookmark)
	private Button btnEditBookmark;
	@ResourceView(R.id.btn_bookmark_detail)
	private Button btnBookmarkDetail;
	@ResourceView(R.id.btn_tags)
	private Button btnTags;
	@ResourceView(R.id.ll_top)
	private ViewGroup topVg;
	@ResourceView(R.id.btn_author)
	private Button btnAuthor;
	@ResourceView(R.id.btn_view_comment)
	private Button btnViewComment;
	@ResourceView(R.id.btn_enquete)
	private Button btnEnq;
	@ResourceView(R.id.txt_title)
	private TextView txtTitle;
	@ResourceView(R.id.txt_pubDate)
	private TextView txtPubDate;
	@ResourceView(R.id.txt_caption)
	private TextView txtCaption;
	@ResourceView(R.id.txt_points)
	private TextView txtPoints;
	@ResourceView(R.id.txt_tags)
	private TextView txtTags;
	@ResourceView(R.id.txt_author_name)
	private TextView txtAuthor;
	@ResourceView(R.id.vs_bookmark)
	private ViewSwitcher vsBookmark;
	@ResourceView(R.id.img_author)
	private ImageView imgAuthor;
	@ResourceView(R.id.vs_author)
	private ViewSwitcher vsAuthor;
	/**
	 * Progress dialog for a rating or poll answer in flight; it is created when either is sent,
	 * and only the rating result branches cancel it and set it back to null.
	 */
	private ProgressDialog progDiag;
	/**
	 * Id of the novel shown, read from the intent on each start; the default of -1 makes the
	 * screen finish.
	 */
	private long novelId;
	/**
	 * Author id of the last avatar download this screen requested; IMAGE_DOWNLOADED broadcasts
	 * carrying any other id are ignored.
	 */
	private long userId;
	/**
	 * Token passed with rating and poll answer calls.
	 */
	private String tt;
	/**
	 * novelInfoChanged returns early until both services are bound, so both connection callbacks
	 * call it and whichever connects second fills the screen.
	 */
	@Override
	protected void onPixivServiceConnected(PixivService service) {
		this.novelInfoChanged();
	}
	@Override
	protected void onPixivNovelServiceConnected(PixivNovelService service) {
		this.novelInfoChanged();
	}
	@Override
	protected int getDisplayTheme() {
		String theme = getPrefs().getDisplayTheme();
		if ("white".equals(theme))
			return R.style.DetailWindow_Light;
		else if ("black".equals(theme))
			return R.style.DetailWindow;
		else if ("pink".equals(theme))
			return R.style.DetailWindow_Pink;
		else
			return R.style.DetailWindow;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.medium_detail);
		this.btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PixivNovelService svc = getNovelService();
				if (svc == null) {
					return;
				}
				// The button stays disabled until a rating failure arrives or novelInfoChanged runs
				// again and finds no rating recorded yet.
				v.setEnabled(false);
				progDiag = new ProgressDialog(NovelMediumDetailActivity.this);
				progDiag.setMessage(getString(R.string.posting_score));
				progDiag.show();
				// The selected spinner text is parsed as the score, so every spinner item must be
				// a plain integer string or this line throws.
				int score = Integer.parseInt(spnRate.getSelectedItem().toString());
				svc.rating(novelId, score, tt);
			}
		});
		this.btnBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 routes the editor's result to onActivityResult, which reloads the
				// novel when the editor returns RESULT_CANCELED.
				Intent intent = new Intent(NovelMediumDetailActivity.this, NovelBookmarkEditActivity.class);
				intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
				intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_type", true);
				NovelMediumDetailActivity.this.startActivityForResult(intent, 0);
			}
		});

		this.btnBookmark.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The long press opens the editor with the instant flag only when the preference
				// is on; otherwise it returns false, leaving the long press unconsumed.
				if (getPrefs().getUseInstantBookmark()) {
					Intent intent = new Intent(NovelMediumDetailActivity.this, NovelBookmarkEditActivity.class);
					intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
					intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_type", true);
					intent.putExtra("jp.mirenix.android.pixivviewer.instant_bookmark", true);
					NovelMediumDetailActivity.this.startActivityForResult(intent, 0);
					return true;
				}
				else {
					return false;
				}
			}
		});
		this.btnEditBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same editor and request code as the bookmark button, but with bookmark_type set
				// to false.
				Intent intent = new Intent(NovelMediumDetailActivity.this, NovelBookmarkEditActivity.class);
				intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
				intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_type", false);
				NovelMediumDetailActivity.this.startActivityForResult(intent, 0);
			}
		});

		this.btnTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getService() == null) return;
				instantTagSearch();
			}
		});
		// Tapping the top area closes the screen; onTouchEvent also closes it when a touch falls
		// outside that area.
		this.topVg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.btnAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserDashboard();
			}
		});
		this.btnViewComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NovelMediumDetailActivity.this, CommentActivity.class);
				intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
				startActivity(intent);
			}
		});
		this.btnViewComment.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press opens the quick comment dialog, but only while the main service is
				// bound; otherwise the press is left unconsumed.
				if (getService() == null) return false;
				postComment();
				return true;
			}
		});
		this.btnEnq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NovelMediumDetailActivity.this.onEnquete();
			}
		});
		this.txtCaption.setClickable(true);
		this.txtCaption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCaptionClick();
			}
		});
		this.btnBookmarkDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBookmarkDetail();
			}
		});
		// Starting states of the buttons; novelInfoChanged never changes these four, so the
		// bookmark detail and comment buttons stay disabled.
		this.btnBookmark.setEnabled(true);
		this.btnEditBookmark.setEnabled(true);
		this.btnBookmarkDetail.setEnabled(false);
		this.btnViewComment.setEnabled(false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = this.getIntent();
		// The id is read again on every start, so a new intent given to the activity is used the
		// next time it starts.
		this.novelId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
		if (this.novelId == -1) {
			AppLog.e("something wrong...");
			this.finish();
		}
		this.tt = intent.getStringExtra("jp.mirenix.android.pixivviewer.tt");
		// The viewer has no tt when it showed a cached novel; the stored one serves then.
		if (this.tt == null) {
			this.tt = getNovelInfoMgr().getNovelInfo(novelId).tt;
		}
		// The receiver is registered here and removed in onStop, so broadcasts sent while the
		// screen is stopped are not received.
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.NOVEL_INFO_UPDATED");
		filter.addAction("jp.mirenix.android.pixivviewer.RATE_SUCCESS");
		filter.addAction("jp.mirenix.android.pixivviewer.RATE_FAILED");
		filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
		filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS");
		filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED");
		this.registerReceiver(this.bdReceiver, filter);
	}
	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(this.bdReceiver);
	}
	private BroadcastReceiver bdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action string; only actions added to the filter in onStart reach
			// this method.
			String action = intent.getAction();
			if ("jp.mirenix.android.pixivviewer.NOVEL_INFO_UPDATED".equals(action)) {
				NovelMediumDetailActivity.this.novelInfoChanged();
			}
			else if ("jp.mirenix.android.pixivviewer.RATE_SUCCESS".equals(action)) {
				if (progDiag != null) progDiag.cancel();
				progDiag = null;
				Toast.makeText(NovelMediumDetailActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				// 情報を再取得して表示更新
				NovelMediumDetailActivity.this.getNovelService().getNovelMedium(novelId);
			}
			else if ("jp.mirenix.android.pixivviewer.RATE_FAILED".equals(action)) {
				if (progDiag != null) progDiag.cancel();
				progDiag = null;
				// A failure re-enables both the rating and the poll buttons, because each flow
				// disables its button while its request is pending.
				btnEnq.setEnabled(true);
				btnRate.setEnabled(true);
				Toast.makeText(NovelMediumDetailActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
			}
			else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
				// The illust_id extra here carries the id the download was requested with, which
				// for avatars is the author's user id.
				long id = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
				String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
				if (id == -1 || path == null) {
					AppLog.e("invalid extra:id=" + id + ",path=" + path);
					return;
				}
				// Only the avatar this screen asked for in novelInfoChanged is shown; downloads
				// for other ids are logged and dropped.
				if (id != userId) {
					AppLog.d("expected user id=" + userId + " but " + id);
					return;
				}
				setAuthorThumbnail(BitmapDrawable.createFromPath(path));
			}
			else if ("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS".equals(action)) {
				Toast.makeText(NovelMediumDetailActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
			}
			else if ("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED".equals(action)) {
				Toast.makeText(NovelMediumDetailActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is used only by the bookmark editor launches. RESULT_CANCELED reloads the
		// novel so the bookmark state is refreshed through the update broadcast, RESULT_FIRST_USER
		// is ignored, and any other result goes to the superclass.
		if (requestCode == 0) {
			switch(resultCode) {
				case RESULT_CANCELED:
					PixivNovelService svc = this.getNovelService();
					if (svc != null)
						svc.getNovelMedium(this.novelId);
					break;
				case RESULT_FIRST_USER:
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getDrawingRect gives topVg's size at its scroll offset, so the test treats topVg as
		// sitting at the window's top-left corner. For example, with an unscrolled 300x400 area, a
		// touch at (350, 100) falls outside it and closes the screen.
		Rect rect = new Rect();
		topVg.getDrawingRect(rect);
		if (!rect.contains((int)event.getX(), (int)event.getY())) {
			this.finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
	private void novelInfoChanged() {
		// Rebuilds the whole screen from stored data and is run on every connection and update, so
		// each branch below sets its view state both ways rather than only switching it on.
		PixivService svc = this.getService();
		if (svc == null)
			return;
		if (this.getNovelService() == null)
			return;
		PixivInfoManager infoMgr = this.getInfoMgr();
		PixivNovelInfo info;
		try {
			info = this.getNovelInfoMgr().getNovelInfo(this.novelId);
		}
		catch (Exception e) {
			AppLog.e("failed to get novel info", e);
			Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// A failure to load the info above shows a toast and ends the screen before any view is
		// changed.
		this.txtTitle.setText(info.title);
		this.txtPubDate.setText(info.pubDate);
		if (info.caption != null && info.caption.length() > 0) {
			this.txtCaption.setText(Html.fromHtml(info.caption));
		}
		else {
			this.txtCaption.setText("");
		}
		// When the author's info is not stored yet, the name is cleared and the loading
		// placeholder is shown.
		PixivUserInfo user = infoMgr.getUserInfo(info.userId);
		if (user != null) {
			this.txtAuthor.setText(user.name);
			if (user.avatarUrl != null) {
				File file = this.getCacheMgr().get(user.avatarUrl);
				// On a cache miss, child 0 of the author switcher is shown while the avatar
				// downloads, and userId is recorded so the resulting broadcast is accepted.
				if (file == null || !file.exists()) {
					this.vsAuthor.setDisplayedChild(0);
					userId = user.id;
					svc.downloadImage(user.id, user.avatarUrl, PixivService.ImgDownloadTag.Avator, false);
				}
				else {
					this.setAuthorThumbnail(BitmapDrawable.createFromPath(file.getAbsolutePath()));
				}
			}
			else {
				this.setAuthorThumbnail(null);
			}
		}
		else {
			this.txtAuthor.setText("");
			this.setAuthorThumbnail(R.drawable.loading_thumb);
		}
		// Compares the author with the login id to disable the author button, while the bookmark
		// and rating rows below use the author's loginUser flag.
		if (info.userId == infoMgr.getLoginUserId()) { // 自分の投稿の場合
			this.btnAuthor.setEnabled(false);
		}

		AppLog.i("** " + info.userRatingPoint);
		// A stored rating above zero counts as already rated; zero or less reopens the spinner and
		// the rate button.
		if (info.userRatingPoint > 0) { // 評価済
			// Index 10 minus the score matches a spinner listing scores downward from 10; for
			// example, a stored 7 selects index 3.
			this.spnRate.setSelection(10 - info.userRatingPoint);
			this.spnRate.setEnabled(false);
			this.btnRate.setEnabled(false);
		}
		else { // 評価前
			this.spnRate.setEnabled(true);
			this.btnRate.setEnabled(true);
		}
		this.txtPoints.setText(this.getString(R.string.detail_points_line, info.views, info.ratingCount, info.ratingPoint));
		// Each tag's toString text is joined with single spaces into one line.
		String[] tagNames = new String[info.tags.length];
		int i = 0;
		for (IllustTagInfo t : info.tags) {
			tagNames[i++] = t.toString();
		}
		this.txtTags.setText(TextUtils.join(" ", tagNames));
		// On the user's own post, the bookmark and rating sections are hidden. Otherwise, switcher
		// child 1 is shown for a bookmarked novel and child 0 for one that is not.
		if (user != null && user.loginUser) { // 自分の投稿の場合
			this.vsBookmark.setVisibility(View.GONE); // ブックマークの区画を消去
			this.findViewById(R.id.tr_rate).setVisibility(View.GONE); // 評価の区画を消去
		}
		else if (info.bookmarked) {
			this.vsBookmark.setDisplayedChild(1);
		}
		else {
			this.vsBookmark.setDisplayedChild(0);
		}
		// The poll button is shown only when the novel has a poll title. It is re-enabled on every
		// refresh, which also ends the disabled state set in answerEnquete.
		if (info.enqTitle == null) {
			this.btnEnq.setVisibility(View.GONE);
		}
		else {
			this.btnEnq.setVisibility(View.VISIBLE);
		}
		this.btnEnq.setEnabled(true);
	}
	/**
	 * Opens the instant search with the novel's whole tag array and the novel flag set; it does
	 * nothing when there are no tags, and shows a toast when the info cannot be read.
	 */
	private void instantTagSearch() {
		PixivNovelInfo info;
		try {
			info = this.getNovelInfoMgr().getNovelInfo(this.novelId);
		}
		catch (Exception e) {
			AppLog.e("failed to get illust info", e);
			Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
			return;
		}
		IllustTagInfo[] tags = info.tags;
		if (tags == null || tags.length == 0) {
			return;
		}
		Intent intent = new Intent(this, InstantSearchActivity.class);
		intent.putExtra("jp.mirenix.android.pixivviewer.tag", tags);
		intent.putExtra("jp.mirenix.android.pixivviewer.novel", true);
		this.startActivity(intent);
	}
	/**
	 * Opens the author's dashboard, passing the author's user id under the illust_id key; a load
	 * failure is only logged.
	 */
	private void openUserDashboard() {
		PixivNovelInfo info;
		try {
			info = this.getNovelInfoMgr().getNovelInfo(this.novelId);
		}
		catch (Exception e) {
			AppLog.e("something wrong", e);
			return;
		}
		Intent intent = new Intent(this, UserDashboardActivity.class);
		intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", info.userId);
		this.startActivity(intent);
	}
	/**
	 * Shows a one-line input limited to 255 characters. On submit, the text is trimmed and ignored
	 * if empty, then posted with the token stored in the novel info rather than the tt field. The
	 * result arrives as a COMMENT_POST broadcast.
	 */
	private void postComment() {
		final EditText edt = new EditText(this);
		edt.setSingleLine();
		edt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
		new AlertDialog.Builder(this)
				.setView(edt)
				.setPositiveButton(R.string.comments_submit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PixivNovelInfo info = NovelMediumDetailActivity.this.getNovelInfoMgr().getNovelInfo(novelId);
						PixivService svc = getService();
						if (svc == null) return;
						String comment = edt.getText().toString().trim();
						if (comment.length() == 0) return;
						svc.postComment(novelId, info.tt, comment);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}
	private void onEnquete() {
		// enqEnabled picks between the answer dialog and the read-only results.
		PixivNovelInfo info = this.getNovelInfoMgr().getNovelInfo(this.novelId);
		if (info.enqEnabled) // 回答可能
			this.answerEnquete(info);
		else
			this.viewEnquete(info);
	}
	private void answerEnquete(PixivNovelInfo info) {
		String[] answers = new String[info.enquete.length];
		for (int i=0; i < answers.length; i++) {
			answers[i] = info.enquete[i].answer;
		}
		// Holds at most one index, the latest choice, shared between the choice listener and the
		// submit listener; it stays empty until an item is chosen.
		final List<Integer> ans = new Vector<Integer>();
		new AlertDialog.Builder(this)
			.setTitle(info.enqTitle)
			.setSingleChoiceItems(answers, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ans.clear();
					ans.add(which);
				}
			})
			.setPositiveButton(R.string.answer_enquete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (ans.isEmpty()) return; // 未選択
					int answerNo = ans.get(0);
					PixivNovelService svc = getNovelService();
					if (svc == null) return;
					progDiag = new ProgressDialog(NovelMediumDetailActivity.this);
					progDiag.setMessage(getString(R.string.answering_enquete));
					progDiag.show();
					btnEnq.setEnabled(false);
					// Answers are numbered from 1 when sent, so the first item, index 0, is sent
					// as 1.
					svc.answerEnquete(novelId, answerNo+1, tt);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create()
			.show();
	}
	private void viewEnquete(PixivNovelInfo info) {
		// Builds a two-column table of each answer and its count; column 0 may shrink so a long
		// answer wraps instead of pushing its count out of view.
		TableLayout table = new TableLayout(this);
		table.setColumnShrinkable(0, true);
		for (EnqueteInfo e : info.enquete) {
			TableRow row = new TableRow(this);
			TextView txtAns = new TextView(this);
			TextView txtAnsCount = new TextView(this);
			txtAns.setText(e.answer);
			txtAnsCount.setText(String.valueOf(e.answerCount));
			row.addView(txtAns);
			row.addView(txtAnsCount);
			table.addView(row);
		}
		new AlertDialog.Builder(this)
			.setTitle(info.enqTitle)
			.setView(table)
			.setPositiveButton(android.R.string.ok, null)
			.create()
			.show();
	}
	private void onCaptionClick() {
		// Matches run on the displayed text after HTML conversion, so link tokens inside markup
		// attributes are not found; the dialog is skipped when no token matches.
		Matcher m = ANCHOR_PATTERN.matcher(txtCaption.getText());
		final List<CharSequence> anchors = new ArrayList<CharSequence>();
		while (m.find()) {
			anchors.add(m.group());
		}
		if (anchors.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.open_caption_link)
				.setItems(anchors.toArray(new CharSequence[anchors.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String link = anchors.get(which).toString();
						// Tokens with the prefixes that take digits use extractId, which parses
						// the digits the pattern guarantees after the slash.
						if (link.startsWith("illust/")) { // illust/{number}
							long id = extractId(link);
							Intent intent = new Intent(NovelMediumDetailActivity.this, MediumViewActivity.class);
							intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id);
							intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 5000);
							intent.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("user/")) { // user/{number}
							long id = extractId(link);
							Intent intent = new Intent(NovelMediumDetailActivity.this, UserDashboardActivity.class);
							intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("event/")) { // event/{number}
							Uri uri = Uri.parse("http://p.tl/e/" + extractId(link));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("novel/")) { // novel/{number}
							Uri uri = Uri.parse("http://p.tl/t/" + extractId(link));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("chat/")) { // chat/{number}
							Uri uri = Uri.parse("http://p.tl/c/" + extractId(link));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("drawr/")) { // drawr/{number}
							Uri uri = Uri.parse("http://drawr.net/show.php?id=" + extractId(link));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("STICKAM/")) { // STICKAM/{userid}
							// Uses everything after the first slash as the profile name.
							Uri uri = Uri.parse("http://stickam.jp/profile/" + link.substring(link.indexOf('/')+1));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("USTREAM/c/")) { // USTREAM/c/{channelname}
							// Takes the text after the last slash; for example, "USTREAM/c/abc"
							// gives "abc".
							Uri uri = Uri.parse("http://www.ustream.tv/channel/" + link.substring(link.lastIndexOf('/')+1));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("USTREAM/r/")) { // USTREAM/r/{recordid}
							Uri uri = Uri.parse("http://www.ustream.tv/recorded/" + link.substring(link.lastIndexOf('/')+1));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else if (link.startsWith("pixpedia/")) { // pixpedia/{word}
							Uri uri = Uri.parse("http://dic.pixiv.net/a/" + link.substring(link.indexOf('/')+1));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
						else { // URL (テキスト中もしくは不正なリンク)
							Uri uri = Uri.parse(link.startsWith("ttp://") ? ("h"+link) : link);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							NovelMediumDetailActivity.this.startActivity(intent);
						}
					}
				})
				.create()
				.show();
	}
	/**
	 * Parses the text after the first slash as a long; for example, "novel/123" gives 123, and a
	 * string with no slash gives -1.
	 */
	private static long extractId(String anchor) {
		int slashPos = anchor.indexOf('/');
		if (slashPos < 0) return -1;
		return Long.parseLong(anchor.substring(slashPos+1));
	}
	private void openBookmarkDetail() {
		Intent intent = new Intent(this, BookmarkDetailActivity.class);
		intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", this.novelId);
		this.startActivity(intent);
	}
	/**
	 * 作者のサムネイルをセット.
	 * @param resId
	 */
	private void setAuthorThumbnail(int resId) {
		// Loads the resource as a drawable and hands it to the Drawable overload.
		this.setAuthorThumbnail(this.getResources().getDrawable(resId));
	}
	/**
	 * 作者のサムネイルをセット.
	 * @param drawable
	 */
	private void setAuthorThumbnail(Drawable drawable) {
		// Switches to the image child first, so the loading view is hidden even when the drawable
		// is null and the image is cleared.
		this.vsAuthor.setDisplayedChild(1);
		if (drawable == null) {
			this.imgAuthor.setImageDrawable(null);
			return;
		}
		drawable.setBounds(this.getThumbnailBounds(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		this.imgAuthor.setImageDrawable(drawable);
	}
	/**
	 * Scales the longer side to 64 and multiplies by screen density, keeping the aspect ratio. For
	 * example, a 128x96 image at density 2 gives a ratio of 0.5 and bounds of 128x96.
	 */
	private Rect getThumbnailBounds(int width, int height) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double base = (width > height ? (double)width : (double)height);
		double ratio = 64.0 / base; // 64px
		Rect rect = new Rect();
		rect.set(0, 0, (int)(ratio*width*dm.density), (int)(ratio*height*dm.density));
		return rect;
	}
}
