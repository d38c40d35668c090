/*
 * Shared constants: intent extra keys, broadcast action names and preference file names, each
 * built by appending a suffix to PACKAGE_NAME, plus int request, result, status and notification
 * codes. Each string is a concatenation of compile-time constants and so is itself a constant,
 * which Java inlines into every class that uses it; changing one means recompiling its users. A
 * sender and a receiver match only when both use the same string.
 */
package jp.mirenix.android.pixivviewer;

/**
 * Fields of an interface are implicitly public static final, and an implementing class can refer
 * to them unqualified.
 */
public interface Constants {

	/** パッケージ名 */
	public final static String PACKAGE_NAME = "jp.mirenix.android.pixivviewer";

	/** 設定情報の保存先 */
	public final static String PREFERENCE_NAME = PACKAGE_NAME;
	/**
	 * Preference file names derived from the package name, e.g.
	 * "jp.mirenix.android.pixivviewer.dashboard". Changing the string makes settings already
	 * stored under the old name unreachable.
	 */
	public final static String DASHBOARD_PREFERENCE_NAME = PACKAGE_NAME + ".dashboard";
	/**
	 * It differs from DASHBOARD_PREFERENCE_NAME only in its suffix, so the two dashboards keep
	 * separate preference files.
	 */
	public final static String NOVEL_DASHBOARD_PREFERENCE_NAME = PACKAGE_NAME + ".novel_dashboard";

	/** インテントで使用するエクストラキー */
	/** ブックマーク情報をブロードキャストするためのキー */
	public final static String EXKEY_BOOKMARK_INFO = PACKAGE_NAME + ".bookmark_info";
	/** ブックマークのタイプをブロードキャストするためのキー */
	public final static String EXKEY_BOOKMARK_TYPE = PACKAGE_NAME + ".bookmark_type";
	/** ブックマーク数をブロードキャストするためのキー */
	public final static String EXKEY_BOOKMARK_COUNT = PACKAGE_NAME + ".bookmark_count";
	/** イラスト数をブロードキャストするためのキー */
	public final static String EXKEY_ILLUST_COUNT = PACKAGE_NAME + ".illust_count";
	/** 各種通知件数をブロードキャストするためのキー */
	public final static String EXKEY_NOTIFY_COUNT = PACKAGE_NAME + ".notify_count";
	/** イラストのIDをブロードキャストするためのキー */
	public final static String EXKEY_ILLUST_ID = PACKAGE_NAME + ".illust_id";
	/** 小説をブロードキャストするためのキー */
	public final static String EXKEY_NOVEL = PACKAGE_NAME + ".novel";
	/** メッセージをブロードキャストするためのキー */
	public final static String EXKEY_MESSAGE = PACKAGE_NAME + ".message";
	/** ページをブロードキャストするためのキー */
	public final static String EXKEY_PAGE = PACKAGE_NAME + ".page";
	/** リストの種類をブロードキャストするためのキー */
	public final static String EXKEY_LIST_TYPE = PACKAGE_NAME + ".list_type";
	/** URLをブロードキャストするためのキー */
	public final static String EXKEY_URL = PACKAGE_NAME + ".url";
	/** タグをブロードキャストするためのキー */
	public final static String EXKEY_TAG = PACKAGE_NAME + ".tag";
	/** タグ部分一致検索か完全一致検索のスイッチをブロードキャストするためのキー */
	public final static String EXKEY_TAG_SEARCH_TYPE = PACKAGE_NAME + ".tag_search_type";
	/** バックワードした結果なのか、初めから表示なのかのスイッチをブロードキャストするためのキー */
	public final static String EXKEY_BACKWORD = PACKAGE_NAME + ".backword";
	/** バックグラウンドプリロードに使用する、リトライの有無をブロードキャストするためのキー */
	public final static String EXKEY_RETRY = PACKAGE_NAME + ".retry";
	/** バックグラウンドプリロード時に差分しか取らないか、全て取りなおすかをブロードキャストするためのキー */
	public final static String EXKEY_FULL_PRELOAD = PACKAGE_NAME + ".full_preload";
	/** プログレスダイアログの進捗の現在数をブロードキャストするためのキー */
	public final static String EXKEY_PROGRESS = PACKAGE_NAME + ".progress";
	/** プログレスダイアログの進捗の最大数をブロードキャストするためのキー */
	public final static String EXKEY_MAX_PROGRESS = PACKAGE_NAME + ".max_progress";
	/** プログレスダイアログの進捗の増加量をブロードキャストするためのキー */
	public final static String EXKEY_DIFF_PROGRESS = PACKAGE_NAME + ".diff_progress";
	/** ttをブロードキャストするためのキー */
	public final static String EXKEY_TT = PACKAGE_NAME + ".tt";
	/** パスをブロードキャストするためのキー */
	public final static String EXKEY_PATH = PACKAGE_NAME + ".path";
	/** ビュワー切り替えスイッチをブロードキャストするためのキー*/
	public final static String EXKEY_LAUNCH_VIEWER = PACKAGE_NAME + ".launch_viewer";
	/** 即時ブックマークのスイッチをブロードキャストするためのキー*/
	public final static String EXKEY_INSTANT_BOOKMARK = PACKAGE_NAME + ".instant_bookmark";
	/** バージョンチェック通知方法をブロードキャストするためのキー*/
	public final static String EXKEY_VERSIONCHECK_TOAST = PACKAGE_NAME + ".versioncheck_toast";
	/** 外部からのイラスト受付スイッチをブロードキャストするためのキー*/
	public final static String EXKEY_FROM_IMPLICIT = PACKAGE_NAME + ".from_implicit";
	/** 検索条件IDをブロードキャストするためのキー*/
	public final static String EXKEY_SEARCH_CONDITION_ID = PACKAGE_NAME + ".search_condition_id";
	/** 公開・非公開をブロードキャストするためのキー*/
	public final static String EXKEY_PUBLIC = PACKAGE_NAME + ".public";
	/** 公開制限をブロードキャストするためのキー*/
	public final static String EXKEY_RESTRICTED = PACKAGE_NAME + ".restricted";
	/** 日付をブロードキャストするためのキー*/
	public final static String EXKEY_DATE = PACKAGE_NAME + ".date";
	
