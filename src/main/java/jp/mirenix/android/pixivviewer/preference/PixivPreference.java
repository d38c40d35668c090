/*
 * Stores the viewer's account, session, network, cache and display settings in one private
 * SharedPreferences file. Each getter reads its key and falls back to a fixed default when the key
 * is absent, with null as the default only for session ID, proxy host and cookie. Setters write
 * through an Editor and commit synchronously; four of them call notifyPreferenceChanged, and only
 * after commit reports success. Some numeric settings are kept as strings and parsed on read.
 */
package jp.mirenix.android.pixivviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.pixiv.Util;

public class PixivPreference {
    private static final String KEY_PIXIV_ID = "pixiv_id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SAVE_PIXIV_ID = "save_pixiv_id";
    private static final String KEY_AUTOLOGIN = "autologin";
    private static final String KEY_PHPSESSID = "phpsessid";
    private static final String KEY_R18RESTRICTED = "restricted";
    private static final String KEY_TT = "tt";
    private static final String KEY_SHOW_STAMP = "show_stamp";

    private static final String KEY_NOTIFICATION_INTERVAL = "notification_interval";
    private static final String KEY_NOTIFICATION_LAST_LAUNCHED = "notification_last_launched";

    private static final String KEY_CACHE_LIMIT = "cache_limit";
    private static final String KEY_CACHE_LOCATION = "cache_location";
    private static final String KEY_CLEAR_CACHE_ON_EXIT = "clear_cache_on_exit";
    private static final String KEY_AUTO_PAGE_FORWARDING = "auto_page_forwarding";
    private static final String KEY_LOW_RESOLUTION_THUMBNAIL = "low_resolution_thumbnail";
    private static final String KEY_VOLUME_KEY_TO_SCROLL = "volume_key_to_scroll";
    private static final String KEY_VOLUME_KEY_TO_MOVE = "volume_key_to_move";
    private static final String KEY_VOLUME_KEY_TO_MOVE_MANGA = "volume_key_to_move_manga";
    private static final String KEY_USE_INSTANT_BOOKMARK = "use_instant_bookmark";
    private static final String KEY_INSTANT_BOOKMARK_TAGS = "instant_bookmark_tags";
    private static final String KEY_SAVE_TEMPLATE = "save_template";
    private static final String KEY_REGISTER_ON_SAVE = "register_on_save";
    private static final String KEY_UTAG_SORT_ORDER = "utag_sort_order";
    private static final String KEY_USE_PRELOAD = "use_preload";
    private static final String KEY_URL_BASE = "url_base", KEY_SSL_URL_BASE = "ssl_url_base";
    private static final String KEY_MANGA_VIEWER = "manga_viewer";
    private static final String KEY_MANGA_VIEW_ORIGINAL = "manga_view_original";
    private static final String KEY_QUIT_CONFIRM = "quit_confirm";
    private static final String KEY_USE_FILTERING = "use_filtering";
    private static final String KEY_ILLUST_LIST_STYLE = "illust_list_style";
    private static final String KEY_RETURNING_BEHAVIOR = "returning_behavior";
    private static final String KEY_SHORTEN_URL = "shorten_url";
    private static final String KEY_ILLUST_MOVE_STYLE = "illust_move_style";
    private static final String KEY_DISPLAY_THEME = "display_theme";
    private static final String KEY_PROXY_HOST = "proxy_host";
    private static final String KEY_PROXY_PORT = "proxy_port";
    private static final String KEY_VERSION_CHECK_ON_STARTUP = "version_check_on_startup";
	private static final String KEY_COOKIE = "cookie";
	private static final String KEY_NO_DIALOG = "save_no_dialog";
	private static final String KEY_HIGH_MEMORY_UGOIRA = "high_memory_ugoira";
    
    /**
     * Opened with a fixed file name, so every PixivPreference instance in the app reads and writes
     * the same data.
     */
    private SharedPreferences prefs;

    public PixivPreference(Context context){
    	prefs = context.getSharedPreferences("jp.mirenix.android.pixivviewer", Context.MODE_PRIVATE);
    }

    
    /**
     * True only when both keys exist, even if either holds an empty string; because setPixivId
     * removes the ID when saving is off, this then returns false.
     */
    public boolean isAccountSettingsEnabled(){
        return prefs.contains(KEY_PIXIV_ID) && prefs.contains(KEY_PASSWORD);
    }
    
