/*
 * Stores and reads per-user bookmark details for an illustration in the BOOKMARK_DETAIL_USER_INFO
 * table. Rows are ordered by SEQ, which register assigns from the current maximum when an entity
 * arrives with a negative seq. Reads return the rows of one illustration in SEQ order. Tags are
 * kept as one space-joined string and split back into an array on read, and each public call opens
 * the database from the helper and closes it when done.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

import jp.mirenix.android.pixivviewer.entity.BookmarkDetailUserInfo;

public class BookmarkDetailUserInfoDao extends AbstractPixivInfoDao<BookmarkDetailUserInfo>
{
   private final static String[] COLUMNS = { "SEQ", "ILLUST_ID", "DATE", "USER_ID", "USER_NAME", "USER_MICRO_AVATOR_URL", "TAGS", "COMMENT" };


   public BookmarkDetailUserInfoDao(SQLiteOpenHelper dbHelper)
   {
      super(dbHelper);
   }


   public BookmarkDetailUserInfo[] getBookmarkDetailUserInfoList(long illustId)
   {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      try
      {
         return getBookmarkDetailUserInfoList(db, illustId);
      }
      finally
      {
         db.close();
      }
   }


   public void clearBookmarkDetailUserInfoList(long illustId)
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         clearBookmarkDetailUserInfoList(db, illustId);
      }
      finally
      {
         db.close();
      }
   }


   private BookmarkDetailUserInfo[] getBookmarkDetailUserInfoList(SQLiteDatabase db, long illustId)
   {
      BookmarkDetailUserInfo[] bdui = null;
      Cursor c = null;
      try
      {
         // Rows come back in ascending SEQ, so the array keeps registration order when seqs were
         // assigned here.
         c = db.query("BOOKMARK_DETAIL_USER_INFO", COLUMNS, "ILLUST_ID=" + illustId, null, null, null, "SEQ ASC");

         bdui = new BookmarkDetailUserInfo[c.getCount()];
         if (bdui.length == 0)
         {
            return bdui;
         }

         int i = 0;
         while (c.moveToNext())
         {
            BookmarkDetailUserInfo aBdui = new BookmarkDetailUserInfo();
            aBdui.seq = c.getInt(0);
            aBdui.illustId = c.getLong(1);
            aBdui.date = c.getString(2);
            aBdui.userId = c.getLong(3);
            aBdui.userName = c.getString(4);
            aBdui.userMicroAvatorUrl = c.getString(5);
            String tags = c.getString(6);
            // Tags round-trip through a space-joined string: null or empty text gives an empty
            // array, text without a space gives a one-element array, and for example "cat dog"
            // splits to {"cat", "dog"}.
            if (tags == null || tags.length() == 0)
            {
               aBdui.tags = new String[0];
            }
            else
            {
               if (!tags.contains(" "))
               {
                  aBdui.tags = new String[] { tags };
               }
               else
               {
                  aBdui.tags = TextUtils.split(tags, " ");
               }
            }
            aBdui.comment = c.getString(7);
            bdui[i] = aBdui;

            i++;
         }
      }
      finally
      {
         safeClose(c);
      }
      return bdui;
   }


   @Override
   protected int register(SQLiteDatabase db, BookmarkDetailUserInfo bookmarkDetailUserInfo)
   {
      db.beginTransaction();
      try
      {
         ContentValues cv = new ContentValues(8);
         // A negative seq means unassigned: with a current maximum of 7 the entity gets 8, and the
         // value is written back into the entity so the caller sees it.
         if (bookmarkDetailUserInfo.seq < 0)
         {
            bookmarkDetailUserInfo.seq = getMaxSeq(db) + 1;
         }
         cv.put("SEQ", bookmarkDetailUserInfo.seq);
         cv.put("ILLUST_ID", bookmarkDetailUserInfo.illustId);
         cv.put("DATE", bookmarkDetailUserInfo.date);
         cv.put("USER_ID", bookmarkDetailUserInfo.userId);
         cv.put("USER_NAME", bookmarkDetailUserInfo.userName);
         cv.put("USER_MICRO_AVATOR_URL", bookmarkDetailUserInfo.userMicroAvatorUrl);
         // Null tags are stored as NULL, which reads back as an empty array.
         cv.put("TAGS", bookmarkDetailUserInfo.tags == null ? null : TextUtils.join(" ", bookmarkDetailUserInfo.tags));
         cv.put("COMMENT", bookmarkDetailUserInfo.comment);
         db.insert("BOOKMARK_DETAIL_USER_INFO", null, cv);

         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
      return 0;
   }


   @Override
   protected void register(SQLiteDatabase db, BookmarkDetailUserInfo[] entityList)
   {
      db.beginTransaction();
      try
      {
         // Seqs are handed out from a single maximum read before any insert, so a maximum of 10
         // and three entities with seq -1 become 11, 12 and 13, while entities that already hold a
         // seq keep it. The per-entity register then finds every seq non-negative and skips its
         // own maximum lookup.
         int maxSeq = getMaxSeq(db);
         for (BookmarkDetailUserInfo bookmarkDetailUserInfo : entityList)
         {
            if (bookmarkDetailUserInfo.seq < 0)
            {
               maxSeq++;
               bookmarkDetailUserInfo.seq = maxSeq;
            }
         }
         // The base loop and each single insert open nested transactions inside this one, so all
         // rows commit or roll back together at the outermost endTransaction.
         super.register(db, entityList);

         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }


   @Override
   protected void register(SQLiteDatabase db, List<BookmarkDetailUserInfo> entityList)
   {
      db.beginTransaction();
      try
      {
         // Same numbering as the array overload, applied to a list.
         int maxSeq = getMaxSeq(db);
         for (BookmarkDetailUserInfo bookmarkDetailUserInfo : entityList)
         {
            if (bookmarkDetailUserInfo.seq < 0)
            {
               maxSeq++;
               bookmarkDetailUserInfo.seq = maxSeq;
            }
         }
         super.register(db, entityList);

         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }


   private void clearBookmarkDetailUserInfoList(SQLiteDatabase db, long illustId)
   {
      db.beginTransaction();
      try
      {
         // Removes every stored row for the illustration, leaving other illustrations untouched.
         db.delete("BOOKMARK_DETAIL_USER_INFO", "ILLUST_ID=" + illustId, null);
         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }


   private int getMaxSeq(SQLiteDatabase db)
   {
      Cursor c = null;
      try
      {
         // The maximum is taken over the whole table, not per illustration, so seqs grow across
         // all illustrations.
         c = db.query("BOOKMARK_DETAIL_USER_INFO", new String[] { "MAX(SEQ)" }, null, null, null, null, null);
         if (c.moveToNext())
         {
            return c.getInt(0);
         }
      }
      finally
      {
         safeClose(c);
      }
      return 0;
   }

}
