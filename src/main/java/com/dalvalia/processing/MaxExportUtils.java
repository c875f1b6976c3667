package com.dalvalia.processing;

/**
 * Names of the files a sketch is exported to for Max.
 */
public class MaxExportUtils {

	/** An exported sketch's classes and data/ files are in the jar named after the sketch. */
	public static String getSketchJarFilename(String sketchName) {
		return sketchName + ".jar";
	}
}
