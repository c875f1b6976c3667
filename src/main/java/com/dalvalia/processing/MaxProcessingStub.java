package com.dalvalia.processing;

import com.dalvalia.max.Atom;

import java.io.InputStream;

/**
 * What MaxProcessingObject.get hands a sketch that no Max object owns, such as a sketch started
 * on its own with its main: keys work as in Processing, there are no arguments and no matrix, and
 * resources come from Processing's own lookup.
 */
public class MaxProcessingStub extends MaxProcessingObject {

	public boolean isRunningInMax() {
		return false;
	}

	public Atom[] getArgs() {
		return Atom.emptyArray;
	}

	public void jitter(int outlet) {
	}

	public InputStream createInputForSketchResource(String filename) {
		return null;
	}
}
