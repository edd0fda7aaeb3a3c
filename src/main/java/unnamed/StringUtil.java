package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Cuts a text into display lines. A line ends at the newline character, at the delimiter (if one
 * is set), and, once a pixel width is set, wherever the next character would pass that width,
 * measured with GameCanvas.font. Chinese text has no spaces, so long lines break between any two
 * characters; a run of Latin letters breaks at its last space instead.
 *
 * The lines are cut again whenever the text, the delimiter or the width changes, so a caller can
 * call setText and then setDelimiter and read getLine at once without calling wrap.
 */
public class StringUtil {

	/** Number of lines in the current text (0 while no text is set). */
	public int lineCount;

	private String text;
	private String[] lines;
	/** Extra break character, 0 for none. */
	private char delimiter;
	private char newline;
	/** Width limit in pixels, 0 for none. */
	private int maxWidth;
	private int maxHeight;

	public StringUtil() {
		this.newline = '\n';
		this.lines = new String[0];
		this.lineCount = 0;
	}

	public void setText(String s) {
		this.text = s;
		this.cut();
	}

	public void setDelimiter(char c) {
		this.delimiter = c;
		this.cut();
	}

	/**
	 * Breaks the text at newline, at the delimiter and at widthPx pixels. The width stays in force
	 * for later setText calls.
	 */
	public void wrap(int widthPx, char newline) {
		this.maxWidth = widthPx;
		this.newline = newline;
		this.cut();
	}

	/**
	 * Wraps to width w. The height is kept only for the record; callers page through the lines
	 * themselves.
	 */
	public void setBounds(int w, int h) {
		this.maxWidth = w;
		this.maxHeight = h;
		this.cut();
	}

	/**
	 * Line i, or "" for a negative i or one past the end (callers draw whole pages of rows).
	 */
	public String getLine(int i) {
		if (i < 0 || i >= this.lineCount) {
			return "";
		}
		return this.lines[i];
	}

	private void cut() {
		if (this.text == null) {
			this.lines = new String[0];
		} else {
			this.lines = breakLines(this.text, this.newline, this.delimiter, this.maxWidth);
		}
		this.lineCount = this.lines.length;
	}

	/**
	 * Wraps text to widthPx pixels, breaking also at newline. A null text gives one empty line.
	 */
	public static String[] wrap(String text, char newline, int widthPx) {
		return breakLines(text == null ? "" : text, newline, (char) 0, widthPx);
	}

	/**
	 * Splits s at every occurrence of the literal separator sep (any length). Empty pieces at the
	 * end are dropped, so "" and null give an empty array.
	 */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return new String[0];
		}
		Vector parts = new Vector();
		if (sep == null || sep.length() == 0) {
			parts.addElement(s);
		} else {
			int from = 0;
			int at;
			while ((at = s.indexOf(sep, from)) >= 0) {
				parts.addElement(s.substring(from, at));
				from = at + sep.length();
			}
			parts.addElement(s.substring(from));
		}
		int n = parts.size();
		while (n > 0 && ((String) parts.elementAt(n - 1)).length() == 0) {
			n--;
		}
		String[] out = new String[n];
		for (int i = 0; i < n; i++) {
			out[i] = (String) parts.elementAt(i);
		}
		return out;
	}

	/**
	 * The one line breaker behind both APIs. delim 0 means no delimiter, width 0 or less means no
	 * width limit. One break character at the very end gives no extra empty line.
	 */
	private static String[] breakLines(String text, char nl, char delim, int width) {
		if (text.indexOf('\r') >= 0) {
			StringBuffer sb = new StringBuffer(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c != '\r') {
					sb.append(c);
				}
			}
			text = sb.toString();
		}

		Font font = GameCanvas.font;
		Vector out = new Vector();
		int len = text.length();
		int lineStart = 0;
		int lineW = 0;
		int i = 0;

		while (i < len) {
			char c = text.charAt(i);

			if (c == nl || (delim != 0 && c == delim)) {
				out.addElement(text.substring(lineStart, i));
				i++;
				lineStart = i;
				lineW = 0;
				continue;
			}

			int cw = font.charWidth(c);
			if (width > 0 && i > lineStart && lineW + cw > width) {
				int end = i;
				int next = i;
				if (c == ' ') {
					// Break at this space and drop it.
					next = i + 1;
				} else {
					int sp = text.lastIndexOf(' ', i - 1);
					int run = i;
					while (run > lineStart && isWordChar(text.charAt(run - 1))) {
						run--;
					}
					if (sp > lineStart && isLatinRun(text, sp + 1, i + 1)) {
						end = sp;
						next = sp + 1;
					} else if (isWordChar(c) && run > lineStart) {
						// Keep a number or Latin word whole.
						end = run;
						next = run;
					} else if (isNoStart(c) && i - 1 > lineStart) {
						// Punctuation does not start a line: take the character before it along.
						end = i - 1;
						next = i - 1;
					}
				}
				out.addElement(text.substring(lineStart, end));
				i = next;
				lineStart = next;
				lineW = 0;
				continue;
			}

			lineW += cw;
			i++;
		}

		if (lineStart < len || out.size() == 0) {
			out.addElement(text.substring(lineStart));
		}

		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/** True when text[from..to) holds no CJK character, so it reads as one Latin word. */
	private static boolean isLatinRun(String text, int from, int to) {
		if (to > text.length()) {
			to = text.length();
		}
		for (int i = from; i < to; i++) {
			if (text.charAt(i) >= 0x2E80) {
				return false;
			}
		}
		return true;
	}

	private static boolean isWordChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isNoStart(char c) {
		return "，。！？、；：”’）》】」…,.!?;:)".indexOf(c) >= 0;
	}
}
