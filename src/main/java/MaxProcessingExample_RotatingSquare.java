/*
 * Draws four nested, shrinking squares at the window centre, turning in alternating directions as
 * angle grows each frame. It declares no Max inlets or outlets. It only carries the Max hooks for
 * resource loading and key handling, which fall back to plain PApplet behaviour outside Max.
 */
import com.dalvalia.processing.MaxProcessingObject;

import java.awt.event.KeyEvent;
import java.io.InputStream;

import processing.core.PApplet;

/** 
 * Rotating Square.
 * 
 * Simple example for nested rotation.
 */

public class MaxProcessingExample_RotatingSquare extends PApplet {
	float angle = 0.0f;
	public void setup() {
		size(300, 300);
		smooth();
		strokeWeight(2.0f);
	}
	public void draw() {
		background(200);
		stroke(0);
		translate(width / 2, height / 2);
		rotate(angle);
		for (int i = 0; i < 4; i++) {
			float a = 2 * angle;
			if (i % 2 == 0) {
				a *= -1;
			}
			// The rotations accumulate without a reset, so net turns alternate: angle - 2angle =
			// -angle for square 0, then +angle, -angle and +angle.
			rotate(a);
			fill(250 - i * 50);
			
			int shrinkFactor = i + 1;
			// Each square is 0.6 times the size of the previous one: 180, 108, 64.8 and about 38.9
			// pixels. Fill darkens from 250 to 100.
			float w = pow(0.6f, shrinkFactor) * width;
			float h = pow(0.6f, shrinkFactor) * height;
			rect(-w / 2, -h / 2, w, h);
		}
		// The angle advances 0.015 radians per frame.
		angle+=.015f;
	}
	
	MaxProcessingObject __adapter_max_object__ = null;
	
	private MaxProcessingObject __get_adapter_max_object__() {
		if (__adapter_max_object__ == null) {
			__adapter_max_object__ = MaxProcessingObject.get(this);
		}
		return __adapter_max_object__;
	}
	
	// prefer resources bundled for Max, fall back to the default lookup
	public InputStream createInput(String filename) {
		InputStream in = __get_adapter_max_object__().createInputForSketchResource(filename);
		return in != null ? in : super.createInput(filename);
	}
	
	protected void handleKeyEvent(KeyEvent event) {
		MaxProcessingObject maxObj = __get_adapter_max_object__();
		if (!maxObj.isRunningInMax()) {
			super.handleKeyEvent(event);
			return;
		}
		keyEvent = event;
		key = event.getKeyChar();
		keyCode = event.getKeyCode();
		// escape pressed: leave fullscreen instead of quitting
		if (event.getID() == KeyEvent.KEY_PRESSED && key == ESC) {
			maxObj.windowfullscreen(false);
		}
		keyEventMethods.handle(new Object[] { event });
		switch (event.getID()) {
			case KeyEvent.KEY_TYPED:
				keyTyped();
				break;
			case KeyEvent.KEY_PRESSED:
				keyPressed = true;
				keyPressed();
				break;
			case KeyEvent.KEY_RELEASED:
				keyPressed = false;
				keyReleased();
				break;
			default:
				break;
		}
		// menu shortcut + W hides the window
		if (event.getModifiers() == MENU_SHORTCUT && keyCode == KeyEvent.VK_W) {
			maxObj.windowvisible(false);
		}
	}
	
	public static void main(String[] args) {
		PApplet.main(new String[] {"--bgcolor=#FFFFFF", "MaxProcessingExample_RotatingSquare"});
	}
	
}
