/*
 * Static helpers shared by the scrapers and the screens. They build a user-agent string from the
 * package name and version, and keep a cache directory where slurp saves a copy of the last
 * fetched page. They also decode HTML entities, copy streams and files, open an image viewer, fill
 * file-name templates from illustration and user data, and match titles and tags against filters.
 * setCacheDir has to run before slurp can save anything, because cacheDir starts as null and slurp
 * skips the copy while it is null.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.FilterInfo;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Util {
	/**
	 * Captures the text between '&' and the next ';', so "&amp;" yields "amp" and "&#x41;" yields
	 * "#x41".
	 */
	private static final Pattern ENTITY_PATTERN = Pattern.compile("&([^;]+);");

	/**
	 * Shared static state within this package. It stays null until setCacheDir finds a directory,
	 * and slurp reads it on every call.
	 */
	static String cacheDir;
	/**
	 * For package "a.b" with version "1.2" the result is "Mozilla/5.0 (compatible; a.b/1.2)". If
	 * getAppVersion returns null, String.format writes "null" where the version would go.
	 */
	public static String getUserAgentName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		String versionNo = getAppVersion(context);
		return String.format("Mozilla/5.0 (compatible; %s/%s)", info.packageName, versionNo);
	}
	public static String getAppVersion(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.w("failed to get versionNo", e);
		}
		return null;
	}
	public static void setCacheDir(Context context) {
		File fileDir = context.getExternalCacheDir();
		// Prefers external cache storage and falls back to internal. If both are null, cacheDir
		// keeps its earlier value, and the log line below still prints that value.
		if (fileDir == null) {
			fileDir = context.getCacheDir();
		}
		if (fileDir != null) {
			cacheDir = fileDir.getAbsolutePath();
		}
		AppLog.i("cacheDir chaged: " + cacheDir);
	}
	static String slurp(HttpResponse response) throws IOException {
		// Reads the whole entity as UTF-8 before anything else, so the returned text does not
		// depend on the debug copy.
		String html = EntityUtils.toString(response.getEntity(), "UTF-8");
		FileWriter writer = null;
		try {
			if (cacheDir != null) {
				// The same tmp.html is overwritten on each call. A write failure is only logged,
				// so the caller still gets the page.
				writer = new FileWriter(cacheDir + File.separator + "tmp.html");
				writer.write(html);
			}
		} catch (IOException e) {
			AppLog.w("failed to write debug log", e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				AppLog.w("failed to close", e);
			}
		}

		return html;
	}
	/**
	 * Named entities other than the five handled here are dropped from the output. Numeric ones
	 * are decoded, so "&#65;" and "&#x41;" both become "A".
	 */
	public static String decodeHtmlEntities(String str) {
		if (str == null) {
			return null;
		}
		// prevend marks the end of the previous match, so the text between entities is copied
		// unchanged.
		int prevend = 0;
		Matcher ematcher = ENTITY_PATTERN.matcher(str);
		StringBuilder newStr = new StringBuilder();
		while (ematcher.find()) {
			newStr.append(str.substring(prevend, ematcher.start()));
			String entity = ematcher.group(1);
			if ("amp".equals(entity)) {
				newStr.append("&");
			} else if ("quot".equals(entity)) {
				newStr.append("\"");
			} else if ("lt".equals(entity)) {
				newStr.append("<");
			} else if ("gt".equals(entity)) {
				newStr.append(">");
			} else if ("apos".equals(entity)) {
				newStr.append("'");
			} else if (entity.matches("#[xX]\\p{XDigit}+")) {
				int cc = Integer.parseInt(entity.substring(2), 16);
				appendCodePoint(newStr, cc);
			} else if (entity.matches("#\\p{Digit}+")) {
				int cc = Integer.parseInt(entity.substring(1), 10);
				appendCodePoint(newStr, cc);
			}
			prevend = ematcher.end();
		}
		// Copies the text after the last entity. When there are no entities at all, this copies
		// the whole input.
		if (prevend < str.length()) {
			newStr.append(str.substring(prevend));
		}
		return newStr.toString();
	}
	/**
	 * Valid code points (0 to 0x10FFFF) are appended, as a surrogate pair when needed. Larger
	 * values are cut to their low 16 bits by the cast, so 0x110041 becomes 'A'.
	 */
	private static void appendCodePoint(StringBuilder sb, int cc) {
		if (Character.isValidCodePoint(cc)) {
			sb.appendCodePoint(cc);
		} else {
			sb.append((char) cc);
		}
	}
	/**
	 * The destination comes first. The finally block closes both streams even if opening the
	 * source fails after the destination was opened.
	 */
	public static void copyFile(File dst, File src) throws IOException {
		FileOutputStream fostream = null;
		FileInputStream fistream = null;
		try {
			fostream = new FileOutputStream(dst);
			fistream = new FileInputStream(src);

			copyFile(fistream, fostream);
		} finally {
			safeClose(fostream);
			safeClose(fistream);
		}
	}
	/**
	 * Only the output stream is closed here, so the caller still owns and must close the input
	 * stream.
	 */
	public static void copyFile(InputStream in, File dst) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			copyFile(in, out);
		} finally {
			safeClose(out);
		}
	}
	/**
	 * Copies in 4096-byte chunks until read returns -1, then flushes. Neither stream is closed.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[4096];
		int size;
		while ((size = in.read(data)) != -1) {
			out.write(data, 0, size);
		}
		out.flush();
	}
	public static void openViewer(Activity activity, File file, boolean newWindow) {
		String mime = "image/*";
		String path = file.getAbsolutePath();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (path.matches(".*\\.(?i:png)$")) {
			mime = "image/png";
		} else if (path.matches(".*\\.(?i:jpe?g)$")) {
			mime = "image/jpeg";
		} else if (path.matches(".*\\.(?i:gif)$")) {
			mime = "image/gif";
		}
		intent.setDataAndType(Uri.fromFile(file), mime);
		if (newWindow) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			AppLog.d("sending intent" + intent);
			activity.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			AppLog.w("no activity for:" + intent, e);
		}
	}
	/**
	 * Placeholders: %i illust id, %t title, %u user id, %U user name, %% a literal percent sign.
	 * Unknown pairs are kept as written. With user name "a/b" and id 42, "%U_%i.%x" becomes
	 * "ab_42.%x".
	 */
	public static String fillTemplate(String template, PixivIllustInfo illust,
	                                  PixivUserInfo userInfo) {
		int ofs = 0;
		StringBuilder sb = new StringBuilder();
		while (true) {
			int newOfs = template.indexOf("%", ofs);
			if (newOfs < 0) {
				break;
			}
			sb.append(template.substring(ofs, newOfs));
			newOfs++;
			// A lone '%' at the very end is kept as is, and no character is read past the end.
			if (newOfs == template.length()) {
				sb.append('%');
				ofs = template.length();
				break;
			}
			switch (template.charAt(newOfs)) {
			case 'i':
				sb.append(illust.getId());
				break;
			case 't':
				sb.append(removeSpecialChars(illust.getTitle()));
				break;
			case 'u':
				sb.append(userInfo.id);
				break;
			case 'U':
				sb.append(removeSpecialChars(userInfo.name));
				break;
			case '%':
				sb.append("%");
				break;
			default:
				sb.append("%");
				sb.append(template.charAt(newOfs));
			}
			// Moves past the letter after '%' so that letter is not copied again as plain text.
			ofs = newOfs + 1;
		}
		if (ofs < template.length()) {
			sb.append(template.substring(ofs, template.length()));
		}
		return sb.toString();
	}
	private static String removeSpecialChars(String text) {
		// Removes / * ? [ ] < > { } |. If nothing is left, the result is "_", so a title such as
		// "??" still yields a non-empty file-name part.
		String replaced = text.replaceAll("[/*?\\[\\]<>{}|]", "");
		if (replaced.length() == 0) {
			replaced = "_";
		}
		return replaced;
	}
	/**
	 * checkFilter only returns Unknown or NoDisp.
	 */
	public static enum FilterResult {
		Unknown, NoDisp, Emphasis
	}
	/**
	 * Filters are checked in array order and the first match wins. Type 2 matches a substring of
	 * the title, type 0 a substring of any tag, and type 1 a whole tag. Other types never match.
	 * When tags is null, only title filters can apply.
	 */
	public static FilterResult checkFilter(String title, IllustTagInfo[] tags, FilterInfo[] filters) {
		for (FilterInfo info : filters) {
			if (title != null && info.type == 2
					&& title.indexOf(info.word) >= 0) {
				AppLog.d("filtered! (no_disp_title) : " + info.word);
				return FilterResult.NoDisp;
			}
			if (tags == null) {
				continue;
			}
			for (IllustTagInfo tagInfo : tags) {
				if (info.type == 0) {
					if (tagInfo.tag.indexOf(info.word) >= 0) {
						AppLog.d("filtered! (no_disp) : " + info.word);
						return FilterResult.NoDisp;
					}
				} else if (info.type == 1) {
					if (info.word.equals(tagInfo.tag)) {
						AppLog.d("filtered! (no_disp_exact) : " + info.word);
						return FilterResult.NoDisp;
					}
				}
			}
		}
		return FilterResult.Unknown;
	}
	/**
	 * Builds the path only. Nothing here creates the directory.
	 */
	public static File getSaveBaseDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pixplorer");
	}
	/**
	 * Accepts null, and ignores failures on close so they cannot replace an exception already in
	 * flight.
	 */
	public static void safeClose(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}
	public static void safeClose(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}
}
