/*
 * Unchecked exception for scrape failures, with the standard constructors for a message, a cause,
 * or both.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

public class ScrapeFailureException extends RuntimeException {

	private static final long serialVersionUID = 556106672008637847L;

	public ScrapeFailureException() {
	}

	public ScrapeFailureException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ScrapeFailureException(String detailMessage) {
		super(detailMessage);
	}

	public ScrapeFailureException(Throwable throwable) {
		super(throwable);
	}

}
