/*
 * Bookmark edit state that Android can carry between components as a Parcel. writeToParcel and
 * CREATOR.createFromParcel handle the same eight fields in the same order, because a Parcel is
 * read back by position, not by name. A new field must be added at the same place in both methods,
 * or every later field is read from the wrong slot.
 */
package jp.mirenix.android.pixivviewer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BookmarkEditInfo implements Parcelable {

	public int restrict = 0;
	public String tt = "";

	/**
	 * String and array fields start empty rather than null.
	 */
	public String comment = "";
	public String tag = "";
	public String[] btags_work = new String[0];
	public String[] btags_user = new String[0];
	public int[] btags_user_cnt = new int[0];

	public boolean isEdit = false;

	public BookmarkEditInfo() {
	}

	/* parcelable BEGIN */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(restrict);
		dest.writeString(tt);
		dest.writeString(comment);
		dest.writeString(tag);
		dest.writeStringArray(btags_work);
		dest.writeStringArray(btags_user);
		dest.writeIntArray(btags_user_cnt);
		// The flag travels as an int, 1 for true and 0 for false, and createFromParcel turns it
		// back with the == 1 test.
		dest.writeInt(isEdit ? 1 : 0);
	}

	public static final Parcelable.Creator<BookmarkEditInfo> CREATOR = new Creator<BookmarkEditInfo>() {

		@Override
		public BookmarkEditInfo[] newArray(int size) {
			return new BookmarkEditInfo[size];
		}

		@Override
		public BookmarkEditInfo createFromParcel(Parcel p) {
			BookmarkEditInfo rpc = new BookmarkEditInfo();
			rpc.restrict = p.readInt();
			rpc.tt = p.readString();
			rpc.comment = p.readString();
			rpc.tag = p.readString();
			rpc.btags_work = p.createStringArray();
			rpc.btags_user = p.createStringArray();
			rpc.btags_user_cnt = p.createIntArray();
			rpc.isEdit = (p.readInt() == 1);

			return rpc;
		}
	};

    /* parcelable END */
}
