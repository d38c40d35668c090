/*
 * Lists one user's mypixiv connections, taking the user id from the launching intent; loading and
 * display are left to the base user-list class.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;

public class UserMypixivListActivity extends BaseUserListActivity{
    private long userId;

    @Override
    protected int getListType() {
        // Uses list kind 4 for mypixiv. Example: if the info manager returns 2, the key is 70002.
        return 70000 + getInfoMgr().getUserListType(userId, 4);
    }

    @Override
    protected int getTitleResourceId() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = this.getIntent();
        userId = in.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1L);
        if(userId == -1L){
            AppLog.e("something wrong");
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setWindowTitle() {
        // The title takes the user's name from the info manager's cached info.
        setTitle(getString(R.string.user_mypixiv_title, getInfoMgr().getUserInfo(userId).name));
    }

}
