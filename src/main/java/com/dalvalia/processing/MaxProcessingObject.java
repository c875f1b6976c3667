/*
 * Wraps a Processing PApplet sketch inside a Max object. The constructor loads the sketch class,
 * either from a located jar through a fresh class loader or from the classpath, then registers the
 * sketch in a static sketch-to-object map. It then looks up the sketch's optional handler methods
 * by reflection, starts the sketch and waits for it to size itself, and leaves window placement to
 * a qelem. Incoming bang, int, float, list and anything messages go to whichever reflected sketch
 * method exists, falling back in a fixed order and ending in an error post. Window attributes live
 * in fields and are pushed to the shared MaxProcessingWindow, while autowatch and deletion swap or
 * tear down the sketch, its registry entry and its handlers.
 */
package com.dalvalia.processing;

import com.dalvalia.jitter.JitterMatrix;
import com.dalvalia.max.Atom;
import com.dalvalia.max.Executable;
import com.dalvalia.max.FileWatcher;
import com.dalvalia.max.InletMethodMapper;
import com.dalvalia.max.MaxObject;
import com.dalvalia.max.MaxQelem;
import com.dalvalia.max.MaxSecurityManager;
import com.dalvalia.max.MaxSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import processing.core.PApplet;

/**
 * A MaxObject class which proxies Max messages to a Processing sketch.
 */
public class MaxProcessingObject extends MaxObject {

	/**
	 * Gates stack traces and the "Found method" posts; with false they stay silent, and failures
	 * only show through the error posts and sketchMethodInvokationError.
	 */
	private boolean DEBUG = false;
	/**
	 * The sketch that every message and reflected handler targets; a reload replaces it, and the
	 * deferred teardown in destroy sets it to null.
	 */
	protected PApplet sketchApplet;
	/**
	 * Rebuilt by proxyMethods for each sketch and consulted first by anything(), before the
	 * inlet(String, Atom[]) handler.
	 */
	private InletMethodMapper methodMapper;
	protected MaxProcessingWindow window;

	/* For subclasses such as MaxProcessingStub. */
	MaxProcessingObject() { }

    /**
     * Created lazily by jitter() from the sketch's width and height at that moment; jitter() does
     * not recreate it once set, so it keeps those dimensions unless setupJitterMatrix is called
     * again.
     */
    JitterMatrix		 matrix;

	/**
	 * Expects the sketch name followed by the sketch's arguments.
	 */
	public MaxProcessingObject(Atom [] sketchNameAndArgs) {
		
		// Locking the class keeps two constructors running at the same time from both seeing
		// exitCanKillMax true.
		synchronized (MaxProcessingObject.class) {
			/* the security manager is installed only once */
			if (exitCanKillMax) {
				System.setSecurityManager(new MaxSecurityManager());
				exitCanKillMax = false;
			}
		}
		
		// The array needs at least one atom; the rest become args, so [Foo, 1, 2] gives sketchName
		// "Foo" and args [1, 2].
		sketchName = sketchNameAndArgs[0].getString();
		
		args = new Atom[sketchNameAndArgs.length-1];
		for (int i = 1; i < sketchNameAndArgs.length; ++i) {
			args[i-1] = sketchNameAndArgs[i];
		}

		// Besides building the instance, this sets sketchJar, which getCodeSourcePath, autowatch,
		// viewsource and createInputForSketchResource depend on.
		sketchApplet = constructSketch(sketchName);
		
		if (sketchApplet == null)
			bail("Could not load sketch '" + sketchName + "'");
		
		// Registering before setupSketch means sketch code calling MaxProcessingObject.get(this)
		// during its own setup finds this object instead of a fresh stub.
		register(sketchApplet);
		proxyMethods(sketchApplet);
		
		// Stored in the windowtitle attribute field so getwindowtitle reports the title the window
		// actually starts with.
		windowtitle = MaxProcessingWindow.getDefaultTitle(sketchApplet);

	    window = new MaxProcessingWindow(sketchApplet, windowtitle);
				   
		// Blocks until the sketch has left its default size or finished, so the window setup
		// queued below sees the final dimensions.
		setupSketch(sketchApplet);

		declareAttributes();
		
		/*
		 * Set the final location and visibility of the window from a qelem.
		 */
		new MaxQelem(new Executable() { 
			// Runs later from Max's queue rather than inside the constructor, so windowx, windowy
			// and windowvisible may by then hold values set through the declared attributes.
			public void execute() {
		        window.initAfterSketchSetup();
				window.setLocation(windowx, windowy);
				window.setVisible(windowvisible);
			}
		}).set();
	}
	
