/*
 * Caches illustration comments in COMMENT_INFO. Register inserts each comment as a new row, reads
 * return the comments of one illustration newest first by COMMENT_DATE, and removal deletes all
 * comments of an illustration. Batch registration comes from the base class, which wraps the
 * inserts in one transaction.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.entity.PixivCommentInfo;

public class PixivCommentInfoDao extends AbstractPixivInfoDao<PixivCommentInfo>
{
   private final static String[] COMMENT_INFO_COLUMNS = { "ID", "ILLUST_ID", "USER_ID", "COMMENT_DATE", "COMMENT", "TT", "STAMP_URL" };


   public PixivCommentInfoDao(SQLiteOpenHelper dbHelper)
   {
      super(dbHelper);
   }


   @Override
   protected int register(SQLiteDatabase db, PixivCommentInfo commentInfo)
   {
      db.beginTransaction();
      try
      {
         ContentValues commentInfoCv = new ContentValues(5);
         commentInfoCv.put("ID", commentInfo.id);
         commentInfoCv.put("ILLUST_ID", commentInfo.illustId);
         commentInfoCv.put("USER_ID", commentInfo.userId);
         commentInfoCv.put("COMMENT_DATE", commentInfo.commentDate);
         commentInfoCv.put("COMMENT", commentInfo.comment);
         commentInfoCv.put("TT", commentInfo.tt);
         commentInfoCv.put("STAMP_URL", commentInfo.stampUrl);

         // This always inserts and makes no existing-row check, so what happens when the same
         // comment is registered again is left to the table's own constraints.
         db.insert("COMMENT_INFO", null, commentInfoCv);
         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
      // The return value is always 0 and carries no row id.
      return 0;
   }


   public PixivCommentInfo[] getComments(long illustId)
   {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      try
      {
         return getComments(db, illustId);
      }
      finally
      {
         db.close();
      }
   }


   private PixivCommentInfo[] getComments(SQLiteDatabase db, long illustId)
   {
      PixivCommentInfo[] commentList = null;
      Cursor c = null;
      try
      {
         // COMMENT_DATE is ordered as stored text, descending, so the latest date string comes
         // first.
         c = db.query("COMMENT_INFO", COMMENT_INFO_COLUMNS, "ILLUST_ID=" + illustId, null, null, null, "COMMENT_DATE DESC");

         // The array is sized from the row count, so with no rows the result is an empty array,
         // not null.
         commentList = new PixivCommentInfo[c.getCount()];

         int i = 0;
         while (c.moveToNext())
         {
            PixivCommentInfo comment = new PixivCommentInfo();
            // Columns are read by position, so this order must match COMMENT_INFO_COLUMNS.
            comment.id = c.getLong(0);
            comment.illustId = c.getLong(1);
            comment.userId = c.getLong(2);
            comment.commentDate = c.getString(3);
            comment.comment = c.getString(4);
            comment.tt = c.getString(5);
            comment.stampUrl = c.getString(6);

            commentList[i] = comment;

            i++;
         }
      }
      finally
      {
         safeClose(c);
      }
      return commentList;
   }


   public void removeComments(long illustId)
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try
      {
         removeComments(db, illustId);
      }
      finally
      {
         db.close();
      }
   }


   private void removeComments(SQLiteDatabase db, long illustId)
   {
      db.beginTransaction();
      try
      {
         // Deletes all comments for the illustration in one transaction; other illustrations are
         // untouched.
         db.delete("COMMENT_INFO", "ILLUST_ID=" + illustId, null);
         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }

}
