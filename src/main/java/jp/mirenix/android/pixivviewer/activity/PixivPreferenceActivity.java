/*
 * Builds the settings screen from an XML resource bound to a private preference file named after
 * the package, then wires each entry in onCreate. Most entries get a change listener that rewrites
 * the summary and sends a PREFERENCE_CHANGED broadcast carrying the key, so other components can
 * react. List entries go through setupDefaulListPreference, which fills in a default and a summary
 * first. The notification interval listener also starts or cancels a repeating alarm for
 * NotifyCountService. The cache and template entries open dialogs that act through
 * PixivCacheManager and PixivPreference.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.content.LocalIntent;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;
import jp.mirenix.android.pixivviewer.service.NotifyCountService;
import jp.mirenix.android.pixivviewer.service.VersionCheckService;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

public class PixivPreferenceActivity extends PreferenceActivity {

    /**
     * Shared listener for text entries: shows the raw new value as the summary, announces the key,
     * and returns true so the value is saved.
     */
    private OnPreferenceChangeListener defaultEditChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString());
            Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.PREFERENCE_CHANGED");
            intent.putExtra("key", preference.getKey());
            sendBroadcast(intent);
            return true;
        }
    };

    /**
     * Shared listener for list entries; the summary shows the human-readable entry label, not the
     * stored value.
     */
    private OnPreferenceChangeListener defaultListChangeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference p = (ListPreference) preference;
            CharSequence[] entries = p.getEntries();
            CharSequence[] values = p.getEntryValues();

            // Entries and entry values are parallel arrays, so a match at index i in values gives
            // the label at index i in entries; if nothing matches, the old summary stays.
            for (int i = 0; i < entries.length; i++) {
                if (values[i].equals(newValue)) {
                    preference.setSummary(entries[i]);
                    break;
                }
            }
            // Only the key is sent, not the new value.
            Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.PREFERENCE_CHANGED");
            intent.putExtra("key", preference.getKey());
            sendBroadcast(intent);
            return true;
        }
    };

    /**
     * Listener for notification_interval: updates the summary the same way as the list listener,
     * then schedules or cancels the NotifyCountService alarm.
     */
    private OnPreferenceChangeListener notificationChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // 表示を切換
            ListPreference p = (ListPreference) preference;
            CharSequence[] entries = p.getEntries();
            CharSequence[] values = p.getEntryValues();

            for (int i = 0; i < entries.length; i++) {
                if (values[i].equals(newValue)) {
                    preference.setSummary(entries[i]);
                    break;
                }
            }
            // 通知アラームの停止/開始（値は分単位の間隔、0で停止）
            int interval = Integer.parseInt((String) newValue);
            if (interval == 0) {
                AppLog.i("stop Notification");
                Intent i = new Intent(PixivPreferenceActivity.this.getApplicationContext(), NotifyCountService.class);
                // Both branches use request code 0 and an equal Intent, so this cancel matches the
                // PendingIntent registered by the start branch.
                PendingIntent pending = PendingIntent.getService(PixivPreferenceActivity.this.getApplicationContext(), 0, i,
                        0);

                AlarmManager am = (AlarmManager) PixivPreferenceActivity.this.getSystemService(ALARM_SERVICE);
                am.cancel(pending);

            } else {
                AppLog.i("start Notification");

                Intent i = new Intent(PixivPreferenceActivity.this.getApplicationContext(), NotifyCountService.class);
                PendingIntent pending = PendingIntent.getService(PixivPreferenceActivity.this.getApplicationContext(), 0, i,
                        0);

                AlarmManager am = (AlarmManager) PixivPreferenceActivity.this.getSystemService(ALARM_SERVICE);
                // A trigger time of 100 ms after the epoch is already past, so the first run is
                // due at once. The repeat converts minutes to milliseconds, e.g. "30" gives 30 *
                // 1000 * 60 = 1800000. Inexact repeating lets the system batch the alarm.
                am.setInexactRepeating(AlarmManager.RTC, 100, interval * 1000 * 60,
                        pending);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any view is built.
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        final PixivPreference prefs = new PixivPreference(this);

        PreferenceManager pm = this.getPreferenceManager();
        // The file name and mode are set before addPreferencesFromResource so the XML entries read
        // and write this private file rather than the default one.
        pm.setSharedPreferencesMode(Activity.MODE_PRIVATE);
        pm.setSharedPreferencesName("jp.mirenix.android.pixivviewer");

        // XMLから読み込み
        addPreferencesFromResource(R.xml.preference);

        EditTextPreference edtCacheLimit = (EditTextPreference)findPreference("cache_limit");
        // Digits only, at most 5 characters, so a typed limit ranges from 0 to 99999.
        edtCacheLimit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        edtCacheLimit.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        edtCacheLimit.setOnPreferenceChangeListener(defaultEditChangeListener);
        // The summary is seeded from PixivPreference because the change listener only runs on
        // later edits.
        edtCacheLimit.setSummary(String.valueOf(prefs.getCacheLimit()));

        // キャッシュ場所
        setupDefaulListPreference("cache_location", 0);

        // キャッシュを消す
        findPreference("clear_cache").setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The cache is cleared only after the user confirms; No just dismisses the dialog.
                new AlertDialog.Builder(PixivPreferenceActivity.this)
                        .setMessage(R.string.confirm_clear_cache)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The clear runs in an AsyncTask so it does not block the
                                        // UI thread; nothing is reported back when it ends.
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                PixivCacheManager cache_mgr = new PixivCacheManager(PixivPreferenceActivity.this);
                                                cache_mgr.clear();
                                                return null;
                                            }
                                        }.execute();
                                    }
                                }).setNegativeButton(android.R.string.no, null)
                                .create().show();
                return true;
            }
        });

        // 即ブックマ/タグ
        ((CheckBoxPreference) findPreference("use_instant_bookmark")).setChecked(prefs.getUseInstantBookmark());
        // The edit field's text is set directly from PixivPreference rather than through the
        // preference's own value.
        EditTextPreference edtInstantBookmarkTags = (EditTextPreference) findPreference("instant_bookmark_tags");
        edtInstantBookmarkTags.getEditText().setText(prefs.getInstantBookmarkTags());
        edtInstantBookmarkTags.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // タグ数のバリデーション（10個まで）
                String[] tag = newValue.toString().trim().split("\\s+");
                return tag.length <= 10;
            }
        });

        // テンプレート変更
        final Preference save_template = findPreference("save_template");
        save_template.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                LayoutInflater li =
                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent because the view is handed to the dialog.
                View v = li.inflate(R.layout.change_save_template, null);

                final EditText edt = (EditText) v.findViewById(R.id.edt_template);
                edt.setText(prefs.getSaveTemplate());

                new AlertDialog.Builder(PixivPreferenceActivity.this)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK stores the typed text, then refreshes the summary by reading
                                // it back.
                                prefs.setSaveTemplate(edt.getText().toString());
                                save_template.setSummary(prefs.getSaveTemplate());

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.save_reset_template, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The neutral button restores the default template and shows it as
                                // the summary.
                                prefs.resetSaveTemplate();
                                save_template.setSummary(prefs.getSaveTemplate());
                            }
                        })
                        .create().show();

                return true;
            }
        });

        save_template.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The summary is read from PixivPreference rather than from newValue.
                preference.setSummary(prefs.getSaveTemplate());
                Intent intent = new LocalIntent("jp.mirenix.android.pixivviewer.PREFERENCE_CHANGED");
                intent.putExtra("key", preference.getKey());
                sendBroadcast(intent);
                return true;
            }
        });
        save_template.setSummary(prefs.getSaveTemplate());

        // Each index argument picks the default entry used when nothing is stored;
        // returning_behavior defaults to its second entry, and the other lists default to their
        // first.
        setupDefaulListPreference("utag_sort_order",0);

        setupDefaulListPreference("manga_viewer", 0);

        ((CheckBoxPreference) findPreference("manga_view_original")).setChecked(prefs.getMangaViewOriginal());

        ((CheckBoxPreference) this.findPreference("quit_confirm")).setChecked(prefs.getQuitConfirm());

        setupDefaulListPreference("illust_list_style", 0);

        setupDefaulListPreference("returning_behavior", 1);

        // Uses the notification listener so that changing the interval reschedules the alarm.
        setupDefaulListPreference("notification_interval", 0, notificationChangeListener);

        ((CheckBoxPreference) this.findPreference("shorten_url")).setChecked(prefs.getShortenUrl());

        setupDefaulListPreference("illust_move_style", 0);

        setupDefaulListPreference("display_theme", 0);

        // バージョンチェック
        this.findPreference("version_check_now").setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Manual check: the service is started with the versioncheck_toast extra set to
                // true.
                Intent i = new Intent(PixivPreferenceActivity.this, VersionCheckService.class);
                i.putExtra("jp.mirenix.android.pixivviewer.versioncheck_toast", true);
                PixivPreferenceActivity.this.startService(i);
                return true;
            }
        });

        ((CheckBoxPreference) this.findPreference("show_stamp")).setChecked(prefs.getShowStamp());

        ((CheckBoxPreference) findPreference("high_memory_ugoira")).setChecked(prefs.getHighMemoryUgoira());
    }

    /**
     * Convenience overload that attaches defaultListChangeListener.
     */
    private void setupDefaulListPreference(String prefName, int defValue) {
        setupDefaulListPreference(prefName, defValue, defaultListChangeListener);
    }
    /**
     * Prepares one list entry: fills in a default if needed, shows the matching label as the
     * summary, then attaches the listener.
     */
    private void setupDefaulListPreference(String prefName, int defValue, OnPreferenceChangeListener listener) {

        ListPreference prefs = (ListPreference) this.findPreference(prefName);
        // A null value means nothing is stored yet; setValueIndex saves the entry value at
        // defValue, which must be a valid index. This does not go through the change listener, so
        // it causes no broadcast or alarm change.
        if (prefs.getValue() == null) {
            prefs.setValueIndex(defValue);
        }

        int index = prefs.findIndexOfValue(prefs.getValue());
        // findIndexOfValue returns -1 when the stored value is not among the entry values; the
        // summary is then left as it is.
        if (index >= 0) {
            prefs.setSummary(prefs.getEntries()[index]);
        }
        prefs.setOnPreferenceChangeListener(listener);
    }

}
