/*
 * Edits which entries the dashboard shows, stored in a separate private preferences file, and
 * tells the dashboard about every change. onCreate applies the display theme, points the
 * preference manager at that file, loads the dashboard preference XML and attaches one shared
 * listener to each listed key. The listener broadcasts DASHBOARD_PREFERENCE_CHANGED, and Dashboard
 * answers that broadcast by rebuilding its list.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.LocalIntent;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

public class DashboardPreferenceActivity extends PreferenceActivity {

    /**
     * Shared by every key; it ignores which preference changed and what the new value is.
     */
    private Preference.OnPreferenceChangeListener defaultChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // onPreferenceChange runs before the new value is stored, so the broadcast goes out
            // first; returning true then lets the value be saved.
            LocalIntent intent = new LocalIntent("jp.mirenix.android.pixivviewer.DASHBOARD_PREFERENCE_CHANGED");
            DashboardPreferenceActivity.this.sendBroadcast(intent);
            return true;
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any theme value other than white or black falls back to the default theme. It is set
        // before super.onCreate so that it takes effect.
        String theme = new PixivPreference(this).getDisplayTheme();
        if ("white".equals(theme)) {
            setTheme(android.R.style.Theme_Light);
        } else if ("black".equals(theme)) {
            setTheme(android.R.style.Theme_Black);
        } else {
            setTheme(android.R.style.Theme);
        }
        super.onCreate(savedInstanceState);

        // The name and mode must be set before addPreferencesFromResource, so the loaded
        // preferences read and write this file instead of the default shared preferences.
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
        pm.setSharedPreferencesName("jp.mirenix.android.pixivviewer.dashboard");
        addPreferencesFromResource(R.xml.dashboard);

        // Each key must exist in the dashboard XML, because setListener uses the result without a
        // null check.
        setListener(findPreference("new_arrival_of_all"));
        setListener(findPreference("new_arrival_of_all_novel"));
        setListener(findPreference("new_arrival_favorites"));
        setListener(findPreference("new_arrival_favorites_novel"));
        setListener(findPreference("new_arrival_mypixiv"));
        setListener(findPreference("new_arrival_mypixiv_novel"));
        setListener(findPreference("novel_dashboard"));

        setListener(findPreference("ranking_daily"));
        setListener(findPreference("ranking_daily_male"));
        setListener(findPreference("ranking_daily_female"));
        setListener(findPreference("ranking_daily_novel"));
        setListener(findPreference("ranking_weekly"));
        setListener(findPreference("ranking_weekly_novel"));
        setListener(findPreference("ranking_monthly"));
        setListener(findPreference("ranking_rookie"));
        setListener(findPreference("ranking_rookie_novel"));

        setListener(findPreference("search_works"));
        setListener(findPreference("search_works_bookmarked"));
        setListener(findPreference("search_user"));
        setListener(findPreference("search_recommended_user"));

        setListener(findPreference("manage_works"));
        setListener(findPreference("manage_bookmark"));
        setListener(findPreference("manage_private_bookmark"));
        setListener(findPreference("manage_favorites"));
        setListener(findPreference("manage_private_favorites"));
        setListener(findPreference("manage_favorited"));
        setListener(findPreference("manage_mypixiv"));
        setListener(findPreference("manage_submit_work"));
        setListener(findPreference("manage_notifications"));
        setListener(findPreference("manage_view_history"));
        setListener(findPreference("manage_rating_history"));
        setListener(findPreference("manage_comment_history"));

        setListener(findPreference("r18_new_arrival_of_all"));
        setListener(findPreference("r18_new_arrival_of_all_novel"));
        setListener(findPreference("r18_new_arrival_of_favorites"));
        setListener(findPreference("r18_new_arrival_of_favorites_novel"));

        setListener(findPreference("r18_ranking_daily"));
        setListener(findPreference("r18_ranking_daily_male"));
        setListener(findPreference("r18_ranking_daily_female"));
        setListener(findPreference("r18_ranking_daily_novel"));
        setListener(findPreference("r18_ranking_weekly"));
        setListener(findPreference("r18_ranking_weekly_novel"));

        setListener(findPreference("r18g_ranking"));
        setListener(findPreference("r18g_ranking_novel"));
    }

    private void setListener(Preference preference) {
        preference.setOnPreferenceChangeListener(defaultChangeListener);
    }
}
