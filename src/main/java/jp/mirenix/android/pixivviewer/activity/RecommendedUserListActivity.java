/*
 * Recommended user list: list type 80000, limited to one page; the saved LIST position is cleared
 * after the base setup runs.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.os.Bundle;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;

public class RecommendedUserListActivity extends BaseUserListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh PixivInfoManager is created here only to drop the stored LIST position.
        PixivInfoManager infoMgr = new PixivInfoManager(this);
        infoMgr.clearLastPosition("LIST");
    }

    @Override
    protected int getListType() {
        return 80000;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.recommended_user_title;
    }

    /**
     * @return ページの最大数を返します（1ページのみ）
     */
    @Override
    protected int pageLimit(){
        return 1;
    }
}
