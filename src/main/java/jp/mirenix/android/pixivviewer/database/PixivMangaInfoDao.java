/*
 * Reads and stores per-page manga entries in the MANGA_INFO table, keyed by illustration ID and
 * page number. The read methods open a database from dbHelper, map cursor positions in
 * MANGA_INFO_COLUMNS order onto PixivMangaInfo fields, and close the database in finally. They
 * throw instead of returning empty results, while register writes a single page on a handle the
 * caller supplies.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo;

public class PixivMangaInfoDao extends AbstractPixivInfoDao<PixivMangaInfo> {

	/**
	 * MANGA_INFOテーブル
	 */
	private static final String[] MANGA_INFO_COLUMNS = {
			"ILLUST_ID", "PAGE", "THUMBNAIL_URL", "VIEW_URL", "ORIGINAL_URL" };

	public PixivMangaInfoDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * Pages come back sorted by PAGE; an illustration with no stored pages raises a
	 * RuntimeException rather than returning an empty array.
	 */
	public PixivMangaInfo[] getMangaInfoList(long illustId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query("MANGA_INFO", MANGA_INFO_COLUMNS, "ILLUST_ID="
					+ illustId, null, null, null, "PAGE ASC");

			if (!cursor.moveToFirst()) {
				throw new RuntimeException("Failed to get manga info:"
						+ illustId);
			}

			PixivMangaInfo[] ret = new PixivMangaInfo[cursor.getCount()];
			int iRet = 0;
			do {
				PixivMangaInfo info = new PixivMangaInfo();
				info.illust_id = cursor.getLong(0);
				info.page = cursor.getInt(1);
				info.thumbnailUrl = cursor.getString(2);
				info.viewUrl = cursor.getString(3);
				info.originalUrl = cursor.getString(4);

				ret[iRet++] = info;
			} while (cursor.moveToNext());
			return ret;
		} finally {
			safeClose(cursor);
			db.close();
		}
	}

	/**
	 * Looks up exactly one page and throws a RuntimeException naming the ID and page when no row
	 * matches.
	 */
	public PixivMangaInfo getMangaInfo(long illustId, int page) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query("MANGA_INFO", MANGA_INFO_COLUMNS, "ILLUST_ID="
					+ illustId + " AND PAGE=" + page, null, null, null, null);

			if (!cursor.moveToFirst()) {
				throw new RuntimeException("Failed to get manga info:"
						+ illustId + " page:" + page);
			}

			PixivMangaInfo info = new PixivMangaInfo();
			info.illust_id = cursor.getLong(0);
			info.page = cursor.getInt(1);
			info.thumbnailUrl = cursor.getString(2);
			info.viewUrl = cursor.getString(3);
			info.originalUrl = cursor.getString(4);
			return info;
		} finally {
			safeClose(cursor);
			db.close();
		}
	}

	/**
	 * CONFLICT_REPLACE makes saving a page again overwrite the row that conflicts with it instead
	 * of failing; the return value is always 0, and the caller owns the handle and any
	 * transaction.
	 */
	@Override
	protected int register(SQLiteDatabase db,
			final PixivMangaInfo pixivMangaInfo) {
		ContentValues values = new ContentValues();
		values.put("ILLUST_ID", pixivMangaInfo.illust_id);
		values.put("PAGE", pixivMangaInfo.page);
		values.put("THUMBNAIL_URL", pixivMangaInfo.thumbnailUrl);
		values.put("VIEW_URL", pixivMangaInfo.viewUrl);
		values.put("ORIGINAL_URL", pixivMangaInfo.originalUrl);

		db.insertWithOnConflict("MANGA_INFO", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		return 0;
	}

}
