/*
 * Shows the comments of one illustration and lets the user post and delete comments, with all
 * network work done by PixivService and results returned as broadcasts. onCreate reads the
 * illustration id and wires the send button. Once the service is connected,
 * onPixivServiceConnected builds the CommentAdapter and asks for the comments. The receiver is
 * live only between onStart and onStop; it turns each success or failure broadcast into a toast, a
 * list refresh or a new fetch, and sends downloaded stamp images to the matching rows. Controls
 * are disabled while a request runs and re-enabled by the broadcast that ends it.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivCommentInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.widget.CommentAdapter;

public class CommentActivity extends AbstractPixivActivity {

    @ResourceView(R.id.lv_comments)
    private ListView lvComments;
    @ResourceView(R.id.txt_no_comments)
    private TextView txtNoComments;
    @ResourceView(R.id.prg_comments)
    private ProgressBar prgComments;
    @ResourceView(R.id.btn_send_comment)
    private Button btnSendComment;
    @ResourceView(R.id.edt_comment)
    private EditText edtComment;

    /**
     * Id of the illustration whose comments are shown, taken from the launching intent; -1 when
     * the extra is absent. Fetch results carrying another id are ignored by comparing against it.
     */
    private long illustId;
    /**
     * Created once per activity instance on the first service connection and null until then, so
     * every receiver branch that touches it checks for null first.
     */
    private CommentAdapter adapter;

    private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A failed fetch closes the screen, since there is no list to fall back to.
            if ("jp.mirenix.android.pixivviewer.COMMENT_GET_FAILED".equals(action)) {
                Toast.makeText(CommentActivity.this, R.string.comments_failed_to_get, Toast.LENGTH_SHORT).show();
                CommentActivity.this.finish();
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_GET_SUCCESS".equals(action)) {
                // A fetch ends every post and delete cycle, so this is where the controls come
                // back; the post and delete success branches leave them disabled and chain into a
                // fetch.
                CommentActivity.this.setControlsEnabled(true);
                long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                // Results for a different illustration are ignored here.
                if (illustId == CommentActivity.this.illustId) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        // Example: after deleting the only comment, getCount() is 0, so the empty
                        // label becomes visible; it is hidden again once a fetch returns at least
                        // one comment.
                        CommentActivity.this.txtNoComments.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                }
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED".equals(action)) {
                CommentActivity.this.setControlsEnabled(true);
                Toast.makeText(CommentActivity.this, R.string.comments_failed_to_post, Toast.LENGTH_SHORT).show();
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS".equals(action)) {
                // The input is cleared only on success, so a failed post keeps the text for
                // another try.
                edtComment.setText("");
                Toast.makeText(CommentActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                // Reload so the new comment appears; the controls stay disabled until
                // COMMENT_GET_SUCCESS re-enables them or COMMENT_GET_FAILED closes the screen.
                getService().getComments(illustId);
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_DELETE_FAILED".equals(action)) {
                CommentActivity.this.setControlsEnabled(true);
                Toast.makeText(CommentActivity.this, R.string.comments_failed_to_delete, Toast.LENGTH_SHORT).show();
            } else if ("jp.mirenix.android.pixivviewer.COMMENT_DELETE_SUCCESS".equals(action)) {
                Toast.makeText(CommentActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                getService().getComments(illustId);
            } else if ("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)) {
                // The downloaded image's id arrives under the illust_id extra and is matched
                // against stamp view tags, not against this screen's illustId. An id of -1 or a
                // missing path makes the broadcast unusable.
                long streamId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
                String filePath = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                if (streamId == -1 || filePath == null) {
                    AppLog.e("invalid extra:id=" + streamId + ",path=" + filePath);
                    return;
                }
                PixivService.ImgDownloadTag tag = (PixivService.ImgDownloadTag) intent
                        .getSerializableExtra("jp.mirenix.android.pixivviewer.tag");
                // Only downloads tagged as Stamp are handled; other image downloads share the same
                // action and are skipped.
                if ((adapter != null) && (PixivService.ImgDownloadTag.Stamp.equals(tag))) {
                    File file = new File(filePath);
                    setThumbFile(streamId, file);
                }
            }
        }
    };

    @Override
    protected void onPixivServiceConnected(PixivService service) {

        // The guard keeps a reconnect from rebuilding the list and requesting the comments again;
        // onCreate resets adapter, so each new instance starts fresh.
        if (adapter == null) {
            // The last two constructor arguments tell the adapter whether the logged-in user owns
            // this illustration and whether stamps should be shown.
            adapter = new CommentAdapter(this, illustId, getInfoMgr(), getCacheMgr(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view carries a user id as a Long tag. Tapping one's own entry
                    // does nothing; any other id opens UserDashboardActivity with that id under
                    // the illust_id extra.
                    long id = (Long) v.getTag();
                    if (id == getInfoMgr().getLoginUserId()) {
                        // do nothing
                    } else {
                        Intent intent = new Intent(CommentActivity.this,
                                UserDashboardActivity.class);
                        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", id);
                        CommentActivity.this.startActivity(intent);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The delete view's tag is the comment itself.
                    final PixivCommentInfo comment = (PixivCommentInfo) v.getTag();
                    final PixivService service = CommentActivity.this.getService();
                    if (service == null) {
                        return;
                    }

                    // A comment with no tt is flagged as the user's own work. That flag and the
                    // illustration's tt are both handed to deleteComment.
                    final boolean isMywork = (comment.tt == null);
                    final String tt = getInfoMgr().getIllust(illustId).getTt();
                    AppLog.i("comment del tt=" + tt + ", mywork=" + isMywork);

                    AlertDialog.Builder b = new AlertDialog.Builder(CommentActivity.this);
                    b.setMessage(R.string.comments_delete_confirm);
                    b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Input stays disabled until COMMENT_DELETE_SUCCESS leads to a refetch
                            // or COMMENT_DELETE_FAILED re-enables it.
                            CommentActivity.this.setControlsEnabled(false);
                            service.deleteComment(illustId, tt, comment.id, isMywork);
                        }
                    });
                    b.setNegativeButton(android.R.string.no, null);
                    b.create().show();
                }
            }, getInfoMgr().getIllust(illustId).getUserId() == getInfoMgr().getLoginUserId(), getPrefs()
                    .getShowStamp());

            lvComments.setAdapter(adapter);
            // The spinner stays until the fetch result broadcast hides it through
            // setControlsEnabled.
            prgComments.setVisibility(View.VISIBLE);
            service.getComments(illustId);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ライフサイクル
    // ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_DELETE_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_DELETE_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_GET_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_GET_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        // Registered in onStart and removed in onStop, so results that arrive while the screen is
        // hidden are not received.
        registerReceiver(bcReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(bcReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = null;

        setContentView(R.layout.comments);
        // -1 is the sentinel for a missing extra.
        illustId = getIntent().getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
        if (illustId == -1) {
            AppLog.e("something wrong");
            finish();
        }

        // このイラストのタイトルを設定
        setTitle(getString(R.string.window_title,
                getString(R.string.comments_title, getInfoMgr().getIllust(illustId).getTitle())));

        btnSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input trims to empty and is ignored, and nothing is sent before
                // the service is bound.
                String comment = edtComment.getText().toString().trim();
                if (comment.length() == 0) {
                    return;
                }

                PixivService service = CommentActivity.this.getService();
                if (service == null) {
                    return;
                }

                PixivIllustInfo illust = getInfoMgr().getIllust(illustId);
                // Same effect as setControlsEnabled(false): spinner shown and list, input and
                // button disabled, until a post broadcast answers.
                CommentActivity.this.prgComments.setVisibility(View.VISIBLE);
                CommentActivity.this.lvComments.setEnabled(false);
                CommentActivity.this.edtComment.setEnabled(false);
                v.setEnabled(false);
                // The illustration's tt from the info manager accompanies every post.
                service.postComment(illustId, illust.getTt(), comment);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Single switch for the busy state: true hides the spinner and unlocks the list, input and
     * send button; false does the reverse.
     */
    private void setControlsEnabled(boolean enabled) {
        prgComments.setVisibility(enabled ? View.GONE : View.VISIBLE);
        lvComments.setEnabled(enabled);
        edtComment.setEnabled(enabled);
        btnSendComment.setEnabled(enabled);
    }

    private void setThumbFile(long id, File file) {

        // Only rows currently attached to the list are searched, so a row that is not on screen is
        // left untouched.
        int childCount = lvComments.getChildCount();
        for (int i = 0; i < childCount; i++) {

            View rowView = lvComments.getChildAt(i);
            if (rowView == null) {
                continue;
            }

            // 1つの行の1つのView
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img_stamp);

            // Rows whose stamp view is absent or not visible are skipped, and nothing is updated
            // if the file no longer exists.
            if ((imageView != null) && (imageView.getVisibility() == View.VISIBLE) && (file.exists())) {

                // 1つのViewのtagを取得
                Long viewId = (Long) imageView.getTag();

                // 取得したこのviewのtagと、ダウンロード完了したIDが一致するか？
                if ((viewId != null) && (viewId.longValue() == id)) {

                    // 一致するなら、そのviewの画像を更新
                    try {
                        // Decoding can exhaust memory on large images; in that case the row shows
                        // an out-of-memory placeholder instead of the activity crashing.
                        imageView.setImageDrawable(BitmapDrawable.createFromPath(file.getAbsolutePath()));
                    } catch (OutOfMemoryError e) {
                        AppLog.e("out of memory", e);
                        imageView.setImageResource(R.drawable.out_of_memory);
                    }

                    // Stop at the first matching row.
                    return;
                }
            }
        }
    }
}
