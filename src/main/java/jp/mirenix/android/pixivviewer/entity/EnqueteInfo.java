/*
 * One answer choice with its count; answerCount defaults to -1.
 */
package jp.mirenix.android.pixivviewer.entity;

public class EnqueteInfo {
	public String answer;
	public int answerCount = -1;
}
