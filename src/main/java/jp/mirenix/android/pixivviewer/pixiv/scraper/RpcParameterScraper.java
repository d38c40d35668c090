/*
 * Finds the first line that contains the rpc_t_id element and reads all RPC parameters from that
 * same line, returning null if no line has it. Each value is the text between the first > after
 * its id name and the next <. Numeric fields fall back to -1 when the name is absent or the text
 * is empty or not all digits.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import jp.mirenix.android.pixivviewer.entity.PixivRpcParameter;

public class RpcParameterScraper {

	public PixivRpcParameter scrape(String html) {
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		splitter.setString(html);
		for (String line : splitter) {
			if (line.contains("id=\"rpc_t_id")) {
				PixivRpcParameter rpcParameter = new PixivRpcParameter();
				// t_id stays as text, so it is null only when the id name is absent.
				rpcParameter.t_id = getText(line, "rpc_t_id");
				rpcParameter.i_id = getLong(line, "rpc_i_id");
				rpcParameter.u_id = getLong(line, "rpc_u_id");
				rpcParameter.e_id = getLong(line, "rpc_e_id");
				rpcParameter.qr = getInt(line, "rpc_qr");
				rpcParameter.mtime = getLong(line, "rpc_mtime");
				rpcParameter.x_restrict = getInt(line, "rpc_x_restrict");
				rpcParameter.restrict = getInt(line, "rpc_restrict");
				return rpcParameter;
			}
		}
		return null;
	}

	private static String getText(String str, String idAttribute) {
		int pos = str.indexOf(idAttribute);
		if (pos < 0) {
			return null;
		}
		// E.g. for id="rpc_qr">5</span> the text is 5.
		int start = str.indexOf('>', pos) + 1;
		int end = str.indexOf('<', start);
		return str.substring(start, end);
	}

	private static long getLong(String str, String idAttribute) {
		String s = getText(str, idAttribute);
		if (s == null || !isDigitOnly(s)) {
			return -1;
		}
		return Long.parseLong(s);
	}

	private static int getInt(String str, String idAttribute) {
		String s = getText(str, idAttribute);
		if (s == null || !isDigitOnly(s)) {
			return -1;
		}
		return Integer.parseInt(s);
	}

	private static boolean isDigitOnly(CharSequence str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c < '0' || '9' < c) {
				return false;
			}
		}
		// An empty string does not count as digits, so getLong and getInt return -1 for it; a
		// sign, space or decimal point also fails the check.
		return len > 0;
	}

}