    public String getPixivId(){return prefs.getString(KEY_PIXIV_ID, "");}
    public String getPassword(){return prefs.getString(KEY_PASSWORD, "");}
    /**
     * Defaults to true, so on a fresh install setPixivId keeps the ID it is given.
     */
    public boolean getSavePixivId(){return prefs.getBoolean(KEY_SAVE_PIXIV_ID, true);}
    public boolean getAutoLogin(){return prefs.getBoolean(KEY_AUTOLOGIN, false);}
    /**
     * The value may be a String or an int. A string such as "25" parses to 25; an unparsable one
     * like "abc" is logged, replaced by the string "10" and 10 is returned, so later calls parse
     * cleanly. With no value at all getInt returns the default 10.
     */
    public int getCacheLimit(){
    	// String型で保存されている場合は数値として解釈します
    	Object obj = prefs.getAll().get(KEY_CACHE_LIMIT);
    	if(obj instanceof String){
    		try{
    			return Integer.parseInt((String)obj);
    		}catch(NumberFormatException e){
    			AppLog.w("cache limit", e);
    			Editor ed = prefs.edit();
    			ed.putString(KEY_CACHE_LIMIT, "10");
    			// commit is synchronous, so the repaired value is written before 10 is returned.
    			ed.commit();
    			return 10;
    		}
    	}
    	return prefs.getInt(KEY_CACHE_LIMIT, 10);
    }
	public String getCacheLocation() {
		return prefs.getString(KEY_CACHE_LOCATION, "dev");
	}
	public boolean getClearCacheOnExit() {
		return prefs.getBoolean(KEY_CLEAR_CACHE_ON_EXIT, false);
	}
    /**
     * Returns null, not an empty string, when no session was saved or setPhpSessionID(null)
     * cleared it.
     */
    public String getPhpSessionID(){return prefs.getString(KEY_PHPSESSID, null);}
    public boolean getAutoPageForwarding(){return prefs.getBoolean(KEY_AUTO_PAGE_FORWARDING, false);}
    public boolean getLowResolutionThumbnail(){return prefs.getBoolean(KEY_LOW_RESOLUTION_THUMBNAIL, false);}
    public boolean getVolumeKeyToScroll(){return prefs.getBoolean(KEY_VOLUME_KEY_TO_SCROLL, false);}
    public boolean getVolumeKeyToMove(){return prefs.getBoolean(KEY_VOLUME_KEY_TO_MOVE, false);}
    public boolean getVolumeKeyToMoveManga(){return prefs.getBoolean(KEY_VOLUME_KEY_TO_MOVE_MANGA, false);}
    public boolean getUseInstantBookmark(){return prefs.getBoolean(KEY_USE_INSTANT_BOOKMARK, true);}
    /**
     * Whitespace is trimmed on every read, so a stored " a b " comes back as "a b".
     */
    public String getInstantBookmarkTags(){return prefs.getString(KEY_INSTANT_BOOKMARK_TAGS, "pixplorer").trim();}
    /**
     * Defaults to the save base directory, a separator and "%t"; resetSaveTemplate removes the key
     * so this default applies again.
     */
    public String getSaveTemplate(){
        return prefs.getString(KEY_SAVE_TEMPLATE, Util.getSaveBaseDir().getAbsolutePath()+File.separator+"%t");
    }
    public boolean getRegisterOnSave(){return prefs.getBoolean(KEY_REGISTER_ON_SAVE, true);}
    public String getUtagSortOrder(){return prefs.getString(KEY_UTAG_SORT_ORDER, "default");}
    public boolean getUsePreload(){return prefs.getBoolean(KEY_USE_PRELOAD, false);}
    public String getUrlBase(){return prefs.getString(KEY_URL_BASE, "http://www.pixiv.net/");}
    public String getSslUrlBase(){return prefs.getString(KEY_SSL_URL_BASE, "https://ssl.pixiv.net/");}
    public String getMangaViewer(){return prefs.getString(KEY_MANGA_VIEWER, "gallery");}
    public boolean getMangaViewOriginal(){return prefs.getBoolean(KEY_MANGA_VIEW_ORIGINAL, false);}
    public boolean getQuitConfirm(){return prefs.getBoolean(KEY_QUIT_CONFIRM, true);}
    public boolean getUseFiltering(){return prefs.getBoolean(KEY_USE_FILTERING, false);}
    public String getIllustListStyle(){return prefs.getString(KEY_ILLUST_LIST_STYLE, "list");}

    /**
     * Stored as a string and parsed here; a missing key gives 0, and a non-numeric string makes
     * parseInt throw NumberFormatException, which is not caught.
     */
    public int getNotificationInterval(){ return Integer.parseInt(prefs.getString(KEY_NOTIFICATION_INTERVAL, "0"));}
    /**
     * 0 until a time is recorded through setNotificationLastLaunched.
     */
    public long getNotificationLastLaunched(){ return prefs.getLong(KEY_NOTIFICATION_LAST_LAUNCHED, 0);}
    
    /**
     * An absent key gives Current. A stored name must match a constant exactly, since valueOf
     * throws IllegalArgumentException for any other string such as "current".
     */
    public ReturningBehavior getReturningBehavior(){
    	if(prefs.contains(KEY_RETURNING_BEHAVIOR)){
        	return ReturningBehavior.valueOf(prefs.getString(
        			KEY_RETURNING_BEHAVIOR, ReturningBehavior.Current.name()));
    	}else{
    		return ReturningBehavior.Current;
    	}
    }
    