	/** startActivityForResultに使用するリクエストコード */
	/** ブックマーク時に使用するリクエストコード */
	public final static int REQUEST_CODE_BOOKMARK = 0;
	/** 各種通知のビュワーのリクエストコード */
	public final static int REQUEST_CODE_NOTIFY = REQUEST_CODE_BOOKMARK + 1;
	/** 正常から帰ってきたとき */
	public final static int RESULT_CODE_SUCCESS = 0;
	/** キャンセルして帰ってきたとき */
	public final static int RESULT_CODE_CANCEL = RESULT_CODE_SUCCESS + 1;
	
	/** ブロードキャストアクション */
	
	/** 全通知処理 */
	public final static String ACTION_NOTIFY = PACKAGE_NAME + ".NOTIFY";
	/** 全通知処理失敗 */
	public final static String ACTION_NOTIFY_GET_FAILED = PACKAGE_NAME + ".NOTIFY_GET_FAILED";
	
	/** イラスト一覧取得失敗 */
	public final static String ACTION_ILLUST_LIST_GET_FAILED = PACKAGE_NAME + ".ILLUST_LIST_GET_FAILED";
	/** イラスト情報取得失敗 */
	public final static String ACTION_ILLUST_INFO_GET_FAILED = PACKAGE_NAME + ".ILLUST_INFO_GET_FAILED";
	/** 漫画情報取得失敗 */
	public final static String ACTION_MANGA_INFO_GET_FAILED = PACKAGE_NAME + ".MANGA_INFO_GET_FAILED";
	/** 小説情報取得失敗 */
	public final static String ACTION_NOVEL_INFO_GET_FAILED = PACKAGE_NAME + ".NOVEL_INFO_GET_FAILED";
	/** 小説イラスト情報取得失敗 */
	public final static String ACTION_NOVEL_ILLUST_INFO_GET_FAILED = PACKAGE_NAME + ".NOVEL_ILLUST_INFO_GET_FAILED";
	/** ブックマーク詳細取得失敗 */
	public final static String ACTION_BOOKMARK_DETAIL_INFO_GET_FAILED = PACKAGE_NAME + ".BOOKMARK_DETAIL_INFO_GET_FAILED";
	/** ブックマーク登録失敗 */
	public final static String ACTION_BOOKMARK_FAILED = PACKAGE_NAME + ".BOOKMARK_FAILED";
	/** ブックマーク登録成功 */
	public final static String ACTION_BOOKMARK_SUCCESS = PACKAGE_NAME + ".BOOKMARK_SUCCESS";
	/** ログイン失敗 */
	public final static String ACTION_LOGIN_FAILED = PACKAGE_NAME + ".LOGIN_FAILED";
	/** ログイン成功 */
	public final static String ACTION_LOGIN_SUCCESSFULLY = PACKAGE_NAME + ".LOGIN_SUCCESSFULLY";
	/** 小説一覧取得失敗 */
	public final static String ACTION_NOVEL_LIST_GET_FAILED = PACKAGE_NAME + ".NOVEL_LIST_GET_FAILED";
	/**
	 * An action name is PACKAGE_NAME plus a dot and an upper-case suffix, here
	 * ".NOVEL_INFO_DELETED"; an IntentFilter must use the exact same string to receive it.
	 */
	public final static String ACTION_NOVEL_INFO_DELETED = PACKAGE_NAME + ".NOVEL_INFO_DELETED";
	/**
	 * Its string differs from ACTION_NOVEL_INFO_DELETED, so a receiver registered for one does not
	 * get the other.
	 */
	public final static String ACTION_ILLUST_INFO_DELETED = PACKAGE_NAME + ".ILLUST_INFO_DELETED";
	/** イメージ保存失敗 */
	public final static String ACTION_SAVE_FAILED = PACKAGE_NAME + ".SAVE_FAILED";
	/** イメージ保存成功 */
	public final static String ACTION_SAVE_SUCCESS = PACKAGE_NAME + ".SAVE_SUCCESS";

