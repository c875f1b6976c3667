/*
 * Shows which inlet and which handler last received a Max message, and sends mouse press, drag and
 * release positions out of the first outlet. setup declares three inlets and three outlets plus an
 * info outlet, then seeds the on-screen text with the object's arguments. Each handler, from bang
 * through the int, float, array and String[] overloads, overwrites the shared message field, and
 * draw repaints it every frame. As a result, only the most recent input is ever shown.
 */
import com.dalvalia.processing.MaxProcessingObject;

import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Shows the messages received on each inlet and sends mouse events
 * out of the first outlet.
 */
public class MaxProcessingExample_InputAndOutput extends PApplet {
	
	MaxProcessingObject maxObj;
	PFont font;
	String message;
	
	@Override
	public void setup() {
		size(600, 300);
		
		font = loadFont("Courier-16.vlw");
		textFont(font, 16);
		
		maxObj = MaxProcessingObject.get(this);
		
		maxObj.declareIO(3, 3);
		
		// adds an outlet that will output information about this object instance
		maxObj.createInfoOutlet(false);
		
		// Arrays.toString renders the arguments as "[a, b]".
		message = "object arguments: " + Arrays.toString( maxObj.getArgs() );
	}
	
	@Override
	public void draw() {
		background(0);
		fill(255);
		// The "\n" separators placed by the handlers become separate text lines, starting at y =
		// 130.
		text(message, 20, height/2 - 20);
	}
	
	/*
	 * Mouse events are sent out of the first outlet with the mouse position.
	 */
	@Override
	public void mousePressed() {
		// The event name travels with the coordinates as an int array, so a click at (10, 20)
		// sends mousePress with 10 and 20.
		maxObj.outlet(0, "mousePress", new int[] {mouseX, mouseY} );
	}
	
	@Override
	public void mouseDragged() {
		maxObj.outlet(0, "mouseDrag", new int[] {mouseX, mouseY} );
	}
	
	@Override
	public void mouseReleased() {
		maxObj.outlet(0, "mouseRelease", new int[] {mouseX, mouseY} );
	}
	
	public void bang() {
		// getInlet is read inside each handler, so the text names the inlet that delivered the
		// current message.
		message = "inlet: " + maxObj.getInlet();
		message += "\nmethod: bang()";
	}
	
	public void inlet(int value) {
		message = "inlet: " + maxObj.getInlet();
		message += "\nmethod: inlet(int)";
		message += "\nparameter: " + value;
	}
	
	public void inlet(float value) {
		message = "inlet: " + maxObj.getInlet();
		message += "\nmethod: inlet(float)";
		message += "\nparameter: " + value;
	}
	
	/**
	 * Each overload writes its own signature into the text, which shows which one handled the
	 * input.
	 */
	public void inlet(int[] values) {
		message = "inlet: " + maxObj.getInlet();
		message += "\nmethod: inlet(int[])";
		message += "\nparameters: " + Arrays.toString(values);
	}
	
	public void inlet(float[] values) {
		message = "inlet: " + maxObj.getInlet();
		message += "\nmethod: inlet(float[])";
		message += "\nparameters: " + Arrays.toString(values);
	}
	
	public void message(String[] values) {
		message = "inlet: " + maxObj.getInlet();
		message += "\nmethod: message(String[])";
		message += "\nparameters: " + Arrays.toString(values);
	}
	
	MaxProcessingObject __adapter_max_object__ = null;
	
	/**
	 * The object is fetched on first use, so createInput and handleKeyEvent do not rely on setup
	 * having assigned maxObj.
	 */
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
		// Outside Max, PApplet's normal key handling applies unchanged.
		if (!maxObj.isRunningInMax()) {
			super.handleKeyEvent(event);
			return;
		}
		// Inside Max, the key fields are copied in here so sketch callbacks see the same state
		// PApplet would have set.
		keyEvent = event;
		key = event.getKeyChar();
		keyCode = event.getKeyCode();
		// escape pressed: leave fullscreen instead of quitting
		if (event.getID() == KeyEvent.KEY_PRESSED && key == ESC) {
			maxObj.windowfullscreen(false);
		}
		// Registered key listeners run before the sketch's own keyTyped, keyPressed or
		// keyReleased.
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
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "MaxProcessingExample_InputAndOutput" });
	}
}
