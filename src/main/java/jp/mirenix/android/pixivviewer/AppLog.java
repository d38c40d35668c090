/*
 * Static wrappers over android.util.Log that log every message under one fixed tag; the
 * two-argument variants also log a Throwable's stack trace.
 */
package jp.mirenix.android.pixivviewer;

import android.util.Log;

/** ログ出力クラス */
public class AppLog {
	/**
	 * Every message in the app goes under this one tag, so it is the string to filter logcat by.
	 */
	private final static String TAG = "pxv";

	/** デバッグログ出力 */
	public static void d(String message) {
        Log.d(TAG, message);
    }
    
    /** インフォログ出力 */
    public static void i(String message) {
        Log.i(TAG, message);
    }

    /** ワーニングログ出力 */
    public static void w(String message) {
        Log.w(TAG, message);
    }

    /** エラーログ出力 */
    public static void e(String message) {
        Log.e(TAG, message);
    }

    /** ワーニングログ出力 Throwable付き */
    public static void w(String message, Throwable tr) {
        Log.w(TAG, message, tr);
    }

    /** エラーログ出力 Throwable付き */
    public static void e(String message, Throwable tr) {
        Log.e(TAG, message, tr);
    }
}
