import com.dalvalia.processing.MaxProcessingObject;

import java.awt.event.KeyEvent;
import java.io.InputStream;

import processing.core.PApplet;

public class MaxProcessingExample_Jitter extends PApplet {
	
	MaxProcessingObject maxObj;
	float t = 0;
	int thickness = 3;
	
	@Override
	public void setup() {
		size(200, 200);
		strokeWeight(thickness);
		frameRate(10);
		
		maxObj = MaxProcessingObject.get(this);
		
		maxObj.declareIO(1, 2);
		
		// adds an outlet that will output information about this object instance
		maxObj.createInfoOutlet(false);
	}
	
	@Override
	public void draw() {
		// Stripes are thickness wide, so 200 px gives lines at x = 0, 3, ... 198, which is 67 in
		// all.
		for (int x=0; x<width; x+=thickness) {
			float xn = x*0.0075f;
			// Each channel puts t on a different noise axis, so the three drift independently,
			// each within 0..200.
			stroke( 200*noise(t, xn, 0), 200*noise(xn, 0, t), 200*noise(xn, t, 0) );
			line(x, 0, x, height);
		}
		// t rises 0.2 per second at 10 fps. The matrix is sent only after the stripes are drawn,
		// so it holds this frame.
		t += 0.02f;
		
		// send the sketch image out of outlet 0 as a jitter matrix
		maxObj.jitter(0);
		
		// Stays within 0..200. One cycle takes 2π / 0.02 ≈ 314 frames, about 31 s at 10 fps.
		maxObj.outlet(1, 100+100*sin(t) );
	}
	
	MaxProcessingObject __adapter_max_object__ = null;
	
	private MaxProcessingObject __get_adapter_max_object__() {
		if (__adapter_max_object__ == null) {
			__adapter_max_object__ = MaxProcessingObject.get(this);
		}
		return __adapter_max_object__;
	}
	
	// prefer resources bundled for Max, fall back to the default lookup
	@Override
	public InputStream createInput(String filename) {
		InputStream in = __get_adapter_max_object__().createInputForSketchResource(filename);
		return in != null ? in : super.createInput(filename);
	}
	
	@Override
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
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "MaxProcessingExample_Jitter" });
	}
}
