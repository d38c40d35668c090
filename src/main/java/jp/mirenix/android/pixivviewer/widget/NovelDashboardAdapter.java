/*
 * Builds the two-level novel dashboard menu for an expandable list. It has six fixed groups, each
 * with child entries that name a target activity and an optional IntentDecorator. The constructor
 * filters the static child table once through the novel dashboard SharedPreferences. An entry
 * appears when its preference key is true, or when the key is unset and the entry's preset is
 * true. getChild hands the caller the chosen entry's ActivityInfo. Rows of both levels are
 * inflated from the same layout and differ only in icon, text and enabled state.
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

import jp.mirenix.android.pixivviewer.Constants;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.activity.BookmarkNewNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.BookmarkNewNovelR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.BookmarkedSearchConditionActivity;
import jp.mirenix.android.pixivviewer.activity.FavoriteUserListActivity;
import jp.mirenix.android.pixivviewer.activity.MyBookmarkListActivity;
import jp.mirenix.android.pixivviewer.activity.MyIllustListActivity;
import jp.mirenix.android.pixivviewer.activity.MyPixivNewNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.MyPixivNewNovelR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.MypixivListActivity;
import jp.mirenix.android.pixivviewer.activity.NewNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.NewNovelR18ListActivity;
import jp.mirenix.android.pixivviewer.activity.R18GRankingNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.R18RankingDailyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.R18RankingWeeklyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingDailyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingRookieNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RankingWeeklyNovelListActivity;
import jp.mirenix.android.pixivviewer.activity.RecommendedUserListActivity;
import jp.mirenix.android.pixivviewer.activity.SearchConditionActivity;
import jp.mirenix.android.pixivviewer.activity.UserSearchConditionActivity;
import jp.mirenix.android.pixivviewer.content.IntentDecorator;
import jp.mirenix.android.pixivviewer.view.ViewUtil;

public class NovelDashboardAdapter extends BaseExpandableListAdapter {
    /**
     * Group headers in display order; each index must match the row with the same index in
     * childItemsBase, because the constructor walks both with one counter.
     */
    DashboardItem[] parentItems = {
            new DashboardItem(R.drawable.ic_menu_agenda, R.string.new_arrivals),
            new DashboardItem(R.drawable.ic_menu_sort_by_size, R.string.ranking),
            new DashboardItem(R.drawable.ic_search_category_default,
                    R.string.search),
            new DashboardItem(R.drawable.ic_menu_myplaces, R.string.manage),
            new DashboardItem(R.drawable.ic_menu_block, R.string.r18_new_arrival),
            new DashboardItem(R.drawable.ic_menu_block, R.string.r18_ranking),
    };

    /**
     * Icon and string resource ids for a group header; an icon below 0 means transparent padding
     * is drawn instead of an icon.
     */
    private static class DashboardItem {
        DashboardItem(int icon, int string) {
            this.icon = icon;
            this.string = string;
        }

        int icon;
        int string;
    }

    /**
     * One menu entry. prefTag is the SharedPreferences key that can show or hide it, preset
     * decides whether it shows when that key is unset, and activityInfo is what selecting it
     * opens.
     */
    private static class DashboardChildItem {
        DashboardChildItem(int icon, int string, String prefTag, boolean preset,
                ActivityInfo ai) {
            this.icon = icon;
            this.string = string;
            this.prefTag = prefTag;
            this.preset = preset;
            this.activityInfo = ai;
        }

        int icon;
        int string;
        String prefTag;
        boolean preset;
        ActivityInfo activityInfo;
    }

    /**
     * Every child entry, visible or not, grouped per header. All use icon -1, so they are indented
     * by the padding drawable. Entries with preset false (rookie ranking, recommended users,
     * private bookmarks, private favorites and favorited) stay hidden until their preference is
     * set to true.
     */
    DashboardChildItem[][] childItemsBase = {
            {
                    new DashboardChildItem(-1, R.string.new_arrival_of_all,
                            "new_arrival_of_all", true, new ActivityInfo(
                                    NewNovelListActivity.class, null)),
                    new DashboardChildItem(-1, R.string.new_arrival_favorites,
                            "new_arrival_favorites", true, new ActivityInfo(
                                    BookmarkNewNovelListActivity.class, null)),
                    new DashboardChildItem(-1, R.string.new_arrival_mypixiv,
                            "new_arrival_mypixiv", true, new ActivityInfo(
                                    MyPixivNewNovelListActivity.class, null)),
            },
            {
                    new DashboardChildItem(-1, R.string.ranking_daily,
                            "ranking_daily", true, new ActivityInfo(
                                    RankingDailyNovelListActivity.class, null)),
                    new DashboardChildItem(-1, R.string.ranking_weekly,
                            "ranking_weekly", true, new ActivityInfo(
                                    RankingWeeklyNovelListActivity.class, null)),
                    new DashboardChildItem(-1, R.string.ranking_rookie,
                            "ranking_rookie", false, new ActivityInfo(
                                    RankingRookieNovelListActivity.class, null)),
            },
            {
                    new DashboardChildItem(-1, R.string.search_works,
                            "search_works", true, new ActivityInfo(
                                    SearchConditionActivity.class, null)),
                    new DashboardChildItem(-1, R.string.search_works_bookmarked,
                            "search_works_bookmarked", true, new ActivityInfo(
                                    BookmarkedSearchConditionActivity.class, null)),
                    new DashboardChildItem(-1, R.string.search_user,
                            "search_user", true, new ActivityInfo(
                                    UserSearchConditionActivity.class, null)),
                    new DashboardChildItem(-1, R.string.search_recommended_user,
                            "search_recommended_user", false, new ActivityInfo(
                                    RecommendedUserListActivity.class, null)),
            },
            {
                    new DashboardChildItem(-1, R.string.manage_works,
                            "manage_works", true, new ActivityInfo(
                                    MyIllustListActivity.class, null)),
                    new DashboardChildItem(
                            -1,
                            R.string.manage_bookmark,
                            "manage_bookmark",
                            true,
                            new ActivityInfo(MyBookmarkListActivity.class,
                                    null)),
                    new DashboardChildItem(
                            -1,
                            R.string.manage_private_bookmark,
                            "manage_private_bookmark",
                            false,
                            new ActivityInfo(
                                    MyBookmarkListActivity.class,
                                    new IntentDecorator() {
                                        // The same extra key carries a boolean here but the int 1
                                        // or 2 in the favorite-user entries below, so the type of
                                        // the value depends on which activity is opened.
                                        @Override
                                        public void decorate(Intent intent) {
                                            intent.putExtra(
                                                    "jp.mirenix.android.pixivviewer.public",
                                                    false);
                                        }
                                    })),
                    new DashboardChildItem(-1, R.string.manage_favorites,
                            "manage_favorites", true, new ActivityInfo(
                                    FavoriteUserListActivity.class, null)),
                    new DashboardChildItem(
                            -1,
                            R.string.manage_private_favorites,
                            "manage_private_favorites",
                            false,
                            new ActivityInfo(
                                    FavoriteUserListActivity.class,
                                    new IntentDecorator() {
                                        // The int 1 here and the 2 in the next entry are the only
                                        // difference between the private favorites and favorited
                                        // entries, which open the same activity as the plain
                                        // favorites entry.
                                        @Override
                                        public void decorate(Intent intent) {
                                            intent.putExtra(
                                                    "jp.mirenix.android.pixivviewer.public",
                                                    1);
                                        }
                                    })),
                    new DashboardChildItem(
                            -1,
                            R.string.manage_favorited,
                            "manage_favorited",
                            false,
                            new ActivityInfo(
                                    FavoriteUserListActivity.class,
                                    new IntentDecorator() {
                                        @Override
                                        public void decorate(Intent intent) {
                                            intent.putExtra(
                                                    "jp.mirenix.android.pixivviewer.public",
                                                    2);
                                        }
                                    })),
                    new DashboardChildItem(-1, R.string.manage_mypixiv,
                            "manage_mypixiv", true, new ActivityInfo(
                                    MypixivListActivity.class, null)),
                    new DashboardChildItem(-1, R.string.manage_submit_work,
                            "manage_submit_work", true, new ActivityInfo(
                                    null, null)),
            },
            {
                    new DashboardChildItem(-1, R.string.r18_new_arrival_of_all,
                            "r18_new_arrival_of_all", true, new ActivityInfo(
                                    NewNovelR18ListActivity.class, null)),
                    new DashboardChildItem(
                            -1,
                            R.string.r18_new_arrival_of_favorites,
                            "r18_new_arrival_of_favorites",
                            true,
                            new ActivityInfo(
                                    BookmarkNewNovelR18ListActivity.class, null)),
                    new DashboardChildItem(
                            -1,
                            R.string.r18_new_arrival_of_mypixiv,
                            "r18_new_arrival_of_mypixiv",
                            true,
                            new ActivityInfo(
                                    MyPixivNewNovelR18ListActivity.class, null)),
            },
            {
                    new DashboardChildItem(-1, R.string.r18_ranking_daily,
                            "r18_ranking_daily", true, new ActivityInfo(
                                    R18RankingDailyNovelListActivity.class,
                                    null)),
                    new DashboardChildItem(-1, R.string.r18_ranking_weekly,
                            "r18_ranking_weekly", true, new ActivityInfo(
                                    R18RankingWeeklyNovelListActivity.class,
                                    null)),
                    new DashboardChildItem(-1, R.string.r18g_ranking,
                            "r18g_ranking", true, new ActivityInfo(
                                    R18GRankingNovelListActivity.class, null)),
            },
    };

    /**
     * Visible entries per group, filled by the constructor; positions passed in by the list view
     * index into this, not into childItemsBase.
     */
    DashboardChildItem[][] childItems = new DashboardChildItem[parentItems.length][];

    private LayoutInflater inflater;
    /**
     * Invisible drawable with the size of a standard menu icon, so that text in rows without an
     * icon lines up with text in rows that have one.
     */
    private Drawable paddingDrawable;

    public NovelDashboardAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = context.getResources();

        // setCompoundDrawables uses a drawable's bounds as given, so the padding gets bounds from
        // a system icon's intrinsic size. Alpha 0 keeps it from drawing anything visible.
        paddingDrawable = new BitmapDrawable();
        Drawable arbitrary = res
                .getDrawable(android.R.drawable.ic_menu_mylocation);
        Rect r = new Rect();
        r.set(0, 0, arbitrary.getIntrinsicWidth(),
                arbitrary.getIntrinsicHeight());
        paddingDrawable.setBounds(r);
        paddingDrawable.setAlpha(0);

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                Constants.NOVEL_DASHBOARD_PREFERENCE_NAME,
                Context.MODE_PRIVATE);

        // Copies each group's entries in table order, keeping the visible ones. With nothing
        // stored, the ranking group keeps daily and weekly and drops rookie, whose preset is
        // false. A group whose entries are all hidden gets an empty array and shows no children.
        for (int i = 0; i < parentItems.length; ++i) {
            ArrayList<DashboardChildItem> tmp = new ArrayList<DashboardChildItem>();
            for (int j = 0; j < childItemsBase[i].length; ++j) {
                // Without a preferences object the preset flag alone decides.
                boolean visible = (sharedPrefs == null) ? childItemsBase[i][j].preset
                        : sharedPrefs.getBoolean(
                                childItemsBase[i][j].prefTag,
                                childItemsBase[i][j].preset);
                if (visible) {
                    tmp.add(childItemsBase[i][j]);
                }
            }
            childItems[i] = tmp.toArray(new DashboardChildItem[tmp.size()]);
        }
    }

    @Override
    public ActivityInfo getChild(int groupPosition, int childPosition) {
        return childItems[groupPosition][childPosition].activityInfo;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids add position plus 1 to the group id: group 2, child 0 gives 2*100+1000+0+1 =
        // 1201, just above group id 1200. The ids stay below the next group's id while a group has
        // fewer than 100 visible children. An id follows the visible position, so hiding an entry
        // changes the ids of the entries after it.
        return groupPosition * 100 + 1000 + childPosition + 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dashboard_item, null);
        }
        DashboardChildItem item = childItems[groupPosition][childPosition];
        TextView txtMain = new ViewUtil(convertView).findTextView(R.id.txt_item);
        // Entries from the table always have icon -1, so child rows take this branch and are
        // indented by the transparent padding.
        if (item.icon < 0) {
            txtMain.setCompoundDrawables(paddingDrawable, null, null, null);
        } else {
            txtMain.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        }
        txtMain.setText(item.string);
        // An entry with no target activity, such as the submit-work entry, is drawn disabled. The
        // enabled state is set both ways because the row view may be recycled from an entry with
        // the other state.
        if (item.activityInfo.nextActivity == null) {
            convertView.setEnabled(false);
        } else {
            convertView.setEnabled(true);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childItems[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parentItems[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return parentItems.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are 1000, 1100, 1200 and so on, 100 apart, so the ids of a group's children
        // fall between its id and the next group's id.
        return groupPosition * 100 + 1000;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dashboard_item, null);
        }
        DashboardItem item = parentItems[groupPosition];
        TextView txtMain = new ViewUtil(convertView).findTextView(R.id.txt_item);
        // Headers use the same icon rule as children, so a header with a negative icon would be
        // padded the same way.
        if (item.icon < 0) {
            txtMain.setCompoundDrawables(paddingDrawable, null, null, null);
        } else {
            txtMain.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        }
        txtMain.setText(item.string);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions in the visible set, which stays fixed once the constructor has
        // run.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Target of a child entry: the activity class to open, null when the entry has no target, and
     * an optional decorator that adds extras to the intent.
     */
    public static class ActivityInfo {
        Class<? extends Activity> nextActivity;
        IntentDecorator decorator;

        public ActivityInfo(Class<? extends Activity> activity,
                IntentDecorator dc) {
            nextActivity = activity;
            decorator = dc;
        }

        public Class<? extends Activity> getNextActivity() {
            return nextActivity;
        }

        public IntentDecorator getDecorator() {
            return decorator;
        }
    }
}
