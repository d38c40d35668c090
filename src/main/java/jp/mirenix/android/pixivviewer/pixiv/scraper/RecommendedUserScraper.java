/*
 * Parses a JSON response into recommended users, reading user_id, user_name, img and user_comment
 * from each element of recommend_users. Names and comments are entity-decoded. If the
 * recommend_users key is missing, the list comes back empty; a JSON error is logged and the users
 * built up to that point are returned.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.List;
import java.util.Vector;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecommendedUserScraper implements IUserListScraper {

	@Override
	public List<PixivUserInfo> scrape(String html) {
		List<PixivUserInfo> result = new Vector<PixivUserInfo>();

		try {
			JSONTokener t = new JSONTokener(html);
			// The body must start with a JSON object for this cast.
			JSONObject root = (JSONObject) t.nextValue();
			if (root.has("recommend_users")) {
				JSONArray users = root.getJSONArray("recommend_users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					PixivUserInfo userInfo = new PixivUserInfo();
					// user_id is read as a string and then parsed to a long.
					userInfo.id = Long.parseLong(user.getString("user_id"));
					userInfo.name = Util.decodeHtmlEntities(user.getString("user_name"));
					userInfo.avatarUrl = user.getString("img");
					// Whitespace runs collapse before decoding, so a comment with line breaks
					// becomes a single line.
					userInfo.comment = Util.decodeHtmlEntities(user.getString("user_comment").replaceAll("\\s+", " "));
					result.add(userInfo);
				}
			}
		} catch (JSONException e) {
			AppLog.e("failed to parse json", e);
		}

		return result;
	}

}
