/*
 * Walks a string with a moving offset, chaining find calls that locate markers and then pull out
 * text between quote characters, optionally parsed as numbers. The first miss sets a sticky failed
 * flag that turns every later move into a no-op. mayFail saves a fallback offset, and
 * resetFailure, which each quoted call runs, clears a failure and rewinds there.
 */
package jp.mirenix.android.pixivviewer.util;

import jp.mirenix.android.pixivviewer.AppLog;

public class StringFinder {
	/**
	 * While set, every navigation call returns at once without moving, until resetFailure clears
	 * it.
	 */
	private boolean failed;
	private String src;
	/**
	 * Offset saved by mayFail; -1 means no fallback is armed, so resetFailure leaves a failure in
	 * place.
	 */
	private int mayfail = -1;
	private int offset;
	/**
	 * Length of the last match, consumed by advance so the offset can land just past it.
	 */
	private int lastMatchedLength;

	public StringFinder(String src) {
		this.src = src;
	}

	public StringFinder find(String pattern) {
		return find(pattern, true);
	}

	public StringFinder find(String pattern, boolean advances) {
		if (failed) return this;
		// The search starts at the current offset, so a match that was not advanced past is found
		// again at the same place.
		int pos = src.indexOf(pattern, offset);
		if (pos < 0) {
			failed = true;
		} else {
			offset = pos;
			lastMatchedLength = pattern.length();
			if (advances) {
				advance();
			}
		}

		return this;
	}

	public StringFinder find(char pattern) {
		return find(pattern, true);
	}

	public StringFinder find(char pattern, boolean advances) {
		if (failed) return this;
		int pos = src.indexOf(pattern, offset);
		if (pos < 0) {
			failed = true;
		} else {
			offset = pos;
			lastMatchedLength = 1;
			if (advances) {
				advance();
			}
		}

		return this;
	}

	public StringFinder rfind(String pattern) {
		return rfind(pattern, true, false);
	}

	public StringFinder rfind(String pattern, boolean advances, boolean fromOffset) {
		if (failed) return this;
		// Without fromOffset the whole string is searched from its end, and the current offset is
		// ignored.
		int pos = fromOffset ? src.lastIndexOf(pattern, offset) : src.lastIndexOf(pattern);
		if (pos < 0) {
			failed = true;
		} else {
			offset = pos;
			lastMatchedLength = pattern.length();
			if (advances) {
				advance();
			}
		}

		return this;
	}

	public StringFinder rfind(char pattern) {
		return rfind(pattern, true, false);
	}

	public StringFinder rfind(char pattern, boolean advances, boolean fromOffset) {
		if (failed) return this;
		int pos = fromOffset ? src.lastIndexOf(pattern, offset) : src.lastIndexOf(pattern);
		if (pos < 0) {
			failed = true;
		} else {
			offset = pos;
			lastMatchedLength = 1;
			if (advances) {
				advance();
			}
		}

		return this;
	}

	public StringFinder advance() {
		if (failed) return this;
		// Zeroing the length makes a second advance a no-op until another match sets it again.
		offset += lastMatchedLength;
		lastMatchedLength = 0;
		return this;
	}

	public StringFinder advance(int delta) {
		if (failed) return this;
		// A move below zero sets failed instead of leaving a negative offset; moving past the end
		// is not checked.
		if (offset + delta < 0) {
			failed = true;
		} else {
			offset += delta;
		}
		return this;
	}

	public StringFinder back() {
		if (failed) return this;
		offset -= 1;
		return this;
	}

	public StringFinder back(int delta) {
		if (failed) return this;
		if (offset - delta < 0) {
			failed = true;
		} else {
			offset -= delta;
		}
		return this;
	}

	public StringFinder advance2(int delta) {
		if (failed) return this;
		// Moves relative to the end of the last match; e.g. a 3-char match at 10 with delta 2
		// gives offset 15.
		if (offset + delta + lastMatchedLength < 0) {
			failed = true;
		} else {
			offset += delta + lastMatchedLength;
			lastMatchedLength = 0;
		}
		return this;
	}

	public void setOffset(int pos) {
		this.offset = pos;
	}

	public int getOffset() {
		return this.offset;
	}

	public String squoted() {
		return quoted('\'', '\'');
	}

	public String dquoted() {
		return quoted('"', '"');
	}

	public String quoted(String lq, String rq) {
		if (failed) {
			resetFailure();
			return null;
		}
		// The opening quote is found without advancing, then advance steps past it so the closing
		// search starts after it; in a='xy' the opening is at 2, the closing at 5, and xy is
		// returned.
		int leftBegin = find(lq,false).getOffset(); advance();
		int rightBegin = find(rq, false).getOffset(); advance();
		// A miss on either quote lands here; the offset is rewound only if mayFail saved one.
		if (failed) {
			resetFailure();
			return null;
		} else {
			// Running resetFailure on success too disarms the mayFail fallback, so each quoted
			// call uses it up.
			resetFailure();
			return src.substring(leftBegin + lq.length(), rightBegin);
		}
	}

	public String quoted(char lq, char rq) {
		if (failed) {
			resetFailure();
			return null;
		}

		int leftBegin = find(lq,false).getOffset(); advance();
		int rightBegin = find(rq, false).getOffset(); advance();
		if (failed) {
			resetFailure();
			return null;
		} else {
			resetFailure();
			return src.substring(leftBegin + 1, rightBegin);
		}
	}

	private static Integer parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			AppLog.w("failed to parseInt", e);
		}

		return null;
	}

	public Integer quotedInt(String lq, String rq) {
		String quoted = quoted(lq,rq);
		if (quoted != null) return parseInt(quoted);
		return null;
	}

	public Integer quotedInt(char lq, char rq) {
		String quoted = quoted(lq,rq);
		if (quoted != null) return parseInt(quoted);
		return null;
	}

	private static Long parseLong(String s) {
		try {
			// Takes the first run of digits; e.g. "1,234" has its first digit at 0 and the comma
			// at 1, so it yields 1.
			int left = 0, right = s.length();
			for (int i = 0; i < s.length(); ++i) {
				if (Character.isDigit(s.charAt(i))) {
					left = i;
					break;
				}
			}

			for (int i = left + 1; i < s.length(); ++i) {
				if (!Character.isDigit(s.charAt(i))) {
					right = i;
					break;
				}
			}

			// A string of digits only leaves both bounds unchanged and is parsed whole.
			if (left == 0 && right == s.length()) return Long.parseLong(s);
			else if (left < 0 || right > s.length() || left > right) return null;
			else {
				return Long.parseLong(s.substring(left,right));
			}
		} catch (NumberFormatException e) {
			AppLog.w("failed to parseLong", e);
		}

		return null;
	}

	public Long quotedLong(String lq, String rq) {
		String quoted = quoted(lq,rq);
		if (quoted != null) return parseLong(quoted);
		return null;
	}

	public Long quotedLong(char lq, char rq) {
		String quoted = quoted(lq,rq);
		if (quoted != null) return parseLong(quoted);
		return null;
	}

	public boolean isFailed() {
		return failed;
	}

	public void resetFailure() {
		// Nothing changes unless mayFail armed a fallback.
		if (mayfail >= 0) {
			if (failed) {
				failed = false;
				offset = mayfail;
			}
			mayfail = -1;
		}
	}

	public StringFinder mayFail() {
		if (failed) return this;
		// Not recorded after a failure, so a later mayFail cannot hide an earlier miss.
		mayfail = offset;
		return this;
	}
}
