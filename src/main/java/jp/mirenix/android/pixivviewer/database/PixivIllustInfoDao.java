/*
 * Caches illustration data in SQLite. ILLUST_INFO holds one row per illustration, ILLUST_TAG_INFO
 * and ENQ_INFO hold its tags and poll answers, and LIST_INFO records which illustrations make up
 * each numbered list and in what order. Each public method gets a database from dbHelper and
 * closes it in a finally block, while the private helpers take that open handle and leave closing
 * to the caller. Writes nest transactions: a list registration wraps a transaction per item, which
 * wraps the illustration upsert, which wraps the tag and poll rewrites. Because Android commits
 * nested transactions only with the outermost one, a failure anywhere rolls back the whole batch.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.EnqueteInfo;
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo;
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo;

public class PixivIllustInfoDao extends AbstractPixivInfoDao<PixivIllustInfo> {
	/**
	 * ILLUST_INFOテーブル
	 */
	private static final String TABLE = "ILLUST_INFO";
	// カラム名(ILLUST_INFOテーブルのカラム名)
	private static final String[] ILLUST_INFO_ALL_COLUMNS = {
		"ID",
		"TITLE",
		"CAPTION",
		"PUBDATE",
		"USER_RATING_POINT",
		"RATING_POINT",
		"VIEWS",
		"RATING_COUNT",
		"USER_ID",
		"THUMBNAIL_URL",
		"MEDIUM_URL",
		"LARGE_URL",
		"MANGA_PAGE",
		"TYPE_FLAG",
		"BOOKMARKED",
		"TAG_EDITABLE",
		"COMMENT_COUNT",
		"BOOKMARK_COUNT",
		"TT",
		"ENQ_TITLE",
		"ENQ_ENABLED"
	};
	/**
	 * getIllustList reads these by position 0 to 8. ID is qualified because LIST_INFO, which is
	 * joined in that query, also has an ID column.
	 */
	private static final String[] ILLUST_INFO_COLUMNS_FOR_LIST = {
		"ILLUST_INFO.ID",
		"TITLE",
		"THUMBNAIL_URL",
		"RATING_POINT",
		"VIEWS",
		"RATING_COUNT",
		"COMMENT_COUNT",
		"BOOKMARK_COUNT",
		"MEDIUM_URL"
	};

	/**
	 * ILLUST_TAG_INFOテーブル
	 */
	private static final String TABLE_TAG = "ILLUST_TAG_INFO";
	/**
	 * getIllustTags reads TAG at index 1 and USER_TAG at index 2.
	 */
	private static final String[] ILLUST_TAG_INFO_COLUMNS = {
		"ILLUST_ID",
		"TAG",
		"USER_TAG"
	};
	
	/**
	 * ENQ_INFOテーブル
	 */
	private static final String TABLE_ENQ = "ENQ_INFO";
	/**
	 * getEnquete reads ANSWER at index 2 and ANSWER_COUNT at index 3.
	 */
	private static final String[] ENQ_INFO_COLUMNS = {
		"ILLUST_ID",
		"SEQ",
		"ANSWER",
		"ANSWER_COUNT"
	};
	
	public PixivIllustInfoDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}
	
	/**
	 * 指定された種類のイラスト一覧を取得する
	 */
	public PixivIllustInfo[] getIllustList(final int listType) {
		AppLog.d("getIllustList for " + listType);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			// Only LIST_INFO rows of kind 'i' join here, and ordering by SEQ returns the
			// illustrations in the order register appended them to the list.
			cursor = db.query(
					TABLE + " JOIN LIST_INFO " +
					"ON (ILLUST_INFO.ID = LIST_INFO.ID AND LIST_INFO.KIND='i')",
					ILLUST_INFO_COLUMNS_FOR_LIST,
					"LIST_INFO.TYPE=" + listType,
					null, null,null, 
					"SEQ ASC");
			cursor.moveToFirst();
			PixivIllustInfo[] pixivIllustInfoList = 
				new PixivIllustInfo[cursor.getCount()];
			// An empty result returns a zero-length array, not null; the check has to come before
			// the do/while, which reads the current row before it tests moveToNext.
			if (pixivIllustInfoList.length == 0) {
				return pixivIllustInfoList;
			}
			
			int iPixivIllustInfoList = 0;
			do {
				PixivIllustInfo pixivIllustInfo = new PixivIllustInfo();
				pixivIllustInfo.setId(cursor.getLong(0));
				pixivIllustInfo.setTitle(cursor.getString(1));
				pixivIllustInfo.setThumbnailUrl(cursor.getString(2));
				pixivIllustInfo.setRatingPoint(cursor.getInt(3));
				pixivIllustInfo.setViews(cursor.getInt(4));
				pixivIllustInfo.setRatingCount(cursor.getInt(5));
				pixivIllustInfo.setCommentCount(
					cursor.isNull(6) ? 0 : cursor.getInt(6));
				pixivIllustInfo.setBookmarkCount(
					cursor.isNull(7) ? 0 : cursor.getInt(7));
				pixivIllustInfo.setMediumUrl(cursor.getString(8));
				
				// Tags come from a separate query per row on the same open handle; an empty result
				// leaves the entity's tags unset rather than setting an empty array.
				IllustTagInfo[] tags = getIllustTags(db, pixivIllustInfo.getId());
				if (tags != null && tags.length > 0) pixivIllustInfo.setTags(tags);
				pixivIllustInfoList[iPixivIllustInfoList++] = pixivIllustInfo;
			} while(cursor.moveToNext());
			return pixivIllustInfoList;
		} finally {
			safeClose(cursor);
			db.close();
		}
	}
	
	public int getIllustListCount(final int listType) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// COUNT(*) without GROUP BY yields exactly one row, so index 0 can be read after
			// moveToFirst even when the list is empty, giving 0.
			cursor = db.query(
				TABLE + " JOIN LIST_INFO " +
				"ON (ILLUST_INFO.ID = LIST_INFO.ID)",
				new String[]{"COUNT(*)"},
				"LIST_INFO.TYPE=" + listType,
				null, null, null, null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			safeClose(cursor);
			db.close();
		}
	}
	
	public PixivIllustInfo getIllust(final long illustId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.query(TABLE, ILLUST_INFO_ALL_COLUMNS, "ID=" + illustId, null, null, null, null);
			// A missing row is logged and answered with an entity that carries only the requested
			// ID, so callers get an object rather than null.
			if (!cursor.moveToFirst()) {
				AppLog.e("failed to load illust:" + illustId);
				PixivIllustInfo pixivIllustInfo = new PixivIllustInfo();
				pixivIllustInfo.setId(illustId);
				return pixivIllustInfo;
			}
			
			PixivIllustInfo info = new PixivIllustInfo();
			info.setId(cursor.getLong(0));
			info.setTitle(cursor.getString(1));
			info.setCaption(cursor.getString(2));
			info.setTags(getIllustTags(db, illustId));
			info.setPubDate(cursor.getString(3));
			info.setUserRatingPoint(cursor.getInt(4));
			info.setRatingPoint(cursor.getInt(5));
			info.setViews(cursor.getInt(6));
			info.setRatingCount(cursor.getInt(7));
			info.setUserId(cursor.getLong(8));
			info.setThumbnailUrl(cursor.getString(9));
			info.setMediumUrl(cursor.getString(10));
			info.setLargeUrl(cursor.getString(11));
			info.setMangaPage(cursor.getInt(12));
			// Example: a stored 5 (binary 101) gives R18 true, R18G false and manga true.
			int typeFlag = cursor.getInt(13);
			AppLog.i("typeflag="+typeFlag);
			// bit0: R18, bit1: R18G, bit2: マンガ
			info.setR18((typeFlag & 1) > 0);
			info.setR18g((typeFlag & 2) > 0);
			info.setManga((typeFlag & 4) > 0);
			info.setBookmarked(cursor.getInt(14) > 0);
			info.setTagEditable(cursor.getInt(15) > 0);
			info.setCommentCount(
					cursor.isNull(16) ? 0 : cursor.getInt(16));
			info.setBookmarkCount(
					cursor.isNull(17) ? 0 : cursor.getInt(17));
			info.setTt(cursor.getString(18));
			info.setEnqTitle(cursor.getString(19));
			info.setEnqEnabled(cursor.getInt(20) > 0);
			// Poll answers are queried only when a title is stored; a null ENQ_TITLE leaves the
			// enquete unset.
			if (info.getEnqTitle() != null) {
				info.setEnquete(getEnquete(db, illustId));
			}
			
			return info;
		} finally {
			safeClose(cursor);
			db.close();
		}
	}
	
	
	/**
	 * 投票の結果を取得する。
	 */
	private EnqueteInfo[] getEnquete(SQLiteDatabase db, final long illustId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				TABLE_ENQ,
				ENQ_INFO_COLUMNS,
				"ILLUST_ID=" + illustId,
				null, null, null,
				"SEQ ASC");
			
			// The array is sized from getCount, and moveToNext, starting before the first row,
			// fills it in SEQ order; with no answers the result is an empty array.
			EnqueteInfo[] enquete = new EnqueteInfo[cursor.getCount()];
			int iEnquete = 0;
			while (cursor.moveToNext()) {
				EnqueteInfo info = new EnqueteInfo();
				info.answer = cursor.getString(2);
				info.answerCount = cursor.getInt(3);
				enquete[iEnquete++] = info;
			}
			return enquete;
		} finally {
			safeClose(cursor);
		}
		
	}
	
	/**
	 * タグ情報を取得する。
	 */
	private IllustTagInfo[] getIllustTags(SQLiteDatabase db, final long illustId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				TABLE_TAG,
				ILLUST_TAG_INFO_COLUMNS,
				"ILLUST_ID=" + illustId,
				null, null, null, null);
			
			// No ORDER BY is given, so tags come back in whatever order SQLite returns them.
			IllustTagInfo[] tags = new IllustTagInfo[cursor.getCount()];
			if (cursor.getCount() == 0) {
				return tags;
			}
			
			cursor.moveToFirst();
			int iTag = 0;
			do {
				IllustTagInfo tag = new IllustTagInfo();
				tag.tag = cursor.getString(1);
				tag.userTag = cursor.getInt(2) > 0;
				tags[iTag++] = tag;
			} while(cursor.moveToNext());
			return tags;
		} finally {
			safeClose(cursor);
		}
	}
	
	public void register(
			final int listType, final int page, List<PixivIllustInfo> pixivIllustInfoList) {
		AppLog.i("registering " + pixivIllustInfoList.size() + " of illust info");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// New entries continue after the list's current maximum. Example: with a max SEQ of
			// 20, three items get 21, 22 and 23, and if the second is already in the list, its 22
			// goes unused.
			int seq = getMaxSeq(db, listType);
			for (PixivIllustInfo pixivIllustInfo : pixivIllustInfoList) {
				register(db, listType, page, pixivIllustInfo, ++seq);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * GROUP BY TYPE with HAVING TYPE=listType yields one row when the list has entries and none
	 * otherwise. A missing row therefore maps to 0, and numbering then starts at 1.
	 */
	private int getMaxSeq(SQLiteDatabase db, final int listType) {
		Cursor cursor = null;
		try {
			cursor = db.query(
					"LIST_INFO",
					new String[]{"MAX(SEQ)"},
					null,
					null,
					"TYPE", "TYPE=" + listType, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return 0;
			}
		} finally {
			safeClose(cursor);
		}
		
	}
	
	public void clearIllustList(final int listType) {
		AppLog.i("clear:" + listType);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			clearIllustList(db, listType);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Only the list membership and MAX_PAGE_INFO rows of this type are deleted; ILLUST_INFO, tag
	 * and poll rows remain, so cached details outlive a cleared list.
	 */
	private void clearIllustList(SQLiteDatabase db, final int listType) {
		db.beginTransaction();

		try {
			db.delete("LIST_INFO", "TYPE=" + listType, null);
			db.delete("MAX_PAGE_INFO", "TYPE=" + listType, null);
			db.setTransactionSuccessful();
		} finally {
			safeClose(null);
			db.endTransaction();
		}

	}

	private void register(
			SQLiteDatabase db,
			final int listType,
			final int page,
			final PixivIllustInfo pixivIllustInfo,
			final int seq) {
		// This transaction nests inside the caller's batch transaction, so the upsert and the list
		// insert commit or roll back together with the rest of the batch.
		db.beginTransaction();
		Cursor cursor = null;
		try {
			// ILLUST_INFOへの登録
			register(db, pixivIllustInfo, true);
			
			// 次にLIST_INFOへの登録
			cursor = db.query("LIST_INFO",
					new String[]{"COUNT(*)"},
					"TYPE=" + listType + " AND " + "ID=" + pixivIllustInfo.getId(),
					null, null, null, null);
			
			cursor.moveToFirst();
			// An illustration already in this list keeps its original SEQ and PAGE, and only its
			// ILLUST_INFO data is refreshed.
			if (cursor.getLong(0) == 0) {
				// まだ無いので登録する
				ContentValues contentValues = new ContentValues();
				contentValues.put("TYPE", listType);
				contentValues.put("PAGE", page);
				contentValues.put("ID", pixivIllustInfo.getId());
				contentValues.put("SEQ", seq);
				contentValues.put("KIND", "i");
				db.insert("LIST_INFO", null, contentValues);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			safeClose(cursor);
		}
		
	}

	@Override
	public int register(final PixivIllustInfo pixivIllustInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Writes the full detail form (forList false) in its own connection; the return value
			// is always 0.
			register(db, pixivIllustInfo, false);
		} finally {
			db.close();
		}
		return 0;
	}

	@Override
	protected int register(SQLiteDatabase db, PixivIllustInfo pixivIllustInfo) {
		return 0;
	}

	/**
	 * ILLUST_INFOテーブルにレコードを追加する。
	 * @param forList trueの場合、一覧を構成するために必要なカラムのみ登録する。
	 */
	private void register(SQLiteDatabase db, PixivIllustInfo pixivIllustInfo, boolean forList) {
		db.beginTransaction();

		Cursor cursor = null;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("ID", pixivIllustInfo.getId());
			contentValues.put("TITLE", pixivIllustInfo.getTitle());
			// Negative rating and view values and non-positive counts are omitted, so when the row
			// already exists the stored column keeps its previous value instead of being
			// overwritten.
			if (forList) {
				// 一覧画面を構成するために必要な情報のみ登録
				contentValues.put("THUMBNAIL_URL", pixivIllustInfo.getThumbnailUrl());
				if (pixivIllustInfo.getRatingPoint() >= 0)
					contentValues.put("RATING_POINT", pixivIllustInfo.getRatingPoint());
				if (pixivIllustInfo.getRatingCount() >= 0)
					contentValues.put("RATING_COUNT", pixivIllustInfo.getRatingCount());
				if (pixivIllustInfo.getViews() >= 0)
					contentValues.put("VIEWS", pixivIllustInfo.getViews());
				if (pixivIllustInfo.getCommentCount() > 0)
					contentValues.put("COMMENT_COUNT", pixivIllustInfo.getCommentCount());
				if (pixivIllustInfo.getBookmarkCount() > 0)
					contentValues.put("BOOKMARK_COUNT", pixivIllustInfo.getBookmarkCount());
				// Tags are rewritten only when the entity has some, because the helper returns
				// early on null or empty arrays.
				if (pixivIllustInfo.getTags() != null)
					register(db, pixivIllustInfo.getId(), pixivIllustInfo.getTags());
			} else {
				contentValues.put("CAPTION", pixivIllustInfo.getCaption());
				contentValues.put("PUBDATE", pixivIllustInfo.getPubDate());
				contentValues.put("RATING_POINT", pixivIllustInfo.getRatingPoint());
				contentValues.put("VIEWS", pixivIllustInfo.getViews());
				contentValues.put("USER_RATING_POINT", pixivIllustInfo.getUserRatingPoint());
				contentValues.put("RATING_COUNT", pixivIllustInfo.getRatingCount());
				contentValues.put("USER_ID", pixivIllustInfo.getUserId());
				contentValues.put("MEDIUM_URL", pixivIllustInfo.getMediumUrl());
				contentValues.put("LARGE_URL", pixivIllustInfo.getLargeUrl());
				contentValues.put("MANGA_PAGE", pixivIllustInfo.getMangaPage());
				// The flags pack into bits 0 to 2 as getIllust expects; R18 plus manga gives 1 | 4
				// = 5.
				int typeFlag = 0;
				typeFlag |= pixivIllustInfo.getR18() ? 1 : 0;
				typeFlag |= pixivIllustInfo.getR18g() ? 2 : 0;
				typeFlag |= pixivIllustInfo.getManga() ? 4 : 0;
				contentValues.put("TYPE_FLAG", typeFlag);
				contentValues.put("BOOKMARKED", pixivIllustInfo.getBookmarked() ? 1 : 0);
				contentValues.put("TAG_EDITABLE", pixivIllustInfo.getTagEditable() ? 1 : 0);
				// TODO 以下のカラムが登録できていない。
				// CommentCount
				// BookmarkCount
				contentValues.put("TT", pixivIllustInfo.getTt());
				contentValues.put("ENQ_TITLE", pixivIllustInfo.getEnqTitle());
				contentValues.put("ENQ_ENABLED", pixivIllustInfo.getEnqEnabled() ? 1 : 0);

				// The thumbnail is written only when present, so a detail save does not blank the
				// URL stored by a list registration.
				if (pixivIllustInfo.getThumbnailUrl() != null)
					contentValues.put("THUMBNAIL_URL", pixivIllustInfo.getThumbnailUrl());
				register(db, pixivIllustInfo.getId(), pixivIllustInfo.getTags());
				register(db, pixivIllustInfo.getId(), pixivIllustInfo.getEnquete());

			}
	
			// The existence check picks insert or update. An update writes only the keys in
			// contentValues, which is why a list-form save leaves columns such as CAPTION or
			// PUBDATE from an earlier detail save intact.
			cursor = db.query(
					TABLE,
					new String[]{"COUNT(*)"},
					"ID=" + pixivIllustInfo.getId(),
					null, null, null, null);
			
			cursor.moveToFirst();
			if (cursor.getInt(0) == 0) {
				// まだ無いので登録する
				db.insertWithOnConflict(TABLE, null, contentValues,
						SQLiteDatabase.CONFLICT_REPLACE);
				
			} else {
				db.update(
					TABLE, contentValues, "ID=" + pixivIllustInfo.getId(), null);
			}
			db.setTransactionSuccessful();
		} finally {
			safeClose(cursor);
			db.endTransaction();
		}
	}

	private void register(SQLiteDatabase db, final long illustId,
			IllustTagInfo[] tags) {
		// Null or empty tags return before the delete, so existing tag rows are left as they are
		// rather than cleared.
		if (tags == null || tags.length == 0) return;
		
		db.beginTransaction();
		try {
			// 一旦clearして追加する。
			db.delete(TABLE_TAG, "ILLUST_ID=" + illustId, null);
			
			for (IllustTagInfo tag : tags) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("ILLUST_ID", illustId);
				contentValues.put("TAG", tag.tag);
				contentValues.put("USER_TAG", tag.userTag ? 1 : 0);
				
				db.insertWithOnConflict(TABLE_TAG, null, contentValues, 
						SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private void register(SQLiteDatabase db, final long illustId,
			EnqueteInfo[] enquete) {
		if (enquete == null || enquete.length == 0) return;
		
		db.beginTransaction();
		try {
			// 一旦clearして追加する。
			db.delete(TABLE_ENQ, "ILLUST_ID=" + illustId, null);
			
			// SEQ numbers answers from 0 in array order, and getEnquete sorts by it to rebuild the
			// same order.
			int seq = 0;
			for (EnqueteInfo enqResult : enquete) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("ILLUST_ID", illustId);
				contentValues.put("SEQ", seq++);
				contentValues.put("ANSWER", enqResult.answer);
				contentValues.put("ANSWER_COUNT", enqResult.answerCount);
				
				db.insertWithOnConflict(TABLE_ENQ, null, contentValues, 
						SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 指定されたpixivIllustの点数・人数を加算する。
	 */
	public void addRatingPoint(final long illustId, final int score) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			addRatingPoint(db, illustId, score);
		} finally {
			db.close();
		}
	}

	/**
	 * Reads and updates in one transaction. Example: a count of 10, a point total of 80 and a
	 * score of 7 store 11, 87 and USER_RATING_POINT 7. If no row exists, the early return skips
	 * setTransactionSuccessful and nothing is written.
	 */
	private void addRatingPoint(SQLiteDatabase db, final long illustId,
			final int score) {
		db.beginTransaction();

		Cursor cursor = null;
		try {
			cursor = db.query(
					TABLE,
					new String[]{ "RATING_COUNT", "RATING_POINT" },
					"id=" + illustId,
					null, null,null, null);
			
			if (!cursor.moveToNext()) return;
			
			int count = cursor.getInt(0);
			int point = cursor.getInt(1);
			ContentValues contentValues = new ContentValues();
			contentValues.put("RATING_COUNT", count + 1);
			contentValues.put("RATING_POINT", point + score);
			contentValues.put("USER_RATING_POINT", score);
			db.update(TABLE, contentValues, "id=" + illustId, null);
			db.setTransactionSuccessful();
		} finally {
			safeClose(cursor);
			db.endTransaction();
		}
	}
}
