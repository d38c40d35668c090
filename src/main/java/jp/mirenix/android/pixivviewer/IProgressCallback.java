/*
 * Receives progress events: a maximum, a current value (both long) and a finish signal.
 */
package jp.mirenix.android.pixivviewer;

/**
 * プログレスイベントコールバック（変更通知コールバック）。
 */
public interface IProgressCallback {
	void setProgress(long progress);
	void finishProgress();
	void setMaxProgress(long max_progress);
}
