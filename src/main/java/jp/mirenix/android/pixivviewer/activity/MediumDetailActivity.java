/*
 * Shows the detail panel for one illustration and lets the user rate it, bookmark it, comment on
 * it, answer its poll and open links found in its caption. The illustration id and token come from
 * the launching intent in onStart. Every view is filled by illustInfoChanged from the info
 * manager's cached data; it runs once the service connects and again on each info-updated
 * broadcast. User actions are sent to the service, and results come back as broadcasts handled by
 * a receiver that is registered in onStart and unregistered in onStop. Touching outside the top
 * panel, or clicking the panel itself, closes the activity.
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
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class MediumDetailActivity extends AbstractPixivActivity {

    private static Pattern ANCHOR_PATTERN =
        Pattern.compile("(?:illust|event|user|novel|chat|drawr)/\\d+|(?:STICKAM|USTREAM/[cr]|pixpedia)/\\S+|h?ttp://\\S+");

    @ResourceView(R.id.ll_top)
    private ViewGroup topVg;

    @ResourceView(R.id.btn_rate)
    private Button btnRate;

    @ResourceView(R.id.btn_bookmark)
    private Button btnBookmark;

    @ResourceView(R.id.btn_edit_bookmark)
    private Button btnEditBookmark;

    @ResourceView(R.id.btn_bookmark_detail)
    private Button btnBookmarkDetail;

    @ResourceView(R.id.btn_tags)
    private Button btnTags;

    @ResourceView(R.id.btn_author)
    private Button btnAuthor;

    @ResourceView(R.id.txt_title)
    private TextView txtTitle;

    @ResourceView(R.id.txt_pubDate)
    private TextView txtPubDate;

    @ResourceView(R.id.txt_caption)
    private TextView txtCaption;

    @ResourceView(R.id.txt_author_name)
    private TextView txtAuthor;

    @ResourceView(R.id.txt_points)
    private TextView txtPoints;

    @ResourceView(R.id.txt_tags)
    private TextView txtTags;

    @ResourceView(R.id.spn_rate)
    private Spinner spnRate;

    @ResourceView(R.id.vs_bookmark)
    private ViewSwitcher vsBookmark;

    @ResourceView(R.id.btn_view_comment)
    private Button btnViewComment;

    @ResourceView(R.id.btn_enquete)
    private Button btnEnq;

    @ResourceView(R.id.vs_author)
    private ViewSwitcher vsAuthor;

    @ResourceView(R.id.img_author)
    private ImageView imgAuthor;

    /**
     * Id of the illustration shown, read from the intent in onStart; -1 means the extra was
     * absent.
     */
    private long illustId;

    /**
     * Token passed with rating and poll answers; it comes from the intent, or from the cached
     * illustration when the intent has none.
     */
    private String tt;

    /**
     * Author whose avatar download is awaited; the receiver ignores image broadcasts carrying any
     * other id.
     */
    private long userId;

    /**
     * Progress dialog shared by rating and poll answering; it is cancelled and cleared when the
     * receiver gets a rating result.
     */
    private ProgressDialog progDiag;

    @Override
    protected void onPixivServiceConnected(PixivService service) {
        // Runs the first render here, because illustInfoChanged returns early while no service is
        // bound.
        illustInfoChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.medium_detail);

        // Disables itself and shows a progress dialog until a rating broadcast arrives. The
        // selected spinner item is parsed as the score, so every spinner entry must be an integer
        // string.
        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PixivService service = getService();
                if (service == null) return;

                view.setEnabled(false);
                progDiag = new ProgressDialog(MediumDetailActivity.this);
                progDiag.setMessage(getString(R.string.posting_score));
                progDiag.show();

                String sScore = spnRate.getSelectedItem().toString();
                int score = Integer.parseInt(sScore);

                service.rating(illustId, score, tt);
            }
        });

        // The plain bookmark button opens the editor with bookmark_type true, and the edit button
        // below passes false. All three start the editor with request code 0, which
        // onActivityResult expects.
        btnBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediumDetailActivity.this, BookmarkEditActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_type", true);
                startActivityForResult(intent, 0);
            }
        });

        // When the instant-bookmark preference is off this returns false, so the long press is not
        // consumed and the normal click still fires on release, opening the usual editor.
        btnBookmark.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!getPrefs().getUseInstantBookmark()) {
                    return false;
                }

                Intent intent = new Intent(MediumDetailActivity.this, BookmarkEditActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_type", true);
                intent.putExtra("jp.mirenix.android.pixivviewer.instant_bookmark", true);
                startActivityForResult(intent, 0);
                return true;
            }
        });

        btnEditBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediumDetailActivity.this, BookmarkEditActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_type", false);
                startActivityForResult(intent, 0);
            }
        });

        btnTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getService() == null) return;
                instantTagSearch();
            }
        });

        // Clicking the top panel closes the activity, just as onTouchEvent does for touches
        // outside it.
        topVg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();

            }
        });

        btnAuthor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openUserDashboard();
            }
        });

        btnViewComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediumDetailActivity.this, CommentActivity.class);
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                startActivity(intent);
            }
        });

        // A long press on the comment button opens a dialog for posting a new comment instead of
        // listing existing ones.
        btnViewComment.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (getService() == null) return false;
                postComment();
                return true;
            }
        });

        btnEnq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onEnquete();
            }
        });

        // Made clickable so the caption can offer its links through onCaptionClick.
        txtCaption.setClickable(true);
        txtCaption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onCaptionClick();
            }
        });

        btnBookmarkDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openBookmarkDetail();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The same extra key is written by the caption link handler when it opens
        // MediumViewActivity.
        illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
        if (illustId == -1) {
            AppLog.e("something wrong...");
            // finish() does not end this method, so the receiver is still registered below, which
            // keeps the unregister in onStop balanced.
            finish();
        }
        tt = intent.getStringExtra("jp.mirenix.android.pixivviewer.tt");
        // The viewer has no tt when it showed a cached image; the stored one serves then.
        if (tt == null && illustId != -1) {
            tt = getInfoMgr().getIllust(illustId).getTt();
        }

        // These actions are listened for only while the activity is started, so broadcasts sent
        // while it is stopped are missed; the next render reads the cache again anyway.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED");
        filter.addAction("jp.mirenix.android.pixivviewer.RATE_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.RATE_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED");
        registerReceiver(bdReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bdReceiver);
    }

    /**
     * Any other result code, and any other request code, goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            switch (resultCode) {
            // The bookmark editor is always started with request code 0. Its result 0 is
            // RESULT_CANCELED, which is also what a back press returns, so leaving the editor that
            // way refetches too. Result 1, RESULT_FIRST_USER, skips the refetch.
            case RESULT_CANCELED:
                PixivService service = getService();
                if (service != null) {
                    service.memberIllustMedium(illustId);
                }
                break;
            case RESULT_FIRST_USER:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receives service results on the main thread and updates the panel from them.
     */
    private BroadcastReceiver bdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED".equals(action)) {
                // Re-renders every view from the refreshed cache.
                illustInfoChanged();
            } else if ("jp.mirenix.android.pixivviewer.RATE_SUCCESS".equals(action)) {
                // After a successful rating the illustration is fetched again; the new info
                // broadcast then re-renders it and, with a positive rating point, keeps the rate
                // button and spinner disabled.
                if (null != progDiag) progDiag.cancel();
                progDiag = null;
                Toast.makeText(MediumDetailActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                PixivService service = getService();
                service.memberIllustMedium(illustId);

            } else if ("jp.mirenix.android.pixivviewer.RATE_FAILED".equals(action)) {
                // Both the rate button and the poll button disable themselves before a request, so
                // both are enabled again here.
                if (null != progDiag) progDiag.cancel();
                progDiag = null;
                btnRate.setEnabled(true);
                btnEnq.setEnabled(true);
                Toast.makeText(MediumDetailActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                // The "illust_id" extra here holds whatever id was given to downloadImage, which
                // in this class is the author's user id.
                long id = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                if (id == -1 || path == null) {
                    AppLog.e("invalid extra:id=" + id + ",path=" + path);
                    return;
                }

                // Drops downloads started for another author or by another screen, so a late
                // avatar cannot replace the current one.
                if (id != userId) {
                    AppLog.d("expected user id=" + userId + " but " + id);
                    return;
                }

                setAuthorThumbnail(BitmapDrawable.createFromPath(path));
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS".equals(action)) {
                Toast.makeText(MediumDetailActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED".equals(action)) {
                Toast.makeText(MediumDetailActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Touches that no child view consumed reach this method. Those inside the top panel's drawing
     * rectangle are handled normally, and any others close the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect displayRect = new Rect();
        topVg.getDrawingRect(displayRect);
        if (displayRect.contains((int) event.getX(), (int) event.getY())) {
            return super.onTouchEvent(event);
        }

        this.finish();
        return true;
    }

    /**
     * Rebuilds every view from the info manager. If no service is bound, nothing happens; if the
     * illustration cannot be read, a toast is shown and the activity closes.
     */
    private void illustInfoChanged() {
        PixivService service = getService();
        if (service == null) return;

        PixivInfoManager infoMgr = getInfoMgr();
        final PixivIllustInfo illust;

        try {
            illust = infoMgr.getIllust(illustId);
        } catch (Exception e) {
            AppLog.e("failed to get illust info", e);
            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        txtTitle.setText(illust.getTitle());
        if (null != illust.getPubDate()) txtPubDate.setText(illust.getPubDate());

        // Captions are rendered as HTML, so onCaptionClick later scans the displayed text, not the
        // markup.
        if (illust.getCaption() != null && illust.getCaption().length() > 0) {
            txtCaption.setText(Html.fromHtml(illust.getCaption()));
        } else {
            txtCaption.setText("");
        }

        PixivUserInfo userInfo = infoMgr.getUserInfo(illust.getUserId());
        if (userInfo != null) {
            txtAuthor.setText(userInfo.name);
            // A cached avatar file is shown right away. Otherwise the loading child of vsAuthor is
            // shown and a download is requested; the receiver shows the result when it arrives,
            // provided userId still matches.
            if (userInfo.avatarUrl != null) {
                File cached = getCacheMgr().get(userInfo.avatarUrl);
                if (cached != null && cached.exists()) {
                    String path = cached.getAbsolutePath();
                    setAuthorThumbnail(BitmapDrawable.createFromPath(path));
                } else {
                    vsAuthor.setDisplayedChild(0);
                    userId = userInfo.id;
                    service.downloadImage(userInfo.id, userInfo.avatarUrl, PixivService.ImgDownloadTag.Avator, false);
                }
            } else {
                setAuthorThumbnail((Drawable) null);
            }
        } else {
            // With no user info yet, the author name is cleared and a placeholder image is shown.
            txtAuthor.setText("");
            setAuthorThumbnail(R.drawable.loading_thumb);
        }

        // Opening your own dashboard is blocked. Nothing in this class enables the button again,
        // so once disabled it stays disabled for this activity.
        if (illust.getUserId() == infoMgr.getLoginUserId()) {
            btnAuthor.setEnabled(false);
        }

        AppLog.i("** " + illust.getUserRatingPoint());
        // The spinner is indexed in reverse of the point: a rating of 10 selects position 0 and a
        // rating of 7 selects position 3. A positive point locks both controls, and zero or less
        // unlocks them.
        if (illust.getUserRatingPoint() > 0) { // rated.
            spnRate.setSelection(10 - illust.getUserRatingPoint());
            spnRate.setEnabled(false);
            btnRate.setEnabled(false);
        } else {
            spnRate.setEnabled(true);
            btnRate.setEnabled(true);
        }

        txtPoints.setText(getString(R.string.detail_points_line, illust.getViews(), illust.getRatingCount()));

        // Tag texts are joined with single spaces, for example tags "a" and "b" become "a b".
        String[] ss = new String[illust.getTags().length];
        int i = 0;
        for (IllustTagInfo tag : illust.getTags()) {
            ss[i] = tag.toString();
            i++;
        }
        txtTags.setText(TextUtils.join(" ", ss));

        // login user
        if (userInfo != null && userInfo.loginUser) {
            vsBookmark.setVisibility(View.GONE);
            findViewById(R.id.tr_rate).setVisibility(View.GONE);
        } else {
            if (illust.getBookmarked()) {
                vsBookmark.setDisplayedChild(1);
            } else {
                vsBookmark.setDisplayedChild(0);
            }
        }

        // The poll button is shown only when the illustration has a poll title.
        if (illust.getEnqTitle() == null) {
            btnEnq.setVisibility(View.GONE);
        } else {
            btnEnq.setVisibility(View.VISIBLE);
        }
        // Enabled on every render, which undoes the disable done when a poll answer was sent.
        btnEnq.setEnabled(true);
    }

    /**
     * Opens the instant search with the whole tag array as one extra, or does nothing when there
     * are no tags.
     */
    private void instantTagSearch() {
        PixivIllustInfo illust;
        try {
            illust = getInfoMgr().getIllust(illustId);
        } catch (Exception e) {
            AppLog.e("failed to get illust info", e);
            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        IllustTagInfo[] tags = illust.getTags();
        if (tags == null || tags.length == 0) return;

        Intent intent = new Intent(this, InstantSearchActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.tag", tags);
        startActivity(intent);
    }

    private void openUserDashboard() {
        PixivIllustInfo illust;
        try {
            illust = getInfoMgr().getIllust(illustId);
        } catch (Exception e) {
            AppLog.e("something wrong", e);
            return;
        }
        Intent intent = new Intent(this, UserDashboardActivity.class);
        // The user dashboard reads the author's user id from the "illust_id" key, the same key the
        // caption handler uses for user links.
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illust.getUserId());
        startActivity(intent);
    }

    /**
     * Asks for a single-line comment of at most 255 characters. Surrounding spaces are trimmed,
     * and an empty result posts nothing. The token used here is the one on the cached
     * illustration, not the tt field.
     */
    private void postComment() {
        final EditText edt = new EditText(this);
        edt.setSingleLine();
        edt.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(255)
        });

        new AlertDialog.Builder(this)
            .setView(edt)
            .setPositiveButton(R.string.comments_submit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
                    PixivService service = getService();
                    if (service == null) return;

                    String text = edt.getText().toString().trim();
                    if (text.length() == 0) return;

                    service.postComment(illustId, illust.getTt(), text);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show();
    }

    /**
     * Offers the answer dialog while the poll is open and the results table when it is not.
     */
    private void onEnquete() {
        PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
        if (illust.getEnqEnabled()) {
            answerEnquete(illust);
        } else {
            viewEnquete(illust);
        }
    }

    /**
     * Lists the poll answers in their stored order, so a choice's index matches its index in
     * getEnquete().
     */
    private void answerEnquete(final PixivIllustInfo illust) {
        String[] enqList = new String[illust.getEnquete().length];
        for (int i = 0; i < enqList.length; i++) {
            enqList[i] = illust.getEnquete()[i].answer;
        }

        // Holds at most one value, the latest choice. It is a final list so the listeners can
        // share it. The dialog starts with no selection (-1), and pressing the answer button
        // before choosing anything sends nothing.
        final List<Integer> ans = new Vector<Integer>();

        new AlertDialog.Builder(this)
            .setTitle(illust.getEnqTitle())
            .setSingleChoiceItems(enqList, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ans.clear();
                    ans.add(which);
                }
            })
            .setPositiveButton(R.string.answer_enquete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ans.isEmpty()) return;
                    int index = ans.get(0);

                    PixivService service = getService();
                    if (service == null) {
                        return;
                    }

                    progDiag = new ProgressDialog(MediumDetailActivity.this);
                    progDiag.setMessage(getString(R.string.answering_enquete));
                    progDiag.show();

                    // Stays disabled until the next render or a rating failure broadcast enables
                    // it again.
                    btnEnq.setEnabled(false);

                    service.answerEnquete(illustId, index + 1, tt); // 1-origin
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show();
    }

    /**
     * Shows each answer beside its vote count. Column 0 can shrink, so long answer texts wrap
     * instead of pushing the counts off screen.
     */
    private void viewEnquete(PixivIllustInfo illust) {
        TableLayout vg = new TableLayout(this);
        vg.setColumnShrinkable(0, true);
        for (EnqueteInfo enq : illust.getEnquete()) {
            TableRow tr = new TableRow(this);
            TextView txtAnswer = new TextView(this);
            TextView txtCount = new TextView(this);
            txtAnswer.setText(enq.answer);
            txtCount.setText(String.valueOf(enq.answerCount));
            tr.addView(txtAnswer);
            tr.addView(txtCount);
            vg.addView(tr);
        }

        new AlertDialog.Builder(this)
            .setTitle(illust.getEnqTitle())
            .setView(vg)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
    }

    /**
     * Collects matches of ANCHOR_PATTERN from the displayed caption in the order they appear, and
     * offers them in a list; with no match nothing is shown. Each choice is routed by its prefix,
     * and the order of the checks below matters only in that every prefix is distinct.
     */
    private void onCaptionClick() {
        final Matcher matcher = ANCHOR_PATTERN.matcher(txtCaption.getText());
        final ArrayList<String> anchors = new ArrayList<String>();

        while (matcher.find()) {
            anchors.add(matcher.group());
        }

        if (anchors.isEmpty()) {
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.open_caption_link)
            .setItems(anchors.toArray(new CharSequence[anchors.size()]), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String a = anchors.get(which).toString();
                    // Internal ids open inside the app: "illust/" opens the viewer with list type
                    // 5000 and the from_implicit flag, and "user/" opens the author dashboard.
                    if (a.startsWith("illust/")) {
                        final long illustId = extractId(a);
                        final Intent intent = new Intent(MediumDetailActivity.this, MediumViewActivity.class);
                        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
                        intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 5000);
                        intent.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true);
                        startActivity(intent);

                    } else if (a.startsWith("user/")) {
                        final long userId = extractId(a);
                        final Intent intent = new Intent(MediumDetailActivity.this, UserDashboardActivity.class);
                        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
                        startActivity(intent);

                    } else if (a.startsWith("event/")) {
                        final Uri uri = Uri.parse("http://p.tl/e/" + extractId(a));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("novel/")) {
                        final Uri uri = Uri.parse("http://p.tl/t/" + extractId(a));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("chat/")) {
                        final Uri uri = Uri.parse("http://p.tl/c/" + extractId(a));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("drawr/")) {
                        final Uri uri = Uri.parse("http://drawr.net/show.php?id=" + extractId(a));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("STICKAM/")) {
                        final Uri uri = Uri.parse("http://stickam.jp/profile/" + a.substring(a.indexOf('/') + 1));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("USTREAM/c/")) {
                        final Uri uri = Uri.parse("http://www.ustream.tv/channel/" + a.substring(a.lastIndexOf('/') + 1));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("USTREAM/r/")) {
                        final Uri uri = Uri.parse("http://www.ustream.tv/recorded/" + a.substring(a.lastIndexOf('/') + 1));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else if (a.startsWith("pixpedia/")) {
                        final Uri uri = Uri.parse("http://dic.pixiv.net/a/" + a.substring(a.indexOf('/') + 1));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } else {
                        final Uri uri = Uri.parse(a.startsWith("ttp://") ? "h" + a : a);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            })
            .create()
            .show();

    }

    /**
     * Returns the number after the first slash, for example 123 for "illust/123", or -1 when there
     * is no slash. Any text after the slash that is not a valid long, including a digit run too
     * long for a long, makes parseLong throw NumberFormatException.
     */
    private static long extractId(final String a) {
        int idx = a.indexOf('/');
        if (idx < 0) return -1; // invalid
        return Long.parseLong(a.substring(idx + 1));
    }

    private void openBookmarkDetail() {
        Intent intent = new Intent(this, BookmarkDetailActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId);
        startActivity(intent);
    }

    /**
     * Loads a drawable resource and shows it through the Drawable overload.
     */
    private void setAuthorThumbnail(int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        setAuthorThumbnail(drawable);
    }

    /**
     * Always switches vsAuthor to the image child. A non-null drawable is first given thumbnail
     * bounds, and null leaves the image view empty.
     */
    private void setAuthorThumbnail(Drawable drawable) {
        vsAuthor.setDisplayedChild(1);
        if (drawable != null) {
            Rect bounds = getThumbnailBounds(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.setBounds(bounds);
        }
        imgAuthor.setImageDrawable(drawable);
    }

    /**
     * Scales the image so its longer side becomes 64 dp, then turns dp into pixels. For a 200x100
     * image at density 2, the ratio is 64/200 = 0.32, giving a 128x64 pixel rectangle.
     */
    private Rect getThumbnailBounds(int w, int h) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int THUMB_SIZE = 64; // dp
        double wk = w > h ? w : h;
        double ratio = THUMB_SIZE / wk;
        Rect rect = new Rect();
        rect.set(0, 0, (int) (w * ratio * metrics.density), (int) (h * ratio * metrics.density));
        return rect;
    }

    @Override
    protected int getDisplayTheme() {
        // A missing or unknown theme name falls back to the dark detail style, the same one used
        // for "black".
        String theme = getPrefs().getDisplayTheme();
        if ("white".equals(theme)) {
            return R.style.DetailWindow_Light;
        } else if ("black".equals(theme)) {
            return R.style.DetailWindow;
        } else if ("pink".equals(theme)) {
            return R.style.DetailWindow_Pink;
        }

        return R.style.DetailWindow;
    }
}
