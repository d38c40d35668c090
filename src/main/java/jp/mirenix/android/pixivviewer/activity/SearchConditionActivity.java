/*
 * Lets the user enter search words, pick a match type and an optional novel flag, then stores the
 * condition through PixivInfoManager. onCreate reads an optional condition ID from the intent.
 * With an ID it fills the form from the stored condition and shows only the save button. Without
 * one it shows only the search button. Both buttons call search, which checks the words, turns the
 * spinner position into a stored type code and registers the condition. It then either finishes or
 * opens the novel or illustration result list for that condition ID.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

/**
 * 検索条件画面
 *
 */
public class SearchConditionActivity extends ResourceInjectionActivity {
    @ResourceView(R.id.edt_words)
    private EditText edtWords;
    @ResourceView(R.id.spn_search_type)
    private Spinner spnType;
    @ResourceView(R.id.btn_search)
    private Button btnSearch;
    @ResourceView(R.id.btn_save)
    private Button btnSave;
    @ResourceView(R.id.chk_novel_search)
    private CheckBox chkNovel;

    /** 情報管理クラス */
    private PixivInfoManager infoMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // here use it.
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_condition);
        setTitle(getString(R.string.window_title,
                getString(R.string.search_condition_title)));

        // 情報管理クラス
        infoMgr = new PixivInfoManager(this);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 検索処理
                search(false);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存処理
                search(true);
            }
        });

        // 検索条件IDが渡されている場合は値を表示
        int searchConditionId =
                getIntent().getIntExtra(
                    "jp.mirenix.android.pixivviewer.search_condition_id", -1);
        // The extra defaults to -1 when absent, so any non-negative value means an existing
        // condition is being edited.
        if (searchConditionId >= 0) {
            PixivInfoManager mgr = new PixivInfoManager(this);
            PixivSearchCondition cond =
                    mgr.getSearchCondition(searchConditionId);
            if (cond != null) {
                edtWords.setText(cond.words);
                // Spinner positions and stored type codes are ordered differently, so this
                // reverses the mapping in search. For example, stored type 3 (exact R18) selects
                // position 1 and stored type 1 (partial) selects position 2.
                switch (cond.getBaseType()) {
                // 完全一致
                case 0:
                    spnType.setSelection(0);
                    break;
                // 部分一致
                case 1:
                    spnType.setSelection(2);
                    break;
                // タイトル・作者
                case 2:
                    spnType.setSelection(3);
                    break;
                // 完全一致(R18)
                case 3:
                    spnType.setSelection(1);
                    break;
                default:
                    break;
                }
            }
            // In edit mode only the save button is shown, so confirming stores the changes and
            // closes the screen instead of searching.
            btnSearch.setVisibility(View.GONE);
            btnSave.setVisibility(View.VISIBLE);
            // If the lookup returned null, the form keeps empty words and the novel box is
            // unchecked, but the screen still stays in save mode.
            chkNovel.setChecked(cond != null && cond.isNovel());
        }
        else {
            // 検索ボタン表示
            btnSearch.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.GONE);
            chkNovel.setChecked(false);
        }
    }

    /**
     * When save is true, a successfully stored condition just closes this screen. When it is
     * false, the stored condition's ID is passed on to a result list.
     */
    private void search(boolean save) {
        String words = edtWords.getText().toString();

        // 単語が空の場合は処理しない
        if (words.length() == 0) {
            // Only a zero-length string is rejected here; words made only of spaces pass this
            // check.
            new AlertDialog.Builder(this)
                .setMessage(getString(R.string.search_condition_empty_words))
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
            return;
        }

        int pos = spnType.getSelectedItemPosition();
        // 完全一致またはR18完全一致かつ単語が複数のときは処理しない
        if ((pos == 0 || pos == 1) && words.contains(" ")) {
            new AlertDialog.Builder(this)
            .setMessage(getString(R.string.search_condition_too_many_words))
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
            return;
        }

        // The switch maps spinner position to stored type: 0→0, 1→3, 2→1, 3→2, the inverse of the
        // mapping used in onCreate.
        PixivSearchCondition cond = new PixivSearchCondition();

        // タイプを設定
        switch (pos) {
        // 完全一致
        case 0:
            cond.type = 0;
            break;
        // 完全一致(R18)
        case 1:
            cond.type = 3;
            break;
        // 部分一致
        case 2:
            cond.type = 1;
            break;
        // タイトル・作者
        case 3:
            cond.type = 2;
            break;
        default:
            break;
        }

        // ノベルの場合
        if (chkNovel.isChecked()) {
            // Novel searches are stored with 10 added, so a partial match for novels is saved as
            // type 11.
            cond.type += 10;
        }

        cond.words = words;
        // 登録したユーザIDをセット
        cond.userId = infoMgr.getLoginUserId();

        // When editing, the passed ID is reused and the return of register is ignored. For a new
        // condition, register's return becomes the ID. A negative result then skips both finishing
        // and navigation, leaving the screen open.
        int searchConditionId = getIntent().getIntExtra(
                "jp.mirenix.android.pixivviewer.search_condition_id", -1);
        if (searchConditionId >= 0) {
            // IDがセットされている場合は編集
            cond.id = searchConditionId;
            infoMgr.register(cond);
        }
        else {
            // 新規登録
            searchConditionId = infoMgr.register(cond);
        }

        if (searchConditionId >= 0) {
            if (save) {
                // 設定保存の場合
                finish();
            } else {
                // 登録した内容で検索
                Intent intent = new Intent(
                        this, cond.isNovel() ?
                                NovelSearchResultListActivity.class :
                                SearchResultListActivity.class);
                // The result screen loads the condition from this ID. The saved list position is
                // cleared first, so the new list starts from the top.
                intent.putExtra(
                        "jp.mirenix.android.pixivviewer.search_condition_id",
                        searchConditionId);
                // リスト位置をクリア
                infoMgr.clearLastPosition("LIST");
                startActivity(intent);
            }
        }
    }
}
