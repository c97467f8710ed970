// Stand-in for Brigadier's StringReader: a cursor over the command line with readers for words, quoted strings, numbers and booleans.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class StringReader {
	/**
	 * Every error this reader throws shares this one exception type, whereas Brigadier gives each
	 * kind its own built-in type, so getType cannot tell them apart here.
	 */
	private static final DynamicCommandExceptionType ERROR = new DynamicCommandExceptionType(text -> new LiteralMessage(String.valueOf(text)));

	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public String getRemaining() {
		return string.substring(cursor);
	}

	public boolean canRead(int length) {
		return cursor + length <= string.length();
	}

	public boolean canRead() {
		return canRead(1);
	}

	public char peek() {
		return string.charAt(cursor);
	}

	public char peek(int offset) {
		return string.charAt(cursor + offset);
	}

	public char read() {
		return string.charAt(cursor++);
	}

	public void skip() {
		cursor++;
	}

	public static boolean isAllowedInUnquotedString(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
				|| c == '_' || c == '-' || c == '.' || c == '+';
	}

	public static boolean isQuotedStringStart(char c) {
		return c == '"' || c == '\'';
	}

	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek())) {
			cursor++;
		}
		return string.substring(start, cursor);
	}

	public String readQuotedString() throws CommandSyntaxException {
		if (!canRead()) {
			return "";
		}
		char quote = peek();
		if (!isQuotedStringStart(quote)) {
			throw ERROR.createWithContext(this, "Expected quote to start a string");
		}
		cursor++;
		StringBuilder out = new StringBuilder();
		while (canRead()) {
			char c = read();
			if (c == '\\') {
				if (!canRead()) {
					break;
				}
				char next = peek();
				if (next != quote && next != '\\') {
					throw ERROR.createWithContext(this, "Invalid escape sequence '" + next + "' in quoted string");
				}
				out.append(read());
			} else if (c == quote) {
				return out.toString();
			} else {
				out.append(c);
			}
		}
		throw ERROR.createWithContext(this, "Unclosed quoted string");
	}

	public String readString() throws CommandSyntaxException {
		if (canRead() && isQuotedStringStart(peek())) {
			return readQuotedString();
		}
		return readUnquotedString();
	}

	public boolean readBoolean() throws CommandSyntaxException {
		int start = cursor;
		String value = readString();
		if (value.isEmpty()) {
			throw ERROR.createWithContext(this, "Expected bool");
		}
		if (value.equals("true")) {
			return true;
		}
		if (value.equals("false")) {
			return false;
		}
		cursor = start;
		throw ERROR.createWithContext(this, "Invalid bool, expected true or false but found '" + value + "'");
	}

	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber("integer");
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw ERROR.createWithContext(this, "Invalid integer '" + number + "'");
		}
	}

	public long readLong() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber("long");
		try {
			return Long.parseLong(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw ERROR.createWithContext(this, "Invalid long '" + number + "'");
		}
	}

	public double readDouble() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber("double");
		try {
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw ERROR.createWithContext(this, "Invalid double '" + number + "'");
		}
	}

	private String readNumber(String kind) throws CommandSyntaxException {
		int start = cursor;
		while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) {
			cursor++;
		}
		if (start == cursor) {
			throw ERROR.createWithContext(this, "Expected " + kind);
		}
		return string.substring(start, cursor);
	}
}
