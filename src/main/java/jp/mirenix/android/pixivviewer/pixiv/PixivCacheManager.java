/*
 * Maps image URLs to files in one cache directory and keeps that directory under a size limit.
 * init and cachePreferenceChanged choose internal or external storage from the preference and
 * empty the location not in use. cacheDir is shared by get, url2file, clear and the background
 * trim. When built with canGc true, get starts a trim on every 32nd call off the main thread,
 * deleting the oldest files until the total fits the limit.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

public class PixivCacheManager {
	private PixivPreference prefs;
	private File cacheDir, extCacheDir, devCacheDir;
	private boolean canGc;
	private int gccount = 0;
	
	public PixivCacheManager(Context context) {
		init(context);
		canGc = false;
	}

	public PixivCacheManager(Context context, boolean canGc) {
		init(context);
		this.canGc = canGc;
	}
	
	private void init(Context context) {
		prefs = new PixivPreference(context);
		String cacheLocation = prefs.getCacheLocation();
		boolean isSDCardMounted;

		extCacheDir = context.getExternalCacheDir();
		devCacheDir = context.getCacheDir();

		isSDCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// External storage is used only when it is chosen and mounted. Otherwise the internal
		// directory is used, so a missing card falls back without notice.
		if ("ext".equals(cacheLocation) && isSDCardMounted) {
			cacheDir = extCacheDir;
			clear(devCacheDir);
		} else {
			cacheDir = devCacheDir;

			// 外部をクリアする
			if (isSDCardMounted) {
				clear(extCacheDir);
			}
		}
		
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) AppLog.e("Failed to create dir:" + cacheDir);
		}
	}
	
	/**
	 * Reuses the preferences held since construction, then trims with no file kept, so a lowered
	 * limit takes effect at once.
	 */
	public void cachePreferenceChanged(Context context) {
		boolean isSDCardMounted;
		
		isSDCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		AppLog.d("new cache location: " + prefs.getCacheLocation());
		AppLog.d("new cache limit: " + prefs.getCacheLimit());
		if ("ext".equals(prefs.getCacheLocation()) && isSDCardMounted) {
			cacheDir = extCacheDir;
			clear(devCacheDir);
		} else {
			cacheDir = devCacheDir;

			// 外部をクリアする
			if (isSDCardMounted) {
				clear(extCacheDir);
			}
		}
		
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) AppLog.e("failed to create dir:" + cacheDir);
		}
		
		gcCache(null);
	}
	
	/**
	 * Returns the path only; the file may not exist yet. synchronized guards gccount between
	 * callers.
	 */
	public synchronized File get(String url) {
		if (url == null) return null;

		File f = url2file(url);
		if (!canGc) return f;
		
		// 32回に1回くらいキャッシュチェック・実行
		if (Looper.getMainLooper() == Looper.myLooper()) {
			// UIスレッドからはチェックしない
		} else if (++gccount == 32) {
			gccount = 0;
			gcCache(f);
		}
		
		return f;
	}
	
	/**
	 * キャッシュサイズをチェックして上限を割るまでファイル削除する
	 * @param keepFile　削除対象から除外するファイル
	 */
	private void gcCache(final File keepFile) {
		// 容量オーバーチェック
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				File[] files = cacheDir.listFiles();
				long filelength = 0;
				long totalSize = 0;
				TargetFileInfo[] dset;
				
				if (files == null || files.length == 0) return null;
				
				// サイズ計算
				for (File f : files) {
					totalSize += f.length();
				}
				
				// 取得しているイメージキャッシュ数量（メガバイト）
				// 1024ベースではなく1000ベースでのmb
				long limit = (long) (prefs.getCacheLimit() * 1E6);
				if (totalSize <= limit) return null;

				// 最終更新が古い順にソート
				dset = new TargetFileInfo[files.length];
				for (int i = 0; i < dset.length; i++) {
					dset[i] = new TargetFileInfo(files[i], files[i].lastModified());
				}
				Arrays.sort(dset, filecomp);
				
				// 削除
				for (int i = 0; totalSize > limit && i < dset.length; i++) {
					File f = dset[i].file;
					filelength = f.length();
					if (!f.equals(keepFile)) {
						AppLog.i("deleting cache: " + f.getAbsolutePath());
						if (f.delete()) {
							totalSize -= filelength;
						}
					}
				}
				return null;
			}}.execute();
	}
	
	/**
	 * 現在設定しているキャッシュディレクトリをクリア
	 */
	public void clear() {
		AppLog.i("clearing all cache data");
		clear(cacheDir);
	}
	
	/**
	 * ディレクトリをクリア（再帰無し）
	 */
	private void clear(File dir) {
		if (dir == null) return;
		
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.delete()) AppLog.w("failed to delete:" + f);
			}
		}
	}
	
	/** ファイルソートの基準情報 */
	private static class TargetFileInfo {
		/** 対象ファイル */
		public File file;
		/** 最終更新日 */
		public long lastModified;
		
		public TargetFileInfo(File f, long l) {
			file = f;
			lastModified = l;
		}
	}
	/** ファイルソータ */
	private Comparator<TargetFileInfo> filecomp = new Comparator<PixivCacheManager.TargetFileInfo>() {
		@Override
		public int compare(TargetFileInfo lhs, TargetFileInfo rhs) {
			if (lhs.lastModified < rhs.lastModified) {
				return -1;
			} else if (lhs.lastModified > rhs.lastModified) {
				return 1;
			}
			return 0;
		}};
	
	/**
	 * URLに対応するキャッシュファイルを返す。<br>
	 * キャッシュファイル名は、ホスト名の「.pixiv.net」の部分とパス区切りを「_」に置換。
	 */
	private File url2file(String targetUrl) {
		Uri dlUri = Uri.parse(targetUrl);
		String domainPart = dlUri.getHost();
		if (domainPart == null) domainPart = "";
		return new File(cacheDir.getAbsolutePath(), domainPart.replace(".pixiv.net", "_")
				+ dlUri.getPath().replaceAll(Pattern.quote(File.separator), "_"));
	}
}
