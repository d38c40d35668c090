/*
 * Loads a novel's bookmark settings, shows them for editing and submits them. When the novel
 * service connects, it fills in the thumbnail, title and author, shows a progress dialog and
 * requests the edit info. The receiver registered in onStart gets the reply as a broadcast, fills
 * the form, enables the controls, and in instant mode posts at once with the tags from
 * preferences. The two tag spinners append their picked tag to the tag field through addTag, but
 * only after readyToSelectBtag is set. A success or failure broadcast sets result 0 or 1 and
 * finishes the activity.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.ShareUtil;
import jp.mirenix.android.pixivviewer.entity.BookmarkEditInfo;
import jp.mirenix.android.pixivviewer.entity.CloudTag;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class NovelBookmarkEditActivity extends AbstractPixivNovelActivity {
    // Controls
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

    private ProgressDialog prgDiag;

    /**
     * Null until the BOOKMARK_EDIT_INFO_CHANGED broadcast arrives; post() reads its tt, and the
     * controls that call post() stay disabled until then.
     */
    private BookmarkEditInfo info;
    private long novelId;
    /**
     * True when adding a new bookmark rather than editing one: it picks the button label, shows
     * the share checkbox and is passed to bookmarkNovelAdd.
     */
    private boolean editAdd = false;
    private boolean instantBookmark = false;
    /**
     * Blocks the spinner selection callbacks from adding tags before the edit info has loaded and
     * both adapters are in place.
     */
    private boolean readyToSelectBtag = false;

    /**
     * Orders user tags by plain String.compareTo on the tag text, so it is case-sensitive and
     * ignores counts.
     */
    private static Comparator<CloudTag> UTAG_DICT_COMPARATOR = new Comparator<CloudTag>() {

        public int compare(CloudTag object1, CloudTag object2) {
            return object1.tag.compareTo(object2.tag);
        }
    };

    @Override
    protected void onPixivNovelServiceConnected(PixivNovelService service) {
        super.onPixivNovelServiceConnected(service);
        // Expects the novel's info, and its author's info below, to be cached already in the
        // managers for novelId.
        PixivNovelInfo ii = getNovelInfoMgr().getNovelInfo(novelId);
        File thumbnail = getCacheMgr().get(ii.thumbnailUrl);

        if (thumbnail != null && thumbnail.exists()) {
            imgThumbnail.setImageDrawable(BitmapDrawable
                    .createFromPath(thumbnail.getAbsolutePath()));
        } else {
            // With no cached file, the thumbnail is requested; the IMAGE_DOWNLOADED broadcast
            // handled in bcReceiver sets it later.
            getService().downloadImage(ii.id, ii.thumbnailUrl,
                    PixivService.ImgDownloadTag.Thumbnail, false);
        }

        txtTitle.setText(ii.title);
        PixivUserInfo ui = getInfoMgr().getUserInfo(ii.userId);
        txtAuthorName.setText(ui.name);

        // Any broadcast the receiver gets except IMAGE_DOWNLOADED cancels this dialog, not only
        // the edit-info reply.
        prgDiag = new ProgressDialog(this);
        prgDiag.setMessage(getString(R.string.bookmark_edit_info_getting));
        prgDiag.show();
        // The reply comes back as a BOOKMARK_EDIT_INFO_CHANGED or BOOKMARK_EDIT_INFO_FAILURE
        // broadcast, which bcReceiver handles.
        service.bookmarkNovelEdit(novelId);
    }

    /**
     * Only the novel service connection drives this screen.
     */
    @Override
    protected void onPixivServiceConnected(PixivService service) {
        // Do nothing.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.bookmark_edit);
        setTitle(getString(R.string.window_title, getString(R.string.bookmark_window_title)));

        Intent i = getIntent();
        // The novel id travels under the "illust_id" extra key; -1 means the extra is missing.
        novelId = i.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);

        if (novelId == -1) {
            AppLog.e("something wrong");
            finish();
        }

        // The bookmark_type extra is true for adding a bookmark and false for editing one.
        editAdd = i.getBooleanExtra("jp.mirenix.android.pixivviewer.bookmark_type", false);
        instantBookmark = i.getBooleanExtra("jp.mirenix.android.pixivviewer.instant_bookmark", false);

        btnAddBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                post();
            }
        });

        btnAddBookmark
                .setText(editAdd ? R.string.bookmark_edit_add_bookmark
                        : R.string.bookmark_edit_edit_bookmark);

        chkShare.setVisibility(editAdd ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Controls stay disabled until the edit info arrives. The receiver lives only between
        // onStart and onStop, so broadcasts sent while the screen is stopped are not seen.
        setControlsEnabled(false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_CHANGED");
        intentFilter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE");
        intentFilter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_FAILED");
        intentFilter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS");
        intentFilter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        registerReceiver(bcReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bcReceiver);
    }

    private void bookMarkInfoChanged(BookmarkEditInfo info) {
        // A restrict of 0 means public and any other value private, matching the 0/1 that post()
        // sends.
        if (info.restrict == 0) {
            rdPublic.setChecked(true);
        } else {
            rdPrivate.setChecked(true);
        }

        edtComment.setText(info.comment);
        edtTags.setText(info.tag);

        spnBtagsWork.setSelected(false);
        spnBtagsUsers.setSelected(false);

        final String selectTagLabel = getString(R.string.bookmark_select_tag);

        // Position 0 holds the placeholder label, followed by info.btags_work in the order
        // received.
        final ArrayAdapter<String> btagsWorkAdapter = new ArrayAdapter<String>(
                NovelBookmarkEditActivity.this, android.R.layout.simple_dropdown_item_1line);
        btagsWorkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        btagsWorkAdapter.add(selectTagLabel);

        for (String s : info.btags_work) {
            btagsWorkAdapter.add(s);
        }

        spnBtagsWork.setAdapter(btagsWorkAdapter);
        spnBtagsWork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if (!readyToSelectBtag) {
                    return;
                }

                String tag = btagsWorkAdapter.getItem(position);

                // Picking the placeholder or an empty entry adds nothing.
                if (tag == null || tag.length() <= 0 || tag.equals(selectTagLabel)) {
                    return;
                }

                addTag(edtTags, tag);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });

        // The array is one longer than btags_user, and the loop copies btags_user[k] with
        // btags_user_cnt[k] into slot k+1. For example, {"a","b"} gives length 3 with slots 1 and
        // 2 filled, and the loop stops when index reaches 2. btags_user_cnt must be at least as
        // long as btags_user.
        CloudTag[] cloudtags = new CloudTag[info.btags_user.length + 1];

        // index 0 is reserved for the "select tag" placeholder
        int index = 0;
        while (index < cloudtags.length - 1) {
            CloudTag ct = new CloudTag();
            ct.tag = info.btags_user[index];
            ct.count = info.btags_user_cnt[index];
            cloudtags[++index] = ct;
        }

        cloudtags[0] = new CloudTag();
        cloudtags[0].tag = selectTagLabel;
        // The placeholder gets the largest count, and the sort below starts at index 1, so it
        // stays first either way.
        cloudtags[0].count = Integer.MAX_VALUE;

        String sortOrder = getPrefs().getUtagSortOrder();
        // Any other sort order keeps the order received. With no user tags, only the placeholder
        // is present and nothing is sorted.
        if ("dictionary".equals(sortOrder) && cloudtags.length > 1) {
            Arrays.sort(cloudtags, 1, cloudtags.length, UTAG_DICT_COMPARATOR);
        }

        final ArrayAdapter<CloudTag> btagsUserAdapter = new ArrayAdapter<CloudTag>(
                NovelBookmarkEditActivity.this, android.R.layout.simple_spinner_item, cloudtags);
        btagsUserAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBtagsUsers.setAdapter(btagsUserAdapter);
        spnBtagsUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!readyToSelectBtag) {
                    return;
                }

                CloudTag tag = btagsUserAdapter.getItem(position);

                // The placeholder entry is skipped, as in the work-tag spinner.
                if (tag.tag == null || tag.tag.length() <= 0 || tag.tag.equals(selectTagLabel)) {
                    return;
                }

                addTag(edtTags, tag.tag);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });
    }

    /**
     * Splits the trimmed text on whitespace and refuses to add once 10 or more tags are present,
     * since one more would exceed the 10 that post() allows. Empty text splits into one empty
     * string and so counts as 1.
     */
    private void addTag(EditText editText, String tag) {
        String s = editText.getText().toString();
        String[] tags = s.trim().split("\\s+");
        if (tags.length >= 10) {
            alertTooManyTags();
            return;
        }
        // Quoted so regex characters in a tag match literally. The tag is appended only if it is
        // not already present as a whole whitespace-separated tag.
        Pattern p = Pattern.compile("(?<!\\S)" + Pattern.quote(tag) + "(?!\\S)");
        Matcher m = p.matcher(s);
        if (!m.find()) {
            // The leading space keeps the new tag separate; the split in post() trims the text
            // first, so a leading space does no harm.
            editText.getText().append(" " + tag);
        }
    }

    private void alertTooManyTags() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.bookmark_edit_too_many_tags);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Allows at most 10 whitespace-separated tags, then submits. The result arrives as a
     * BOOKMARK_SUCCESS or BOOKMARK_FAILED broadcast.
     */
    private void post() {
        String s = edtTags.getText().toString().trim();
        String[] tags = s.split("\\s+");
        if (tags.length > 10) {
            alertTooManyTags();
            return;
        }

        prgDiag = new ProgressDialog(NovelBookmarkEditActivity.this);
        prgDiag.setMessage(getString(R.string.bookmark_edit_submitting));
        prgDiag.show();
        // The edit-info token tt goes with the request. Restrict is 0 for public and 1 otherwise,
        // and the tag text is sent as typed, without trimming.
        getNovelService().bookmarkNovelAdd(
                info.tt,
                novelId,
                rdPublic.isChecked() ? 0
                        : 1, edtComment.getText().toString(), edtTags
                        .getText().toString(), editAdd);
    }

    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Image downloads may arrive while the edit-info or submit request is still pending,
            // so they leave the progress dialog up.
            if (prgDiag != null
                    && !"jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(intent.getAction())) {
                prgDiag.cancel();
                prgDiag = null;
            }

            final String action = intent.getAction();

            if ("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_CHANGED".equals(action)) {
                setControlsEnabled(true);
                info = (BookmarkEditInfo) intent
                        .getParcelableExtra("jp.mirenix.android.pixivviewer.bookmark_info");
                bookMarkInfoChanged(info);
                // Set only after bookMarkInfoChanged has installed the adapters, so the selection
                // events fired by setAdapter add no tags.
                readyToSelectBtag = true;
                // Instant mode replaces the loaded tags with the preference tags and submits
                // without user input. post() still refuses if those tags number more than 10.
                if (instantBookmark) {
                    String defaultTags = getPrefs().getInstantBookmarkTags();
                    edtTags.setText(defaultTags);
                    post();
                }
            } else if ("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE".equals(action)) {
                Toast.makeText(NovelBookmarkEditActivity.this, R.string.failed,
                        Toast.LENGTH_LONG).show();
                // The result code is 1 on any failure and 0 on success.
                NovelBookmarkEditActivity.this.setResult(1);
                finish();
            } else if ("jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS".equals(action)) {
                // The checkbox is shown only in add mode, but its state is read in both modes.
                if (chkShare.isChecked()) {
                    // A failed share is logged and shown as a toast, and the success path
                    // continues.
                    try {
                        PixivInfoManager mgr = getInfoMgr();
                        PixivNovelInfo i = getNovelInfoMgr().getNovelInfo(novelId);
                        PixivUserInfo u = mgr.getUserInfo(i.userId);
                        ShareUtil.share(NovelBookmarkEditActivity.this, getString(R.string.bookmark_edit_share_message), i, u);
                    } catch (Exception e) {
                        AppLog.e("failed to share", e);
                        Toast.makeText(NovelBookmarkEditActivity.this, R.string.something_wrong,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                Toast.makeText(NovelBookmarkEditActivity.this, R.string.success,
                        Toast.LENGTH_LONG).show();
                NovelBookmarkEditActivity.this.setResult(0);
                finish();
            } else if ("jp.mirenix.android.pixivviewer.BOOKMARK_FAILED".equals(action)) {
                Toast.makeText(NovelBookmarkEditActivity.this, R.string.failed,
                        Toast.LENGTH_LONG).show();
                NovelBookmarkEditActivity.this.setResult(1);
                finish();
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                // Broadcasts with a missing id or path, or for another novel, are ignored.
                long id = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");

                if (id == -1 || path == null) {
                    AppLog.e("invalid id,path id=" + id + ", path=" + path);
                    return;
                }

                if (id != novelId) {
                    AppLog.d("expected id=" + novelId + " but " + id);
                    return;
                }

                imgThumbnail.setImageDrawable(BitmapDrawable.createFromPath(path));
            }
        }
    };

    /**
     * Enables or disables every input together: disabled in onStart, enabled once edit info
     * arrives.
     */
    private void setControlsEnabled(boolean enabled) {
        rdPublic.setEnabled(enabled);
        rdPrivate.setEnabled(enabled);
        edtComment.setEnabled(enabled);
        edtTags.setEnabled(enabled);
        spnBtagsWork.setEnabled(enabled);
        spnBtagsUsers.setEnabled(enabled);
        btnAddBookmark.setEnabled(enabled);
    }
}
