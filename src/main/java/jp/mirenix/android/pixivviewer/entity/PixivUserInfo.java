/*
 * User record whose equality depends only on id, so two instances with different names or counts
 * are still equal.
 */
package jp.mirenix.android.pixivviewer.entity;

public class PixivUserInfo {
	public long id;
	public String name;
	public String avatarUrl;
	public String avatarFile;
	public boolean premiumUser;

	public String profile;

	public boolean loginUser;

	public String comment;

	public int workCount = -1;
	public int bookmarkCount = -1;

	public int imageResponseCount = -1;
	public int favoriteCount = -1;
	public int mypixivCount = -1;

	public int novelWorkCount = -1;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PixivUserInfo)) {
			return false;
		}
		return id == ((PixivUserInfo) o).id;
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits of id, so equal ids always give equal hashes.
		return getClass().hashCode() ^ (int) id;
	}
}
