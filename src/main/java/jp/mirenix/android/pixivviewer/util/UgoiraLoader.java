/*
 * Turns an ugoira zip archive into frames using the frame list in UgoiraInfo's JSON, where each
 * item names a zip entry and a delay in milliseconds. load builds a looping AnimationDrawable in
 * memory. extendUgoImages instead unpacks frames into PixivCacheManager under illustId/type/name,
 * the same key getUgoImage resolves by frame index, and getUgoDelay reads one delay. Errors are
 * logged and reported as null, false or -1.
 */
package jp.mirenix.android.pixivviewer.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivCacheManager;
import jp.mirenix.android.pixivviewer.pixiv.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class UgoiraLoader {
	public static AnimationDrawable load(UgoiraInfo ugoiraInfo, File ugoFile) {
		AnimationDrawable ugoira = new AnimationDrawable();
		ugoira.setOneShot(false);

		ZipFile zip = null;
		try {
			zip = new ZipFile(ugoFile);

			JSONArray frames = ugoiraInfo.json.getJSONArray("frames");
			for (int i = 0; i < frames.length(); ++i) {
				JSONObject frame = frames.getJSONObject(i);
				String entryName = frame.getString("file");
				int duration = frame.getInt("delay");

				ZipEntry entry = zip.getEntry(entryName);
				// Frames whose file is absent from the archive are skipped, so the animation may
				// have fewer frames than the JSON lists.
				if (entry == null) continue;
				InputStream input = null;
				try {
					input = zip.getInputStream(entry);
					ugoira.addFrame(BitmapDrawable.createFromStream(input, entryName), duration);
				} finally {
					Util.safeClose(input);
				}
			}
		} catch (Exception e) {
			AppLog.e("failed to load ugoira", e);
			// Any exception discards the partly built animation, so callers get either all found
			// frames or null.
			ugoira = null;
		} finally {
			safeClose(zip);
		}

		return ugoira;
	}

	public static boolean extendUgoImages(UgoiraInfo ugoiraInfo, File ugoFile, PixivCacheManager cache, boolean onlyFirst) {
		boolean success = true;

		ZipFile zip = null;
		try {
			zip = new ZipFile(ugoFile);

			JSONArray frames = ugoiraInfo.json.getJSONArray("frames");
			for (int i = 0; i < frames.length(); ++i) {
				JSONObject frame = frames.getJSONObject(i);
				String entryName = frame.getString("file");

				// Absolute names and names with a .. segment are not looked up, so a frame name
				// cannot climb above the illustId/type prefix of the cache key.
				ZipEntry entry = isRelativeEntryName(entryName) ? zip.getEntry(entryName) : null;
				if (entry != null) {
					File cacheFile = cache.get(ugoiraInfo.illustId + "/" + ugoiraInfo.type + "/" + entryName);
					InputStream input = null;
					try {
						input = zip.getInputStream(entry);
						Util.copyFile(input, cacheFile);
					} finally {
						Util.safeClose(input);
					}
				}

				// 先頭フレームだけで終える
				if (onlyFirst) {
					// The break comes after the copy, so the first frame is still written when its
					// name passes the check.
					break;
				}
			}
		} catch (Exception e) {
			// One bad frame makes the whole call report failure, though frames copied before it
			// stay in the cache.
			success = false;
			AppLog.e("failed to extend ugo images", e);
		} finally {
			safeClose(zip);
		}

		return success;
	}

	private static boolean isRelativeEntryName(String name) {
		// "a/../b" is rejected for its .. segment, while "a..b" passes, since only whole segments
		// between slashes or backslashes count.
		if (name.length() == 0 || name.startsWith("/") || name.startsWith("\\")) return false;
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) return false;
		}
		return true;
	}

	private static void safeClose(ZipFile zip) {
		try {
			if (zip != null) zip.close();
		} catch (IOException e) {
			AppLog.w("close zip", e);
		}
	}

	public static int getUgoDelay(UgoiraInfo ugoiraInfo, int i) {
		try {
			JSONArray frames = ugoiraInfo.json.getJSONArray("frames");
			JSONObject frame = frames.getJSONObject(i);
			return frame.getInt("delay");
		} catch (Exception e) {
			AppLog.e("failed to get delay info:"+i);
		}

		// Reached for an index out of range or a frame without a delay.
		return -1;
	}

	public static File getUgoImage(UgoiraInfo ugoiraInfo, int i, PixivCacheManager cache) {
		try {
			JSONArray frames = ugoiraInfo.json.getJSONArray("frames");
			JSONObject frame = frames.getJSONObject(i);
			String entryName = frame.getString("file");
			// Uses the same name check as extendUgoImages, so the returned path matches where that
			// method writes the frame.
			if (!isRelativeEntryName(entryName)) {
				AppLog.e("failed to get ugo image:"+i);
				return null;
			}

			File cacheFile = cache.get(ugoiraInfo.illustId + "/" + ugoiraInfo.type + "/" + entryName);
			return cacheFile;
		} catch (Exception e) {
			AppLog.e("failed to get ugo image:"+i);
		}

		return null;
	}
}
