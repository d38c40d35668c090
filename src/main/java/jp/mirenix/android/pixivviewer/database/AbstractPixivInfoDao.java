/*
 * Base for the table DAOs. Each public register overload opens a writable database from the shared
 * helper, passes it to a protected overload that takes the open database, and closes it
 * afterwards. Batch overloads wrap every per-entity call in a single transaction, and subclasses
 * supply only the single-entity write.
 */
package jp.mirenix.android.pixivviewer.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * 抽象DAO
 *
 */
public abstract class AbstractPixivInfoDao<T>
{
   protected SQLiteOpenHelper dbHelper;

   protected AbstractPixivInfoDao(SQLiteOpenHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }


   public int register(T entity)
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         return register(db, entity);
      }
      finally
      {
         db.close();
      }
   }


   public void register(T[] entityList)
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         register(db, entityList);
      }
      finally
      {
         db.close();
      }
   }

   protected void register(SQLiteDatabase db, T[] entityList)
   {
      // All entities share one transaction: if any register call throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back every row written so far; an empty array commits
      // with no writes.
      db.beginTransaction();
      try
      {
         for (T entity : entityList)
         {
            register(db, entity);
         }
         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }


   public void register(List<T> entityList)
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         register(db, entityList);
      }
      finally
      {
         db.close();
      }
   }


   protected void register(SQLiteDatabase db, List<T> entityList)
   {
      // Same all-or-nothing transaction as the array overload, applied to a list.
      db.beginTransaction();
      try
      {
         for (T entity : entityList)
         {
            register(db, entity);
         }
         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }


   /**
    * Writes one entity using the caller's open database; the caller owns opening and closing it.
    */
   protected abstract int register(SQLiteDatabase db, T entity);

   protected void safeClose(Cursor c)
   {
      if (c != null)
      {
         c.close();
      }
   }

}