	/**
	 * Package-private so a subclass can replace the attribute set; it must run after the fields
	 * below have their defaults.
	 */
	void declareAttributes() {
		/*
		 * Each attribute is bound to a getter and a setter method by name.
		 */
		declareAttribute("windowvisible", "getwindowvisible", "windowvisible");
		declareAttribute("windowx", "getwindowx", "windowx");
		declareAttribute("windowy", "getwindowy", "windowy");
		declareAttribute("windowtitle", "getwindowtitle", "windowtitle");
		declareAttribute("windowchrome", "getwindowchrome", "windowchrome");
		declareAttribute("windowgrow", "getwindowgrow", "windowgrow");
		declareAttribute("windowfloat", "getwindowfloat", "windowfloat");
		declareAttribute("windowfullscreen", "getwindowfullscreen", "windowfullscreen");
		declareAttribute("autowatch", "getautowatch", "autowatch");
		declareAttribute("drawloop", "getdrawloop", "drawloop");
		// The framerate getter reads the sketch's live frameRate instead of a stored field, so it
		// can differ from the value last set.
		declareAttribute("framerate", "getframerate", "framerate");
	}
	
	/**
	 * init starts the sketch; the loop then polls every 20 ms with no timeout, and an interrupt is
	 * swallowed so polling simply continues.
	 */
	private void setupSketch(PApplet sketchApplet) {
		sketchApplet.init();
	
		/* wait until the sketch has set its size or has finished */
		while (sketchApplet.defaultSize && !sketchApplet.finished) {
			try {
				Thread.sleep(20); 
			} catch (InterruptedException e) {
				if (DEBUG)
					e.printStackTrace();
			}
		}
	}

	private String sketchName;
	/**
	 * Null when the sketch class came from the classpath rather than a jar found on the Max search
	 * path.
	 */
	private File sketchJar;
    /**
     * Created on the first autowatch call that finds a sketch jar, then only paused or resumed.
     */
    private FileWatcher fileWatcher;

	/**
	 * Points Max at the jar the sketch was loaded from, when there is one.
	 */
	public String getCodeSourcePath() {
		if (sketchJar != null) {
			return sketchJar.getAbsolutePath();
		} else {
			return super.getCodeSourcePath();
		}
	}

	/**
	 * Maps each live sketch to the object that owns it; every read and write locks the map itself.
	 */
	private static final Map SKETCH_REGISTRY = new HashMap();
	/**
	 * Lets sketch code reach its Max object; a sketch with no entry, such as one already
	 * unregistered by destroy, gets a new MaxProcessingStub on each call, and the stub is not
	 * cached.
	 */
	public static MaxProcessingObject get(PApplet sketch) {
		synchronized (SKETCH_REGISTRY) {
			MaxProcessingObject pObj = (MaxProcessingObject) SKETCH_REGISTRY.get(sketch);
                        if (pObj == null) {
                            // No registered object for this sketch: hand back a stub
                            pObj = new MaxProcessingStub();
                        }
			return pObj;
		}
	}

	/**
	 * post, error and ouch catch UnsatisfiedLinkError when the native Max side is not linked and
	 * fall back to the console, so sketch code can call them either way.
	 */
	public static void post(String message) {
		try {
			MaxObject.post(message);
		} catch (UnsatisfiedLinkError e) {
			System.out.println(message);
		}
	}

	public static void error(String message) {
		try {
			MaxObject.error(message);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(message);
		}
	}

	public static void ouch(String message) {
		try {
			MaxObject.ouch(message);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(message);
		}
	}

	/**
	 * Returns the constructor's argument atoms after the sketch name, as the same array the object
	 * holds.
	 */
	public Atom [] getArgs() {
		return args;
	}

	/**
	 * Creates a 4-plane char Jitter matrix the size of the sketch.
	 */
	public void setupJitterMatrix() {
		// Sized from the sketch's current width and height, with four char planes per cell.
		matrix = new JitterMatrix(4, "char", sketchApplet.width, sketchApplet.height);
	}
	
