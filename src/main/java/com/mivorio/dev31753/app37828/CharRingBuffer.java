/*
 * Keeps the most recent characters in a fixed array written round in a circle, so a stream can be
 * checked for a trailing marker without keeping all of it.
 */
package com.mivorio.dev31753.app37828;

/**
 * The last capacity characters appended, oldest first.
 */
final class CharRingBuffer {
	private final char[] chars;
	private int next;
	private int length;

	CharRingBuffer(int capacity) {
		chars = new char[capacity];
	}

	void append(char c) {
		chars[next] = c;
		next = (next + 1) % chars.length;
		if (length < chars.length)
			length++;
	}

	/** Whether the characters kept end with suffix. */
	boolean endsWith(String suffix) {
		int n = suffix.length();
		if (n > length)
			return false;
		// Adding chars.length keeps the index non-negative; with capacity 4, next 1 and a suffix
		// of 2, it reads slots 3 then 0.
		for (int i = 0; i < n; i++)
			if (chars[(next - n + i + chars.length) % chars.length] != suffix.charAt(i))
				return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			s.append(chars[(next - length + i + chars.length) % chars.length]);
		return s.toString();
	}
}
