/*
 * Keeps user filter rules, each a type, a user id and a word, in FILTER_INFO and reads them back
 * in SEQ order. Registering skips a rule that already exists with the same type, user and word;
 * otherwise it numbers the new row one past the current maximum SEQ. Deleting goes by SEQ alone,
 * so the entity passed must carry the seq it was stored or read with.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.FilterInfo;

public class FilterInfoDao extends AbstractPixivInfoDao<FilterInfo>
{
   private final static String TABLE = "FILTER_INFO";
   private final static String[] COLUMNS = { "SEQ", "USER_ID", "TYPE", "WORD" };


   public FilterInfoDao(SQLiteOpenHelper dbHelper)
   {
      super(dbHelper);
   }


   public FilterInfo[] getFilterInfoList(long userId)
   {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      try
      {
         return getFilterInfoList(db, userId);
      }
      finally
      {
         db.close();
      }
   }


   /**
    * Package-level variant that reuses the caller's open database; the -1 user id makes the
    * private query drop its USER_ID filter and return every row.
    */
   FilterInfo[] getFilterInfoList(SQLiteDatabase db)
   {
      return getFilterInfoList(db, -1);
   }


   private FilterInfo[] getFilterInfoList(SQLiteDatabase db, long userId)
   {
      FilterInfo[] filterInfoList = null;
      Cursor c = null;
      try
      {
         // Any negative user id selects all users; zero and above restrict the result to that
         // user.
         if (userId >= 0)
         {
            c = db.query(TABLE, COLUMNS, "USER_ID=" + userId, null, null, null, "SEQ ASC");
         }
         else
         {
            c = db.query(TABLE, COLUMNS, null, null, null, null, "SEQ ASC");
         }

         filterInfoList = new FilterInfo[c.getCount()];
         int i = 0;
         while (c.moveToNext())
         {
            FilterInfo filterInfo = new FilterInfo();
            filterInfo.seq = c.getInt(0);
            filterInfo.userId = c.getLong(1);
            filterInfo.type = c.getInt(2);
            filterInfo.word = c.getString(3);
            filterInfoList[i] = filterInfo;

            i++;
         }
      }
      finally
      {
         safeClose(c);
      }
      return filterInfoList;
   }


   @Override
   protected int register(SQLiteDatabase db, FilterInfo filterInfo)
   {
      db.beginTransaction();
      Cursor c = null;
      try
      {
         // The word is bound as an argument while type and user id are concatenated numbers, so
         // any text in the word is matched literally.
         c = db.query(TABLE, new String[] { "SEQ" }, "TYPE=" + filterInfo.type + " AND USER_ID=" + filterInfo.userId + " AND WORD=?",
               new String[] { filterInfo.word }, null, null, null);
         // On a duplicate the transaction is still marked successful before returning, and the
         // finally block closes the cursor and ends the transaction. The existing SEQ is returned,
         // whereas a new insert returns -1 and reports its seq through the entity.
         if (c.moveToNext())
         {
            AppLog.d("filter info already exists:" + filterInfo.type + ":" + filterInfo.word + ":" + filterInfo.userId);
            db.setTransactionSuccessful();
            return c.getInt(0);
         }

         filterInfo.seq = getMaxSeq(db) + 1;
         ContentValues cv = new ContentValues();
         cv.put("SEQ", filterInfo.seq);
         cv.put("USER_ID", filterInfo.userId);
         cv.put("TYPE", filterInfo.type);
         cv.put("WORD", filterInfo.word);
         db.insert(TABLE, null, cv);

         db.setTransactionSuccessful();

      }
      finally
      {
         safeClose(c);
         db.endTransaction();
      }
      return -1;
   }


   private int getMaxSeq(SQLiteDatabase db)
   {
      Cursor c = null;
      try
      {
         c = db.query(TABLE, new String[] { "MAX(SEQ)" }, null, null, null, null, null);
         // An aggregate without GROUP BY yields one row even on an empty table, so the 0 fallback
         // below applies only when no row is returned.
         if (c.getCount() > 0)
         {
            if (c.moveToNext())
            {
               return c.getInt(0);
            }
         }
      }
      finally
      {
         safeClose(c);
      }
      return 0;
   }


   public void delete(FilterInfo filterInfo)
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         delete(db, filterInfo);
      }
      finally
      {
         db.close();
      }

   }


   private void delete(SQLiteDatabase db, FilterInfo filterInfo)
   {
      db.beginTransaction();
      try
      {
         // Only SEQ identifies the row; the other fields of the entity are ignored.
         db.delete(TABLE, "SEQ=" + filterInfo.seq, null);

         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }

}
