package com.dalvalia.max;

import java.io.File;

/**
 * Stand-in for Max's Java API (Max can't run here). The Max search path is taken from the system
 * property max.searchpath: folders separated by the path separator, each searched with its
 * subfolders.
 */
public class MaxSystem {

	/** The file's absolute path, or null when it is not on the search path. */
	public static String locateFile(String filename) {
		String searchPath = System.getProperty("max.searchpath", "");
		for (String folder : searchPath.split(File.pathSeparator)) {
			File found = folder.isEmpty() ? null : find(new File(folder), filename);
			if (found != null)
				return found.getAbsolutePath();
		}
		return null;
	}

	private static File find(File folder, String filename) {
		File[] files = folder.listFiles();
		if (files == null)
			return null;
		for (File file : files) {
			if (file.isFile() && file.getName().equals(filename))
				return file;
		}
		for (File file : files) {
			File found = file.isDirectory() ? find(file, filename) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	public static boolean isOsWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}
}