	/*
	 * Copies the sketch's pixels into the Jitter matrix and sends it out the given outlet.
	 */
	public void jitter(int outlet) {
		if (matrix == null) {
			setupJitterMatrix();
		}
		
		// loadPixels refreshes the sketch's pixels array, so the copy sees the latest frame.
		sketchApplet.loadPixels();
		matrix.copyPackedIntArrayToMatrix(sketchApplet.pixels);
		
		// Sends on the given outlet, as a jit_matrix message naming the matrix.
		outlet(outlet, new String[]{ "jit_matrix", matrix.getName() });
	}
	
	/* simple passthroughs to the superclass */
	public void declareIO(int inlets, int outlets) {
		super.declareIO(inlets, outlets);
	}

	public void declareInlets(int []inletTypes) {
		super.declareInlets(inletTypes);
	}

	public void declareOutlets(int []outletTypes) {
		super.declareOutlets(outletTypes);
	}

	public void declareTypedIO(String inlets, String outlets) {
		super.declareTypedIO(inlets, outlets);
	}

	public void createInfoOutlet(boolean value) {
		super.createInfoOutlet(value);
	}

	public int getInlet() {
		return super.getInlet();
	}

	public void setInletAssist(int inlet, String assist) {
		super.setInletAssist(inlet, assist);
	}

	public void setInletAssist(String[] assist) {
		super.setInletAssist(assist);
	}

	public void setOutletAssist(int outlet, String assist) {
		super.setOutletAssist(outlet, assist);
	}

	public void setOutletAssist(String[] assist) {
		super.setOutletAssist(assist);
	}
	
	public boolean isRunningInMax() {
		return true;
	}
	
    /*
	 * Attributes.
	 */
	private boolean windowvisible = true;
	private int windowx = 100;
	private int windowy = 50;
	private String windowtitle = "";
	private boolean windowchrome = true;
	private boolean windowgrow = false;
	private boolean windowfloat = false;
	private boolean windowfullscreen = false;
	
	private boolean drawloop = true;
	private boolean autowatch = false;

	private Atom[] args;

	public boolean getwindowvisible() {
		return windowvisible;
	}
	
	/**
	 * Each window setter stores the value and applies it to the window straight away.
	 */
	public void windowvisible(boolean visible) {
		windowvisible = visible;
		window.setVisible(windowvisible);
	}
	
	public int getwindowx() {
		return windowx;
	}
	
	public void windowx(int x) {
		windowx = x;
		// Both stored coordinates are passed, so changing x keeps the current y, and windowy below
		// keeps the current x.
		window.setLocation(windowx, windowy);
	}
	
	public int getwindowy() {
		return windowy;
	}
	
	public void windowy(int y) {
		windowy = y;
		window.setLocation(windowx, windowy);
	}

	public void windowfront() {
		window.toFront();
	}

	public void windowback() {
		window.toBack();
	}

	public String getwindowtitle() {
		return windowtitle;
	}
	
	public void windowtitle(String title) {
		window.setTitle(title);
		windowtitle = title;
	}
	
	public boolean getwindowchrome() {
		return windowchrome;
	}
	
	/**
	 * The parameter toggles the whole window chrome, which is what the windowchrome attribute
	 * reports.
	 */
	public void windowchrome(boolean windowtitlebar) {
		window.setChromeVisible(windowtitlebar);
		windowchrome = windowtitlebar;
	}
	
	public boolean getwindowgrow() {
		return windowgrow;
	}


	public void windowgrow(boolean windowgrow) {
		window.setResizable(windowgrow);
		this.windowgrow = windowgrow;
	}
	
	public boolean getwindowfloat() {
		return windowfloat;
	}

	public void windowfloat(boolean windowfloat) {
		window.setAlwaysOnTop(windowfloat);
		this.windowfloat = windowfloat;
	}
	

	public boolean getwindowfullscreen() {
		return windowfullscreen;
	}
	
	public void windowfullscreen(boolean fullscreen) {
		window.setFullscreen(fullscreen);
		windowfullscreen = fullscreen;
	}
	
