/*
 * Checks FileWatcher on a temporary file: its callback must not run for an older modification
 * time, must run exactly once for a newer one, and must hold back a change made while paused until
 * resumeWatching, then report it.
 */
package com.dalvalia.max;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvalia.processing.MaxTestSupport;

public class FileWatcherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firesOnceOnANewerTimestampAndNotWhilePaused() throws Exception {
		File file = folder.newFile();
		long time = file.lastModified();
		AtomicInteger fired = new AtomicInteger();
		FileWatcher watcher = new FileWatcher(file, fired::incrementAndGet, 20);
		// A daemon thread, so the watcher, which this test never stops, cannot keep the test JVM
		// running.
		watcher.setDaemon(true);
		watcher.start();

		// Moving the time back a minute must not count as a change; only a time newer than the one
		// seen should fire.
		file.setLastModified(time - 60000);
		Thread.sleep(200);
		assertEquals(0, fired.get());
		file.setLastModified(time + 60000);
		MaxTestSupport.waitFor("a change", () -> fired.get() == 1);
		// The extra wait shows the one change is not reported again on later checks.
		Thread.sleep(200);
		assertEquals(1, fired.get());

		watcher.pauseWatching();
		Thread.sleep(100);
		file.setLastModified(time + 120000);
		Thread.sleep(200);
		assertEquals(1, fired.get());
		watcher.resumeWatching();
		MaxTestSupport.waitFor("the change made while paused", () -> fired.get() == 2);
	}
}
