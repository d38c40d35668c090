/*
 * Stores novel data in SQLite and reads it back. Saving a list page writes a short NOVEL_INFO row,
 * tags and series for each novel, plus a LIST_INFO row that ties the novel to a list type with a
 * rising SEQ. Saving one novel writes the full NOVEL_INFO row, its tags and its enquete answers.
 * Each public method opens a database from the helper, passes it to a private overload and closes
 * it in finally; writes use nested transactions, so the outermost one decides the commit. It also
 * caches illustration URLs per novel and path, and updates rating totals in place.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.EnqueteInfo;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.NovelSeries;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;
import jp.mirenix.android.pixivviewer.entity.PixivRpcParameter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PixivNovelInfoDao extends AbstractPixivInfoDao<PixivNovelInfo> {
	/**
	 * getNovelInfo reads these by position 0 to 24, so reordering or inserting a column means
	 * updating every index there.
	 */
	private static final String[] COLUMNS = new String[]{"ID", "TITLE", "CAPTION", "PUBDATE",
			"USER_RATING_POINT", "RATING_POINT", "VIEWS", "RATING_COUNT",
			"USER_ID", "USER_NAME",
			"THUMBNAIL_URL", "COVER_URL",
			"TYPE_FLAG", "BOOKMARKED", "TAG_EDITABLE", "COMMENT_COUNT", "BOOKMARK_COUNT",
			"TT", "ENQ_TITLE", "ENQ_ENABLED", "NOVEL_TEXT", "SERIES_ID", "CHAR_COUNT", "TOTAL_PAGE", "RPC_PARAM"};

	/**
	 * ID is qualified because both joined tables have an ID column; getNovelList reads these by
	 * position 0 to 8.
	 */
	private static final String COLUMNS_FOR_LIST[] = new String[]{"NOVEL_INFO.ID", "TITLE",
			"CAPTION_LIST", "THUMBNAIL_URL",
			"CHAR_COUNT", "TOTAL_PAGE", "SERIES_ID", "USER_ID", "USER_NAME"};

	private static final String TAG_COLUMNS[] = new String[]{"TAG", "USER_TAG"};
	private static final String ENQ_COLUMNS[] = new String[]{"ANSWER", "ANSWER_COUNT"};
	/**
	 * getSeries reads these by position: 0 id, 1 title, 2 user id.
	 */
	private static final String SERIES_COLUMNS[] = new String[]{"ID", "TITLE", "USER_ID"};

	public PixivNovelInfoDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public void register(int type, int page, List<PixivNovelInfo> list) {
		AppLog.i("registering " + list.size() + " novel info");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			register(db, type, page, list);
		} finally {
			db.close();
		}
	}

	/**
	 * Numbering starts after the current highest SEQ for this type, so a later page sorts after
	 * the earlier ones: with max 20 and three novels, they get 21, 22 and 23. The outer
	 * transaction covers every item, so a failure in any nested transaction rolls back the whole
	 * page.
	 */
	private void register(
			final SQLiteDatabase db,
			final int type, final int page, final List<PixivNovelInfo> list) {
		db.beginTransaction();
		try {
			int startSeq = (int) getMaxSeq(db, type);
			for (PixivNovelInfo info : list) {
				// Pre-increment gives the first novel max+1; the number is used up even when the
				// novel is already listed, which leaves a gap in SEQ.
				register(db, type, page, info, ++startSeq);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private long getMaxSeq(final SQLiteDatabase db, final int type) {
		Cursor cursor = null;
		try {
			String sql = "select max(seq) from list_info where type=" + type;
			long maxSeq = DatabaseUtils.longForQuery(db, sql, null);
			return maxSeq;
		} finally {
			safeClose(cursor);
		}
	}

	/**
	 * Upserts the short NOVEL_INFO row, then adds a LIST_INFO row only when this novel is not yet
	 * in this type's list, so a duplicate keeps its first SEQ and PAGE.
	 */
	private void register(
			final SQLiteDatabase db,
			final int type, final int page, PixivNovelInfo info, int seq) {
		db.beginTransaction();
		try {
			register(db, info, true);
			{
				String sql = "select count(*) from list_info where type=" + type + " AND id=" + info.id;
				long count = DatabaseUtils.longForQuery(db, sql, null);
				boolean isExit = count > 0;

				if (!isExit) {
					ContentValues cv = new ContentValues();
					cv.put("TYPE", type);
					cv.put("PAGE", page);
					cv.put("ID", info.id);
					cv.put("SEQ", seq);
					// getNovelList joins only on KIND 'n', so a row without this marker would not
					// appear in the novel list.
					cv.put("KIND", "n");

					db.insert("LIST_INFO", null, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected int register(SQLiteDatabase db, PixivNovelInfo info) {
		return 0;
	}

	/**
	 * Saves the full record (forList false) and returns 0 whatever happened.
	 */
	@Override
	public int register(PixivNovelInfo info) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			register(db, info, false);
		} finally {
			db.close();
		}
		return 0;
	}

	/**
	 * forList picks the column set: list mode writes CAPTION_LIST, thumbnail and series; detail
	 * mode writes CAPTION and the counters. An update changes only the columns put here, so a
	 * detail save keeps the list caption and a list save keeps the detail fields.
	 */
	private void register(SQLiteDatabase db, PixivNovelInfo info, boolean forList) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("ID", info.id);
			cv.put("TITLE", info.title);

			if (forList) {
				cv.put("THUMBNAIL_URL", info.thumbnailUrl);
				cv.put("CAPTION_LIST", info.captionForList);
				cv.put("USER_ID", info.userId);
				cv.put("USER_NAME", info.userName);

				if (info.series != null) cv.put("SERIES_ID", info.series.id);
				cv.put("TOTAL_PAGE", info.totalPage);
				cv.put("CHAR_COUNT",info.charCount);

				if(info.tags != null) register(db, info.id, info.tags);
				if (info.series != null) register(db, info.series);
			} else {
				cv.put("CAPTION", info.caption);

				if(info.pubDate != null) {
					cv.put("PUBDATE", info.pubDate);
				}
				// A negative value means unknown and is skipped, so an update keeps the value
				// stored earlier.
				if (info.userRatingPoint >= 0) {
					cv.put("USER_RATING_POINT", info.userRatingPoint);
				}
				if (info.ratingPoint >= 0) {
					cv.put("RATING_POINT", info.ratingPoint);
				}
				if (info.views >= 0) {
					cv.put("VIEWS", info.views);
				}
				if (info.ratingCount >= 0) {
					cv.put("RATING_COUNT", info.ratingCount);
				}
				cv.put("USER_ID", info.userId);
				if (info.userName != null) cv.put("USER_NAME", info.userName);

				// Bit 0 marks r18 and bit 1 marks r18g: both true gives 1 | 2 = 3, which
				// getNovelInfo splits again with masks.
				int typeFlag = (info.r18 ? 1 : 0);
				if (info.r18g) {
					typeFlag |= 2;
				}
				cv.put("TYPE_FLAG", typeFlag);
				cv.put("BOOKMARKED", info.bookmarked ? 1 : 0);
				cv.put("TAG_EDITABLE", info.tagEditable ? 1 : 0);

				if (info.commentCount >= 0) {
					cv.put("COMMENT_COUNT", info.commentCount);
				}

				if (info.bookmarkCount >= 0) {
					cv.put("BOOKMARK_COUNT", info.bookmarkCount);
				}

				cv.put("TT", info.tt);

				cv.put("ENQ_TITLE", info.enqTitle);
				cv.put("ENQ_ENABLED", info.enqEnabled ? 1 : 0);

				// Only whether the text is present is logged, not the text.
				AppLog.d("db insert text:" + (info.text != null ? "ok" : "null"));
				if (info.text != null) {
					cv.put("NOVEL_TEXT", info.text);
				}

				if (info.series != null) cv.put("SERIES_ID", info.series.id);
				if (info.charCount >= 0) cv.put("CHAR_COUNT", info.charCount);
				if (info.totalPage >= 0) cv.put("TOTAL_PAGE", info.totalPage);
				// If the parameter cannot be turned into JSON, the error is logged and RPC_PARAM
				// is left out, while the rest of the row is still saved.
				try {
					if (info.rpcParam != null) {
						cv.put("RPC_PARAM", info.rpcParam.toJSON().toString());
					}
				} catch (JSONException e) {
					AppLog.e("failed to rpcParam.toJSON");
				}

				// Tags and enquete answers are replaced as a whole: the helpers delete the old
				// rows first.
				if (info.tags != null) register(db, info.id, info.tags);
				if (info.enquete != null) register(db, info.id, info.enquete);
			}
			// Written in both modes, but only when known, so a stored cover URL is never
			// overwritten with null.
			if(info.coverUrl != null) cv.put("COVER_URL", info.coverUrl);

			// Checks for the row, then updates or inserts; ID is in the values in both cases, so
			// an update writes back the same id.
			String sql = "select count(*) from novel_info where id=" + info.id;
			long count = DatabaseUtils.longForQuery(db, sql, null);
			boolean isExit = count > 0;

			if (isExit) {
				db.update("NOVEL_INFO", cv, "ID=" + info.id, null);
			} else {
				db.insert("NOVEL_INFO", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes every stored answer for the novel, then inserts them in array order with SEQ 0, 1, 2
	 * and so on, which getEnq uses to restore that order; an empty array just clears them.
	 */
	private void register(SQLiteDatabase db, long novelId, EnqueteInfo[] list) {
		db.beginTransaction();
		try {
			{
				String whereClause = "NOVEL_ID=" + novelId;
				db.delete("ENQ_INFO", whereClause, null);
			}
			int seq = 0;
			for (EnqueteInfo info : list) {
				ContentValues cv = new ContentValues();
				cv.put("NOVEL_ID", novelId);
				cv.put("SEQ", seq);
				cv.put("ANSWER", info.answer);
				cv.put("ANSWER_COUNT", info.answerCount);
				db.insert("ENQ_INFO", null, cv);
				seq++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same delete-then-insert as the answers, but no SEQ is stored, so the order when read back is
	 * whatever the query returns.
	 */
	private void register(
			final SQLiteDatabase db,
			final long novelId, IllustTagInfo[] tags) {
		db.beginTransaction();
		try {
			{
				String whereClause = "NOVEL_ID=" + novelId;
				db.delete("NOVEL_TAG_INFO", whereClause, null);
			}
			for (IllustTagInfo tag : tags) {
				ContentValues cv = new ContentValues();
				cv.put("NOVEL_ID", novelId);
				cv.put("TAG", tag.tag);
				cv.put("USER_TAG", tag.userTag ? 1 : 0);
				db.insert("NOVEL_TAG_INFO", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * ID is put only on insert; title and user id are put only when known (non-null,
	 * non-negative), so an update keeps what was stored before.
	 */
	private void register(SQLiteDatabase db, NovelSeries series) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			if(series.title != null) {
				cv.put("TITLE", series.title);
			}
			if(series.userId >= 0) {
				cv.put("USER_ID", series.userId);
			}

			String sql = "SELECT COUNT(*) FROM NOVEL_SERIES_INFO WHERE ID="+series.id;
			long count = DatabaseUtils.longForQuery(db, sql, null);
			boolean isExist = count > 0;

			if(isExist) {
				db.update("NOVEL_SERIES_INFO", cv, "ID=" + series.id, null);
			} else {
				cv.put("ID", series.id);
				db.insert("NOVEL_SERIES_INFO", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Builds an array sized to the cursor count and fills it row by row; each row runs two more
	 * queries, one for its series and one for its tags. No matches gives an empty array, not null.
	 */
	public PixivNovelInfo[] getNovelList(final int type) {
		AppLog.d("getNovelList for " + type);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(
					"NOVEL_INFO JOIN LIST_INFO ON (NOVEL_INFO.ID = LIST_INFO.ID AND LIST_INFO.KIND='n')",
					COLUMNS_FOR_LIST,
					"LIST_INFO.TYPE=" + type, null, null, null, "SEQ ASC");
			// The count is taken after moving to the first row; with zero rows the method returns
			// before reading any column.
			cursor.moveToFirst();
			PixivNovelInfo[] infos = new PixivNovelInfo[cursor.getCount()];
			if (infos.length == 0) return infos;

			int index = 0;

			// Written as a do-while: the first row is already current, and the loop stops when
			// moveToNext finds no further row.
			while (true) {
				PixivNovelInfo info = new PixivNovelInfo();
				info.id = cursor.getLong(0);
				info.title = cursor.getString(1);
				info.captionForList = cursor.getString(2);
				info.thumbnailUrl = cursor.getString(3);
				info.charCount = cursor.getInt(4);
				info.totalPage = cursor.getInt(5);
				info.series = getSeries(db, cursor.getLong(6));
				info.userId = cursor.getLong(7);
				info.userName = cursor.getString(8);

				IllustTagInfo[] tags = getTags(db, info.id);
				// An empty tag result leaves info.tags as the new object had it, unlike
				// getNovelInfo, which always sets it.
				if (tags != null && tags.length > 0) {
					info.tags = tags;
				}
				infos[index++] = info;
				if (!cursor.moveToNext()) break;
			}
			AppLog.d("got " + infos.length);
			return infos;
		} finally {
			safeClose(cursor);
			db.close();
		}
	}

	/**
	 * Returns null when no series row has this id; otherwise it builds one from the first row.
	 */
	private NovelSeries getSeries(final SQLiteDatabase db, final long seriesId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
					"NOVEL_SERIES_INFO",
					SERIES_COLUMNS,
					"ID=" + seriesId,
					null, null, null, null);
			if(cursor.getCount() == 0) return null;

			NovelSeries series = new NovelSeries();
			cursor.moveToNext();
			series.id = cursor.getLong(0);
			series.title = cursor.getString(1);
			series.userId = cursor.getLong(2);

			return series;
		} finally {
			safeClose(cursor);
		}
	}

	/**
	 * Filters NOVEL_TAG_INFO by NOVEL_ID and returns an empty array, never null, when there are
	 * none.
	 */
	private IllustTagInfo[] getTags(
			final SQLiteDatabase db,
			final long illustId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
					"NOVEL_TAG_INFO",
					TAG_COLUMNS,
					"NOVEL_ID=" + illustId,
					null, null, null, null);
			IllustTagInfo[] tags = new IllustTagInfo[cursor.getCount()];
			if (tags.length == 0) {
				return tags;
			}
			int seq = 0;
			while (cursor.moveToNext()) {
				IllustTagInfo tag = new IllustTagInfo();
				tag.tag = cursor.getString(0);
				// USER_TAG is stored as 1 or 0 by the tag register method, so any positive value
				// counts as true.
				tag.userTag = cursor.getInt(1) > 0;
				tags[seq++] = tag;
			}
			return tags;
		} finally {
			safeClose(cursor);
		}
	}

	/**
	 * Sorted by SEQ so the answers come back in the order they were saved.
	 */
	private EnqueteInfo[] getEnq(final SQLiteDatabase db, long novelId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
					"ENQ_INFO",
					ENQ_COLUMNS,
					"NOVEL_ID=" + novelId,
					null, null, null, "SEQ ASC");
			EnqueteInfo[] infos = new EnqueteInfo[cursor.getCount()];
			if (infos.length == 0) {
				return infos;
			}
			int seq = 0;
			while (cursor.moveToNext()) {
				EnqueteInfo info = new EnqueteInfo();
				info.answer = cursor.getString(0);
				info.answerCount = cursor.getInt(1);
				infos[seq++] = info;
			}
			return infos;
		} finally {
			safeClose(cursor);
		}
	}


	public PixivNovelInfo getNovelInfo(long novelId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			return getNovelInfo(db, novelId);
		} finally {
			db.close();
		}
	}

	/**
	 * A missing novel gives a placeholder whose id is -1 instead of null, so callers must check
	 * the id before using other fields.
	 */
	private PixivNovelInfo getNovelInfo(final SQLiteDatabase db, final long novelId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
					"NOVEL_INFO",
					COLUMNS,
					"ID=" + novelId,
					null, null, null, null);
			if (cursor.moveToNext()) {
				PixivNovelInfo info = new PixivNovelInfo();
				info.id = cursor.getLong(0);
				info.title = cursor.getString(1);
				info.caption = cursor.getString(2);
				info.pubDate = cursor.getString(3);
				info.userRatingPoint = cursor.getInt(4);
				info.ratingPoint = cursor.getInt(5);
				info.views = cursor.getInt(6);
				info.ratingCount = cursor.getInt(7);
				info.userId = cursor.getLong(8);
				info.userName = cursor.getString(9);
				info.thumbnailUrl = cursor.getString(10);
				info.coverUrl = cursor.getString(11);

				int typeFlag = cursor.getInt(12);
				AppLog.i("typeflag=" + typeFlag);
				// Reverses the TYPE_FLAG packing: 3 gives r18 true and r18g true, 2 gives only
				// r18g.
				info.r18 = (typeFlag & 1) > 0;
				info.r18g = (typeFlag & 2) > 0;

				info.bookmarked = cursor.getInt(13) > 0;
				info.tagEditable = cursor.getInt(14) > 0;
				info.commentCount = cursor.getInt(15);
				info.bookmarkCount = cursor.getInt(16);
				info.tt = cursor.getString(17);
				info.enqTitle = cursor.getString(18);
				info.enqEnabled = cursor.getInt(19) > 0;
				info.text = cursor.getString(20);
				AppLog.d("db text:" + (info.text != null ? "ok" : "null"));
				info.series = getSeries(db, cursor.getLong(21));
				info.charCount = cursor.getInt(22);
				info.totalPage = cursor.getInt(23);
				// Null means no parameter was stored; a value that fails to parse is logged and
				// rpcParam stays unset.
				String rpcParam = cursor.getString(24);
				if (rpcParam != null) {
					try {
						info.rpcParam = PixivRpcParameter.fromJSON((JSONObject) new JSONTokener(rpcParam).nextValue());
					} catch (JSONException e) {
						AppLog.e("failed to rpcParam.fromJSON", e);
					}
				}

				// Tags and answers are always set here, possibly to empty arrays.
				info.tags = getTags(db, info.id);
				info.enquete = getEnq(db, info.id);
				return info;
			} else {
				PixivNovelInfo nullInfo = new PixivNovelInfo();
				nullInfo.id = -1;
				return nullInfo;
			}
		} finally {
			safeClose(cursor);
		}
	}

	public void clearNovelList(final int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			clearNovelList(db, type);
		} finally {
			db.close();
		}
	}

	/**
	 * Removes only list membership and the stored max page for this type; NOVEL_INFO rows remain,
	 * so details and other list types still find them.
	 */
	private void clearNovelList(final SQLiteDatabase db, final int type) {
		db.beginTransaction();
		try {
			db.delete("LIST_INFO", "TYPE=" + type, null);
			db.delete("MAX_PAGE_INFO", "TYPE=" + type, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public String getNovelIllustUrl(long id, String path) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			return getNovelIllustUrl(db, id, path);
		} finally {
			db.close();
		}
	}

	public void addNovelIllustUrl(long id, String path, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			addNovelIllustUrl(db, id, path, url);
		} finally {
			db.close();
		}
	}

	/**
	 * URLs are keyed by novel id and path, with the path stored in the TAG column and passed as a
	 * bound argument; a null path returns null without a query.
	 */
	private String getNovelIllustUrl(final SQLiteDatabase db, long id, String path) {
		if (path == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = db.query(
					"NOVEL_ILLUST_INFO",
					new String[]{"URL"},
					"ID=" + id + " AND TAG=?",
					new String[]{path},
					null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} finally {
			safeClose(cursor);
		}
	}

	/**
	 * Deleting before inserting keeps this method from adding a second URL for the same id and
	 * path.
	 */
	private void addNovelIllustUrl(final SQLiteDatabase db, long id, String path, String url) {
		db.beginTransaction();
		try {
			db.delete("NOVEL_ILLUST_INFO", "ID=" + id + " AND TAG=?", new String[]{path});

			ContentValues cv = new ContentValues();
			cv.put("ID", id);
			cv.put("TAG", path);
			cv.put("URL", url);
			db.insert("NOVEL_ILLUST_INFO", null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void addRatingPoint(long id, int ratePoint) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			addRatingPoint(db, id, ratePoint);
		} finally {
			db.close();
		}
	}

	/**
	 * Adds one vote and the given points, and records the user's own rating: count 4 and points 30
	 * with a rating of 10 become 5, 40 and USER_RATING_POINT 10. The transaction is marked
	 * successful only when the novel row exists, so a missing novel changes nothing.
	 */
	private void addRatingPoint(final SQLiteDatabase db, long id, int ratePoint) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = db.query(
					"NOVEL_INFO",
					new String[]{"RATING_COUNT", "RATING_POINT"},
					"id=" + id, null, null, null, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				int point = cursor.getInt(1);
				ContentValues cv = new ContentValues();
				cv.put("RATING_COUNT", count + 1);
				cv.put("RATING_POINT", point + ratePoint);
				cv.put("USER_RATING_POINT", ratePoint);
				db.update("NOVEL_INFO", cv, "id=" + id, null);
				db.setTransactionSuccessful();
			}
		} finally {
			safeClose(cursor);
			db.endTransaction();
		}
	}
}
