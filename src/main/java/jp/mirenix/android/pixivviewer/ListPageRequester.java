/*
 * Maps an integer list type to an object whose request method makes one paged fetch on a
 * PixivService. createRequester tries exact codes in the switch first. It then tries the ranges
 * 10000–49999, 50010–59999, 60000–69999 and 70000 and up, in that order, and throws a
 * RuntimeException for anything left. Many requesters build a new PixivInfoManager inside request
 * and read the current tag there, so a tag changed between pages is used for the next page without
 * building a new requester. The user ids in the range branches are read once, when the requester
 * is built.
 */
package jp.mirenix.android.pixivviewer;

import android.content.Context;

import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.service.PixivService;

public abstract class ListPageRequester {

	/**
	 * Exact codes win over the ranges because the switch returns first. For example, 80000 reaches
	 * getRecommendedUsers even though it is at least 70000. The context and listType are captured
	 * by the anonymous classes and are only used later, when request runs.
	 */
	public static ListPageRequester createRequester(final Context context,
			final int listType) {
		switch (listType) {
		case 0:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.newIllust(page);
				}
			};
		case 100:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.bookmarkNewIllust(page);
				}
			};
		case 200:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.mypixivNewIllust(page);
				}
			};
		case 300:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					// The tag is looked up by the full listType, so each ranking code keeps its
					// own current tag.
					String tag = infoMan.getCurrentTag(listType);
					service.rankingDaily(page, tag);
				}
			};
		case 320:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingDailyMale(page, tag);
				}
			};
		case 340:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingDailyFemale(page, tag);
				}
			};
		case 400:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingWeekly(page, tag);
				}
			};
		case 500:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingMonthly(page, tag);
				}
			};
		case 600:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					// 600 passes a null tag, while 601 passes the tag stored under 601.
					service.myIllustList(null, page);
				}
			};					
		case 601:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					final String tag = infoMan.getCurrentTag(601);
					service.myIllustList(tag, page);
				}
			};	
		case 700:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					// The boolean is true for 700 and 710 and false for 720 and 730. Within each
					// pair the lower code passes a null tag and the higher one passes its stored
					// tag.
					service.bookmark(true, null, page);
				}
			};	
		case 710:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					final String tag = infoMan.getCurrentTag(710);
					service.bookmark(true, tag, page);
				}
			};	
		case 720:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.bookmark(false, null, page);
				}
			};	
		case 730:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					final String tag = infoMan.getCurrentTag(730);
					service.bookmark(false, tag, page);
				}
			};		
		case 800:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.newIllustR18(page);
				}
			};
		case 900:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.bookmarkNewIllustR18(page);
				}
			};
		case 1000:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingDailyR18(page, tag);
				}
			};
		case 1020:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingDailyMaleR18(page, tag);
				}
			};
		case 1040:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingDailyFemaleR18(page, tag);
				}
			};
		case 1100:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingWeeklyR18(page, tag);
				}
			};
		case 1200:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingR18G(page, tag);
				}
			};
		case 1300:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					String tag = infoMan.getCurrentTag(listType);
					service.rankingRookie(page, tag);
				}
			};
		case 50000:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					// 50000 and 50001 call the same method and differ only in the flag: true for
					// 50000, false for 50001.
					service.favorites(page, true);
				}
			};
		case 50001:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.favorites(page, false);
				}
			};
		case 50002:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.mypixivs(page);
				}
			};
		case 50003:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.favorited(page);
				}
			};
		case 80000:
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					service.getRecommendedUsers(page);
				}
			};
		}

		// Codes 10000 to 49999 are searches whose index is the offset from 10000, so 10003 calls
		// search with index 3.
		if(listType >= 10000 && listType < 50000) {
			return new ListPageRequester() {
				@Override
				public void request(PixivService service, int page) {
					PixivInfoManager infoMan = new PixivInfoManager(context);
					// The tag set is read again on every request. Only elements 1 and 2 are passed
					// on. With no stored set, the two-argument search is used instead.
					String[] tags = infoMan.getCurrentTagSet(listType);
					if(tags == null)
						service.search(listType - 10000, page);
					else
						service.search(listType - 10000, page, tags[1], tags[2]);
				}
			};
		}

		// The offset from 50010 picks a stored user list entry, so 50012 reads entry 2. Element 0
		// is the user id and element 1 chooses the member method below: 0 illusts, 1 bookmarks, 2
		// image responses.
		if(listType >= 50010 && listType < 60000) {
			PixivInfoManager infoMan = new PixivInfoManager(context);
			final long[] info = infoMan.getUserListType(listType - 50010);
			// A missing entry, or one with fewer than two elements, is logged through AppLog and
			// thrown as a RuntimeException while the requester is being built, not when request
			// runs.
			if(info == null || info.length < 2) {
				final String message = "something wrong";
				AppLog.e(message);
				throw new RuntimeException(message);
			}
			// userId is fixed when the requester is built, unlike the tag, which is read again on
			// each request.
			final long userId = info[0];
			final int userListType = (int) info[1];

			// A kind other than 0, 1 or 2 matches none of the later ranges, since listType is
			// below 60000, so it ends at the Unknown listType exception.
			if(userListType == 0) {
				return new ListPageRequester() {
					@Override
					public void request(PixivService service, int page) {
						PixivInfoManager infoMan = new PixivInfoManager(context);
						String tag = infoMan.getCurrentTag(listType);
						service.memberIllustList(userId, tag, page);
					}
				};
			} else if(userListType == 1) {
				return new ListPageRequester() {
					@Override
					public void request(PixivService service, int page) {
						PixivInfoManager infoMan = new PixivInfoManager(context);
						String tag = infoMan.getCurrentTag(listType);
						service.memberBookmarkList(userId, tag, page);
					}
				};
			} else if(userListType == 2) {
				return new ListPageRequester() {
					@Override
					public void request(PixivService service, int page) {
						service.memberImageResponseList(userId, page);
					}
				};
			}
		}
		// 60000 to 69999 reads entry listType - 60000, so 60005 reads entry 5. Only element 0 is
		// used, as the user id.
		if(listType >= 60000 && listType < 70000) {
			{
				PixivInfoManager infoMan = new PixivInfoManager(context);
				final long[] info = infoMan.getUserListType(listType - 60000);
				if(info == null) {
					final String message = "something wrong";
					AppLog.e(message);
					throw new RuntimeException(message);
				}
				final long userId = info[0];
			
				return new ListPageRequester() {
					@Override
					public void request(PixivService service, int page) {
						service.getUserFavorites(userId, page);
					}
				};
			}
		}
		// Every code from 70000 up that the switch did not catch lands here, with the entry index
		// taken as the offset from 70000.
		if(listType >= 70000) {
			{
				PixivInfoManager infoMan = new PixivInfoManager(context);
				final long[] info = infoMan.getUserListType(listType - 70000);
				if(info == null) {
					final String message = "something wrong";
					AppLog.e(message);
					throw new RuntimeException(message);
				}
				final long userId = info[0];
				return new ListPageRequester() {
					@Override
					public void request(PixivService service, int page) {
						service.getUserMypixivs(userId, page);
					}
				};
			}
		}
		// Reached by codes that match no branch, such as 5, or 50005, which lies between the last
		// favorites code and the 50010 range.
		throw new RuntimeException("Unknown listType:" + listType);
	}

	/**
	 * Makes the fetch for one page. The page number is handed straight to the service method
	 * without change.
	 */
	public abstract void request(PixivService service, int page);
}
