package com.dalvalia.max;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Max's Java API (Max can't run here): the base of a Max Java object. Outlets print
 * one line "outlet N: atoms" on standard output in place of a patch cord, and the Max window is
 * standard output and standard error. MaxHost delivers messages to it as Max does.
 */
public class MaxObject {

	private int inlets = 1;
	private int outlets = 1;
	private boolean infoOutlet;
	/** The inlet the current message came in on, set by the host. */
	int inlet;
	private final Map<String, String> assists = new HashMap<>();
	/** Attribute name to its getter and setter method names, for the host. */
	final Map<String, String[]> attributes = new HashMap<>();

	public static void post(String message) {
		System.out.println(message);
	}

	public static void error(String message) {
		System.err.println(message);
	}

	public static void ouch(String message) {
		System.err.println(message);
	}

	/** Reports the message and throws, so that the object is not made. */
	protected void bail(String message) {
		error(message);
		throw new IllegalStateException(message);
	}

	protected void declareIO(int inlets, int outlets) {
		this.inlets = inlets;
		this.outlets = outlets;
	}

	protected void declareInlets(int[] inletTypes) {
		inlets = inletTypes.length;
	}

	protected void declareOutlets(int[] outletTypes) {
		outlets = outletTypes.length;
	}

	/** One character a typed inlet or outlet. */
	protected void declareTypedIO(String inletTypes, String outletTypes) {
		declareIO(inletTypes.length(), outletTypes.length());
	}

	/** When true, one more outlet follows the declared ones. */
	protected void createInfoOutlet(boolean value) {
		infoOutlet = value;
	}

	public int getInlet() {
		return inlet;
	}

	protected void setInletAssist(int inlet, String assist) {
		assists.put("inlet " + inlet, assist);
	}

	protected void setInletAssist(String[] assist) {
		for (int i = 0; i < assist.length; i++)
			setInletAssist(i, assist[i]);
	}

	protected void setOutletAssist(int outlet, String assist) {
		assists.put("outlet " + outlet, assist);
	}

	protected void setOutletAssist(String[] assist) {
		for (int i = 0; i < assist.length; i++)
			setOutletAssist(i, assist[i]);
	}

	protected void declareAttribute(String name, String getter, String setter) {
		attributes.put(name, new String[] { getter, setter });
	}

	/** Where this object's class was loaded from. */
	public String getCodeSourcePath() {
		return getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
	}

	public void outlet(int outlet, String message) {
		send(outlet, message);
	}

	public void outlet(int outlet, String message, int[] values) {
		StringBuilder atoms = new StringBuilder(message);
		for (int value : values)
			atoms.append(' ').append(value);
		send(outlet, atoms.toString());
	}

	public void outlet(int outlet, String[] symbols) {
		send(outlet, String.join(" ", symbols));
	}

	public void outlet(int outlet, float value) {
		send(outlet, String.valueOf(value));
	}

	private void send(int outlet, String atoms) {
		if (outlet < 0 || outlet >= outlets + (infoOutlet ? 1 : 0)) {
			error("no outlet " + outlet + " in " + getClass().getName());
			return;
		}
		System.out.println("outlet " + outlet + ": " + atoms);
	}
}