    public boolean getShortenUrl(){return prefs.getBoolean(KEY_SHORTEN_URL, true);}
    public String getIllustMoveStyle(){return prefs.getString(KEY_ILLUST_MOVE_STYLE, "buttons");}
    public String getDisplayTheme(){return prefs.getString(KEY_DISPLAY_THEME, "black");}
    /**
     * Host null and port -1 are the defaults when no proxy is stored; the two keys are read
     * independently.
     */
    public String getProxyHost(){return prefs.getString(KEY_PROXY_HOST, null);}
    /**
     * Read with getInt, so the key must hold an integer; a string value would make getInt throw
     * ClassCastException.
     */
    public int getProxyPort(){return prefs.getInt(KEY_PROXY_PORT, -1);}
    public boolean getVersionCheckOnStartup(){return prefs.getBoolean(KEY_VERSION_CHECK_ON_STARTUP, false);}
    public boolean getSaveWithoutDialog(){return prefs.getBoolean(KEY_NO_DIALOG, false);}
	public String getTt() {
		return prefs.getString(KEY_TT, "");
	}
    public boolean getShowStamp(){return prefs.getBoolean(KEY_SHOW_STAMP, true);}
	public boolean getHighMemoryUgoira() {
		return prefs.getBoolean(KEY_HIGH_MEMORY_UGOIRA, false);
	}
    public String getCookie(){return prefs.getString(KEY_COOKIE, null);}


	/**
	 * Notification happens only when commit returns true, so a failed write goes unreported.
	 */
	public void setNotificationLastLaunched(long l){
		Editor editor = prefs.edit();
		editor.putLong(KEY_NOTIFICATION_LAST_LAUNCHED, l);
		if(editor.commit()){
			notifyPreferenceChanged(KEY_NOTIFICATION_LAST_LAUNCHED);
		}
	}

    /**
     * Whether the ID is kept depends on the current save flag: with it off the key is removed
     * instead and getPixivId then returns an empty string, so setSavePixivId must be called first
     * when changing both.
     */
    public void setPixivId(String id){
        Editor editor = prefs.edit();
        if(getSavePixivId()){
            editor.putString(KEY_PIXIV_ID, id);
        }else{
            editor.remove(KEY_PIXIV_ID);
        }
        if(editor.commit()){
            notifyPreferenceChanged(KEY_PIXIV_ID);
        }
    }
    public void setSavePixivId(boolean value){
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_SAVE_PIXIV_ID, value);
        if(editor.commit()){
            notifyPreferenceChanged(KEY_SAVE_PIXIV_ID);
        }
    }
    public void setAutoLogin(boolean value){
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_AUTOLOGIN, value);
        if(editor.commit()){
            notifyPreferenceChanged(KEY_AUTOLOGIN);
        }
    }
    /**
     * null removes the key rather than storing null, so getPhpSessionID returns its null default
     * afterwards; the commit result is not checked.
     */
    public void setPhpSessionID(String value){
        Editor editor = prefs.edit();
        if(value==null){
            editor.remove(KEY_PHPSESSID);
        }else{
            editor.putString(KEY_PHPSESSID, value);
        }
        editor.commit();
    }
    public void setSaveTemplate(String value){
        Editor editor = prefs.edit();
        editor.putString(KEY_SAVE_TEMPLATE, value);
        editor.commit();
    }
    /**
     * Removing the key, rather than writing the default, lets getSaveTemplate recompute the
     * default path on each read.
     */
    public void resetSaveTemplate(){
        Editor editor = prefs.edit();
        editor.remove(KEY_SAVE_TEMPLATE);
        editor.commit();
    }


	public boolean isR18Restricted() {
		return prefs.getBoolean(KEY_R18RESTRICTED, false);
	}


	public void setR18Restricted(boolean checked) {
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_R18RESTRICTED, checked);
        editor.commit();
	}


	public void setIllustMoveStyle(String v) {
        Editor editor = prefs.edit();
        editor.putString(KEY_ILLUST_MOVE_STYLE, v);
        editor.commit();
	}


	public void setTt(String tt) {
        Editor editor = prefs.edit();
        editor.putString(KEY_TT, tt);
        editor.commit();
	}


	public void setShowStamp(boolean checked) {
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_SHOW_STAMP, checked);
        editor.commit();
	}


	public void setHighMemoryUgoira(boolean checked) {
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_HIGH_MEMORY_UGOIRA, checked);
        editor.commit();
	}

	/**
	 * Same null handling as setPhpSessionID: null removes the key, so getCookie falls back to
	 * null.
	 */
	public void setCookie(String s) {
        Editor editor = prefs.edit();
        if(s==null){
            editor.remove(KEY_COOKIE);
        }else{
            editor.putString(KEY_COOKIE, s);
        }
        editor.commit();
	}
    
	/**
	 * Receives the key only after a successful commit in setNotificationLastLaunched, setPixivId,
	 * setSavePixivId and setAutoLogin.
	 */
	private void notifyPreferenceChanged(String key){
	}
}
