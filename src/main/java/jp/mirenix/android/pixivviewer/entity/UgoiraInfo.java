/*
 * Holds an illust id, a JSON payload and a Type whose decode turns the stored ints 0 and 1 back
 * into constants.
 */
package jp.mirenix.android.pixivviewer.entity;

import org.json.JSONObject;

public class UgoiraInfo {

	public enum Type {

		// 表示単位
		Medium(0),
		Fullscreen(1);

		private int type;

		Type(int type) {
			this.type = type;
		}

		public int intValue() {
			return this.type;
		}

		public static Type decode(int type) {
			for (Type e : values()) {
				if (e.type == type) {
					return e;
				}
			}

			// An unknown code such as 2 returns null, so the result needs a null check.
			return null;
		}
	}

	public long illustId;
	public Type type;
	public JSONObject json;

}
