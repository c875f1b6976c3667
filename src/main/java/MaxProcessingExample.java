/*
 * Animates one letter of "PROCESSING" falling down the window in the column of the Max inlet that
 * last received a bang, then sends "bang" out of the outlet with that same index once the letter
 * leaves the bottom edge. setup declares one inlet and one outlet per letter, loads the font and
 * places the first letter. bang stores the inlet and calls resetLetter, which rearms the flag that
 * draw checks. Font loading and key events go through the Max object when the sketch runs inside
 * Max.
 */
import com.dalvalia.processing.MaxProcessingObject;

import java.awt.event.KeyEvent;
import java.io.InputStream;

import processing.core.PApplet;
import processing.core.PFont;

public class MaxProcessingExample extends PApplet {
	
	String letters = "PROCESSING";
	char letter;
	int letterColor;
	PFont font;
	int fontSize = 36;
	float speed = 2;
	float x,y;
	int width = 300;
	int height = 100;
	int leftPadding = 4;
	boolean bangWhenLetterOffscreen;
	int inletIndex = 0;
	int slots = letters.length();
	/**
	 * Integer division gives 300 / 10 = 30 pixels per column, so column i starts at x = 30 * i.
	 */
	int slot_width = width/slots;
	MaxProcessingObject maxObject;
	
	@Override
	public void setup() {
		maxObject = MaxProcessingObject.get(this);
		
		// one inlet and one outlet per letter slot
		maxObject.declareIO(
			slots, /* number of inlets */
			slots /* number of outlets */
		);
		// adds an outlet that will output information about this object instance
		maxObject.createInfoOutlet(false);
		
		size(width, height);
		smooth();
		
		// load font from the sketch resources
		font = loadFont("Impact-48.vlw");

		resetLetter();
	}
	
	@Override
	public void draw() {
		background(0);

		float shake = 20 * noise((y - x) / 50);

		textFont(font, fontSize*2 + shake);
		fill(50 + shake * 7);
		text("Max", width/2-fontSize*2 - shake, fontSize*2 + shake/2);

		textFont(font, fontSize);
		fill(letterColor);
		text(letter, x, y);
		y += speed;
		
		// y is the text baseline, so the letter is fully gone once y exceeds height + fontSize =
		// 136. Starting from -36 at 2 pixels per frame, that happens on the 87th frame. Clearing
		// the flag limits it to one bang per drop.
		if (y-fontSize > height && bangWhenLetterOffscreen) {
			maxObject.outlet(inletIndex, "bang");
			bangWhenLetterOffscreen = false;
		}
	}
	
	public void resetLetter() {
		int g = parseInt(random(255));
		int b = parseInt(random(255));
		int r = 255-g-b;
		letterColor = color(r,g,b);
		letter = letters.charAt(inletIndex);
		// Inlet 3 draws 'C' at x = 30 * 3 + 4 = 94.
		x = slot_width * inletIndex + leftPadding;
		y = -fontSize;
		
		bangWhenLetterOffscreen = true;
	}

	public void bang() {
		// The inlet must be stored before resetLetter reads it, and draw later bangs out of the
		// outlet with this same index.
		inletIndex = maxObject.getInlet();
		resetLetter();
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
		// A null stream means no Max resource exists, so the default lookup is used.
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
        PApplet.main(new String[] { "--bgcolor=#FFFFFF", "MaxProcessingExample" });
    }
}
