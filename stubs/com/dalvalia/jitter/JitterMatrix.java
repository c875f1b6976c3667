package com.dalvalia.jitter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Jitter's Java API (Max can't run here): a named matrix of char planes. A packed int
 * array fills four planes, alpha, red, green and blue, which getCell reads back.
 */
public class JitterMatrix {

	private static final AtomicInteger COUNT = new AtomicInteger();

	private final String name = "matrix" + COUNT.incrementAndGet();
	private final int planes;
	private final int width;
	private final byte[] cells;

	/** Only type "char" is held: one byte a plane. */
	public JitterMatrix(int planes, String type, int width, int height) {
		this.planes = planes;
		this.width = width;
		this.cells = new byte[planes * width * height];
	}

	public String getName() {
		return name;
	}

	public void copyPackedIntArrayToMatrix(int[] pixels) {
		int count = Math.min(pixels.length, cells.length / 4);
		for (int i = 0; i < count; i++) {
			for (int plane = 0; plane < 4; plane++) {
				cells[i * planes + plane] = (byte) (pixels[i] >>> (24 - 8 * plane));
			}
		}
	}

	/** The planes' values, 0 to 255, of the cell at x, y. */
	public int[] getCell(int x, int y) {
		int[] values = new int[planes];
		for (int plane = 0; plane < planes; plane++) {
			values[plane] = cells[(y * width + x) * planes + plane] & 0xff;
		}
		return values;
	}
}
