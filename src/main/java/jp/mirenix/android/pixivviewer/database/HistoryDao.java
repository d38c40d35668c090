/*
 * Records viewing history per history type in HISTORY_INFO, one row per type and illustration
 * pair. Register updates an existing pair or inserts a new one, and in both cases stamps it with a
 * SEQ one past the table-wide maximum, so the most recently registered item sorts last. Reading
 * returns the items of one type ordered by SEQ; clearing deletes the rows of every type.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.entity.HistoryItem;

public class HistoryDao extends AbstractPixivInfoDao<HistoryItem>
{
   public final static String TABLE_NANE = "HISTORY_INFO";
   /**
    * These are the queried columns; TYPE and SEQ are used in the filter and the ordering but are
    * not read back.
    */
   public final static String[] COLUMNS = { "_id", "DATE", "ILLUST_ID", "TITLE", "POINT", "USER_ID", "USER_NAME" };

   public static final String COLUMN_ID = "_id";
   public static final String COLUMN_DATE = "DATE";
   public static final String COLUMN_SEQ = "SEQ";
   public static final String COLUMN_ILLUST_ID = "ILLUST_ID";
   public static final String COLUMN_TITLE = "TITLE";
   public static final String COLUMN_POINT = "POINT";
   public static final String COLUMN_USER_ID = "USER_ID";
   public static final String COLUMN_USER_NAME = "USER_NAME";
   public static final String COLUMN_TYPE = "TYPE";


   public HistoryDao(SQLiteOpenHelper dbHelper)
   {
      super(dbHelper);
   }


   public HistoryItem[] getHistories(int historyType)
   {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      try
      {
         return getHistories(db, historyType);
      }
      finally
      {
         db.close();
      }
   }


   private HistoryItem[] getHistories(SQLiteDatabase db, int historyType)
   {
      HistoryItem[] historyList = null;
      Cursor c = null;
      try
      {
         // Ascending SEQ lists the oldest entries first and the latest registration last.
         c = db.query(TABLE_NANE, COLUMNS, "TYPE=" + historyType, null, null, null, "SEQ");
         historyList = new HistoryItem[c.getCount()];
         // moveToFirst guards the empty case and leaves a zero-length array; otherwise the loop
         // advances until moveToNext fails.
         if (c.moveToFirst())
         {
            int i = 0;
            while (true)
            {
               HistoryItem history = new HistoryItem();
               // TYPE is not among the queried columns; every row matches the requested type
               history.type = historyType;
               history.date = c.getString(c.getColumnIndexOrThrow(COLUMN_DATE));
               history.illustId = c.getLong(c.getColumnIndexOrThrow(COLUMN_ILLUST_ID));
               history.title = c.getString(c.getColumnIndexOrThrow(COLUMN_TITLE));
               history.point = c.getInt(c.getColumnIndexOrThrow(COLUMN_POINT));
               history.userId = c.getLong(c.getColumnIndexOrThrow(COLUMN_USER_ID));
               history.userName = c.getString(c.getColumnIndexOrThrow(COLUMN_USER_NAME));
               historyList[i++] = history;
               if (!c.moveToNext())
               {
                  break;
               }
            }
         }
      }
      finally
      {
         safeClose(c);
      }
      return historyList;
   }


   public void clearHistories()
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         clearHistories(db);
      }
      finally
      {
         db.close();
      }
   }


   /**
    * Deletes all rows regardless of type, outside any explicit transaction.
    */
   private void clearHistories(SQLiteDatabase db)
   {
      db.delete(TABLE_NANE, null, null);
   }


   @Override
   protected int register(SQLiteDatabase db, HistoryItem entity)
   {
      db.beginTransaction();
      try
      {
         // Counts the existing rows for this type and illustration to choose between update and
         // insert.
         long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM HISTORY_INFO WHERE TYPE=" + entity.type + " AND ILLUST_ID=" + entity.illustId, null);
         long nextSeq = 0;
         // MAX(SEQ)+1 is only asked for when the table has rows, and on an empty table SEQ starts
         // at 0. With SEQs 0, 1 and 2 present, the next is 3.
         if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM HISTORY_INFO", null) > 0)
         {
            nextSeq = DatabaseUtils.longForQuery(db, "SELECT MAX(SEQ)+1 FROM HISTORY_INFO", null);
         }
         ContentValues cv = new ContentValues();
         cv.put(COLUMN_TYPE, entity.type);
         cv.put(COLUMN_DATE, entity.date);
         cv.put(COLUMN_ILLUST_ID, entity.illustId);
         cv.put(COLUMN_TITLE, entity.title);
         cv.put(COLUMN_POINT, entity.point);
         cv.put(COLUMN_USER_ID, entity.userId);
         cv.put(COLUMN_USER_NAME, entity.userName);
         cv.put(COLUMN_SEQ, nextSeq);
         // An update rewrites every column, SEQ included, so revisiting an illustration moves its
         // row to the end of the order rather than adding a second row.
         if (count > 0)
         {
            db.update(TABLE_NANE, cv, "TYPE=" + entity.type + " AND ILLUST_ID=" + entity.illustId, null);
         }
         else
         {
            db.insert(TABLE_NANE, null, cv);
         }

         db.setTransactionSuccessful();
      }
      finally
      {
         safeClose(null);
         db.endTransaction();
      }
      return 0;
   }

}
