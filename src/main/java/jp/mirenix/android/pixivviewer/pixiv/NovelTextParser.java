/*
 * Turns novel markup text into typed paragraphs, split into pages by newpage markers. The
 * constructor runs parse once and keeps the list. getParagraph and getImageParagraphs then only
 * filter that list. parse normalises the text so each bracket tag sits on its own line, groups the
 * lines into paragraphs, and lets createParagraph decide each paragraph's type.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NovelTextParser {

	public static abstract class Paragraph {
		public String text;
	}
	
	public static class TextParagraph extends Paragraph {}
	public static class ChapterTitleParagraph extends Paragraph {}

	public static class ImageParagraph extends Paragraph {}
	public static class LinkParagraph extends Paragraph {
		public String linkTitle;
	}
	public static class NewpageParagraph extends Paragraph {}
	
	private List<Paragraph> paras;
	
	public NovelTextParser(String novelText) {
		paras = parse(novelText);
	}

	/**
	 * Matches "[[jumpuri: A > B]]" and also accepts "&gt;" as the separator; group 1 is the text
	 * before the separator and group 2 the text after it.
	 */
	private final static Pattern JUMPURI_PATTERN = Pattern.compile("\\[\\s*\\[jumpuri:\\s*([^>&]+)(?:>|&gt;)\\s*([^\\]]+)\\]\\s*\\]");
	
	/**
	 * novelText must not be null. Text lines are joined with "\n" until a blank line or a bracket
	 * tag ends them, and each tag line becomes its own paragraph. For example,
	 * "a\nb\n\n[newpage]\nc" gives Text("a\nb"), Newpage, Text("c"). Blank or empty input yields
	 * one TextParagraph with empty text.
	 */
	private static List<Paragraph> parse(String novelText) {
		List<Paragraph> result = new ArrayList<NovelTextParser.Paragraph>();
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
		// 全角スペース置換
		novelText = novelText.replaceAll("\u3000", " ");
		// 改行(CRLF)をLFに置換
		novelText = novelText.replaceAll("\\r", "");
		// pixivの特殊文法対策：誤った改行対策
		novelText = novelText.replaceAll("](\\S)", "]\n$1");
		novelText = novelText.replaceAll("(\\S)\\[", "$1\n[");
		// The newline insertion above turns "[[" into "[\n[" and "]]" into "]\n]", which is why
		// the pattern allows whitespace between the brackets. Each matched link is replaced by its
		// text before the separator.
		novelText = JUMPURI_PATTERN.matcher(novelText).replaceAll("$1");
		splitter.setString(novelText);
		
		// 文ごとに改行コードを入れてparagraphを作る
		boolean startFlag = false;
		StringBuilder tmp = new StringBuilder();
		for (String s : splitter) {
			// startFlag stays false until a non-blank line opens a paragraph, so runs of blank
			// lines are skipped instead of making empty paragraphs.
			if (startFlag) {
				// 連続する空行は無視
				boolean emptyLine = TextUtils.isEmpty(s.trim());
				if ((emptyLine || tmp.toString().trim().matches("\\[.+\\]") || s.trim().matches("\\[.+\\]"))) {
					String lastStrs = tmp.toString().trim();
					tmp = new StringBuilder();
					if (!emptyLine) tmp.append(s);
					Paragraph p = createParagraph(lastStrs);
					if (p != null) result.add(p);
					startFlag = !emptyLine;
					continue;
				}
				tmp.append("\n").append(s);
			} else {
				if (!TextUtils.isEmpty(s.trim())) {
					tmp.append(s);
					startFlag = true;
				}
			}
		}

		// Flushes the last paragraph, which no blank line or tag closed.
		Paragraph p = createParagraph(tmp.toString().trim());
		if (p != null) result.add(p);
		
		return result;
	}
	
	/**
	 * page is zero-based: the first loop skips past page newpage markers and the second collects
	 * up to the next one. With Text, Newpage, Text, page 1 gives the second Text, and a page past
	 * the last marker gives an empty list.
	 */
	public List<Paragraph> getParagraph(int page) {
		List<Paragraph> retval = new ArrayList<NovelTextParser.Paragraph>();
		Iterator<Paragraph> iter = paras.iterator();
		int pagecnt = 0;
		
		while (pagecnt != page && iter.hasNext()) {
			Paragraph para = iter.next();
			if (para instanceof NewpageParagraph) pagecnt++;
		}
		while (iter.hasNext()) {
			Paragraph para = iter.next();
			if (para instanceof NewpageParagraph) {
				break;
			} else {
				retval.add(para);
			}
		}
		return retval;
	}
	
	public List<Paragraph> getImageParagraphs() {
		List<Paragraph> retval = new ArrayList<NovelTextParser.Paragraph>();
		for (Paragraph para : paras) {
			if (para instanceof ImageParagraph) {
				retval.add(para);
			}
		}
		return retval;
	}
	
	/**
	 * A string that starts with "[" but has none of the known prefixes returns null and is dropped
	 * by the caller. For tags, text is the part between the first ':' and the last ']', so
	 * "[chapter:Intro]" gives "Intro".
	 */
	private static Paragraph createParagraph(String s) {
		Paragraph p = null;
		
		if (!s.startsWith("[")) {
			p = new TextParagraph();
			p.text = s;
		} else if (s.equals("[newpage]")) {
			p = new NewpageParagraph();
		} else if (s.startsWith("[chapter:")) {
			int c1 = s.indexOf(':');
			int c2 = s.lastIndexOf(']');
			p = new ChapterTitleParagraph();
			p.text = s.substring(c1 + 1, c2);
		} else if (s.startsWith("[pixivimage:")) {
			int c1 = s.indexOf(':');
			int c2 = s.lastIndexOf(']');
			p = new ImageParagraph();
			p.text = s.substring(c1 + 1, c2);
		} else if (s.startsWith("[jump:")) {
			int c1 = s.indexOf(':');
			int c2 = s.lastIndexOf(']');
			p = new LinkParagraph();
			p.text = s.substring(c1 + 1, c2);
		} else if (s.startsWith("[[jumpuri:")) {
			Matcher m = JUMPURI_PATTERN.matcher(s);
			if (m.find()) {
				p = new LinkParagraph();
				p.text = m.group(2);
				((LinkParagraph) p).linkTitle = m.group(1);
			}
		}

		return p;
	}
}
