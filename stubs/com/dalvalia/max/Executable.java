package com.dalvalia.max;

/**
 * Stand-in for Max's Java API (Max can't run here): a piece of work handed to Max to run.
 */
public interface Executable {
	void execute();
}
