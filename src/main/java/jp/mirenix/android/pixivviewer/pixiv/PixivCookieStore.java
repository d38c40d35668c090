/*
 * Keeps HttpClient cookies in memory and persists them as a JSON array in preferences. Every
 * change from addCookie, clear or clearExpired rewrites the saved array. Only name, value and
 * domain are saved, so restored cookies come back without expiry or path. The PHPSESSID value is
 * also mirrored to its own preference, and a pixiv_view_mode=pc cookie is added whenever none
 * exists.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.content.Context;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookieはプリファレンスに保存するが、
 * Android終了時に消したいものとか判別してないので単純にクリアするだけ。
 */
public class PixivCookieStore implements CookieStore {

	PixivPreference prefs;

	List<Cookie> cookies = new Vector<Cookie>();
	
	public PixivCookieStore(Context context) {
		prefs = new PixivPreference(context);
		
		// Cookie読み込み→cookiesへ追加
		String cookiedata = prefs.getCookie();
		// A JSON error logs a warning and keeps the cookies read before it.
		if (cookiedata != null) {
			// 前回のsaveCookiesで保存されたもの
			try {
				JSONArray arr = new JSONArray(cookiedata);
				for (int i=0; i<arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String key = obj.getString("name");
					String val = obj.getString("value");
					BasicClientCookie c = new BasicClientCookie(key, val);
					c.setDomain(obj.getString("domain"));
					cookies.add(c);
				}
			} catch (JSONException e) {
				AppLog.w("Cookieのパースに失敗:", e);
			}
		}
		
		setDefaultCookies();
	}
	
	@Override
	public void addCookie(Cookie newCookie) {
		AppLog.i("adding cookie: " + newCookie.getName());
		// 同名があれば消してから追加
		for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext();) {
			if (iter.next().getName().equals(newCookie.getName())) {
				iter.remove();
			}
		}
		
		// セッションIDはprefにも保存
		cookies.add(newCookie);
		if (newCookie.getName().equals("PHPSESSID")) {
			String val = newCookie.getValue();
			// A value of "deleted" clears the stored session ID instead of saving it.
			prefs.setPhpSessionID(val.equals("deleted") ? null : val);
		}
		// 更新があったので保存
		saveCookies();
	}

	@Override
	public void clear() {
		AppLog.d("Cookie Clear");
		cookies.clear();
		prefs.setPhpSessionID(null);
		// Re-adds the default view-mode cookie, so the store is never left empty.
		setDefaultCookies();
		saveCookies();
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean createCookieJson = false;
		for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext();) {
			Cookie c = iter.next();
			if (c.isExpired(date)) {
				if (c.getName().equals("PHPSESSID")) {
					prefs.setPhpSessionID(null);
				}
				iter.remove();
				createCookieJson = true;
			}
		}
		// Saves even when nothing expired; the return value tells whether any cookie was removed.
		saveCookies();
		return createCookieJson;
	}

	@Override
	public List<Cookie> getCookies() {
		// Returns the live list, so callers see later changes.
		return cookies;
	}

	private void setDefaultCookies() {
		// ビューモード
		for (Cookie c : cookies) {
			if (c.getName().equals("pixiv_view_mode")) {
				return;
			}
		}
		BasicClientCookie cookie = new BasicClientCookie("pixiv_view_mode", "pc");
		cookie.setDomain(".pixiv.net");
		cookies.add(cookie);
	}
	
	private void saveCookies() {
		try {
			JSONArray arr = new JSONArray();

			for (Cookie c : cookies) {
				// pixiv.netのCookieだけ保存
				if (c.getDomain().contains("pixiv.net")) {
					JSONObject cookObj = new JSONObject();
					cookObj.put("name", c.getName());
					cookObj.put("value", c.getValue());
					cookObj.put("domain", c.getDomain());
					arr.put(cookObj);
				}
			}
			prefs.setCookie(arr.toString());
		} catch (JSONException e) {
			AppLog.e("cookie保存失敗", e);
		}
	}
}
