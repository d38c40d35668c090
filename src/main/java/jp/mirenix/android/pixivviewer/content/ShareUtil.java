/*
 * Builds share messages for a user, an illustration or a novel and hands each one, with its pixiv
 * page address, to ShareService through startService. A message is the optional prompt and a
 * space, an [R-18G] or [R-18] marker, the title, a separator and the author name when known, then
 * two hashtags. When the work is null, the illustration and novel overloads fall back to the
 * user's profile page. When both the work and the user are null, they send nothing.
 */
package jp.mirenix.android.pixivviewer.content;

import android.content.Context;
import android.content.Intent;

import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.service.ShareService;

public class ShareUtil {
	
	public static void share(Context context, int promptResourceId, PixivIllustInfo illust, PixivUserInfo user) {
		// Resolves the prompt from a string resource and passes it to the illustration overload.
		share(context, context.getString(promptResourceId), illust, user);
	}
	
	public static void share(Context context, CharSequence prompt, PixivUserInfo user) {
		StringBuilder sb = new StringBuilder();
		if (prompt != null) {
			sb.append(prompt).append(" ");
		}

		// The user-only message is just the name and the hashtags, so prompt Hi and user Ann give
		// Hi Ann #pixiv #pixplorer.
		sb.append(user.name).append(" #pixiv #pixplorer");

		final Intent intent = new Intent(context, ShareService.class);
		intent.putExtra("jp.mirenix.android.pixivviewer.message", sb.toString());
		String url = "http://www.pixiv.net/member.php?id=" + user.id;
		intent.putExtra("jp.mirenix.android.pixivviewer.url", url);
		context.startService(intent);
	}
	
	public static void share(Context context, CharSequence prompt, PixivIllustInfo illust, PixivUserInfo user) {
		StringBuilder sb = new StringBuilder();
		if (prompt != null) {
			sb.append(prompt).append(" ");
		}
		
		if (illust != null) {
			// R-18G is checked first, so only one marker is added. For example, prompt Look, an
			// R-18 illustration titled Sky and user Ann give Look [R-18] Sky | Ann #pixiv
			// #pixplorer.
			if (illust.getR18g()) {
				sb.append("[R-18G] ");
			} else if (illust.getR18()) {
				sb.append("[R-18] ");
			}
			sb.append(illust.getTitle());
			// The author separator is skipped when the user or its name is null, so the hashtags
			// follow the title directly.
			if (user != null && user.name != null) {
				sb.append(" | ").append(user.name);
			}
			sb.append(" #pixiv #pixplorer");
			
			final Intent intent = new Intent(context, ShareService.class);
			intent.putExtra("jp.mirenix.android.pixivviewer.message", sb.toString());
			String url = "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illust.getId();
			intent.putExtra("jp.mirenix.android.pixivviewer.url", url);
			context.startService(intent);
			
		} else if (user != null) {
			sb.append(user.name).append(" #pixiv #pixplorer");

			final Intent intent = new Intent(context, ShareService.class);
			intent.putExtra("jp.mirenix.android.pixivviewer.message", sb.toString());
			String url = "http://www.pixiv.net/member.php?id=" + user.id;
			intent.putExtra("jp.mirenix.android.pixivviewer.url", url);
			context.startService(intent);
		}
		
	}
	
	public static void share(Context context, CharSequence prompt, PixivNovelInfo novel, PixivUserInfo user) {
		StringBuilder sb = new StringBuilder();
		if (prompt != null) {
			sb.append(prompt).append(" ");
		}
		
		if (novel != null) {
			// Novels use public r18g and r18 fields instead of getters but add the markers in the
			// same order as illustrations.
			if (novel.r18g) {
				sb.append("[R-18G] ");
			} else if (novel.r18) {
				sb.append("[R-18] ");
			}
			sb.append(novel.title);
			if (user != null && user.name != null) {
				sb.append(" | ").append(user.name);
			}
			sb.append(" #pixiv #pixplorer");
			
			final Intent intent = new Intent(context, ShareService.class);
			intent.putExtra("jp.mirenix.android.pixivviewer.message", sb.toString());
			String url = "http://www.pixiv.net/novel/show.php?id=" + novel.id;
			intent.putExtra("jp.mirenix.android.pixivviewer.url", url);
			context.startService(intent);
			
		} else if (user != null) {
			sb.append(user.name).append(" #pixiv #pixplorer");
			
			final Intent intent = new Intent(context, ShareService.class);
			intent.putExtra("jp.mirenix.android.pixivviewer.message", sb.toString());
			String url = "http://www.pixiv.net/member.php?id=" + user.id;
			intent.putExtra("jp.mirenix.android.pixivviewer.url", url);
			context.startService(intent);
		}
		
	}
	
}
