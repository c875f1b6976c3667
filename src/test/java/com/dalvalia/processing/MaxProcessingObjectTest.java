/*
 * Runs each feature of MaxProcessingObject end to end with real sketches. Sketches are loaded by
 * class name, and messages are delivered through MaxHost.deliver as in Max. Results are read from
 * sketch fields by reflection, from the captured outlet and error text, and from the AWT frame.
 * Because the sketch draws on its own thread and window changes are queued, checks wait with
 * waitFor or flush instead of asserting at once.
 */
package com.dalvalia.processing;

import static com.dalvalia.processing.MaxTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Each job of the object, run as the runner runs it.
 */
public class MaxProcessingObjectTest {

	private MaxProcessingObject object;

	@After
	public void deleteObject() {
		// Tests that delete their own object set the field to null, so it is not deleted twice.
		if (object != null)
			deliver(object, "0 notifyDeleted");
	}

	/** A sketch with the hooks Max calls, and a way to call Processing's exit(). */
	public static class Hooks extends PApplet {
		/**
		 * Static because the object creates the sketch from its class name and the test never
		 * holds it beforehand.
		 */
		static final List<String> calls = new ArrayList<>();

		public void setup() {
			size(20, 20);
		}

		public void loadbang() {
			calls.add("loadbang");
		}

		public void save() {
			calls.add("save");
		}

		public void notifyDeleted() {
			calls.add("notifyDeleted");
		}

		/**
		 * Processing's exit() would end the JVM if it reached System.exit;
		 * sketchExitLeavesTheProcessRunning checks the object still works after it.
		 */
		public void quit() {
			exit();
		}
	}

	@Test
	public void standaloneSketchGetsAStubAndDraws() throws Exception {
		// Made by reflection because the example sketch is in the default package, which cannot be
		// imported. Created with no MaxProcessingObject, it must get one that reports not running
		// in Max.
		PApplet sketch = (PApplet) Class.forName("MaxProcessingExample_Jitter").getDeclaredConstructor().newInstance();
		assertFalse(MaxProcessingObject.get(sketch).isRunningInMax());
		sketch.init();
		waitFor("frames", () -> sketch.frameCount > 3);
		sketch.stop();
		assertTrue(out().contains("outlet 1: "));
	}

	@Test
	public void loadsSketchByClassNameWithItsArguments() throws Exception {
		object = create("MaxProcessingExample_InputAndOutput 1 2.5 foo");
		PApplet sketch = object.sketchApplet;
		assertSame(object, MaxProcessingObject.get(sketch));
		waitFor("setup", () -> sketch.frameCount > 0);
		// The object's arguments after the class name, 1 2.5 foo, reach the sketch, which writes
		// them into its message field.
		assertEquals("object arguments: [1, 2.5, foo]", field(sketch, "message"));
		Frame frame = object.window.frame;
		// With no window attributes sent, the frame is expected at 100, 50; the wait covers the
		// frame being shown asynchronously.
		waitFor("the window", () -> frame.isVisible() && frame.getLocation().equals(new Point(100, 50)));
		assertEquals("MaxProcessingExample_InputAndOutput", frame.getTitle());
	}

	@Test
	public void unknownSketchIsNotMade() {
		try {
			create("NoSuchSketch");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Could not load sketch 'NoSuchSketch'", e.getMessage());
		}
	}

	@Test
	public void messagesReachTheSketchsMethods() throws Exception {
		object = create("MaxProcessingExample_InputAndOutput");
		PApplet sketch = object.sketchApplet;
		waitFor("setup", () -> sketch.frameCount > 0);
		// Each pair is a line to deliver and the text the example sketch leaves in message, tagged
		// with the inlet it came in on. The lines cover bang, an int, a float, int and float
		// lists, and a named method with symbol arguments.
		String[][] shown = {
			{ "0 bang", "inlet: 0\nmethod: bang()" },
			{ "1 5", "inlet: 1\nmethod: inlet(int)\nparameter: 5" },
			{ "2 2.5", "inlet: 2\nmethod: inlet(float)\nparameter: 2.5" },
			{ "0 1 2 3", "inlet: 0\nmethod: inlet(int[])\nparameters: [1, 2, 3]" },
			{ "0 1.5 2.5", "inlet: 0\nmethod: inlet(float[])\nparameters: [1.5, 2.5]" },
			{ "1 message a b", "inlet: 1\nmethod: message(String[])\nparameters: [a, b]" } };
		for (String[] message : shown) {
			deliver(object, message[0]);
			assertEquals(message[1], field(sketch, "message"));
		}
		// foo names no method of the sketch, so it is reported on standard error instead of being
		// called.
		deliver(object, "0 foo 1");
		assertTrue(err().contains("Processing sketch MaxProcessingExample_InputAndOutput doesn't understand foo"));
	}

