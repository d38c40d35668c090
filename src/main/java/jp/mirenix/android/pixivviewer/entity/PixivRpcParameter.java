/*
 * Parameter set that moves three ways: through a Parcel, into a JSONObject and back out of one.
 * Parcel reads go by position and must follow the write order, while JSON uses key names. A new
 * field has to be added to writeToParcel, createFromParcel, toJSON, fromJSON and toString
 * together.
 */
package jp.mirenix.android.pixivviewer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PixivRpcParameter implements Parcelable {

	public String t_id = "";
	/**
	 * Ids default to -1, the other numbers to 0, and t_id to an empty string.
	 */
	public long i_id = -1;
	public long u_id = -1;
	public long e_id = -1;
	public int qr = 0;
	public long mtime = 0;
	public int x_restrict = 0;
	public int restrict = 0;

	/* parcelable BEGIN */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(t_id);
		dest.writeLong(i_id);
		dest.writeLong(u_id);
		dest.writeLong(e_id);
		dest.writeInt(qr);
		dest.writeLong(mtime);
		dest.writeInt(x_restrict);
		dest.writeInt(restrict);
	}

	public static final Parcelable.Creator<PixivRpcParameter> CREATOR = new Creator<PixivRpcParameter>() {

		@Override
		public PixivRpcParameter[] newArray(int size) {
			return new PixivRpcParameter[size];
		}

		@Override
		public PixivRpcParameter createFromParcel(Parcel p) {
			PixivRpcParameter rpc = new PixivRpcParameter();
			rpc.t_id = p.readString();
			rpc.i_id = p.readLong();
			rpc.u_id = p.readLong();
			rpc.e_id = p.readLong();
			rpc.qr = p.readInt();
			rpc.mtime = p.readLong();
			rpc.x_restrict = p.readInt();
			rpc.restrict = p.readInt();

			return rpc;
		}
	};

	/**
	 * For a fresh instance this gives
	 * {t_id=,i_id=-1,u_id=-1,e_id=-1,qr=0,mtime=0,x_restrict=0,restrict=0}.
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("{t_id=" + t_id);
		buff.append(",i_id=" + i_id);
		buff.append(",u_id=" + u_id);
		buff.append(",e_id=" + e_id);
		buff.append(",qr=" + qr);
		buff.append(",mtime=" + mtime);
		buff.append(",x_restrict=" + x_restrict);
		buff.append(",restrict=" + restrict);
		buff.append("}");

		return buff.toString();
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("t_id", t_id);
		obj.put("i_id", i_id);
		obj.put("u_id", u_id);
		obj.put("e_id", e_id);
		obj.put("qr", qr);
		obj.put("mtime", mtime);
		obj.put("x_restrict", x_restrict);
		obj.put("restrict", restrict);

		return obj;
	}

	/**
	 * Each key is read with a get method, so if any of the eight keys is missing a JSONException
	 * is thrown instead of the default being kept.
	 */
	public static PixivRpcParameter fromJSON(JSONObject obj)
			throws JSONException {
		PixivRpcParameter rpc = new PixivRpcParameter();

		rpc.t_id = obj.getString("t_id");
		rpc.i_id = obj.getLong("i_id");
		rpc.u_id = obj.getLong("u_id");
		rpc.e_id = obj.getLong("e_id");
		rpc.qr = obj.getInt("qr");
		rpc.mtime = obj.getLong("mtime");
		rpc.x_restrict = obj.getInt("x_restrict");
		rpc.restrict = obj.getInt("restrict");

		return rpc;
	}
}
