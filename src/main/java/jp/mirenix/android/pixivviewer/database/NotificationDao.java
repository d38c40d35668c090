/*
 * Persists notifications in the NOTIFICATIONS table, which the static methods create and drop.
 * Reading returns every row newest first by NOTIFIED_AT. Registering upserts by ID: an existing ID
 * is updated in place and a new one is inserted. A missing target is stored as SQL NULL and
 * appears as -1 on the entity.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.entity.PixivNotification;

/**
 * 通知DAO
 *
 */
public class NotificationDao extends AbstractPixivInfoDao<PixivNotification>
{
   public final static String TABLE_NANE = "NOTIFICATIONS";
   private final static String[] COLUMNS = { "ID", "TARGET_ID", "MESSAGE", "THUMBNAIL_URL", "TYPE", "UNREAD", "NOTIFIED_AT" };

   private static final String COLUMN_ID = "ID";
   private static final String COLUMN_TARGET_ID = "TARGET_ID";
   private static final String COLUMN_MESSAGE = "MESSAGE";
   private static final String COLUMN_THUMBNAIL_URL = "THUMBNAIL_URL";
   private static final String COLUMN_TYPE = "TYPE";
   private static final String COLUMN_UNREAD = "UNREAD";
   private static final String COLUMN_NOTIFIED_AT = "NOTIFIED_AT";


   public static void createTable(SQLiteDatabase db)
   {
      // ID is the INTEGER PRIMARY KEY. TARGET_ID and THUMBNAIL_URL may be NULL, while message,
      // type, unread flag and time must be present, so a row with a null message or type is
      // rejected.
      db.execSQL("CREATE TABLE " + TABLE_NANE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, " + COLUMN_TARGET_ID + " LONG," + COLUMN_MESSAGE + " TEXT NOT NULL," + COLUMN_THUMBNAIL_URL + " TEXT," + COLUMN_TYPE + " TEXT NOT NULL," + COLUMN_UNREAD
            + " INTEGER NOT NULL," + COLUMN_NOTIFIED_AT + " TEXT NOT NULL)");
   }


   public static void dropTable(SQLiteDatabase db)
   {
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NANE);
   }


   public NotificationDao(SQLiteOpenHelper dbHelper)
   {
      super(dbHelper);
   }


   public PixivNotification[] getNotifications()
   {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      try
      {
         return getNotifications(db);
      }
      finally
      {
         db.close();
      }
   }


   private PixivNotification[] getNotifications(SQLiteDatabase db)
   {
      PixivNotification[] notifications;
      Cursor c = null;
      try
      {
         // NOTIFIED_AT is TEXT, so DESC orders rows by string comparison.
         c = db.query(TABLE_NANE, COLUMNS, null, null, null, null, COLUMN_NOTIFIED_AT + " DESC");
         notifications = new PixivNotification[c.getCount()];
         if (c.moveToFirst())
         {
            int i = 0;
            while (true)
            {
               PixivNotification notification = new PixivNotification();
               notification.id = c.getLong(c.getColumnIndexOrThrow(COLUMN_ID));
               int targetIdIndex = c.getColumnIndex(COLUMN_TARGET_ID);
               // A NULL target is mapped to -1, the same marker that register leaves out of the
               // row.
               if (c.isNull(targetIdIndex))
               {
                  notification.targetId = -1;
               }
               else
               {
                  notification.targetId = c.getLong(targetIdIndex);
               }
               notification.message = c.getString(c.getColumnIndex(COLUMN_MESSAGE));
               notification.thumbnailUrl = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_URL));
               notification.type = c.getString(c.getColumnIndex(COLUMN_TYPE));
               // UNREAD is stored as 1 or 0, and any positive value reads as unread.
               notification.unread = c.getInt(c.getColumnIndex(COLUMN_UNREAD)) > 0;
               notification.notifiedAt = c.getString(c.getColumnIndex(COLUMN_NOTIFIED_AT));
               notifications[i++] = notification;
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
      return notifications;
   }


   public void clearNotifications()
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         clearNotifications(db);
      }
      finally
      {
         db.close();
      }
   }


   /**
    * Deletes every notification without an explicit transaction.
    */
   private void clearNotifications(SQLiteDatabase db)
   {
      db.delete(TABLE_NANE, null, null);
   }


   @Override
   protected int register(SQLiteDatabase db, PixivNotification entity)
   {
      db.beginTransaction();
      try
      {
         // The row count for this ID, taken inside the same transaction, decides between update
         // and insert.
         long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_NANE + " WHERE " + COLUMN_ID + "=" + entity.id, null);
         ContentValues cv = new ContentValues();
         // Only targets above 0 are written. For 0 or -1 the column is left out, so a new row
         // stores NULL and an updated row keeps its previous TARGET_ID.
         if (entity.targetId > 0)
         {
            cv.put(COLUMN_TARGET_ID, entity.targetId);
         }
         cv.put(COLUMN_MESSAGE, entity.message);
         cv.put(COLUMN_THUMBNAIL_URL, entity.thumbnailUrl);
         cv.put(COLUMN_TYPE, entity.type);
         cv.put(COLUMN_UNREAD, entity.unread ? 1 : 0);
         cv.put(COLUMN_NOTIFIED_AT, entity.notifiedAt);
         if (count > 0)
         {
            db.update(TABLE_NANE, cv, COLUMN_ID + "=" + entity.id, null);
         }
         else
         {
            // ID is set only on insert because the update already selects the row by it.
            cv.put(COLUMN_ID, entity.id);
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
