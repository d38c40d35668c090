/*
 * A tag string plus a userTag flag, made Parcelable so it can be passed through Intents or
 * Bundles; toString marks user tags with an asterisk.
 */
package jp.mirenix.android.pixivviewer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class IllustTagInfo implements Parcelable {
	public String tag;
	public boolean userTag;

	@Override
	public String toString() {
		// For example, tag "cat" with userTag true shows as *cat.
		return (userTag ? "*" : "") + tag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tag);
		// The flag is written as int 1 or 0, after the tag, and createFromParcel reads both back
		// in that order.
		dest.writeInt(userTag ? 1 : 0);
	}

	public static final Creator<IllustTagInfo> CREATOR = new Creator<IllustTagInfo>() {

		@Override
		public IllustTagInfo[] newArray(int size) {
			return new IllustTagInfo[size];
		}

		@Override
		public IllustTagInfo createFromParcel(Parcel p) {
			IllustTagInfo tag = new IllustTagInfo();
			tag.tag = p.readString();
			tag.userTag = (p.readInt() == 1);

			return tag;
		}
	};
}
