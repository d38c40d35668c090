/*
 * Stores bookmarked and unbookmarked search conditions in the SEARCH_CONDITION table, where a
 * non-null SEQ marks a row as bookmarked and fixes its place in the list. Public methods open a
 * database from the helper, hand it to a private overload and close it afterwards. register finds
 * or inserts a row by type, words and user, and fixSearchConditionSequence then appends that row
 * to the bookmark order at MAX(SEQ)+1. Rebuild and restore run both steps for each condition
 * inside one outer transaction. The list and move queries are limited to the login user id taken
 * from PixivUserInfoDao.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition;

public class PixivSearchConditionDao extends AbstractPixivInfoDao<PixivSearchCondition> {

	/**
	 * Column order matters: readers use index 0 for ID, 1 for TYPE, 2 for WORDS, 3 for SEQ (only
	 * checked for null) and 4 for USER_ID.
	 */
	private static final String[] SEARCH_CONDITION_COLUMNS_FOR_LIST = {"ID", "TYPE", "WORDS", "SEQ", "USER_ID"};
	
	public PixivSearchConditionDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * ブックマークされている検索条件を取得
	 */
	public PixivSearchCondition[] getSearchConditionList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			return getSearchConditionList(db);
		} finally {
			db.close();
		}
	}
	
	/**
	 * ブックマークされている検索条件を取得
	 * @param db DB接続
	 */
	private PixivSearchCondition[] getSearchConditionList(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			// Rows with a null SEQ are not bookmarked and are left out; SEQ ASC gives display
			// order, and the array is sized from the cursor's row count.
			cursor = db.query("SEARCH_CONDITION", SEARCH_CONDITION_COLUMNS_FOR_LIST, "SEQ IS NOT NULL AND USER_ID=" + getLoginUserId(db), null, null, null, "SEQ ASC");
			if (cursor.moveToFirst()) {
				PixivSearchCondition[] list = new PixivSearchCondition[cursor.getCount()];
				int i = 0;
				do {
					PixivSearchCondition condition = new PixivSearchCondition();
					condition.id = cursor.getInt(0);
					condition.type = cursor.getInt(1);
					condition.words = cursor.getString(2);
					// Always true here because the WHERE clause only returns rows whose SEQ is
					// set.
					condition.bookmarked = true;
					list[i++] = condition;
				} while (cursor.moveToNext());
				return list;
			} else {
				// An empty result gives a zero-length array, never null.
				return new PixivSearchCondition[0];
			}
		} finally {
			safeClose(cursor);
		}
	}
	
	/**
	 * 検索条件を取得
	 * @param id 検索条件ID
	 * @return 検索条件
	 */
	public PixivSearchCondition getSearchCondition(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("SEARCH_CONDITION", SEARCH_CONDITION_COLUMNS_FOR_LIST, "ID=" + id, null, null, null, null);
			// An unknown id is an error rather than a null result.
			if (!cursor.moveToFirst()) {
				throw new RuntimeException("failed to get search condition:" + id);
			}
			PixivSearchCondition condition = new PixivSearchCondition();
			condition.id = cursor.getInt(0);
			condition.type = cursor.getInt(1);
			condition.words = cursor.getString(2);
			// Unlike the list query, this row may be unbookmarked, so the flag comes from whether
			// SEQ is null.
			condition.bookmarked = !cursor.isNull(3);
			return condition;
		} finally {
			safeClose(cursor);
			db.close();
		}
	}
	
	/**
	 * 検索条件を上に移動
	 * @param id 検索条件ID
	 */
	public void moveSearchConditionUp(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = db.query("SEARCH_CONDITION", new String[]{"SEQ"}, "ID=" + id, null, null, null, null);
			if (cursor.moveToFirst()) {
				int seq = cursor.getInt(0);
				safeClose(cursor);
				// Picks the nearest smaller SEQ for the same user, not seq-1, so gaps left by
				// deletions are skipped; with SEQs 1, 3, 7, moving the row at 7 swaps it with the
				// row at 3. If nothing is above, the transaction is never marked successful and
				// nothing changes.
				cursor = db.query("SEARCH_CONDITION", new String[]{"ID", "SEQ"}, "SEQ<" + seq + " AND USER_ID=" + getLoginUserId(db), null, null, null, "SEQ DESC", "1");
				if (cursor.moveToFirst()) {
					swapSearchConditionSeq(db, id, seq, cursor.getInt(0), cursor.getInt(1));
					db.setTransactionSuccessful();
				}
			}
		} finally {
			safeClose(cursor);
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * 検索条件を下に移動
	 * @param id 検索条件ID
	 */
	public void moveSearchConditionDown(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = db.query("SEARCH_CONDITION", new String[]{"SEQ"}, "ID=" + id, null, null, null, null);
			if (cursor.moveToFirst()) {
				int seq = cursor.getInt(0);
				safeClose(cursor);
				// Mirror of the upward move: nearest larger SEQ for the same user, ascending,
				// limited to one row.
				cursor = db.query("SEARCH_CONDITION", new String[]{"ID", "SEQ"}, "SEQ>" + seq + " AND USER_ID=" + getLoginUserId(db), null, null, null, "SEQ ASC", "1");
				if (cursor.moveToFirst()) {
					swapSearchConditionSeq(db, id, seq, cursor.getInt(0), cursor.getInt(1));
					db.setTransactionSuccessful();
				}
			}
		} finally {
			safeClose(cursor);
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * 検索条件のシーケンスを入れ替え
	 * @param db DB接続
	 * @param idA 検索条件ID
	 * @param seqA シーケンス
	 * @param idB 検索条件ID
	 * @param seqB シーケンス
	 */
	private void swapSearchConditionSeq(SQLiteDatabase db, int idA, int seqA, int idB, int seqB) {
		// The two updates exchange the SEQ values and rely on the caller's transaction, so a
		// failure between them does not leave both rows with the same SEQ.
		ContentValues values = new ContentValues();
		values.put("SEQ", seqB);
		db.update("SEARCH_CONDITION", values, "ID=" + idA, null);
		values.clear();
		values.put("SEQ", seqA);
		db.update("SEARCH_CONDITION", values, "ID=" + idB, null);
	}
	
	/**
	 * 検索条件を削除
	 * @param id 検索条件ID
	 */
	public void removeSearchCondition(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The SEQ values of other rows are not renumbered; the move methods tolerate the
			// resulting gap.
			db.delete("SEARCH_CONDITION", "ID=" + id, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * 既存の検索条件の場合に再度ブックマークの追加対象としてシーケンス番号を付与
	 * @param id 検索条件ID
	 * @return 検索条件を変更した場合、trueが返る。
	 */
	public boolean fixSearchConditionSequence(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			return fixSearchConditionSequence(db, id);
		} finally {
			db.close();
		}
	}
	
	/**
	 * 既存の検索条件の場合に再度ブックマークの追加対象としてシーケンス番号を付与
	 * @param db DB接続
	 * @param id 検索条件ID
	 * @return 検索条件を変更した場合、trueが返る。
	 */
	private boolean fixSearchConditionSequence(SQLiteDatabase db, int id) {
		// When called from rebuild or restore this transaction is nested in the caller's one and
		// is committed only with it.
		db.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = db.query("SEARCH_CONDITION", new String[]{"SEQ"}, "ID=" + id, null, null, null, null);
			if (cursor.moveToFirst()) {
				if (cursor.isNull(0)) {
					// シーケンスが未設定の場合はシーケンスを設定
					ContentValues values = new ContentValues();
					// Appends after the highest SEQ in the whole table, not only the current
					// user's; with a maximum of 5 the row gets 6.
					values.put("SEQ", searchMaxSeqSearchCondition(db) + 1);
					db.update("SEARCH_CONDITION", values, "ID=" + id, null);
					db.setTransactionSuccessful();
					return true;
				} else {
					// Marked successful even though nothing changed, because an inner transaction
					// ending without success would make Android roll back the enclosing one.
					db.setTransactionSuccessful();
				}
			} else {
				// Throwing here ends the transaction without success, so any outer transaction is
				// rolled back too.
				throw new RuntimeException("no search condition found:" + id);
			}
		} finally {
			safeClose(cursor);
			db.endTransaction();
		}
		return false;
	}
	
	/**
	 * ブックマークのみ再構築する
	 */
	public void rebuildSearchConditions() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			// Only bookmarked rows with a positive user id survive, read in SEQ order; IDs and SEQ
			// values are not kept.
			cursor = db.query("SEARCH_CONDITION", SEARCH_CONDITION_COLUMNS_FOR_LIST, "SEQ IS NOT NULL AND USER_ID>0", null, null, null, "SEQ ASC");
			PixivSearchCondition[] temp = new PixivSearchCondition[cursor.getCount()];
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					PixivSearchCondition condition = new PixivSearchCondition();
					condition.type = cursor.getInt(1);
					condition.words = cursor.getString(2);
					condition.userId = cursor.getLong(4);
					temp[i++] = condition;
				} while (cursor.moveToNext());
			}

			// Clears every row, unbookmarked ones included, before re-inserting the saved
			// bookmarks.
			db.delete("SEARCH_CONDITION", null, null);
			for (PixivSearchCondition condition:temp) {
				// Each condition is registered and appended in the order read, so the relative
				// bookmark order is preserved while SEQ values become consecutive.
				int id = register(db, condition);
				fixSearchConditionSequence(db, id);
			}
			db.setTransactionSuccessful();
		} finally {
			// The whole rebuild commits or rolls back as one unit, including the delete.
			db.endTransaction();
			safeClose(cursor);
			db.close();
		}
	}
	
	/**
	 * ブックマークのみファイルにバックアップ
	 * @param file バックアップファイル
	 * @param userId -1:全ユーザー
	 * @throws IOException バックアップ失敗
	 */
	public void saveSearchConditions(File file, long userId) throws IOException {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			saveSearchConditions(db, file, userId);
		} finally {
			db.close();
		}
	}
	
	/**
	 * ブックマークのみファイルにバックアップ
	 * @param db DB接続
	 * @param file バックアップファイル
	 * @param userId -1:全ユーザー
	 * @throws IOException バックアップ失敗
	 */
	void saveSearchConditions(SQLiteDatabase db, File file, long userId) throws IOException {
		Cursor cursor = null;
		try {
			// A userId of -1 drops the user filter and backs up the bookmarks of every user.
			cursor = db.query("SEARCH_CONDITION", SEARCH_CONDITION_COLUMNS_FOR_LIST, "SEQ IS NOT NULL" + (userId != -1L ? " AND USER_ID=" + userId : ""), null, null, null, "SEQ ASC");
			PixivSearchCondition[] temp = new PixivSearchCondition[cursor.getCount()];
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					PixivSearchCondition condition = new PixivSearchCondition();
					condition.type = cursor.getInt(1);
					condition.words = cursor.getString(2);
					condition.userId = cursor.getLong(4);
					temp[i++] = condition;
				} while (cursor.moveToNext());
			}
			// The array is in SEQ order, so the file keeps the bookmark order that restore
			// re-creates by appending.
			PixivSearchCondition.save(temp, new FileWriter(file));
		} finally {
			safeClose(cursor);
		}
	}
	
	/**
	 * ファイルからブックマークのみ復元
	 * @param file バックアップファイル
	 * @throws IOException 復元失敗
	 */
	public void restoreSearchConditions(File file) throws IOException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			restoreSearchConditions(db, file);
		} finally {
			db.close();
		}
	}
	
	/**
	 * ファイルからブックマークのみ復元
	 * @param is バックアップファイルのInputStream
	 * @throws IOException 復元失敗
	 */
	public void restoreSearchConditions(InputStream is) throws IOException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			restoreSearchConditions(db, is);
		} finally {
			db.close();
		}
	}

	/**
	 * ブックマークのみ復元
	 * @param db DB接続
	 * @param reader バックアップデータのReader
	 * @throws IOException 復元失敗 
	 */
	private void restoreSearchConditions(SQLiteDatabase db, Reader reader) throws IOException {
		db.beginTransaction();
		try {
			// Conditions already in the table are matched by register and keep their existing SEQ;
			// new ones are appended at the end.
			for (PixivSearchCondition condition:PixivSearchCondition.load(reader, getLoginUserId(db))) {
				int id = register(db, condition);
				AppLog.i("restoring condition:" + condition.type + ":" + condition.words + ":" + condition.userId + ":" + id);
				fixSearchConditionSequence(db, id);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * ファイルからブックマークのみ復元
	 * @param db DB接続
	 * @param file バックアップファイル
	 * @throws IOException 復元失敗
	 */
	void restoreSearchConditions(SQLiteDatabase db, File file) throws IOException {
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			// The reader is closed here, whether or not the restore fails.
			restoreSearchConditions(db, reader);	
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// 読み込み専用なので無視
				}
			}
		}
	}
	
	/**
	 * ファイルからブックマークのみ復元
	 * @param db DB接続
	 * @param is バックアップファイルのInputStream
	 * @throws IOException 復元失敗
	 */
	private void restoreSearchConditions(SQLiteDatabase db, InputStream is) throws IOException {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(is);
			// Closing the InputStreamReader also closes the caller's InputStream.
			restoreSearchConditions(db, reader);	
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// 読み込み専用なので無視
				}
			}
		}
	}

	@Override
	public int register(SQLiteDatabase db, PixivSearchCondition entity) {
		Cursor cursor = null;
		db.beginTransaction();
		try {
			// The update path rewrites type, words and user but leaves SEQ alone, and returns the
			// given id even if no row matched.
			if (entity.id >= 0) {
				// 検索条件IDが指定された場合は更新
				ContentValues values = new ContentValues(3);
				values.put("TYPE", entity.type);
				values.put("WORDS", entity.words);
				values.put("USER_ID", entity.userId);
				db.update("SEARCH_CONDITION", values, "ID=" + entity.id, null);
			} else {
				// 検索条件IDが未指定の場合は既存の条件を探し、なければ新規登録してIDを返す
				cursor = db.query("SEARCH_CONDITION", new String[]{"ID"}, "TYPE=" + entity.type + " AND WORDS=? AND USER_ID="+entity.userId, new String[]{entity.words}, null, null, null);
				if (cursor.moveToFirst()) {
					// データが存在していれば存在するIDを返す
					entity.id = cursor.getInt(0);
				} else {
					// データが存在していなければ登録する
					ContentValues values = new ContentValues(4);
					// The ID is assigned explicitly as MAX(ID)+1 instead of being left to SQLite.
					values.put("ID", getNextConditionId(db));
					values.put("TYPE", entity.type);
					values.put("WORDS", entity.words);
					values.put("USER_ID", entity.userId);
					db.insertWithOnConflict("SEARCH_CONDITION", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					safeClose(cursor);
					// The row is read back by the same key so the returned id is the one actually
					// stored.
					cursor = db.query("SEARCH_CONDITION", new String[]{"ID"}, "TYPE=" + entity.type + " AND WORDS=? AND USER_ID="+entity.userId, new String[]{entity.words}, null, null, null);
					if (cursor.moveToFirst()) {
						entity.id = cursor.getInt(0);
					} else {
						// Reached only if the inserted row cannot be found again; the transaction
						// then ends without success.
						throw new RuntimeException("search condition register failed");
					}
				}
			}
			db.setTransactionSuccessful();
			return entity.id;
		} finally {
			safeClose(cursor);
			db.endTransaction();
		}
	}

	/**
	 * 次のワードIDを取得する
	 * @param db DB接続
	 * @return 次のワードID
	 */
	private int getNextConditionId(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			// With IDs 1, 2 and 5 the next ID is 6; gaps are never reused.
			cursor = db.query("SEARCH_CONDITION", new String[]{"MAX(ID)"}, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0) + 1;
			} else {
				return 1; // 1～
			}
		} finally {
			safeClose(cursor);
		}
	}
	
	/**
	 * 登録済みのワードシーケンスの最大値を取得
	 * @param db DB接続
	 * @return シーケンスの最大値。まだ登録されていない場合は0が返る
	 */
	private int searchMaxSeqSearchCondition(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("SEARCH_CONDITION", new String[]{"MAX(SEQ)"}, null, null, null, null, null);
			// Reads the maximum across all users; the caller adds one to append.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			safeClose(cursor);
		}
	}

	private long getLoginUserId(SQLiteDatabase db) {
		// A new PixivUserInfoDao is created on each call and reads through the already open
		// connection.
		return new PixivUserInfoDao(dbHelper).getLoginUserId(db);
	}
}
