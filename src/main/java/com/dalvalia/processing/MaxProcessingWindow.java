/*
 * Wraps a Processing PApplet in an AWT Frame and lets callers show, move, resize, retitle,
 * redecorate and full-screen that window. The constructor adds the sketch to a null-layout frame,
 * and fitSketchToFrame keeps the sketch filling the area inside the frame's insets. Most public
 * mutators queue their work with SwingUtilities.invokeLater, so they return before the change
 * happens and then run in call order on the event thread. Entering full screen saves position,
 * size, resizability and decoration in the pfs_ fields, and exiting restores them.
 */
package com.dalvalia.processing;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import processing.core.PApplet;

public class MaxProcessingWindow {

	private static final long serialVersionUID = 7157509077755831785L;

	Frame frame = new Frame();
	private PApplet sketchApplet;
	/**
	 * Default screen device, queried and set to switch full-screen mode.
	 */
	private GraphicsDevice screen;

	// Window state saved before entering full screen mode
	private int pfs_x;
	private int pfs_y;
	private int pfs_width;
	private int pfs_height;
	private boolean pfs_resizable;
	private boolean pfs_undecorated;
	
	public MaxProcessingWindow(PApplet sketchApplet) {
		// The default title is the sketch's fully qualified class name, such as
		// "com.example.MySketch".
		this(sketchApplet, getDefaultTitle(sketchApplet));
	}