	/**
	 * This and ACTION_DASHBOARD_PREFERENCE_CHANGED are separate strings, and a receiver interested
	 * in both must add both actions to its filter.
	 */
	public final static String ACTION_PREFERENCE_CHANGED = PACKAGE_NAME + ".PREFERENCE_CHANGED";
	public final static String ACTION_DASHBOARD_PREFERENCE_CHANGED = PACKAGE_NAME + ".DASHBOARD_PREFERENCE_CHANGED";
	/**
	 * One max-page action per list kind (illust, novel, user), each a distinct string, so a list
	 * can react only to its own.
	 */
	public final static String ACTION_ILLUST_LIST_MAX_PAGE_CHANGED = PACKAGE_NAME + ".ILLUST_LIST_MAX_PAGE_CHANGED";
	public final static String ACTION_NOVEL_LIST_MAX_PAGE_CHANGED = PACKAGE_NAME + ".NOVEL_LIST_MAX_PAGE_CHANGED";
	public final static String ACTION_USER_LIST_MAX_PAGE_CHANGED = PACKAGE_NAME + ".USER_LIST_MAX_PAGE_CHANGED";
	/**
	 * With PROGRESS_START and PROGRESS_FINISH this forms a start/update/finish trio of separate
	 * actions; a receiver that needs all three must register each.
	 */
	public final static String ACTION_PROGRESS = PACKAGE_NAME + ".PROGRESS";
	public final static String ACTION_PROGRESS_START = PACKAGE_NAME + ".PROGRESS_START";
	public final static String ACTION_PROGRESS_FINISH = PACKAGE_NAME + ".PROGRESS_FINISH";
	/**
	 * Its failure counterpart, ACTION_BOOKMARK_EDIT_INFO_FAILURE below, ends in "_FAILURE" rather
	 * than "_FAILED", so a search for "_FAILED" misses it.
	 */
	public final static String ACTION_BOOKMARK_EDIT_INFO_CHANGED = PACKAGE_NAME + ".BOOKMARK_EDIT_INFO_CHANGED";
	public final static String ACTION_ILLUST_LIST_CHANGED = PACKAGE_NAME + ".ILLUST_LIST_CHANGED";
	/**
	 * A distinct string from ACTION_NOTIFY_GET_FAILED and ACTION_NOTIFY above, not an alias of
	 * them.
	 */
	public final static String ACTION_ALL_NOTIFICATION_INFO_CHANGED = PACKAGE_NAME + ".ALL_NOTIFICATION_INFO_CHANGED";
	public final static String ACTION_ALL_NOTIFICATION_GET_FAILED = PACKAGE_NAME + ".ALL_NOTIFICATION_GET_FAILED";
	public final static String ACTION_NOVEL_LIST_CHANGED = PACKAGE_NAME + ".NOVEL_LIST_CHANGED";
	public final static String ACTION_NOVEL_ILLUST_INFO_UPDATED = PACKAGE_NAME + ".NOVEL_ILLUST_INFO_UPDATED";
	public final static String ACTION_USER_INFO_CHANGED = PACKAGE_NAME + ".USER_INFO_CHANGED";
	public final static String ACTION_USER_LIST_CHANGED = PACKAGE_NAME + ".USER_LIST_CHANGED";
	/**
	 * The comment success actions are here; their failure counterparts (COMMENT_POST_FAILED,
	 * COMMENT_GET_FAILED, COMMENT_DELETE_FAILED) are defined further down.
	 */
	public final static String ACTION_COMMENT_POST_SUCCESS = PACKAGE_NAME + ".COMMENT_POST_SUCCESS";
	public final static String ACTION_COMMENT_GET_SUCCESS = PACKAGE_NAME + ".COMMENT_GET_SUCCESS";
	public final static String ACTION_COMMENT_DELETE_SUCCESS = PACKAGE_NAME + ".COMMENT_DELETE_SUCCESS";
	/**
	 * The "_UPDATED" actions for illust, novel and manga info pair with the "_INFO_GET_FAILED"
	 * actions defined near the top.
	 */
	public final static String ACTION_ILLUST_INFO_UPDATED = PACKAGE_NAME + ".ILLUST_INFO_UPDATED";
	public final static String ACTION_NOVEL_INFO_UPDATED = PACKAGE_NAME + ".NOVEL_INFO_UPDATED";
	public final static String ACTION_MANGA_INFO_UPDATED = PACKAGE_NAME + ".MANGA_INFO_UPDATED";
	/**
	 * Pairs with ACTION_BOOKMARK_DETAIL_INFO_GET_FAILED above.
	 */
	public final static String ACTION_BOOKMARK_DETAIL_INFO_UPDATED = PACKAGE_NAME + ".BOOKMARK_DETAIL_INFO_UPDATED";
	/** 画像ダウンロード */
	public final static String ACTION_IMAGE_DOWNLOAD_FAILED = PACKAGE_NAME + ".IMAGE_DOWNLOAD_FAILED";
	/**
	 * The success name for image downloads ends in "DOWNLOADED", not "_SUCCESS", unlike most
	 * success actions here.
	 */
	public final static String ACTION_IMAGE_DOWNLOADED = PACKAGE_NAME + ".IMAGE_DOWNLOADED";
	
