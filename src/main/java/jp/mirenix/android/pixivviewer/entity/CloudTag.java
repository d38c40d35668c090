/*
 * Tag with counts whose toString builds the display label.
 */
package jp.mirenix.android.pixivviewer.entity;

public class CloudTag {

	public long userId = -1;
	public String tag;
	public int type;
	public int count = -1;
	public int privateCount = -1;

	@Override
	public String toString() {
		// A negative or Integer.MAX_VALUE count shows the bare tag, so the default -1 gives just
		// the tag.
		if (count < 0 || count == Integer.MAX_VALUE) {
			return tag;
		}
		// With count 5 and privateCount 2 the label is tag(5+2); with privateCount 0 it is tag(5).
		if (privateCount > 0 && privateCount < Integer.MAX_VALUE) {
			return tag + "(" + count + "+" + privateCount + ")";
		}

		return tag + "(" + count + ")";
	}
}
