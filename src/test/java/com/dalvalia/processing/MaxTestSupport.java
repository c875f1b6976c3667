/*
 * Helpers that create objects and deliver lines the way MaxHost does, capture all standard output
 * and error, and wait on asynchronous work. The streams are replaced once, when the class loads,
 * so out() and err() hold everything printed since then across tests, and checks must use contains
 * or an offset.
 */
package com.dalvalia.processing;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import com.dalvalia.max.MaxHost;
import com.dalvalia.max.MaxQelem;

/**
 * Creates objects and delivers messages as the runner does, and keeps what the Max window and
 * the outlets print.
 */
public class MaxTestSupport {

	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(OUT, true));
		System.setErr(new PrintStream(ERR, true));
	}

	public static String out() {
		return OUT.toString();
	}

	public static String err() {
		return ERR.toString();
	}

	public static MaxProcessingObject create(String sketchAndArguments) {
		return new MaxProcessingObject(MaxHost.atoms(sketchAndArguments.split(" "), 0));
	}

	public static void deliver(MaxProcessingObject object, String... lines) {
		for (String line : lines)
			MaxHost.deliver(object, line);
	}

	/** Waits for the qelems set so far, then for the window changes they queued. */
	public static void flush() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		new MaxQelem(done::countDown).set();
		// Waits with no timeout, so a qelem that never runs hangs the test here.
		done.await();
		SwingUtilities.invokeAndWait(() -> { });
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails the test after 10 seconds, naming what it waited for.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static Object field(Object object, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones; setAccessible lets private sketch fields be read.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
