/*
 * Maps an integer list type to an object whose request method makes one paged novel fetch on a
 * PixivNovelService. createRequester logs the list type and tries exact codes in the switch. It
 * then tries the search range 10000–49999 and the user list range 50010–59999, and throws a
 * RuntimeException for anything else. The ranking requesters here pass only the page, with no tag.
 */
package jp.mirenix.android.pixivviewer;

import android.content.Context;

import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivNovelService;

public abstract class NovelListPageRequester {

	/**
	 * The search requester reads its tag set through PixivInfoManager, while the user list entry
	 * is read through PixivNovelInfoManager.
	 */
	public static NovelListPageRequester createRequester(final Context context, final int listType) {
		AppLog.d("requesting novel page for listType:" + listType);
		switch (listType) {
		case 0:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.newNovels(page);
				}
			};
		case 100:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.newNovelsOfFavorites(page);
				}
			};
		case 200:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.newNovelsOfMyPixiv(page);
				}
			};
		case 300:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.dailyRanking(page);
				}
			};
		case 400:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.weeklyRanking(page);
				}
			};
		case 800:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.newNovelsR18(page);
				}
			};	
		case 900:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.newNovelsOfFavoritesR18(page);
				}
			};	
		case 950:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.newNovelsOfMyPixivR18(page);
				}
			};
		case 1000:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.dailyRankingR18(page);
				}
			};
		case 1100:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.weeklyRankingR18(page);
				}
			};
		case 1200:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.rankingR18G(page);
				}
				
			};
		case 1300:
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					service.rookieRanking(page);
				}
			};
		}

		// The entry index is the offset from 50010. Index 0 holds the user id and index 1 holds
		// the list kind, both read as Number and narrowed. Only kind 0 yields a requester; other
		// kinds fall through to the final exception.
		// A search reads its order and period as its result list stored them, as the illust
		// search does.
		if(listType >= 10000 && listType < 50000) {
			return new NovelListPageRequester() {
				@Override
				public void request(PixivNovelService service, int page) {
					// The tag set is read again on each request, and 10002 searches index 2. When
					// no set is stored, null is passed for both elements 1 and 2 rather than
					// switching to a shorter overload, and element 0 is never used.
					String[] tags = new PixivInfoManager(context).getCurrentTagSet(listType);
					service.search(listType - 10000, page, tags == null ? null : tags[1], tags == null ? null : tags[2]);
				}
			};
		}
		if(listType >= 50010 && listType < 60000) {
			PixivNovelInfoManager infoMan = new PixivNovelInfoManager(context);
			final Number[] info = infoMan.getUserListType(listType - 50010);
			// Past this null check, the entry must hold at least two non-null Numbers, because
			// both are unboxed right below while the requester is being built.
			if(info == null) {
				final String message = "something wrong";
				AppLog.e(message);
				throw new RuntimeException(message);
			}
			final long userId = info[0].longValue();
			final int userListType = info[1].intValue();

			if(userListType == 0) {
				return new NovelListPageRequester() {
					@Override
					public void request(PixivNovelService service, int page) {
						// The tag argument here is always null, unlike the illust member lists,
						// which pass the stored tag.
						service.memberNovelList(userId, null, page);
					}
				};
			}
		}
		// Reached by codes that match no branch, such as 500, or by a user entry whose kind is not
		// 0.
		throw new RuntimeException("Unknown listType:" + listType);
	}

	/**
	 * Makes the fetch for one page. The page number goes straight to the service method.
	 */
	public abstract void request(PixivNovelService service, int page);
}
