package com.dalvalia.max;

import java.security.Permission;

import processing.core.PApplet;

/**
 * Keeps a sketch from ending Max's process: Processing's exit() ends in System.exit, which is
 * refused while a sketch is on the calling stack. Everything else is permitted.
 */
public class MaxSecurityManager extends SecurityManager {

	public void checkExit(int status) {
		for (Class caller : getClassContext()) {
			if (PApplet.class.isAssignableFrom(caller))
				throw new SecurityException("A Processing sketch cannot end Max");
		}
	}

	public void checkPermission(Permission permission) {
	}

	public void checkPermission(Permission permission, Object context) {
	}
}
