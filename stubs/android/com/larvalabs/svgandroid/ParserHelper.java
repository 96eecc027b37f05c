// Plain stand-in for svg-android 2.0.3's ParserHelper (the SVG path number scanner), whose original reads String's private char array: on JDK 9+ that array is a byte array, so every SVG path failed here. The same scanner over s.toCharArray().
package com.larvalabs.svgandroid;

public class ParserHelper {
	private final char[] s;
	private final int n;
	private char current;
	public int pos;

	public ParserHelper(String sText, int iPos) {
		s = sText.toCharArray();
		n = s.length;
		pos = iPos;
		current = s[iPos];
	}

	private char read() {
		if (pos < n) pos++;
		return pos == n ? '\0' : s[pos];
	}

	public void skipWhitespace() {
		while (pos < n && Character.isWhitespace(s[pos])) advance();
	}

	public void skipNumberSeparator() {
		while (pos < n && (s[pos] == ' ' || s[pos] == ',' || s[pos] == '\t' || s[pos] == '\n')) advance();
	}

	public void advance() {
		current = read();
	}

	/** The number that starts here (sign, digits, fraction, exponent); NaN when none does. */
	public float parseFloat() {
		int iStart = pos;
		if (current == '+' || current == '-') advance();
		while (current >= '0' && current <= '9') advance();
		if (current == '.') advance();
		while (current >= '0' && current <= '9') advance();
		if ((current == 'e' || current == 'E') && pos + 1 < n && (Character.isDigit(s[pos + 1]) || s[pos + 1] == '-' || s[pos + 1] == '+')) {
			advance();
			advance();
			while (current >= '0' && current <= '9') advance();
		}
		try {
			return Float.parseFloat(new String(s, iStart, pos - iStart));
		} catch (NumberFormatException ex) {
			return Float.NaN;
		}
	}

	public float nextFloat() {
		skipWhitespace();
		float f = parseFloat();
		skipNumberSeparator();
		return f;
	}

	public int nextFlag() {
		skipWhitespace();
		int iFlag = current - '0';
		current = read();
		skipNumberSeparator();
		return iFlag;
	}
}