	public MaxProcessingWindow(PApplet sketchApplet, String title) {
		frame.setTitle(title);
		frame.setResizable(false);
		// With no layout manager the frame never positions the sketch, so initAfterSketchSetup and
		// fitSketchToFrame set its bounds by hand.
		frame.setLayout(null);
		setSketch(sketchApplet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				frame.setVisible(false);
				frame.dispose();
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				frame.setVisible(false);
				frame.dispose();
			}
		});

		// Uses the unforced fit, which acts only while the frame is resizable and visible.
		frame.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				fitSketchToFrame();
			}
		});

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		screen = ge.getDefaultScreenDevice();
	}

	public static String getDefaultTitle(PApplet sketchApplet) {
		return sketchApplet.getClass().getName();
	}

	private void setSketch(PApplet sketchApplet) {
		// A null sketch is rejected before any field or the frame is touched.
		if (sketchApplet == null) {
			throw new RuntimeException("sketch cannot be null");
		}
		this.sketchApplet = sketchApplet;
		sketchApplet.frame = frame;
		frame.add(sketchApplet);
	}

	/**
	 * Grows the frame so its inner area equals the sketch size: a 400x300 sketch with insets left
	 * 8, right 8, top 30, bottom 8 gives a 416x338 frame, and the sketch is placed at (8,30). pack
	 * runs first so getInsets reports the real border widths.
	 */
	protected void initAfterSketchSetup() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.pack();
				Insets insets = frame.getInsets();

				Dimension dim = sketchApplet.getSize();
				frame.setSize((int) dim.getWidth() + insets.left + insets.right, (int) dim.getHeight() + insets.top + insets.bottom);

				sketchApplet.setLocation(insets.left, insets.top);
			}
		});

	}

	final void fitSketchToFrame() {
		fitSketchToFrame(false);
	}

	private void fitSketchToFrame(boolean force) {
		// force skips the resizable and visible check; a 416x338 frame with the insets above
		// yields sketch bounds (8,30,400,300).
		if (force || (frame.isResizable() && frame.isVisible())) {
			Dimension dim = frame.getSize();
			Insets insets = frame.getInsets();
			int sketchWidth = dim.width - insets.left - insets.right;
			int sketchHeight = dim.height - insets.top - insets.bottom;
			sketchApplet.setBounds(insets.left, insets.top, sketchWidth, sketchHeight);
		}
	}

	// Shows or hides the window; when shown, the sketch is redrawn and given focus.
	public void setVisible(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Leaving full screen before hiding restores the saved bounds and decoration; it
				// does nothing when not in full screen.
				if (!visible) {
	                exitFullScreenMode();

				}
				
				frame.setVisible(visible);
				if (visible) { // Make sure we should get focus
					sketchApplet.redraw();
					sketchApplet.requestFocus();
				}

			}
		});
	}

	public void setLocation(final int x, final int y) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setLocation(x, y);

			}
		});
	}

	public void setSize(final int width, final int height) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setSize(width, height);
				// Forced because a non-resizable or hidden frame would make the listener's fit do
				// nothing.
				fitSketchToFrame(true);

			}
		});
	}

	public void toFront() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.toFront();

			}
		});
	}

	public void toBack() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.toBack();

			}
		});
	}

	public void setTitle(final String windowtitle) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setTitle(windowtitle);

			}
		});
	}

	public void setChromeVisible(boolean chromeVisible) {
		final boolean undecorated = !chromeVisible;
		// The comparison runs on the caller's thread; when decoration already matches, nothing is
		// queued.
		if (frame.isUndecorated() != undecorated) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

					final Dimension dim = frame.getSize();
					final Point location = frame.getLocation();
					final Insets pre = frame.getInsets();
					// AWT allows changing decoration only while the frame is not displayable,
					// hence removeNotify before and addNotify after.
					frame.removeNotify();
					frame.setUndecorated(undecorated);
					frame.addNotify();
					frame.pack();
					Insets post = frame.getInsets();
					frame.pack();
					// Keeps the content area the same size: removing chrome subtracts the old
					// insets (416x338 becomes 400x300), adding it adds the new insets (400x300
					// becomes 416x338).
					if (undecorated) {
						int newWidth = dim.width - pre.left - pre.right;
						int newHeight = dim.height - pre.top - pre.bottom;

						frame.setBounds(location.x, location.y, newWidth, newHeight);

					} else {
						int newWidth = dim.width + post.left + post.right;
						int newHeight = dim.height + post.top + post.bottom;
						frame.setBounds(location.x, location.y, newWidth, newHeight);

					}
					fitSketchToFrame(true);

				}
			});
		}
	}

	public void setResizable(final boolean resizable) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean visible = frame.isVisible();
				frame.setResizable(resizable);
				// Hiding and reshowing applies the new setting; a hidden frame stays hidden.
				frame.setVisible(false);
				frame.setVisible(visible);
				sketchApplet.redraw();
			}
		});
	}

	public void setAlwaysOnTop(final boolean alwaysOnTop) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setAlwaysOnTop(alwaysOnTop);
			}
		});

	}

	public void setFullscreen(final boolean fullscreen) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
                if (fullscreen) {
                    enterFullScreenMode();

                } else {
                    exitFullScreenMode();
                }
			}

		});
	}

    /**
     * Full screen means the device's current full-screen window is this very frame.
     */
    private boolean isFullScreen() {
        if(screen.getFullScreenWindow() == frame){
        	return true;
        }
        return false;
    }

    private void enterFullScreenMode() {
        // The guard keeps a second call from overwriting the saved bounds with full-screen ones.
        if(!isFullScreen()){
            pfs_x = frame.getX();
            pfs_y = frame.getY();
            // These are outer sizes, borders included, matching what exitFullScreenMode passes to
            // frame.setSize.
            pfs_width = getWidth();
            pfs_height = getHeight();
            pfs_resizable = frame.isResizable();
            pfs_undecorated = frame.isUndecorated();

            frame.setResizable(true);
    		frame.removeNotify();
    		frame.setUndecorated(true);
    		frame.addNotify();
    		screen.setFullScreenWindow(frame);
            // Resizes the sketch to the frame's full-screen size.
            sketchApplet.size(frame.getWidth(), frame.getHeight());
            sketchApplet.requestFocus();
        }

    }
    private void exitFullScreenMode() {
    	if (!isFullScreen()){
    		return;
    	}

    	// Restores in this order: leave full screen, reset bounds and resizability, redecorate
    	// while not displayable, hide and reshow, then force the sketch to fit.
    	screen.setFullScreenWindow(null);
    	frame.setLocation(pfs_x, pfs_y);
		frame.setSize(pfs_width, pfs_height);

        frame.setResizable(pfs_resizable);
		frame.removeNotify();
		frame.setUndecorated(pfs_undecorated);
		frame.addNotify();
		frame.setVisible(false);
		frame.setVisible(true);
		fitSketchToFrame(true);
		
		sketchApplet.redraw();
    }

	

	/**
	 * Reads the outer frame size at once, so a queued setSize may not yet be reflected.
	 */
	public int getWidth() {
		return frame.getSize().width;
	}

	public int getHeight() {
		return frame.getSize().height;
	}


	/**
	 * Hides and disposes the frame on the event thread, as the close handler does.
	 */
	public void destroy() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setVisible(false);
				frame.dispose();
			}
		});
	}
	
	/**
	 * The old sketch leaves the frame first, so a null argument throws after it is already gone;
	 * the new sketch gets no bounds here.
	 */
	public void replaceSketch(PApplet sketchApplet){
		frame.remove(this.sketchApplet);
		setSketch(sketchApplet);
		
	}
	
}
