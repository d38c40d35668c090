/*
 * Defines and rebuilds the SQLite schema that caches novel data: novel records, list pages,
 * comments, ENQ answers, tags, bookmark details, filters, series and saved positions.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below
 * DB_VERSION. Both paths end in create, so they produce the same tables. An upgrade keeps no rows,
 * because drop removes each table that create makes before create runs again.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PixivNovelDBHelper extends SQLiteOpenHelper{
	/**
	 * Raising this number is how changed create statements reach installed databases; a device at
	 * 10 opening with 11 gets onUpgrade, which drops and rebuilds every table and discards all
	 * cached rows.
	 */
	private static final int DB_VERSION = 11;

	/**
	 * Uses the default file name "pixiv_novel_info"; the second constructor lets a caller open the
	 * same schema under another file name.
	 */
	public PixivNovelDBHelper(Context context){
		this(context, "pixiv_novel_info");
	}

	public PixivNovelDBHelper(Context context, String name){
		// Passing the application context keeps the helper from holding an Activity; the null
		// factory selects the default cursor factory.
		super(context.getApplicationContext(), name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Drop must come before create, since these CREATE TABLE statements have no IF NOT EXISTS
		// and would fail on an existing table. drop takes oldVersion and newVersion but does not
		// read them, so every upgrade is a full wipe.
		drop(db, oldVersion, newVersion);
		create(db);
	}

	private void create(SQLiteDatabase db){
		// In SQLite a LONG column gets NUMERIC affinity, and ID LONG PRIMARY KEY is not a rowid
		// alias, but the key still rejects a second row with the same ID.
		db.execSQL("CREATE TABLE NOVEL_INFO (" +
				"ID LONG PRIMARY KEY, " +
				"TITLE TEXT, " +
				"CAPTION TEXT, " +
				"CAPTION_LIST TEXT, " +
				"PUBDATE TIMESTAMP, " +
				"USER_RATING_POINT INTEGER, " +
				"RATING_POINT INTEGER, " +
				"VIEWS INTEGER, " +
				"RATING_COUNT INTEGER, " + //評価したユーザーの人数
				"USER_ID LONG, " +
				"USER_NAME TEXT, " +
				"THUMBNAIL_URL TEXT, " +
				"COVER_URL TEXT, " +
				"TYPE_FLAG INTEGER, " +
				"BOOKMARKED INTEGER, " +
				"TAG_EDITABLE INTEGER," +
				"COMMENT_COUNT INTEGER, " +
				"BOOKMARK_COUNT INTEGER, " +
				"TT TEXT, " +
				"ENQ_TITLE TEXT, " +
				"ENQ_ENABLED INTEGER," +
				"NOVEL_TEXT TEXT, " +
				"SERIES_ID LONG, " +
				"CHAR_COUNT INTEGER, " +
				"TOTAL_PAGE INTEGER, " +
				"RPC_PARAM TEXT" +
				")");

		// This table has no key, so identical TYPE, PAGE and ID rows may be stored more than once.
		db.execSQL("CREATE TABLE LIST_INFO (" +
				"TYPE INTEGER, " +
				"PAGE INTEGER, " +
				"ID LONG, " +
				"SEQ INTEGER, " +
				"KIND TEXT" +
				")");

		db.execSQL("CREATE TABLE COMMENT_INFO (" +
				"ID INTEGER NOT NULL, " +
				"NOVEL_ID LONG NOT NULL, " +
				"USER_ID LONG NOT NULL, " +
				"COMMENT_DATE TEXT NOT NULL, " +
				"COMMENT TEXT NOT NULL, " +
				"TT TEXT, " +
				"FOREIGN KEY (NOVEL_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE" +
				")");

		db.execSQL("CREATE TABLE ENQ_INFO (" +
				"NOVEL_ID LONG, " +
				"SEQ INTEGER, " +
				"ANSWER TEXT, "	+
				"ANSWER_COUNT INTEGER,"	+
				"PRIMARY KEY (NOVEL_ID, SEQ)," +
				"FOREIGN KEY (NOVEL_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE" +
				")");

		db.execSQL("CREATE TABLE MAX_PAGE_INFO (" +
				"TYPE INTEGER PRIMARY KEY, " +
				"MAX_PAGE INTEGER NOT NULL" +
				")");

		db.execSQL("CREATE TABLE LAST_POSITION_INFO (" +
				"TAG TEXT, " +
				"TARGET_ID LONG, " +
				"POSITION INTEGER, " +
				"PRIMARY KEY (TAG, TARGET_ID)" +
				")");

		// ON CONFLICT REPLACE makes an insert with an existing (USER_ID, TYPE, TAG) overwrite the
		// old row instead of failing.
		db.execSQL("CREATE TABLE TAG_CLOUD (" +
				"USER_ID LONG, " +
				"TYPE INTEGER, " +
				"TAG TEXT, " +
				"COUNT_STR TEXT, " +
				"PRIVATE_COUNT_STR TEXT, " +
				" PRIMARY KEY (USER_ID, TYPE, TAG) ON CONFLICT REPLACE " +
				")");

		// INTEGER PRIMARY KEY aliases the rowid, so an insert that omits ID gets the next number.
		db.execSQL("CREATE TABLE CURRENT_TAG (" +
				"ID INTEGER PRIMARY KEY, " +
				"TAG TEXT, " +
				"ORDERING TEXT, " +
				"SCD TEXT" +
				")");

		db.execSQL("CREATE TABLE NOVEL_TAG_INFO (" +
				"NOVEL_ID LONG, " +
				"TAG TEXT, " +
				"USER_TAG INTEGER, " +
				"PRIMARY KEY (NOVEL_ID, TAG), " +
				"FOREIGN KEY (NOVEL_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE" +
				")");

		//ブックマーク詳細情報（タグと説明）
		db.execSQL("CREATE TABLE BOOKMARK_DETAIL_USER_INFO ( " +
				"SEQ INTEGER PRIMARY KEY," +
				"NOVEL_ID LONG, " +
				"DATE TEXT, " +
				"USER_ID LONG, " +
				"USER_NAME TEXT, " +
				"USER_MICRO_AVATOR_URL TEXT, " +
				"TAGS TEXT, " +
				"COMMENT TEXT, " +
				"FOREIGN KEY (NOVEL_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE" +
				")");

		// SEQ is likewise a rowid alias and is assigned automatically when left out.
		db.execSQL("CREATE TABLE FILTER_INFO ( " +
				"SEQ INTEGER PRIMARY KEY, " +
				"USER_ID LONG, " +
				"TYPE INTEGER, " +
				"WORD TEXT" +
				")");

		db.execSQL("CREATE TABLE NOVEL_SERIES_INFO ( " +
				"ID LONG PRIMARY KEY, " +
				" TITLE TEXT, " +
				"USER_ID LONG, " +
				" FOREIGN KEY (USER_ID) REFERENCES USER_INFO (ID) " +
				")");

		db.execSQL("CREATE TABLE NOVEL_ILLUST_INFO ( " +
				"ID LONG, " +
				" TAG TEXT, " +
				"URL TEXT, " +
				" PRIMARY KEY (ID, TAG), " +
				" FOREIGN KEY (ID) REFERENCES NOVEL_INFO (ID) " +
				")");

		db.execSQL("CREATE TABLE USER_LIST_INFO (" +
				"USER_ID INTEGER, " +
				"USER_LIST_TYPE INTEGER, " +
				"LIST_TYPE INTEGER," +
				"PRIMARY KEY (USER_ID, USER_LIST_TYPE)," +
				"FOREIGN KEY (USER_ID) REFERENCES USER_INFO (ID)" +
				")");
	}

	/**
	 * IF EXISTS keeps each statement from failing when a table is absent, for example
	 * BOOKMARK_TAG, which create does not make.
	 */
	private void drop(SQLiteDatabase db, int oldVersion, int newVersion){
		db.execSQL("DROP TABLE IF EXISTS NOVEL_INFO");
		db.execSQL("DROP TABLE IF EXISTS LIST_INFO");
		db.execSQL("DROP TABLE IF EXISTS COMMENT_INFO");
		db.execSQL("DROP TABLE IF EXISTS ENQ_INFO");
		db.execSQL("DROP TABLE IF EXISTS MAX_PAGE_INFO");
		db.execSQL("DROP TABLE IF EXISTS LAST_POSITION_INFO");
		db.execSQL("DROP TABLE IF EXISTS BOOKMARK_TAG");
		db.execSQL("DROP TABLE IF EXISTS TAG_CLOUD");
		db.execSQL("DROP TABLE IF EXISTS CURRENT_TAG");
		db.execSQL("DROP TABLE IF EXISTS NOVEL_TAG_INFO");
		db.execSQL("DROP TABLE IF EXISTS BOOKMARK_DETAIL_USER_INFO");
		db.execSQL("DROP TABLE IF EXISTS FILTER_INFO");

		db.execSQL("DROP TABLE IF EXISTS NOVEL_SERIES_INFO");
		db.execSQL("DROP TABLE IF EXISTS NOVEL_ILLUST_INFO");

		db.execSQL("DROP TABLE IF EXISTS USER_LIST_INFO");
	}

}