	/**
	 * A bare fullscreen message only turns fullscreen on; turning it off goes through the
	 * windowfullscreen attribute.
	 */
	public void fullscreen() {
		windowfullscreen(true);
	}
	
	public boolean getautowatch() {
		return autowatch;
	}
	
	/**
	 * Without a sketch jar only the flag is stored. Otherwise enabling starts the watcher when it
	 * isn't alive or resumes it when paused, and disabling pauses a live watcher; so on, off, on
	 * goes start, pause, resume.
	 */
	public void autowatch(boolean autowatch) {
		this.autowatch = autowatch;
		
		if (sketchJar != null) {
			if (fileWatcher == null) {
				fileWatcher = new FileWatcher(sketchJar, new Executable() {
					public void execute() {
						post("Reloading processing sketch '" + sketchName + "' at " + new Date());

						// The replacement is built first, so a failed load leaves the old sketch
						// registered and running.
						PApplet new_sketchApplet = constructSketch(sketchName);
						if (new_sketchApplet == null) {
							error("Could not reload sketch '" + sketchName + "'");
							return;
						}
						unregister(sketchApplet);
						sketchApplet.destroy();

						sketchApplet = new_sketchApplet;
						register(sketchApplet);

						// The replacement comes from a new class loader and is a different class,
						// so Method objects looked up on the old sketch can't be invoked on it and
						// must be looked up again.
						proxyMethods(sketchApplet);
						
						/*
						 * The window proxies to the current sketch, so hand it the replacement.
						 */
						window.replaceSketch(sketchApplet);

						setupSketch(sketchApplet);

						/*
						 * Finish the window setup from a qelem, then draw the reloaded sketch once.
						 */
						new MaxQelem(new Executable() {
							public void execute() {
								window.initAfterSketchSetup();
								// Draws once explicitly, so the reloaded sketch shows a frame
								// right after setup.
								sketchApplet.draw();
							}
						}).set();
					}
				});
			}
			if (autowatch) {
				if (!fileWatcher.isAlive()) {
					fileWatcher.start();
				} else if (fileWatcher.isPaused()) {
					fileWatcher.resumeWatching();
				}
			} else if (fileWatcher.isAlive()) {
				fileWatcher.pauseWatching();
			}
		}
	}
	
	/**
	 * A double-click on the object shows the window and records windowvisible as true.
	 */
	protected void dblclick() {
		windowvisible(true);
	}
	
    /**
     * Searches the sketch folder two levels above the jar first, then the Max search path. A file
     * found on the path is copied into the sketchbook, so sketch "Foo" becomes
     * <sketchbook>/Foo_copy/Foo_copy.pde. The copy is made only once and reused afterwards, and
     * the file is then opened with the system's explorer or open command.
     */
    public void viewsource() {
        String sketchFilename = sketchName + ".pde";
        File   sketchFile = null;
        boolean onpath = false;
        if (sketchJar != null) {
        	// The jar's parent is the exports folder, and that folder's parent is the sketch
        	// folder that holds the .pde file.
        	File maxExportsFolder = new File(sketchJar.getParent());
            File sketchFolder = new File(maxExportsFolder.getParent());
            sketchFile = findFile(sketchFolder, sketchFilename);
        }
        if (sketchFile == null) {
            String sketchPath = MaxSystem.locateFile(sketchFilename);
            if (sketchPath != null) {
                sketchFile = new File(sketchPath);
                onpath = true;
            }
        }
        if (sketchFile != null) {
            try {
                if (onpath) {
                    // sketchFile is on the max search path -- copy it to the sketchbook and view from there
                    String maxExportsLocatorPath = MaxSystem.locateFile("max-exports.locator");
                    if (maxExportsLocatorPath == null) {
                        error("Could not find _max-exports-locator");
                        return;
                    }
                    File maxExportsLocator = new File(maxExportsLocatorPath);
                    // The locator file sits in a folder inside the sketchbook, so its grandparent
                    // is the sketchbook folder.
                    File sketchbookFolder = maxExportsLocator.getParentFile().getParentFile();

                    File dstSketchFolder = new File(sketchbookFolder, sketchName+"_copy");
                    File dstSketchFile = new File(dstSketchFolder, sketchName+"_copy.pde");
                    if (!dstSketchFile.exists()) {
                        // A copy folder without the copied file is left untouched rather than
                        // filled in.
                        if (dstSketchFolder.exists()) {
                            error(dstSketchFolder + " exists but does not contain " + sketchFilename);
                            return;
                        }
                        post("Copying "+sketchFile);
                        post("... to "+dstSketchFile);
                        dstSketchFolder.mkdir();
                        copyFile(sketchFile, dstSketchFile);
                        File dataFolder = new File(sketchFile.getParentFile(), "data");
                        if (dataFolder.exists() && dataFolder.isDirectory()) {
                            File dstDataFolder = new File(dstSketchFolder, "data");
                            dstDataFolder.mkdir();
                            File [] dataFiles = dataFolder.listFiles();
                            for (int i = 0; dataFiles != null && i < dataFiles.length; i++) {
                                File dataFile = dataFiles[i];
                                // only plain files are copied, subfolders of data/ are skipped
                                if (dataFile.isFile()) {
                                    copyFile(dataFile, new File(dstDataFolder, dataFile.getName()));
                                }
                            }
                        }
                    }
                    sketchFile = dstSketchFile;
                }

                String sketchPath = sketchFile.getAbsolutePath();
                post("Loading sketch source file "+sketchPath);
                String cmd;
                // The command and the path go as separate arguments, so spaces in the path stay
                // within one argument. On Windows, explorer opens the file in its own program.
                if (MaxSystem.isOsWindows()) {
                    cmd = "explorer";
                } else {
                    cmd = "open";
                }
                Runtime.getRuntime().exec(new String[] { cmd, sketchPath });
            } catch (IOException e) {
                // Copy or launch failures surface as an unchecked exception to the message caller.
                throw new RuntimeException(e);
            }
        } else {
            error("Could not find sketch source file " + sketchFilename);
        }
    }