	@Test
	public void sketchSendsOutOfTheObjectsOutlets() throws Exception {
		object = create("MaxProcessingExample_InputAndOutput");
		PApplet sketch = object.sketchApplet;
		waitFor("setup", () -> sketch.frameCount > 0);
		// A move and then a press, both at 10, 20 with button 1; the sketch answers the press out
		// of outlet 0.
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED })
			sketch.dispatchEvent(new MouseEvent(sketch, id, 0, 0, 10, 20, 1, false, MouseEvent.BUTTON1));
		waitFor("mouse press", () -> out().contains("outlet 0: mousePress 10 20"));
		// Deletes the first object before the field is reused, so @After only has to delete the
		// second.
		deliver(object, "0 notifyDeleted");

		object = create("MaxProcessingExample");
		deliver(object, "3 bang");
		assertEquals('C', field(object.sketchApplet, "letter"));
		assertEquals(94f, field(object.sketchApplet, "x"));
		waitFor("the letter's bang", () -> out().contains("outlet 3: bang"));
	}

	@Test
	public void jitterSendsTheSketchsPixelsAsAMatrix() throws Exception {
		object = create("MaxProcessingExample_Jitter");
		PApplet sketch = object.sketchApplet;
		waitFor("a matrix", () -> out().contains("outlet 0: jit_matrix"));
		// noloop stops drawing so the pixels hold still while they are compared with the matrix;
		// the sleep lets a frame under way finish.
		deliver(object, "0 noloop");
		Thread.sleep(300);
		object.jitter(1);
		assertTrue(out().contains("outlet 1: jit_matrix " + object.matrix.getName()));
		for (int[] at : new int[][] { { 0, 0 }, { 100, 50 }, { 199, 199 } }) {
			int pixel = sketch.pixels[at[1] * sketch.width + at[0]];
			// Splits a packed pixel into alpha, red, green and blue in the matrix's plane order,
			// with >>> keeping alpha unsigned: 0xFF102030 gives 255, 16, 32, 48.
			int[] argb = { pixel >>> 24, pixel >> 16 & 255, pixel >> 8 & 255, pixel & 255 };
			assertArrayEquals(argb, object.matrix.getCell(at[0], at[1]));
		}
	}

	@Test
	public void windowAttributesReachTheWindow() throws Exception {
		object = create("MaxProcessingExample_RotatingSquare");
		Frame frame = object.window.frame;
		flush();
		deliver(object, "0 windowx 300", "0 windowy 120", "0 windowtitle Squares", "0 windowfloat 1");
		flush();
		waitFor("the position", () -> frame.getLocation().equals(new Point(300, 120)));
		assertEquals("Squares", frame.getTitle());
		assertTrue(frame.isAlwaysOnTop());
		// windowvisible 0 hides the frame; the dblclick sent next must show it again.
		deliver(object, "0 windowvisible 0", "0 windowgrow 1");
		flush();
		assertTrue(frame.isResizable());
		assertFalse(frame.isVisible());
		deliver(object, "0 dblclick", "0 windowchrome 0");
		flush();
		assertTrue(frame.isVisible());
		assertTrue(frame.isUndecorated());

		deliver(object, "0 fullscreen");
		flush();
		assertSame(frame, frame.getGraphicsConfiguration().getDevice().getFullScreenWindow());
		PApplet sketch = object.sketchApplet;
		// Escape must take the window out of full screen, which getwindowfullscreen then reports
		// as false.
		sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b'));
		waitFor("escape", () -> !object.getwindowfullscreen());
		flush();
		assertNull(frame.getGraphicsConfiguration().getDevice().getFullScreenWindow());
		// The platform menu shortcut with W must hide the window.
		sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, 0, PApplet.MENU_SHORTCUT, KeyEvent.VK_W, 'w'));
		waitFor("menu shortcut W", () -> !object.getwindowvisible());
		flush();
		assertFalse(frame.isVisible());
	}

	@Test
	public void drawingStopsRedrawsAndLoopsAtItsFrameRate() throws Exception {
		object = create("MaxProcessingExample_RotatingSquare");
		PApplet sketch = object.sketchApplet;
		// After drawloop 0 and a 200 ms settle, frameCount must not move over the next 300 ms; one
		// redraw then adds exactly one frame.
		deliver(object, "0 drawloop 0");
		Thread.sleep(200);
		int frames = sketch.frameCount;
		Thread.sleep(300);
		assertEquals(frames, sketch.frameCount);
		deliver(object, "0 redraw");
		waitFor("one frame", () -> sketch.frameCount == frames + 1);
		deliver(object, "0 loop", "0 framerate 5");
		Thread.sleep(300);
		int looping = sketch.frameCount;
		Thread.sleep(1000);
		// At framerate 5, one second should give about five frames; the band of 3 to 7 leaves room
		// for timing.
		assertTrue(sketch.frameCount - looping >= 3 && sketch.frameCount - looping <= 7);
	}

	@Test
	public void hooksReachTheSketchAndDeletingClosesIt() throws Exception {
		object = create(Hooks.class.getName());
		PApplet sketch = object.sketchApplet;
		// Each hook is called with no arguments, in the order delivered.
		deliver(object, "0 loadbang", "0 save", "0 notifyDeleted");
		assertEquals("[loadbang, save, notifyDeleted]", Hooks.calls.toString());
		// After notifyDeleted the sketch is no longer tied to the object, so get returns one that
		// is not running in Max.
		assertFalse(MaxProcessingObject.get(sketch).isRunningInMax());
		flush();
		// Clearing the sketch field and disposing of the frame happen in queued work, hence the
		// flush before these checks.
		assertNull(object.sketchApplet);
		assertFalse(object.window.frame.isDisplayable());
		object = null;
	}

	@Test
	public void sketchExitLeavesTheProcessRunning() throws Exception {
		object = create(Hooks.class.getName());
		deliver(object, "0 quit");
		// finished turns true once the sketch's exit() has run; the object must still take window
		// messages afterwards.
		waitFor("the sketch to finish", () -> object.sketchApplet.finished);
		Thread.sleep(200);
		deliver(object, "0 windowx 200");
		flush();
		assertEquals(200, object.window.frame.getX());
	}
}
