/*
 * Keeps a running progress and maximum that callers grow with addProgress and addMaxProgress, and
 * reports progress scaled to devisor, such as a percentage when devisor is 100.
 */
package jp.mirenix.android.pixivviewer.util;

public class ProgressCalculator {
	private long progress;	// 進捗計算用。
	private long maxProgress;	// 進捗計算用。
	private long devisor;	// 進捗が到達した割合に devisor を掛けた値を返す。

	public ProgressCalculator(long progress, long maxProgress, long devisor) {
		super();
		this.progress = progress;
		this.maxProgress = maxProgress;
		this.devisor = devisor;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(long maxProgress) {
		this.maxProgress = maxProgress;
	}

	public long getDevisor() {
		return devisor;
	}

	public void setDevisor(long devisor) {
		this.devisor = devisor;
	}

	public void addProgress(long p) {
		progress += p;
	}

	public void addMaxProgress(long max) {
		maxProgress += max;
	}

	/**
	 * A devisor of 0 is replaced by 1 and stored, so this getter can change state; a zero maximum
	 * returns 0 instead of dividing by zero.
	 */
	public long getProgressPerDevisor() {
		if (devisor == 0) {
			devisor = 1;
		}

		if (maxProgress == 0) {
			return 0;
		}

		// The math is done in double so progress*devisor cannot overflow a long; e.g. 30 of 120
		// with devisor 100 gives 25, and fractions are truncated toward zero.
		return (long)((double)progress*(double)devisor/(double)maxProgress);
	}

}
