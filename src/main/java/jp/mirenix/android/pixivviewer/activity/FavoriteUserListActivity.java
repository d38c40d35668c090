/*
 * User list screen for one of three favorite views chosen by an intent extra: public favorites,
 * private favorites, or users who favorited the current user. The type selects the list code and
 * title handed to BaseUserListActivity, and the options menu offers the other two types. Switching
 * replaces this activity with a new instance that carries the new type.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;

/**
 * お気に入りユーザー一覧Activity
 */
public class FavoriteUserListActivity extends BaseUserListActivity {

    // 公開フラグ
    public static final int TYPE_FAVORITE_PUBLIC = 0;

    public static final int TYPE_FAVORITE_PRIVATE = 1;

    public static final int TYPE_FAVORITED = 2;

    /**
     * One of the TYPE_ constants, read from the intent in onCreate and never changed for the life
     * of the instance.
     */
    private int type;

    @Override
    protected int getListType() {
        // Each known type maps to its own list code; an unknown type is logged and returns -1.
        switch (type) {
        case TYPE_FAVORITE_PUBLIC:
            return 50000;

        case TYPE_FAVORITE_PRIVATE:
            return 50001;

        case TYPE_FAVORITED:
            return 50003;
        }

        AppLog.e("something wrong");
        return -1;
    }

    @Override
    protected int getTitleResourceId() {

        // Picks the title for the type, with -1 and a log entry for an unknown value.
        switch (type) {
        case TYPE_FAVORITE_PUBLIC:
            return R.string.favorites_title_public;

        case TYPE_FAVORITE_PRIVATE:
            return R.string.favorites_title_private;

        case TYPE_FAVORITED:
            return R.string.favorites_title_favorited;

        default:
            AppLog.e("unknown type:" + type);
            return -1;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ライフサイクル
    // ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the getters above already see the right type if the base
        // class calls them during creation; a missing extra means public.
        type = getIntent().getIntExtra("jp.mirenix.android.pixivviewer.public", TYPE_FAVORITE_PUBLIC);

        super.onCreate(savedInstanceState);
    }

    // ////////////////////////////////////////////////////////////////////////
    // 表示
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorite_menu, menu);

        // The item for the current type is hidden, leaving the other two visible.
        if (type == TYPE_FAVORITE_PUBLIC) {
            menu.findItem(R.id.menu_public).setVisible(false);
            menu.findItem(R.id.menu_private).setVisible(true);
            menu.findItem(R.id.menu_favorited).setVisible(true);
        } else if (type == TYPE_FAVORITE_PRIVATE) {
            menu.findItem(R.id.menu_public).setVisible(true);
            menu.findItem(R.id.menu_private).setVisible(false);
            menu.findItem(R.id.menu_favorited).setVisible(true);
        } else if (type == TYPE_FAVORITED) {
            menu.findItem(R.id.menu_public).setVisible(true);
            menu.findItem(R.id.menu_private).setVisible(true);
            menu.findItem(R.id.menu_favorited).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_public:
            toggleType(TYPE_FAVORITE_PUBLIC);
            return true;

        case R.id.menu_private:
            toggleType(TYPE_FAVORITE_PRIVATE);
            return true;

        case R.id.menu_favorited:
            toggleType(TYPE_FAVORITED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ////////////////////////////////////////////////////////////////////////
    // privateメソッド
    // ////////////////////////////////////////////////////////////////////////

    private void toggleType(int newType) {
        // The saved LIST position is cleared before the new list opens. This instance then
        // finishes, so switching type does not stack screens.
        getInfoMgr().clearLastPosition("LIST");
        Intent intent = new Intent(this, FavoriteUserListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.putExtra("jp.mirenix.android.pixivviewer.public", newType);
        startActivity(intent);
        finish();
    }
}
