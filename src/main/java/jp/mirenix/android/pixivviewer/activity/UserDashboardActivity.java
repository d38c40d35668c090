/*
 * Shows one user's dashboard: their name and avatar, buttons into that user's works, novels,
 * bookmarks, image responses, favorite users, mypixiv list and profile, and controls to add or
 * edit a public or private favorite for that user. onCreate reads the user id, fills in what the
 * info manager already holds and wires the buttons. onStart disables every control and registers
 * for service broadcasts. When the service connects it requests member data; the USER_INFO_CHANGED
 * broadcast then refreshes the view, re-enables the controls and stores the bookmark state in
 * editInfo. A successful bookmark clears that state and starts the same request cycle again.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.ShareUtil;
import jp.mirenix.android.pixivviewer.entity.BookmarkEditInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.service.PixivService;

public class UserDashboardActivity extends AbstractPixivNovelActivity{
    @ResourceView(R.id.btn_user_works)
    private Button btnUserWorks;
    @ResourceView(R.id.btn_user_novel_works)
    private Button btnUserNovelWorks;
    @ResourceView(R.id.btn_user_bookmarks)
    private Button btnUserBookmarks;
    @ResourceView(R.id.btn_user_favorites)
    private Button btnUserFavorites;
    @ResourceView(R.id.btn_user_image_responses)
    private Button btnUserImageResponses;
    @ResourceView(R.id.btn_user_mypixiv)
    private Button btnUserMyPixiv;
    @ResourceView(R.id.btn_add_favorite)
    private Button btnAddFavorite;
    @ResourceView(R.id.btn_edit_favorite)
    private Button btnEditFavorite;
    @ResourceView(R.id.btn_user_profile)
    private Button btnUserProfile;

    @ResourceView(R.id.rd_public)
    private RadioButton rdPublic;
    @ResourceView(R.id.rd_private)
    private RadioButton rdPrivate;

    @ResourceView(R.id.txt_author)
    private TextView txtAuthor;

    /**
     * Id of the user shown here, read from the intent's illust_id extra; -1 means the extra was
     * missing.
     */
    private long userId;
    /**
     * Every button and both radio buttons, so they can be enabled or disabled together while data
     * is loading.
     */
    private View[] controls;
    /**
     * Bookmark state for this user from the last USER_INFO_CHANGED broadcast; null means no
     * current state, so a fresh member request is needed.
     */
    private BookmarkEditInfo editInfo;
    @Override
    protected void onPixivServiceConnected(PixivService s) {
        super.onPixivServiceConnected(s);
        // With no bookmark state yet, member data is requested and arrives later as a broadcast;
        // otherwise the data was already received, so the view is redrawn from the info manager
        // without a new request.
        if(editInfo == null){
            s.member(userId);
        }else{
            userInfoChanged();
        }
    }
    @Override
    protected void onPixivServiceDisconnected() {
        super.onPixivServiceDisconnected();
    }

    @Override
    protected void onStart(){
        // Controls stay disabled until userInfoChanged enables them, so no favorite action can run
        // before editInfo and the user's counts are known.
        disableAllControls();
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.mirenix.android.pixivviewer.USER_INFO_CHANGED");
        filter.addAction("jp.mirenix.android.pixivviewer.USER_INFO_GET_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED");
        filter.addAction("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED");
        filter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS");
        filter.addAction("jp.mirenix.android.pixivviewer.BOOKMARK_FAILED");
        // From API 33 a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if(Build.VERSION.SDK_INT >= 33){
            this.registerReceiver(bcReciever, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            this.registerReceiver(bcReciever, filter);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts are handled only while the
        // activity is started.
        this.unregisterReceiver(bcReciever);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d("User dashboard onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_dashboard);
        setTitle(getString(R.string.window_title, getString(R.string.user_dashbord_title)));
        Intent in = this.getIntent();
        userId = in.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1L);
        if(userId == -1L){
            AppLog.e("something wrong");
            finish();
            return;
        }
        // An implicit launch skips the info manager lookup and shows an empty PixivUserInfo until
        // the service delivers real data.
        boolean fromImplicit = in.getBooleanExtra("jp.mirenix.android.pixivviewer.from_implicit", false);

        btnUserWorks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserIllust();

            }
        });

        btnUserNovelWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserNovel();
            }
        });

        btnUserBookmarks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserBookmark();
            }
        });

        btnUserImageResponses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserImageResponse();
            }
        });

        btnAddFavorite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                addFavorite();
            }
        });
        btnEditFavorite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                editFavorite();
            }
        });

        // Cleared so that onPixivServiceConnected always sends a member request for a newly
        // created dashboard.
        editInfo = null;
        PixivUserInfo ui = null;
        try {
            if(!fromImplicit){
                ui = getInfoMgr().getUserInfo(userId);
            }else{
                ui = new PixivUserInfo();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The dashboard refuses to show the logged-in user's own account.
        if(ui.loginUser){
            Toast.makeText(this, R.string.user_self, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if(ui.name != null){
            txtAuthor.setText(ui.name);
        }else{
            txtAuthor.setText("");
        }
        // Only a cached avatar file is shown here; otherwise a loading placeholder stays until
        // userInfoChanged downloads the image and IMAGE_DOWNLOADED replaces it.
        if(ui.avatarUrl != null){
            File imgFile = this.getCacheMgr().get(ui.avatarUrl);
            if(imgFile.exists()){
                setAuthorThumbnail(BitmapDrawable.createFromPath(imgFile.getAbsolutePath()));
            }else{
                setAuthorThumbnail(R.drawable.loading_thumb);
            }
        }else{
            setAuthorThumbnail(R.drawable.loading_thumb);
        }

        // Built after the annotated views are bound; enableAllControls and disableAllControls
        // iterate over this array.
        controls = new View[]{btnUserWorks, btnUserNovelWorks, btnUserBookmarks, btnUserImageResponses,
                btnUserFavorites, btnUserMyPixiv,
                rdPublic, rdPrivate, btnAddFavorite, btnEditFavorite, btnUserProfile};
        btnUserFavorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserFavorites();
            }
        });

        btnUserMyPixiv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserMypixiv();
            }
        });
        btnUserProfile.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showProfile();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater in = new MenuInflater(this);
        in.inflate(R.menu.user_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_share:
                try {
                    // Share failures are logged and reported with a toast; after the break, the
                    // result comes from the superclass.
                    ShareUtil.share(this, null, getInfoMgr().getUserInfo(userId));
                } catch (Exception e) {
                    AppLog.e("failed to share", e);
                    Toast.makeText(this,R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
                break;
           case R.id.menu_show_in_browser:{
                // Opens the site's mobile member page for this user id in the default browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.pixiv.net/member.php?id="+userId));
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Handles every broadcast registered in onStart; user-specific actions are ignored unless the
     * id in the intent matches this dashboard's user.
     */
    private BroadcastReceiver bcReciever = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("jp.mirenix.android.pixivviewer.USER_INFO_CHANGED".equals(action)){
                long userId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1L);
                if(UserDashboardActivity.this.userId == userId){
                    // userInfoChanged does not read editInfo, so calling it before the assignment
                    // is harmless. The bookmark state then decides whether the add button or the
                    // edit button is visible.
                    userInfoChanged();
                    editInfo = intent.getParcelableExtra("jp.mirenix.android.pixivviewer.bookmark_info");
                    if(editInfo.isEdit){
                        btnAddFavorite.setVisibility(View.GONE);
                        btnEditFavorite.setVisibility(View.VISIBLE);
                    }else{
                        btnAddFavorite.setVisibility(View.VISIBLE);
                        btnEditFavorite.setVisibility(View.GONE);
                    }
                    RadioButton rd = null;
                    // restrict 0 is public, anything else private
                    if(editInfo.restrict == 0){
                        rd = rdPublic;
                    }else{
                        rd = rdPrivate;
                    }
                    rd.setChecked(true);
                }
            }else if("jp.mirenix.android.pixivviewer.USER_INFO_GET_FAILED".equals(action)){
                long userId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1L);
                if(UserDashboardActivity.this.userId == userId){
                    Toast.makeText(UserDashboardActivity.this, R.string.failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }else if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOADED".equals(action)){
                // The illust_id extra carries the user id here, because userInfoChanged starts the
                // avatar download with userId as its id.
                long illustId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1L);
                String path = intent.getStringExtra("jp.mirenix.android.pixivviewer.path");
                if(illustId == userId &&  path != null){
                    File imgFile = new File(path);
                    if(imgFile.exists()){
                        setAuthorThumbnail(BitmapDrawable.createFromPath(imgFile.getAbsolutePath()));
                    }
                }
            }else if("jp.mirenix.android.pixivviewer.IMAGE_DOWNLOAD_FAILED".equals(action)){
                // Unlike the other branches, download failures are reported without checking the
                // id.
                Toast.makeText(UserDashboardActivity.this, R.string.failed_to_download_image, Toast.LENGTH_LONG).show();
            }else if("jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS".equals(action)){
                Toast.makeText(UserDashboardActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                // Clearing editInfo and disabling the controls prevents a second favorite action
                // until the new member request brings back a fresh USER_INFO_CHANGED with updated
                // bookmark state.
                editInfo = null;
                disableAllControls();
                getService().member(userId);
            }else if("jp.mirenix.android.pixivviewer.BOOKMARK_FAILED".equals(action)){
                Toast.makeText(UserDashboardActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
            }

        }

    };
    /**
     * Enables every control, then turns off the list buttons whose counts are zero. It also shows
     * the name and either displays the cached avatar or asks the service to download it. For the
     * logged-in user it only shows a toast and leaves all controls enabled.
     */
    private void userInfoChanged() {
        enableAllControls();
        PixivUserInfo userInfo = this.getInfoMgr().getUserInfo(userId);
        if(userInfo.loginUser){
            Toast.makeText(this, R.string.user_self, Toast.LENGTH_SHORT).show();
            return;
        }
        txtAuthor.setText(userInfo.name);
        if(userInfo.avatarUrl != null){
            File file = getCacheMgr().get(userInfo.avatarUrl);
            if(file.exists()){
                setAuthorThumbnail(BitmapDrawable.createFromPath(file.getAbsolutePath()));
            }else{
                PixivService service = getService();
                if(service != null){
                    // The download is skipped when the service is not bound; if it runs, the
                    // result comes back through the IMAGE_DOWNLOADED branch of the receiver.
                    service.downloadImage(userId, userInfo.avatarUrl, PixivService.ImgDownloadTag.Avator, false);
                }
            }
        }

        // For example, a workCount of 0 disables the works button. The favorite, radio and profile
        // controls stay enabled.
        btnUserWorks.setEnabled(userInfo.workCount > 0);
        btnUserNovelWorks.setEnabled(userInfo.novelWorkCount > 0);
        btnUserBookmarks.setEnabled(userInfo.bookmarkCount > 0);
        btnUserImageResponses.setEnabled(userInfo.imageResponseCount > 0);
        btnUserFavorites.setEnabled(userInfo.favoriteCount > 0);
        btnUserMyPixiv.setEnabled(userInfo.mypixivCount > 0);
    }
    private void openUserIllust() {
        openIllustList(0);
    }

    private void openUserNovel() {
        openNovelList(0);
    }

    private void openUserBookmark() {
        openIllustList(1);
    }

    private void openUserImageResponse() {
        openIllustList(2);
    }

    /**
     * The type codes are 0 for works, 1 for bookmarks and 2 for image responses. The info manager
     * turns user id and type into one int list type, and UserIllustListActivity maps that int back
     * to both values.
     */
    private void openIllustList(int type) {
        int listType = getInfoMgr().getUserListType(userId, type);

        AppLog.i("got listType for user:" + userId + " list type:" + type + " : listType:" + listType);

        Intent intent = new Intent(this, UserIllustListActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
        startActivity(intent);
    }

    /**
     * Same mapping through the novel info manager; only type 0 (the user's novels) is used here.
     */
    private void openNovelList(int type) {
        int listType = getNovelInfoMgr().getUserListType(userId, type);

        AppLog.i("got novel listType for user:" + userId + " list type:" + type + " : listType:" + listType);

        Intent intent = new Intent(this, UserNovelListActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
        startActivity(intent);
    }

    /**
     * Passes only the user id; the list activity derives its own list key from it.
     */
    private void openUserFavorites() {
        Intent intent = new Intent(this, UserFavoriteUserListActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
        startActivity(intent);
    }

    private void openUserMypixiv() {
        Intent intent = new Intent(this, UserMypixivListActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
        startActivity(intent);
    }

    private void editFavorite(){
        // Restrict 0 means public and 1 means private, matching the restrict values read from
        // editInfo. The token tt comes from editInfo, which the USER_INFO_CHANGED handler sets in
        // the same step that enables these buttons.
        int restrict = rdPublic.isChecked() ? 0 : 1;
        this.getService().editFavorite(editInfo.tt, userId, restrict);
    }

    private void addFavorite(){
        // Same restrict and token rules as editFavorite, but for a user who is not yet a favorite.
        int restrict = rdPublic.isChecked() ? 0 : 1;
        this.getService().addFavorite(editInfo.tt, userId, restrict);
    }

    private void enableAllControls(){
        for(View v : controls){
            v.setEnabled(true);
        }
    }

    private void disableAllControls(){
        for(View v : controls){
            v.setEnabled(false);
        }
    }

    private void showProfile(){
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
        startActivity(intent);
    }

    private void setAuthorThumbnail(int resId) {
        setAuthorThumbnail(getResources().getDrawable(resId));
    }

    /**
     * A null drawable, for example when createFromPath cannot decode the file, removes the top
     * image. Bounds must be set explicitly because setCompoundDrawables draws using the drawable's
     * own bounds.
     */
    private void setAuthorThumbnail(Drawable dr) {
        if(dr == null){
            txtAuthor.setCompoundDrawables(null, null, null, null);
            return;
        }
        Rect bounds = getThumbnailBounds(dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        dr.setBounds(bounds);
        txtAuthor.setCompoundDrawables(null, dr, null, null);
    }

    /**
     * Scales the image so its longer side is 64dp, then converts to pixels. Example: a 200x100
     * image on a density-2 screen gives ratio 0.32 and bounds 128x64 pixels.
     */
    private Rect getThumbnailBounds(int width, int height) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // scale the longer side to 64dp
        double ratio = 64. / ((width > height) ? width : height);
        Rect rect = new Rect();
        rect.set(0, 0, (int) ((double) width * ratio * (double)displayMetrics.density), (int) ((double)height * ratio * (double)displayMetrics.density));
        return rect;
    }

}
