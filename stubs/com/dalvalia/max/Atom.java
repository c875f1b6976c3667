/*
 * Holds one Integer, Float or String and converts it. A symbol reads as the number 0, a number as
 * the empty symbol, and toInt truncates the float value. The array helpers convert each atom in
 * turn, with toByte and toShort narrowing the truncated int.
 */
package com.dalvalia.max;

/**
 * Stand-in for Max's Java API (Max can't run here): an int, float or symbol atom, with the members
 * this project calls.
 */
public class Atom {

	public static final Atom[] emptyArray = new Atom[0];

	private final Object value;

	private Atom(Object value) {
		this.value = value;
	}

	public static Atom newAtom(int value) {
		return new Atom(Integer.valueOf(value));
	}

	public static Atom newAtom(float value) {
		return new Atom(Float.valueOf(value));
	}

	public static Atom newAtom(String value) {
		return new Atom(value);
	}

	public boolean isInt() {
		return value instanceof Integer;
	}

	public boolean isFloat() {
		return value instanceof Float;
	}

	public boolean isString() {
		return value instanceof String;
	}

	/** A number's symbol is empty. */
	public String getString() {
		return isString() ? (String) value : "";
	}

	/** A symbol's number is 0. */
	public float getFloat() {
		return isString() ? 0 : ((Number) value).floatValue();
	}

	public int toInt() {
		return (int) getFloat();
	}

	/** A symbol gives its first character, a number the character of that code. */
	public char toChar() {
		if (isString()) {
			String s = (String) value;
			return s.isEmpty() ? '\0' : s.charAt(0);
		}
		return (char) toInt();
	}

	/** A number is true unless 0; a symbol unless empty or "false". */
	public boolean toBoolean() {
		if (isString()) {
			return !getString().isEmpty() && !getString().equals("false");
		}
		return getFloat() != 0;
	}

	public String toString() {
		return String.valueOf(value);
	}

	public static boolean[] toBoolean(Atom[] atoms) {
		boolean[] values = new boolean[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].toBoolean();
		return values;
	}

	public static int[] toInt(Atom[] atoms) {
		int[] values = new int[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].toInt();
		return values;
	}

	public static long[] toLong(Atom[] atoms) {
		long[] values = new long[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].toInt();
		return values;
	}

	public static double[] toDouble(Atom[] atoms) {
		double[] values = new double[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].getFloat();
		return values;
	}

	public static float[] toFloat(Atom[] atoms) {
		float[] values = new float[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].getFloat();
		return values;
	}

	public static char[] toChar(Atom[] atoms) {
		char[] values = new char[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].toChar();
		return values;
	}

	public static byte[] toByte(Atom[] atoms) {
		byte[] values = new byte[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = (byte) atoms[i].toInt();
		return values;
	}

	public static short[] toShort(Atom[] atoms) {
		short[] values = new short[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = (short) atoms[i].toInt();
		return values;
	}

	public static String[] toString(Atom[] atoms) {
		String[] values = new String[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			values[i] = atoms[i].toString();
		return values;
	}
}