	public void redraw() {
		sketchApplet.redraw();
	}

	public boolean getdrawloop()   {
		return drawloop;
	}

	/**
	 * Goes through loop and noloop so the drawloop field stays in step with the sketch.
	 */
	public void drawloop(boolean enable) {
		if (enable) loop();
		else noloop();
	}

	public void loop() {
		sketchApplet.loop();
		drawloop = true;
	}

	public void noloop() {
		sketchApplet.noLoop();
		drawloop = false;
	}

	/**
	 * Same as noloop, under Processing's camel-case spelling.
	 */
	public void noLoop() {
		noloop();
	}

	/**
	 * Processing's frameRate field is the measured rate, while framerate(fps) below sets the
	 * target rate.
	 */
	public float getframerate() {
		return sketchApplet.frameRate;
	}
	
	public void framerate(float fps) {
		sketchApplet.frameRate(fps);
	}

	private void register(PApplet sketch) {
		synchronized (SKETCH_REGISTRY) {
			SKETCH_REGISTRY.put(sketch, this);
		}
	}
	
	private void unregister(PApplet sketch) {
		synchronized (SKETCH_REGISTRY) {
			SKETCH_REGISTRY.remove(sketch);
		}
	}

	/**
	 * A new URLClassLoader on each call lets a reload pick up classes from the rebuilt jar. The
	 * class needs a public no-argument constructor and must extend PApplet. Any failure, including
	 * a missing class or a failed cast, returns null. sketchJar is updated whenever the jar is
	 * located, even if the class then fails to load.
	 */
	private PApplet constructSketch(String sketchName) {
		try {
			String sketchJarPath = MaxSystem.locateFile(MaxExportUtils.getSketchJarFilename(sketchName));
			Class sketchClass;
			if (sketchJarPath != null) {
				sketchJar = new File(sketchJarPath);
				
				// The URL is built from the File's path string; the loader's parent is the default
				// system class loader.
				URLClassLoader loader = new URLClassLoader(new URL[] { new URL("file:" + sketchJar) } );
				sketchClass = loader.loadClass(sketchName);
			} else {
				sketchJar = null;
				sketchClass = Class.forName(sketchName);
			}
			
			return (PApplet) sketchClass.newInstance();
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Unregistering at once makes get(sketch) hand out stubs from now on. The teardown itself
	 * waits for a qelem. A watcher is paused, so a rebuilt jar no longer reloads the sketch.
	 */
	private void destroy() {
		unregister(sketchApplet);
		if (fileWatcher != null)
			fileWatcher.pauseWatching();

		new MaxQelem(new Executable() {
			public void execute() {
				// sketchApplet is nulled after its own destroy, inside the queued task, after
				// unregister has already run immediately.
				sketchApplet.destroy();
				sketchApplet = null;

				window.destroy();
			}
		}).set();

	}
	
	/**
	 * Looks for the filename relative to the data/ folder of the sketch-supplying jar.
	 * If there is no sketch jar, calls locate to search for the file on the Max search-path.
	 */
	public InputStream createInputForSketchResource(String filename) {
		if (sketchJar != null) {
			// The entry is read whole, so the jar is closed before its contents are returned.
			try (JarFile jarFile = new JarFile(sketchJar)) {
				// Resource names are taken relative to data/, so "img.png" is read from the jar
				// entry "data/img.png"; a missing entry gives null.
				JarEntry entry = jarFile.getJarEntry("data/" + filename);
				if (entry == null)
					return null;
				return new ByteArrayInputStream(jarFile.getInputStream(entry).readAllBytes());
			} catch (IOException e) {
				// A read error yields null from the final return, and the message shows only when
				// DEBUG is on.
				if (DEBUG) {
					error("Cannot load sketch resource from sketch jar: " + e.getMessage());
				}
			}
		} else {
			String filepath = MaxSystem.locateFile(filename);
			if (filepath != null) {
				try {
					return new FileInputStream(new File(filepath));
				} catch (FileNotFoundException e) {
					if (DEBUG) {
						error("Cannot locate sketch resource on Max search path: " + e.getMessage());
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Shared empty arrays for looking up and invoking the no-argument handlers.
	 */
	private static final Class EMPTY_CLASS_ARRAY[] = new Class[0];
	private static final Object EMPTY_PARAM_ARRAY[] = new Object[0];
	
	/**
	 * Each field holds the sketch's public method of that signature, inherited ones included, or
	 * null when there is none; the message handlers test these for null to choose a route.
	 */
	private Method	 _bang, _anything, _inletInt, _inletFloat, _listAtom, _listString, _listInt, _listFloat,
					 _loadbang, _notifyDeleted, _save;
	
	/**
	 * The labels only name the blocks; each lookup runs on its own, so one missing method doesn't
	 * stop the others. This must run again whenever sketchApplet changes.
	 */
	private void proxyMethods(PApplet sketchApplet) {
		/* Looks up the sketch's optional handler methods by reflection;
		 * a missing method leaves its field null.
		 */
        Class sketchClass = sketchApplet.getClass();
        SET_METHOD: {
        	methodMapper = new InletMethodMapper(sketchApplet);
        }{
            ANYTHING_METHOD: try {
            	_anything = sketchClass.getMethod("inlet", new Class[] { String.class, Atom[].class });
                if (DEBUG) post("Found method: anything(String, Atom[])");
            } catch (NoSuchMethodException e) {
            	_anything = null;
            }
        }{
            BANG_METHOD: try {
            	_bang = sketchClass.getMethod("bang", EMPTY_CLASS_ARRAY);
                if (DEBUG) post("Found method: bang()");
            } catch (NoSuchMethodException e) {
            	_bang = null;
            }
        }{
            INT_METHOD: try {
            	_inletInt = sketchClass.getMethod("inlet", new Class[] { int.class });
                if (DEBUG) post("Found method: inlet(int)");
            } catch (NoSuchMethodException e) {
            	_inletInt = null;
            }
        }{
            FLOAT_METHOD: try {
            	_inletFloat = sketchClass.getMethod("inlet", new Class[] { float.class });
                if (DEBUG) post("Found method: inlet(float)");
            } catch (NoSuchMethodException e) {
            	_inletFloat = null;
            }
        }{
        	LIST_ATOM_METHOD: try {
            	_listAtom = sketchClass.getMethod("inlet", new Class[] { Atom[].class });
                if (DEBUG) post("Found method: inlet(Atom[])");
            } catch (NoSuchMethodException e) {
            	_listAtom = null;
            }
		}{
            LIST_STRING_METHOD: try {
            	_listString = sketchClass.getMethod("inlet", new Class[] { String[].class });
                if (DEBUG) post("Found method: inlet(String[])");
            } catch (NoSuchMethodException e) {
            	_listString = null;
            }
            
        }{
            LIST_INT_METHOD: try {
            	_listInt = sketchClass.getMethod("inlet", new Class[] { int[].class });
                if (DEBUG) post("Found method: inlet(int[])");
            } catch (NoSuchMethodException e) {
            	_listInt = null;
            }
            
        }{
            LIST_FLOAT_METHOD: try {
            	_listFloat = sketchClass.getMethod("inlet", new Class[] { float[].class });
                if (DEBUG) post("Found method: inlet(float[])");
            } catch (NoSuchMethodException e) {
            	_listFloat = null;
            }
        }{
            LOADBANG_METHOD: try {
            	_loadbang = sketchClass.getMethod("loadbang", EMPTY_CLASS_ARRAY);
                if (DEBUG) post("Found method: loadbang()");
            } catch (NoSuchMethodException e) {
            	_loadbang = null;
            }
        }{
            NOTIFYDELETED_METHOD: try {
            	_notifyDeleted = sketchClass.getMethod("notifyDeleted", EMPTY_CLASS_ARRAY);
                if (DEBUG) post("Found method: notifyDeleted()");
            } catch (NoSuchMethodException e) {
            	_notifyDeleted = null;
            }
        }{
            SAVE_METHOD: try {
            	_save = sketchClass.getMethod("save", EMPTY_CLASS_ARRAY);
                if (DEBUG) post("Found method: save()");
            } catch (NoSuchMethodException e) {
            	_save = null;
            }
        }
	}

	/**
	 * Reports an exception thrown while calling a sketch method.
	 */
	private void sketchMethodInvokationError(Exception e) {
		e.printStackTrace();
	}
	
	private void noComprende(String msg) {
		error("Processing sketch " + sketchName + " doesn't understand " + msg);
	}
	
	/**
	 * Every exception from the call is printed and swallowed, so a failing sketch handler never
	 * reaches Max.
	 */
	private void invoke(Method m, Object[] wrappedArgs) {
		try {
			m.invoke(sketchApplet, wrappedArgs);
		} catch (Exception e) {
			sketchMethodInvokationError(e);
		}
	}
	
	/**
	 * Wrapping the array in an Object[] passes it as the single argument; passed directly, a
	 * String[] would be spread out as the argument list.
	 */
	private void invoke_list(String[] args) {
		try {
			 _listString.invoke(sketchApplet, new Object[] { args });
		} catch (Exception e) {
			sketchMethodInvokationError(e);
		}
	}
	
	private void invoke_list(float[] args) {
		try {
			_listFloat.invoke(sketchApplet, new Object[] { args });
		} catch (Exception e) {
			sketchMethodInvokationError(e);
		}
	}

	private void invoke_list(int[] args) {
		try {
			_listInt.invoke(sketchApplet, new Object[] { args });
		} catch (Exception e) {
			sketchMethodInvokationError(e);
		}
	}

	/*
	 * Message handling.
	 */
	
	public void bang() {
		// Without a bang() method, the bang goes through anything, so the mapper or inlet(String,
		// Atom[]) can still handle it.
		if (_bang != null)
			invoke(_bang, EMPTY_PARAM_ARRAY);
		else
			anything("bang", Atom.emptyArray);
	}
	
	/**
	 * Tries the mapper's match first, then inlet(String, Atom[]), then reports the message as not
	 * understood.
	 */
	public void anything(String msg, Atom[] args) {
            /* try a sketch method matching the message first, then the sketch's inlet(String, Atom[]) */
            Method m = methodMapper.resolveMethod(msg, args);
            if (m != null) {
                    try {
                            methodMapper.coerceParamsAndCall(m, args);
                    } catch (Exception e) {
                            error("Error mapping inlet input to method call: " + e.getMessage());
                            if (DEBUG)
                                    e.printStackTrace();
                    }
            } else if (_anything != null) {
                    invoke(_anything, new Object[] { msg, args });
            } else {
                    noComprende(msg);
            }
	}
	
	public void inlet(int i) {
            // Falls back through the handlers in a fixed order: an int 3 reaches inlet(float) as
            // 3.0f, inlet(Atom[]) as one atom, or inlet(String[]) as ["3"].
            if (_inletInt != null)
                    invoke(_inletInt, new Object[] { new Integer(i) });
            else if (_inletFloat != null)
                    invoke(_inletFloat, new Object[] { new Float(i) });
            else if (_listAtom != null)
                    invoke(_listAtom, new Object[] { new Atom[] { Atom.newAtom(i) } });
            else if (_listInt != null)
                    invoke_list(new int[] { i });
            else if (_listFloat != null)
                    invoke_list(new float[] { (float)i });
            else if (_listString != null)
                    invoke_list(new String[] { String.valueOf(i) });
            else
                anything("int", new Atom[] { Atom.newAtom(i) });
	}
	
	public void inlet(float f) {
            // A float cast to int truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2 when
            // only int handlers exist.
            if (_inletFloat != null)
                    invoke(_inletFloat, new Object[] { new Float(f) });
            else if (_inletInt != null)
                    invoke(_inletInt, new Object[] { new Integer((int)f) });
            else if (_listAtom != null)
                    invoke(_listAtom, new Object[] { new Atom[] { Atom.newAtom(f) } });
            else if (_listFloat != null)
                    invoke_list(new float[] { f });
            else if (_listInt != null)
                    invoke_list(new int[] { (int)f });
            else if (_listString != null)
                    invoke_list(new String[] { String.valueOf(f) });
            else
                anything("float", new Atom[] { Atom.newAtom(f) });
	}
	
	public void list(Atom[] args) {
            // Only inlet(Atom[]) takes a list directly; otherwise the list goes through anything
            // as the message "inlet", so the mapper can try to match it.
            if (_listAtom != null)
                invoke(_listAtom, new Object[] { args });
            else
                anything("inlet", args);
	}

	protected void loadbang() {
		if (_loadbang != null) {
			try {
				_loadbang.invoke(sketchApplet, EMPTY_PARAM_ARRAY);
			} catch (Exception e) {
				sketchMethodInvokationError(e);
			}
		}
	}

	/**
	 * The sketch's hook runs before destroy, while the sketch is still registered and not yet torn
	 * down.
	 */
	protected void notifyDeleted() {
		if (_notifyDeleted != null) {
			try {
				_notifyDeleted.invoke(sketchApplet, EMPTY_PARAM_ARRAY);
			} catch (Exception e) {
				sketchMethodInvokationError(e);
			}
		}
		destroy();
	}

	protected void save() {
		if (_save != null) {
			try {
				_save.invoke(sketchApplet, EMPTY_PARAM_ARRAY);
			} catch (Exception e) {
				sketchMethodInvokationError(e);
			}
		}
	}
	
	private File findFile(File root, String filename) {
		// The search is limited to 20 levels and starts with an empty set of visited folders.
		return findFile(root, filename, new HashSet<>(), 20);
	}

	/**
	 * Files in a folder are checked before any subfolder is entered. The root call gets depth 20
	 * and each level down one less, so matches up to 19 folders below the root are found.
	 * Canonical paths in visitedDirs keep linked folders from being searched twice.
	 */
	private File findFile(File root, String filename, Set visitedDirs, int maxDepth) {
		if (maxDepth <= 0)
			return null;
		File [] files = root.listFiles();
		if (files == null)
			return null;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile() && filename.equals(f.getName()))
				return f;
		}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				String path;
				try {
					path = f.getCanonicalPath();
				} catch (IOException e) {
					// When the canonical path can't be resolved, the absolute path stands in as
					// the key for visitedDirs.
					path = f.getAbsolutePath();
				}
				if (visitedDirs.contains(path))
					continue;
				visitedDirs.add(path);
				File match = findFile(f, filename, visitedDirs, maxDepth - 1);
				if (match != null) {
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * Overwrites dst, and both streams are closed by the try-with-resources even when a read or
	 * write fails.
	 */
	private void copyFile(File src, File dst) throws IOException {
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 only at end of file, and a zero-length read just writes nothing.
			while ((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		}
	}

	/**
	 * Starts true and is cleared by the first constructor once MaxSecurityManager is installed; it
	 * is only read and written under the class lock.
	 */
	private static boolean exitCanKillMax = true;
}
