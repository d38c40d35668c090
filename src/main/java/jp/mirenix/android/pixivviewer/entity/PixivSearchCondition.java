/*
 * Search condition whose type code carries both the search mode and whether it targets novels,
 * plus a line-based text format to store it. save writes a header comment, then an @userId line
 * each time the user id differs from the previous condition's, then one "%type words" line per
 * condition. load parses the same format and gives each condition the user id from the last @
 * line.
 */
package jp.mirenix.android.pixivviewer.entity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;

public class PixivSearchCondition {

	public static final int TYPE_TAG_EXACT = 0;
	public static final int TYPE_TAG = 1;
	public static final int TYPE_TITLE_CAPTION = 2;
	public static final int TYPE_TAG_EXACT_R18 = 3;

	/**
	 * Novel variants add 10 to the base code, so 12 is a title/caption search for novels.
	 */
	public static final int TYPE_NOVEL_BASE = 10;
	public static final int TYPE_TAG_EXACT_NOVEL = TYPE_NOVEL_BASE + TYPE_TAG_EXACT;
	public static final int TYPE_TAG_NOVEL = TYPE_NOVEL_BASE + TYPE_TAG;
	public static final int TYPE_TITLE_CAPTION_NOVEL = TYPE_NOVEL_BASE + TYPE_TITLE_CAPTION;
	public static final int TYPE_TAG_EXACT_R18_NOVEL = TYPE_NOVEL_BASE + TYPE_TAG_EXACT_R18;

	private static final Pattern IGNORE_PATTERN = Pattern.compile("^\\s*(?:#.*)?$");
	private static final Pattern UID_PATTERN = Pattern.compile("^@(\\d+)$");
	private static final Pattern COND_PATTERN = Pattern.compile("^%(\\d+)\\s+(.+)$");

	public int id = -1;
	public long userId;
	public String words;
	public int type;

	public boolean bookmarked;

	/**
	 * Removes the novel offset: type 11 gives 1, and type 3 stays 3.
	 */
	public int getBaseType() {
		if (type >= TYPE_NOVEL_BASE) {
			return type - TYPE_NOVEL_BASE;
		} else {
			return type;
		}
	}

	public boolean isNovel() {
		return type >= TYPE_NOVEL_BASE;
	}

	public static void save(PixivSearchCondition[] conditions, Writer writer) throws IOException {
		BufferedWriter out = null;

		try {
			out = (writer instanceof BufferedWriter) ? (BufferedWriter) writer : new BufferedWriter(writer);

			out.write("#pixplorer bookmarked search conditions\n");

			long current_user_id = -1;
			for (PixivSearchCondition cond : conditions) {
				// Grouping follows input order, so users 1, 2, 1 write three @ lines, and load
				// still reads them back correctly.
				if (current_user_id != cond.userId) {
					out.write("@" + cond.userId + "\n");
					current_user_id = cond.userId;
				}
				out.write("%" + cond.type + " " + cond.words + "\n");
			}

			out.flush();

		} finally {
			// Only a wrapper made here is closed; a BufferedWriter passed in is flushed but left
			// open for the caller.
			if (out != null && !(writer instanceof BufferedWriter)) {
				try {
					out.close();
				} catch (IOException e) {
					AppLog.w("failed to close", e);
				}
			}
		}
	}

	/**
	 * userId is given to any condition that appears before the first @ line.
	 */
	public static PixivSearchCondition[] load(Reader reader, long userId) throws IOException {
		List<PixivSearchCondition> list = new ArrayList<PixivSearchCondition>();

		LineNumberReader in = null;

		try {
			in = new LineNumberReader(reader);


			for (;;) {
				Matcher m;
				String line = in.readLine();
				if (line == null) {
					break;
				}

				m = IGNORE_PATTERN.matcher(line);
				if (m.matches()) {
					// ignore
					continue;
				}

				m = UID_PATTERN.matcher(line);
				if (m.matches()) {
					// A digit run too large for long, or for int in the type below, throws
					// NumberFormatException out of load.
					userId = Long.parseLong(m.group(1));
					continue;
				}

				m = COND_PATTERN.matcher(line);
				if (m.matches()) {
					PixivSearchCondition cond = new PixivSearchCondition();

					cond.userId = userId;
					cond.type = Integer.parseInt(m.group(1));
					cond.words = m.group(2);
					list.add(cond);

					continue;
				}

				// Lines that match no pattern are logged and skipped, and the load does not fail.
				AppLog.w("unknown line pattern:" + line);
			}

		} finally {
			if (in!=null) {
				// Closing the LineNumberReader also closes the reader passed in.
				in.close();
			}
		}

		return list.toArray(new PixivSearchCondition[list.size()]);
	}

}
