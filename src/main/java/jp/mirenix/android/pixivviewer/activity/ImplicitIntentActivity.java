/*
 * Routes an incoming view link to the matching in-app screen, then closes itself. Three short-link
 * prefixes carry the numeric id as the last path segment. Page links are matched by script name,
 * and the id is taken from the query with a regex. Each target is started with the from_implicit
 * extra set. The activity finishes whether or not any route matched.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;

public class ImplicitIntentActivity extends Activity {

	/**
	 * Captures the digits after illust_id= anywhere in the link.
	 */
	private static final Pattern ILLUST_ID_PATTERN = 
		Pattern.compile("illust_id=(\\d+)");
	
	/**
	 * Unanchored, so it also matches inside illust_id=. That is why the member_illust branch tries
	 * the illust pattern first.
	 */
	private static final Pattern USER_ID_PATTERN =
		Pattern.compile("id=(\\d+)");

	private static final Pattern NOVEL_ID_PATTERN =
		Pattern.compile("id=(\\d+)");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent target = getIntent();
		String uri = target.getDataString();

		// Non-numeric or missing last segments make Long.parseLong throw. For example, a link
		// ending in /i/123 opens illust 123.
		if (uri.startsWith("http://p.tl/i/")) {
			startIllust(Long.parseLong(Uri.parse(uri).getLastPathSegment()));
		} else if (uri.startsWith("http://p.tl/m/")) {
			startUser(Long.parseLong(Uri.parse(uri).getLastPathSegment()));
		} else if (uri.startsWith("http://p.tl/t/")) {
			startNovel(Long.parseLong(Uri.parse(uri).getLastPathSegment()));
		} else if (uri.contains("member_illust.php")) {
			Matcher m = ILLUST_ID_PATTERN.matcher(uri);
			if (m.find()) {
				startIllust(Long.parseLong(m.group(1)));
			} else {
				m = USER_ID_PATTERN.matcher(uri);
				if (m.find()) {
					startUserIllustList(Long.parseLong(m.group(1)));
				}
			}

		} else if (uri.contains("member.php")) {
			Matcher m = USER_ID_PATTERN.matcher(uri);
			if (m.find()) {
				startUser(Long.parseLong(m.group(1)));
			}
		} else if (uri.contains("novel/show.php")) {
			Matcher m = NOVEL_ID_PATTERN.matcher(uri);
			if (m.find()) {
				startNovel(Long.parseLong(m.group(1)));
			}
		}

		// Acts as a pass-through screen. Finishing here keeps it off the back stack behind the
		// started activity.
		this.finish();
	}

	private void startIllust(long illustId) {
		AppLog.i("starting illust:" + illustId);
		Intent next = new Intent(this, MediumViewActivity.class);
		next.putExtra(
				"jp.mirenix.android.pixivviewer.illust_id", illustId);
		// Opens the medium view with a fixed list type value of 5000.
		next.putExtra("jp.mirenix.android.pixivviewer.list_type",
				5000);
		next.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true);
		startActivity(next);
	}

	private void startUser(long userId) {
		AppLog.i("starting user:" + userId);
		Intent next = new Intent(this, UserDashboardActivity.class);
		// The user id travels under the same illust_id extra key that the other targets use.
		next.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId);
		next.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true);
		startActivity(next);
	}

	private void startNovel(long novelId) {
		AppLog.i("starting novel:" + novelId);
		Intent next = new Intent(this, NovelMediumViewActivity.class);
		next.putExtra("jp.mirenix.android.pixivviewer.illust_id", novelId);
		next.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true);
		startActivity(next);
	}

	private void startUserIllustList(long userId) {
		AppLog.i("starting user illust:" + userId);
		// The 0 here is handed to getUserListType alongside the user id. The resulting list type
		// is the only id-related extra that the list activity receives.
		int listType = 0;
		PixivInfoManager infoMgr = new PixivInfoManager(this);
		listType = infoMgr.getUserListType(userId, listType);
		AppLog.i("got listType for user:" + userId + " list type:0 : listType:" + listType);
		Intent next = new Intent(this, UserIllustListActivity.class);
		next.putExtra("jp.mirenix.android.pixivviewer.list_type", listType);
		next.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true);
		startActivity(next);
	}

}