	/** プリロード失敗 */
	public final static String ACTION_PRELOAD_FAILED = PACKAGE_NAME + ".PRELOAD_FAILED";
	/** プリロード成功 */
	public final static String ACTION_PRELOAD_SUCCESS = PACKAGE_NAME + ".PRELOAD_SUCCESS";
	/** Scrape処理失敗 */
	public final static String ACTION_SCRAPE_FAILED = PACKAGE_NAME + ".SCRAPE_FAILED";
	/** 評価送信成功 */
	public final static String ACTION_RATE_SUCCESS = PACKAGE_NAME + ".RATE_SUCCESS";
	/** 評価送信失敗 */
	public final static String ACTION_RATE_FAILED = PACKAGE_NAME + ".RATE_FAILED";
	/** コメント投稿失敗 */
	public final static String ACTION_COMMENT_POST_FAILED = PACKAGE_NAME + ".COMMENT_POST_FAILED";
	/** コメント読み込み失敗 */
	public final static String ACTION_COMMENT_GET_FAILED = PACKAGE_NAME + ".COMMENT_GET_FAILED";
	/** コメント削除失敗 */
	public final static String ACTION_COMMENT_DELETE_FAILED = PACKAGE_NAME + ".COMMENT_DELETE_FAILED";
	/** ブックマーク編集情報登録失敗 */
	public final static String ACTION_BOOKMARK_EDIT_INFO_FAILURE = PACKAGE_NAME + ".BOOKMARK_EDIT_INFO_FAILURE";
	/** ログアウト完了 */
	public final static String ACTION_LOGOUT_DONE = PACKAGE_NAME + ".LOGOUT_DONE";
	/** ユーザ情報読み込み失敗 */
	public final static String ACTION_USER_INFO_GET_FAILED = PACKAGE_NAME + ".USER_INFO_GET_FAILED";
	/** ユーザ一覧読み込み失敗 */
	public final static String ACTION_USER_LIST_GET_FAILED = PACKAGE_NAME + ".USER_LIST_GET_FAILED";
	
	/**
	 * A bare int; this declaration gives no unit, so check how its users read it before changing
	 * it.
	 */
	public final static int TIMEOUT = 3;
	/* Status Class */
	public final static int NEED_TO_BE_DOWNLOAD = 0;
	/**
	 * Each status is the previous one plus one, giving 0, 1 and 2; inserting a new status between
	 * them shifts FOUND, so any stored or compared value must follow.
	 */
	public final static int WAIT_FOR_DUPLICATE = NEED_TO_BE_DOWNLOAD + 1;
	public final static int FOUND = WAIT_FOR_DUPLICATE + 1;
	
	// 各種通知のManager 
	/** 通知種別:ポップボード */
	public final static int NOTIFY_POPBOARD = 1;
	/** 通知種別:バージョンアップ通知 */
	public final static int NOTIFY_VERSIONUP = 2;

}
