package com.syrotor.bbq.util;

public class Util {

	/**
	 * True for null, empty or whitespace-only strings.
	 */
	public static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
