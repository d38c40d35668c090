/*
 * Cuts HTML down to the part from a start marker to an end marker, keeping the start marker but
 * not the end one.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

public class ShrinkUtil {

	private String startPattern;
	private String endPattern;

	public ShrinkUtil(String startPattern, String endPattern) {
		this.startPattern = startPattern;
		this.endPattern = endPattern;
	}

	public String shrink(String html) {
		int sIdx = html.indexOf(startPattern);
		// A marker found at offset 0 counts as missing. A missing end keeps the text to the end, a
		// missing start keeps it from the beginning, and if both are missing the input comes back
		// unchanged.
		int eIdx = html.indexOf(endPattern, (sIdx > 0) ? sIdx : 0);
		if(sIdx > 0 && eIdx > 0){
			return html.substring(sIdx, eIdx);
		}else if(sIdx > 0){
			return html.substring(sIdx);
		}else if(eIdx > 0){
			return html.substring(0, eIdx);
		}else{
			return html;
		}
	}
}
