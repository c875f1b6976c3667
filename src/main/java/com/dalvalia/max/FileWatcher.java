package com.dalvalia.max;

import java.io.File;

/**
 * 
 * Watches a file to see if/when it is updated. If the file is updated, an
 * optional command is run. This method is run as part of a separated watcher
 * thread.
 * 
 */
public class FileWatcher extends Thread {

	/** Default watch period in ms */
	public static final long DEFAULT_WATCH_PERIOD = 2500;

	private File file;

	private long prevLastModified;

	private long watchPeriod;

	private Executable callback;

	/**
	 * Volatile so the unsynchronized read after each sleep sees pause changes made by other
	 * threads.
	 */
	private volatile boolean threadPaused = false;

	private Thread thisThread;

	/**
	 * Create a new watcher for a file with a default watch period of 2.5s.
	 * 
	 * @param file
	 *            File to watch. To change watched file, use
	 *            <code>setFile</code>.
	 * @param callback
	 *            Executable that is called once the file has been modified.
	 *            Callback may be <code>null</code> if <code>setCallback</code>
	 *            is called at a later point.
	 */
	public FileWatcher(File file, Executable callback) {
		this(file, callback, DEFAULT_WATCH_PERIOD);
	}

	/**
	 * Create a new watcher for a file with a specified watch period.
	 * 
	 * @param file
	 *            File to watch. To change watched file, use
	 *            <code>setFile</code>.
	 * @param callback
	 *            Executable that is called once the file has been modified.
	 *            Callback may be <code>null</code> if <code>setCallback</code>
	 *            is called at a later point.
	 * @param watchPeriod
	 *            Time between checks for modification, in milliseconds. On each
	 *            check, the thread sleeps for <code>watchPeriod</code> ms.
	 *            Checks occur indefinitely; they can be suspended with
	 *            <code>pauseWatching</code>.
	 */
	public FileWatcher(File file, Executable callback, long watchPeriod) {
		setFile(file);
		setCallback(callback);
		setWatchPeriod(watchPeriod);
	}

	/**
	 * Sets file watched by this thread.
	 * 
	 * @param file
	 *            File to be watched. May be <code>null</code>.
	 */
	public void setFile(File file) {
		this.file = file;
		// A missing file reports 0, so a file created later still counts as modified.
		if (file == null)
			prevLastModified = -1L;
		else
			prevLastModified = file.lastModified();
	}

	/**
	 * Gets watched file.
	 * 
	 * @return Watched file.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Gets watch period, in milliseconds.
	 * 
	 * @return Watch period.
	 */
	public long getWatchPeriod() {
		return watchPeriod;
	}

	/**
	 * Sets watch period, in milliseconds.
	 */
	public void setWatchPeriod(long watchPeriod) {
		this.watchPeriod = watchPeriod;
	}

	/**
	 * Gets the command to be called once the file has been modified.
	 * 
	 * @return Callback for modified file.
	 */
	public Executable getCallback() {
		return callback;
	}

	/**
	 * Sets the command to be called once the file has been modified.
	 * 
	 * @param callback
	 *            Callback for modified file.
	 */
	public void setCallback(Executable callback) {
		this.callback = callback;
	}

	/**
	 * Overrides <code>Thread.run</code> to watch the file for changes. Method
	 * should not be called directly; call <code>start</code> instead to spawn a
	 * new thread.
	 */
	public void run() {
		// When started with start, this equals this object, whose lock resumeWatching holds when
		// it notifies.
		thisThread = currentThread();
		for (;;) {
			if (file != null) {
				long currLastMod = file.lastModified();
				// Only a newer timestamp fires; deleting the file or restoring an older one does
				// not.
				if (currLastMod > prevLastModified) {
					try {
						// A null callback throws here, and the catch swallows it without printing.
						callback.execute();
					} catch (Exception e) {
						if (e.getMessage() != null) {
							System.err.println(e.getMessage());
						}
					}
					// Recorded even when the callback failed, so one change never fires twice.
					prevLastModified = currLastMod;
				}
				// An interrupt only cuts short the sleep or wait; the loop keeps running.
				try {
					sleep(watchPeriod);
					// Pause is checked only after sleeping, so one more check may follow
					// pauseWatching.
					if (threadPaused) {
						synchronized (this) {
							while (threadPaused) {
								wait();
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Tells the thread to stop checking files for changes.
	 */
	public synchronized void pauseWatching() {
		threadPaused = true;
	}

	/**
	 * Tells the thread to resume checking files for changes. Method should only
	 * be called after thread has been paused using
	 * <code>pauseWatching</code>.
	 */
	public synchronized void resumeWatching() {
		threadPaused = false;
		// Throws NullPointerException if run has not started, because thisThread is still null.
		thisThread.notify();
	}

	/**
	 * Whether the watcher is currently paused.
	 * 
	 * @return <code>true</code> if the watcher is paused; <code>false</code>
	 *         otherwise.
	 */
	public synchronized boolean isPaused() {
		return threadPaused;
	}

}
