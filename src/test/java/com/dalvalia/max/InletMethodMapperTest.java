/*
 * Drives InletMethodMapper against Target. Each case turns a space-separated string into atoms
 * with MaxHost.atoms, resolves a method from the message name and the atoms, calls it with coerced
 * parameters, and reads back the text that the chosen overload stored in call. The cases fix the
 * rules: array overloads are picked by the first atom's type, other overloads by argument count
 * and types with extra atoms dropped, and atoms are coerced to the parameter types or left as
 * defaults.
 */
package com.dalvalia.max;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * How messages are mapped to a target's methods and their atoms to the parameters.
 */
public class InletMethodMapperTest {

	public static class Target {
		String call;

		public void list(Atom[] a) { call = "Atom[] " + a.length; }
		public void list(int[] a) { call = "int[]"; }

		public void typed(long[] a) { call = "long[] " + Arrays.toString(a); }
		public void typed(double[] a) { call = "double[] " + Arrays.toString(a); }
		public void typed(String[] a) { call = "String[] " + Arrays.toString(a); }

		public void none() { call = "none()"; }
		public void none(int i) { call = "none(int)"; }

		public void pair(int i) { call = "pair(int) " + i; }
		public void pair(int i, float f) { call = "pair(int, float) " + i + " " + f; }
		public void pair(String s, int i) { call = "pair(String, int) " + s + " " + i; }

		public void coerced(boolean b, char c, String s, long l, double d) { call = b + " " + c + " " + s + " " + l + " " + d; }
		public void missing(int i, float f, String s, boolean b) { call = i + " " + f + " " + s + " " + b; }
		public void small(short s, byte b, char c) { call = s + " " + b + " " + (int) c; }
	}

	private final Target target = new Target();
	private final InletMethodMapper mapper = new InletMethodMapper(target);

	private String call(String message, String atoms) throws Exception {
		// An empty string must give no atoms, because "".split(" ") gives one empty word, which
		// would become a symbol.
		Atom[] args = MaxHost.atoms(atoms.isEmpty() ? new String[0] : atoms.split(" "), 0);
		mapper.coerceParamsAndCall(mapper.resolveMethod(message, args), args);
		return target.call;
	}

	@Test
	public void arraysTakeListsByTheirFirstAtom() throws Exception {
		assertEquals("Atom[] 2", call("list", "1 a"));
		assertEquals("long[] [1, 2]", call("typed", "1 2.5"));
		assertEquals("double[] [2.5, 1.0]", call("typed", "2.5 1"));
		assertEquals("String[] [a, 1]", call("typed", "a 1"));
	}

	@Test
	public void otherMethodsAreMatchedByArgumentCountAndTypes() throws Exception {
		assertEquals("none()", call("none", ""));
		assertEquals("none(int)", call("none", "3"));
		assertEquals("pair(int) 7", call("pair", "7"));
		assertEquals("pair(int, float) 1 2.5", call("pair", "1 2.5"));
		assertEquals("pair(String, int) a 1", call("pair", "a 1"));
		// There is no three-parameter pair, so pair(int, float) takes the first two atoms and the
		// 3 is dropped.
		assertEquals("pair(int, float) 1 2.5", call("pair", "1 2.5 3"));
	}

	@Test
	public void atomsAreCoercedToTheParameters() throws Exception {
		// xyz into a char keeps only its first letter, and 1 into a boolean is true.
		assertEquals("true x 3 4 2.5", call("coerced", "1 xyz 3 4 2.5"));
		// 4.5 into a long is truncated to 4, and the int 2 into a double prints as 2.0.
		assertEquals("true x 3 4 2.0", call("coerced", "1 xyz 3 4.5 2"));
		// Parameters with no atom get Java defaults: 0.0, null and false.
		assertEquals("5 0.0 null false", call("missing", "5"));
		// 4.5 into a byte becomes 4, and the char with no atom is 0.
		assertEquals("3 4 0", call("small", "3 4.5"));
		assertEquals("3 0 0", call("small", "3"));
	}
}
