/*
 * Supplies an ExpandableListView with a dashboard of six fixed groups, each expanding into rows
 * that each point at an Activity class and optional Intent extras. At construction the full row
 * table childItemsBase is filtered group by group through a private SharedPreferences file: each
 * row's prefTag key decides whether it shows, defaulting to its preset flag. The surviving rows
 * are frozen into childItems, which every child callback then indexes. Group and child rows share
 * one layout and one transparent padding drawable so that their labels line up. getChild returns
 * the row's ActivityInfo (target class plus optional extras decorator) rather than the row itself.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.activity.BookmarkNewIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.BookmarkNewIllustR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.BookmarkNewNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.BookmarkNewNovelR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.BookmarkedSearchConditionActivity;
import jp.mirenix.android.pixivviewer.activity.FavoriteUserListActivity;
import jp.mirenix.android.pixivviewer.activity.HistoryListActivity;
import jp.mirenix.android.pixivviewer.activity.MyBookmarkListActivity;
import jp.mirenix.android.pixivviewer.activity.MyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.MyPixivNewIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.MyPixivNewNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.MypixivListActivity;
import jp.mirenix.android.pixivviewer.activity.NewIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.NewIllustR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.NewNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.NewNovelR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.NotificationActivity;
import jp.mirenix.android.pixivviewer.activity.NovelDashboard;
import jp.mirenix.android.pixivviewer.activity.R18GRankingIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.R18GRankingNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.R18RankingDailyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.R18RankingDailyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.R18RankingWeeklyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.R18RankingWeeklyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingDailyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingDailyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingMonthlyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingRookieIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingRookieNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingWeeklyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingWeeklyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RecommendedUserListActivity;
import jp.mirenix.android.pixivviewer.activity.SearchConditionActivity;
import jp.mirenix.android.pixivviewer.activity.UserSearchConditionActivity;
import jp.mirenix.android.pixivviewer.content.IntentDecorator;
import jp.mirenix.android.pixivviewer.view.ViewUtil;

public class DashboardAdapter extends BaseExpandableListAdapter {

    /**
     * Used only by getGroupView to load group icons from their resource ids.
     */
    Resources resources;
    private LayoutInflater inflater;
    private Drawable paddingDrawable;

    /**
     * Field initializers have already run when this body starts, so parentItems, childItemsBase
     * and the not-yet-filled childItems array exist here. Visibility is read only once, so a
     * preference changed later shows up only in a newly built adapter.
     */
    public DashboardAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = context.getResources();
        // Explicit bounds are required because setCompoundDrawables draws a drawable at its bounds
        // rather than its intrinsic size; the values are in pixels.
        paddingDrawable = new BitmapDrawable();
        Rect bounds =  new Rect();
        bounds.set(0, 0, 48, 48);
        paddingDrawable.setBounds(bounds);
        paddingDrawable.setAlpha(0);    // 完全透明
        // プリファレンス（表示非表示の切り替え）
        SharedPreferences pref = context.getSharedPreferences("jp.mirenix.android.pixivviewer.dashboard", Activity.MODE_PRIVATE);
        // Walks groups by parentItems.length and indexes childItemsBase[i] with the same i, so the
        // table needs at least one row array per group; both hold six now.
        for (int i = 0; i < parentItems.length; i++) {
            ArrayList<DashboardChildItem> list = new ArrayList<DashboardChildItem>();
            for (int j = 0; j < childItemsBase[i].length; j++) {
                // A boolean stored under the row's prefTag wins; without one the row's preset
                // decides. Example: manage_private_bookmark has preset false, so it stays hidden
                // until its key is stored as true.
                boolean isVisible = (pref == null) ? childItemsBase[i][j].preset : pref.getBoolean(childItemsBase[i][j].prefTag, childItemsBase[i][j].preset);
                if (isVisible) {
                    list.add(childItemsBase[i][j]);
                }
            }
            // Rows keep table order; a group whose rows are all hidden gets a zero-length array,
            // and getChildrenCount then reports 0 for it.
            childItems[i] = list.toArray(new DashboardChildItem[list.size()]);
        }
    }

    /**
     * Destination of one row: the Activity class and an optional IntentDecorator that adds extras.
     * A null decorator means no extras, and a null class marks a row that getChildView draws
     * disabled.
     */
    public static class ActivityInfo {
        Class<? extends Activity> nextActivity;
        IntentDecorator decorator;

        public ActivityInfo(Class<? extends Activity> nextActivity, IntentDecorator decorator) {
            this.nextActivity = nextActivity;
            this.decorator = decorator;
        }

        public Class<? extends Activity> getNextActivity() {
            return nextActivity;
        }

        public IntentDecorator getDecorator() {
            return decorator;
        }
    }

    /**
     * Group header data: a drawable resource id (a negative value means no icon and is drawn as
     * the transparent padding) and a string resource id for the label.
     */
    private static class DashboardItem {
        int icon;
        int string;

        DashboardItem(int icon, int string) {
            this.icon = icon;
            this.string = string;
        }
    }

    /**
     * Order here fixes group positions 0 to 5 and must match the order of the row arrays in
     * childItemsBase, since both are indexed by the same group position.
     */
    DashboardItem[] parentItems = new DashboardItem[] {
            new DashboardItem(R.drawable.ic_menu_agenda, R.string.new_arrivals),
            new DashboardItem(R.drawable.ic_menu_sort_by_size, R.string.ranking),
            new DashboardItem(R.drawable.ic_search_category_default, R.string.search),
            new DashboardItem(R.drawable.ic_menu_myplaces, R.string.manage),
            new DashboardItem(R.drawable.ic_menu_block, R.string.r18_new_arrival),
            new DashboardItem(R.drawable.ic_menu_block, R.string.r18_ranking)
    };

    /**
     * One dashboard row: icon id, label string id, the preference key that can hide it, its
     * default visibility, and where it leads. Every row in the table uses icon -1, so each child
     * is drawn with the padding drawable.
     */
    private static class DashboardChildItem {
        int icon;
        int string;
        String prefTag;
        boolean preset;
        ActivityInfo activityInfo;
        DashboardChildItem(int icon, int string, String prefTag, boolean preset, ActivityInfo activityInfo) {
            this.icon = icon;
            this.string = string;
            this.prefTag = prefTag;
            this.preset = preset;
            this.activityInfo = activityInfo;
        }
    }

    /**
     * Full row table, one inner array per group in parentItems order; nothing is removed from it,
     * and the constructor copies the visible rows into childItems. Several rows share an Activity
     * class and differ only by the extras their decorator adds.
     */
    DashboardChildItem[][] childItemsBase = new DashboardChildItem[][] {
            // 新着
            {
            new DashboardChildItem(-1, R.string.new_arrival_of_all, "new_arrival_of_all", true, new ActivityInfo(NewIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.new_arrival_of_all_novel, "new_arrival_of_all_novel", false, new ActivityInfo(NewNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.new_arrival_favorites, "new_arrival_favorites", true, new ActivityInfo(BookmarkNewIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.new_arrival_favorites_novel, "new_arrival_favorites_novel", false, new ActivityInfo(BookmarkNewNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.new_arrival_mypixiv, "new_arrival_mypixiv", true, new ActivityInfo(MyPixivNewIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.new_arrival_mypixiv_novel, "new_arrival_mypixiv_novel", false, new ActivityInfo(MyPixivNewNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.novel_dashboard_title, "novel_dashboard", true, new ActivityInfo(NovelDashboard.class, null)),
            },
            // ランキング
            {
            new DashboardChildItem(-1, R.string.ranking_daily, "ranking_daily", true, new ActivityInfo(RankingDailyIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.ranking_daily_male, "ranking_daily_male", false, new ActivityInfo(RankingDailyIllustListActivity.class, new IntentDecorator() {
                // Same activity as the plain daily row; the list_type extra (1 here, 2 in the next
                // row) is what sets these rows apart.
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 1);
                }
            })),
            new DashboardChildItem(-1, R.string.ranking_daily_female, "ranking_daily_female", false, new ActivityInfo(RankingDailyIllustListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 2);
                }
            })),
            new DashboardChildItem(-1, R.string.ranking_daily_novel, "ranking_daily_novel", false, new ActivityInfo(RankingDailyNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.ranking_weekly, "ranking_weekly", true, new ActivityInfo(RankingWeeklyIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.ranking_weekly_novel, "ranking_weekly_novel", false, new ActivityInfo(RankingWeeklyNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.ranking_monthly, "ranking_monthly", true, new ActivityInfo(RankingMonthlyIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.ranking_rookie, "ranking_rookie", false, new ActivityInfo(RankingRookieIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.ranking_rookie_novel, "ranking_rookie_novel", false, new ActivityInfo(RankingRookieNovelListActivity.class, null)),
            },
            // 検索
            {
            new DashboardChildItem(-1, R.string.search_works, "search_works", true, new ActivityInfo(SearchConditionActivity.class, null)),
            new DashboardChildItem(-1, R.string.search_works_bookmarked, "search_works_bookmarked", true, new ActivityInfo(BookmarkedSearchConditionActivity.class, null)),
            new DashboardChildItem(-1, R.string.search_user, "search_user", true, new ActivityInfo(UserSearchConditionActivity.class, null)),
            new DashboardChildItem(-1, R.string.search_recommended_user, "search_recommended_user", false, new ActivityInfo(RecommendedUserListActivity.class, null)),
            },
            // 管理
            {
            new DashboardChildItem(-1, R.string.manage_works, "manage_works", true, new ActivityInfo(MyIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.manage_bookmark, "manage_bookmark", true, new ActivityInfo(MyBookmarkListActivity.class, null)),
            new DashboardChildItem(-1, R.string.manage_private_bookmark, "manage_private_bookmark", false, new ActivityInfo(MyBookmarkListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    // Opens the same activity as manage_bookmark and differs from it only by this
                    // boolean public extra set to false.
                    intent.putExtra("jp.mirenix.android.pixivviewer.public", false);
                }
            })),
            new DashboardChildItem(-1, R.string.manage_favorites, "manage_favorites", true, new ActivityInfo(FavoriteUserListActivity.class, null)),
            new DashboardChildItem(-1, R.string.manage_private_favorites, "manage_private_favorites", false, new ActivityInfo(FavoriteUserListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    // On these user-list rows the public extra is put as an int (1 here, 2 in the
                    // next row), so a reader must fetch it as an int rather than as the boolean
                    // used for bookmarks.
                    intent.putExtra("jp.mirenix.android.pixivviewer.public", 1);
                }
            })),
            new DashboardChildItem(-1, R.string.manage_favorited, "manage_favorited", false, new ActivityInfo(FavoriteUserListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.public", 2);
                }
            })),
            new DashboardChildItem(-1, R.string.manage_mypixiv, "manage_mypixiv", true, new ActivityInfo(MypixivListActivity.class, null)),
            new DashboardChildItem(-1, R.string.manage_submit_work, "manage_submit_work", true, new ActivityInfo(null, null)),
            new DashboardChildItem(-1, R.string.manage_notifications, "manage_notifications", true, new ActivityInfo(NotificationActivity.class, null)),
            new DashboardChildItem(-1, R.string.manage_view_history, "manage_view_history", false, new ActivityInfo(HistoryListActivity.class, new IntentDecorator() {
                // The three history rows all open HistoryListActivity and differ only by list_type
                // 0, 1 or 2.
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 0);
                }
            })),
            new DashboardChildItem(-1, R.string.manage_rating_history, "manage_rating_history", false, new ActivityInfo(HistoryListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 1);
                }
            })),
            new DashboardChildItem(-1, R.string.manage_comment_history, "manage_comment_history", false, new ActivityInfo(HistoryListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 2);
                }
            })),
            },
            // R18新着
            {
            new DashboardChildItem(-1, R.string.r18_new_arrival_of_all, "r18_new_arrival_of_all", true, new ActivityInfo(NewIllustR18ListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18_new_arrival_of_all_novel, "r18_new_arrival_of_all_novel", false, new ActivityInfo(NewNovelR18ListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18_new_arrival_of_favorites, "r18_new_arrival_of_favorites", true, new ActivityInfo(BookmarkNewIllustR18ListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18_new_arrival_of_favorites_novel, "r18_new_arrival_of_favorites_novel", false, new ActivityInfo(BookmarkNewNovelR18ListActivity.class, null)),
            },
            // R18ランキング
            {
            new DashboardChildItem(-1, R.string.r18_ranking_daily, "r18_ranking_daily", true, new ActivityInfo(R18RankingDailyIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18_ranking_daily_male, "r18_ranking_daily_male", false, new ActivityInfo(R18RankingDailyIllustListActivity.class, new IntentDecorator() {
                // Mirrors the non-R18 daily pair: list_type 1 here and 2 in the next row, on the
                // same activity as the plain R18 daily row.
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 1);
                }
            })),
            new DashboardChildItem(-1, R.string.r18_ranking_daily_female, "r18_ranking_daily_female", false, new ActivityInfo(R18RankingDailyIllustListActivity.class, new IntentDecorator() {
                @Override
                public void decorate(Intent intent) {
                    intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 2);
                }
            })),
            new DashboardChildItem(-1, R.string.r18_ranking_daily_novel, "r18_ranking_daily_novel", false, new ActivityInfo(R18RankingDailyNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18_ranking_weekly, "r18_ranking_weekly", true, new ActivityInfo(R18RankingWeeklyIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18_ranking_weekly_novel, "r18_ranking_weekly_novel", false, new ActivityInfo(R18RankingWeeklyNovelListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18g_ranking, "r18g_ranking", true, new ActivityInfo(R18GRankingIllustListActivity.class, null)),
            new DashboardChildItem(-1, R.string.r18g_ranking_novel, "r18g_ranking_novel", false, new ActivityInfo(R18GRankingNovelListActivity.class, null)),
            },
    };
    /**
     * Sized from parentItems, so this declaration must stay below parentItems: field initializers
     * run top to bottom, and parentItems would still be null above it. The inner arrays are filled
     * by the constructor.
     */
    DashboardChildItem[][] childItems = new DashboardChildItem[parentItems.length][];


    /**
     * Positions index the filtered childItems, so they count only visible rows.
     */
    public ActivityInfo getChild(int groupPosition, int childPosition) {
        return childItems[groupPosition][childPosition].activityInfo;
    }

    /**
     * Example: group 2, child 3 gives 2*100 + 1000 + 3 + 1 = 1204. Group ids are 1000 + 100*group
     * (1200 here), so child ids sit just above their group's id and stay distinct while a group
     * has fewer than 100 visible rows.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * 100 + 1000 + childPosition + 1;
    }

    /**
     * Groups and children inflate the same dashboard_item layout, so a recycled convertView of
     * either kind fits; each property below is set on every path because a recycled view keeps the
     * previous row's state.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.dashboard_item, null);
        }
        else {
            view = convertView;
        }
        DashboardChildItem childItem = childItems[groupPosition][childPosition];
        TextView txt_item = new ViewUtil(view).findTextView(R.id.txt_item);
        // A negative icon gets the invisible padding in the icon slot; a real icon would be drawn
        // at its intrinsic size rather than the 48x48 bounds that group icons use.
        if (childItem.icon < 0) {
            txt_item.setCompoundDrawables(paddingDrawable, null, null, null);
        }
        else {
            txt_item.setCompoundDrawablesWithIntrinsicBounds(childItem.icon, 0, 0, 0);
        }
        txt_item.setText(childItem.string);
        // The row with no target class is drawn disabled; the else branch is needed because a
        // recycled view may have been disabled by that row.
        if (childItem.activityInfo.nextActivity == null) {
            view.setEnabled(false);
        }
        else {
            view.setEnabled(true);
        }
        return view;
    }

    /**
     * Counts visible rows only; this is 0 when every row of the group is hidden.
     */
    public int getChildrenCount(int groupPosition) {
        return childItems[groupPosition].length;
    }

    public Object getGroup(int groupPosition) {
        return parentItems[groupPosition];
    }

    public int getGroupCount() {
        return parentItems.length;
    }

    /**
     * Same base as getChildId: group 0 is 1000, group 5 is 1500.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition * 100 + 1000;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.dashboard_item, null);
        }
        else {
            view = convertView;
        }
        DashboardItem item = parentItems[groupPosition];
        TextView txt_item = new ViewUtil(view).findTextView(R.id.txt_item);
        if (item.icon < 0) {
            txt_item.setCompoundDrawables(paddingDrawable, null, null, null);
        }
        else {
            // Group icons are forced to the padding drawable's 48x48 bounds, so every group icon
            // takes the same space whatever its intrinsic size.
            Drawable drawable = resources.getDrawable(item.icon);
            drawable.setBounds(paddingDrawable.getBounds());
            txt_item.setCompoundDrawables(drawable, null, null, null);
        }
        txt_item.setText(item.string);
        return view;
    }

    /**
     * Ids come from positions that stay fixed for the life of this adapter, because childItems is
     * built once in the constructor.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
