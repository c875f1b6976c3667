/*
 * Creates each small sketch class by name through MaxTestSupport, delivers lines to inlet 0,
 * records in the shared calls list which inlet overload each message reached, then deletes the
 * object. The expectations fix the order of preference. A lone int or float goes to inlet(int) or
 * inlet(float) when the sketch has one. Otherwise it goes to an Atom[] handler ahead of int[], or
 * to the typed array that matches its type. A list that starts with a symbol goes to inlet(String,
 * Atom[]). A sketch with no handler gets errors on standard error.
 */
package com.dalvalia.processing;

import static com.dalvalia.processing.MaxTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.dalvalia.max.Atom;

import processing.core.PApplet;

/**
 * Which of a sketch's handlers an int, a float and a list reach, by the handlers it has.
 */
public class HandlerOrderTest {

	/**
	 * Static because the sketches are made from their class names, so the test never holds an
	 * instance to give them; deliverAll clears it before each run.
	 */
	static final List<String> calls = new ArrayList<>();

	public static class Sketch extends PApplet {
		public void setup() {
			size(10, 10);
		}
	}

	public static class FloatAndArrays extends Sketch {
		public void inlet(float f) { calls.add("float " + f); }
		public void inlet(int[] a) { calls.add("int[] " + Arrays.toString(a)); }
	}

	public static class IntAndAtoms extends Sketch {
		public void inlet(int i) { calls.add("int " + i); }
		public void inlet(Atom[] a) { calls.add("Atom[] " + Arrays.toString(a)); }
	}

	public static class Atoms extends Sketch {
		public void inlet(Atom[] a) { calls.add("Atom[] " + Arrays.toString(a)); }
		public void inlet(int[] a) { calls.add("int[] " + Arrays.toString(a)); }
	}

	public static class TypedArrays extends Sketch {
		public void inlet(int[] a) { calls.add("int[] " + Arrays.toString(a)); }
		public void inlet(float[] a) { calls.add("float[] " + Arrays.toString(a)); }
		public void inlet(String[] a) { calls.add("String[] " + Arrays.toString(a)); }
	}

	public static class Strings extends Sketch {
		public void inlet(String[] a) { calls.add("String[] " + Arrays.toString(a)); }
		public void inlet(String message, Atom[] a) { calls.add(message + " " + Arrays.toString(a)); }
	}

	private static List<String> deliverAll(Class sketch, String... lines) {
		calls.clear();
		MaxProcessingObject object = create(sketch.getName());
		deliver(object, lines);
		// Deletes the object so its sketch is closed before the next class is created; callers
		// read the returned list at once, before the next deliverAll clears it.
		deliver(object, "0 notifyDeleted");
		return calls;
	}

	@Test
	public void intAndFloatReachTheFirstHandlerInOrder() {
		assertEquals("[float 7.0, float 2.5, int[] [1, 2]]",
				deliverAll(FloatAndArrays.class, "0 7", "0 2.5", "0 1 2").toString());
		// -2.9 reaching inlet(int) as -2 shows a float is truncated toward zero, not rounded.
		assertEquals("[int 7, int -2, Atom[] [1, 2]]",
				deliverAll(IntAndAtoms.class, "0 7", "0 -2.9", "0 1 2").toString());
		assertEquals("[Atom[] [7], Atom[] [2.5]]", deliverAll(Atoms.class, "0 7", "0 2.5").toString());
		// 1.5 2 goes to float[] because its first atom is a float, while a lone 7 picks int[].
		assertEquals("[int[] [7], float[] [2.5], float[] [1.5, 2.0]]",
				deliverAll(TypedArrays.class, "0 7", "0 2.5", "0 1.5 2").toString());
		assertEquals("[String[] [7], String[] [2.5], foo [1]]",
				deliverAll(Strings.class, "0 7", "0 2.5", "0 foo 1").toString());
		// Sketch has no inlet method at all, so both numbers are reported on standard error, which
		// MaxTestSupport captures.
		deliverAll(Sketch.class, "0 7", "0 2.5");
		assertTrue(err().contains("Processing sketch " + Sketch.class.getName() + " doesn't understand int"));
		assertTrue(err().contains("Processing sketch " + Sketch.class.getName() + " doesn't understand float"));
	}
}
