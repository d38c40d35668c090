/*
 * Shows a user's illustrations, bookmarks or image responses, optionally filtered by one tag.
 * onCreate turns the list_type extra back into a user id and a list kind (0 works, 1 bookmarks, 2
 * image responses) through the info manager. onStart registers the current tag before the base
 * class starts. The title comes from the user's name and is refreshed whenever the list changes.
 * Choosing a tag from the options menu restarts this activity with the same list type and the new
 * tag.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.mirenix.android.di.annotation.WithOptionMenu;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.CloudTag;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;

@WithOptionMenu(R.menu.user_illust_list_menu)
public class UserIllustListActivity extends BaseIllustListActivity{
    private int listType;
    private int userListType;
    private String tag;
    private long userId;
    private boolean fromImplicit;
    @Override
    protected int getListType() {
        // Example: a list type of 3 gives the key 50013, which is also the key used when
        // registering the tag in onStart.
        return listType + 50010;
    }

    @Override
    protected int getTitleResourceId() {
        // Tagged works and bookmarks use title strings that take both the name and the tag. Kinds
        // outside 0–2 yield -1, and both title methods then return without setting a title.
        switch(userListType){
            case 0:
                return tag == null ? R.string.user_works_title : R.string.user_works_title_tag;
            case 1:
                return tag == null ? R.string.user_bookmarks_title : R.string.user_bookmarks_title_tag;
            case 2:
                return R.string.user_image_responses_title;
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = this.getIntent();
        listType = in.getIntExtra("jp.mirenix.android.pixivviewer.list_type", -1);
        // A negative value means the extra is absent. finish runs first, so the base class skips
        // its setup; super.onCreate is still called because Android requires it.
        if(listType < 0){
            AppLog.e("something wrong");
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        fromImplicit = in.getBooleanExtra("jp.mirenix.android.pixivviewer.from_implicit", false);
        // Returns the user id and list kind in that order. Null means the info manager does not
        // know this list type, which is handled like a missing extra.
        long[]  rst = getInfoMgr().getUserListType(listType);
        if(rst ==null){
            AppLog.e("something wrong");
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        userId = rst[0];
        userListType = (int)rst[1];
        tag = in.getStringExtra("jp.mirenix.android.pixivviewer.tag");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The tag is registered under this activity's list key before the base class's onStart
        // runs.
        this.getInfoMgr().setCurrentTag(getListType(), tag, null, null);
        super.onStart();
    }

    @Override
    protected void setWindowTitle(){
        int titleId = getTitleResourceId();
        if(titleId < 0){
            return;
        }
        PixivUserInfo p = null;
        try {
            // Implicit launches skip the lookup, so the name slot is an empty string.
            if(!fromImplicit){
                p = getInfoMgr().getUserInfo(userId);
            }
        } catch (Exception e) {
            AppLog.e("something wrong", e);
            return;
        }
        String text;
        if(p != null){
            text = p.name;
        }else{
            text = "";
        }
        if(tag != null){
            this.setTitle(getString(titleId, text, tag));
        }else{
            this.setTitle(getString(titleId, text));
        }
    }

    @Override
    protected void onIllustListChanged(Intent data) {
        super.onIllustListChanged(data);
        int titleId = getTitleResourceId();
        if(titleId < 0){
            return;
        }
        PixivUserInfo p = null;
        try {
            // Unlike setWindowTitle, this always looks the user up, so a name that became
            // available with the list data replaces the empty one.
            p = getInfoMgr().getUserInfo(userId);
        } catch (Exception e) {
            AppLog.e("something wrong", e);
            return;
        }
        if(p != null){
            if(tag != null){
                this.setTitle(getString(titleId, p.name, tag));
            }else{
                this.setTitle(getString(titleId, p.name));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for image responses, since that list has
        // no tag filter.
        if(userListType == 2){
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(userListType == 2){
            return false;
        }
        if(item.getItemId() != R.id.menu_tags){
            return super.onOptionsItemSelected(item);
        }
        // Bookmark lists put a fixed entry at index 1 after the "all" entry, so their tags start
        // at index 2; works lists start tags at index 1.
        final boolean isBookmark = this.userListType == 1;

        final CloudTag[] tags = this.getInfoMgr().getCloudTagList(userId, isBookmark ? 1 : 0);
        CharSequence items[] = new CharSequence[tags.length+(isBookmark ? 2 : 1)];
        items[0] = getString(R.string.bookmark_tag_all);
        if(isBookmark){
            items[1] = "\u672a\u5206\u985e";
        }
        for(int i = 0; i < tags.length; i++){
            items[i + (isBookmark ? 2 : 1)] = tags[i].toString();
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.bookmark_choose_tag)
            .setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selected;
                    // Example: a bookmark list with 3 tags has 5 items. which = 0 clears the
                    // filter with null, which = 1 picks the fixed entry, and which = 4 picks
                    // tags[2].
                    if(which == 0){
                        selected = null;
                    }else if(isBookmark && which == 1){
                        selected = "\u672a\u5206\u985e";
                    }else{
                        selected = tags[which-(isBookmark ? 2 : 1)].tag;
                    }
                    toggle(selected);
                }
            })
            .setNeutralButton(android.R.string.cancel, null).create().show();
        return true;
    }

    /**
     * Clears the saved list position, then replaces this activity with a new instance that keeps
     * the list type and implicit flag but uses the new tag. FLAG_ACTIVITY_PREVIOUS_IS_TOP tells
     * the system that this instance is about to finish.
     */
    private void toggle(String tag){
        this.getInfoMgr().clearLastPosition("LIST");
        Intent intent = new Intent(this, UserIllustListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
        intent.putExtra("jp.mirenix.android.pixivviewer.from_implicit", fromImplicit);
        intent.putExtra("jp.mirenix.android.pixivviewer.tag", tag);
        this.startActivity(intent);
        this.finish();
    }
}
