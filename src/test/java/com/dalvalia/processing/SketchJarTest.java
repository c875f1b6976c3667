/*
 * Builds a real sketch jar in a temporary sketchbook. A small JarSketch source is compiled with
 * the system Java compiler and written, with data/note.txt, into
 * JarSketch/max-export/JarSketch.jar. The max.searchpath system property is pointed at the
 * sketchbook so the object can find the jar. Tests load the sketch by name, rebuild it with a new
 * version and a newer timestamp for autowatch, and check which file viewsource opens through a
 * marker file. They also check where resources come from. After each test the object is deleted
 * and the property cleared.
 */
package com.dalvalia.processing;

import static com.dalvalia.processing.MaxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/**
 * Sketches exported as jars and sources on the Max search path: loading, autowatch, viewsource
 * and the sketch's resources.
 */
public class SketchJarTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MaxProcessingObject object;
	private File sketchbook;
	private File jar;

	@Before
	public void exportSketch() throws Exception {
		sketchbook = folder.newFolder("sketchbook");
		jar = new File(sketchbook, "JarSketch/max-export/JarSketch.jar");
		// The .pde in the sketch's folder, above max-export, is what viewsource should open for
		// this jar.
		write(new File(sketchbook, "JarSketch/JarSketch.pde"), "// JarSketch");
		build(1);
		System.setProperty("max.searchpath", sketchbook.getPath());
	}

	@After
	public void deleteObject() {
		if (object != null)
			deliver(object, "0 notifyDeleted");
		System.clearProperty("max.searchpath");
	}

	/** Compiles a sketch drawn in a grey of its version, and exports it with data/note.txt. */
	private void build(int version) throws Exception {
		// A fresh folder for each build, so a class from an earlier version is never packed.
		File classes = folder.newFolder();
		// The sketch's createInput asks the object for a resource first and falls back to
		// Processing's own lookup when it gets null.
		File source = write(new File(classes, "JarSketch.java"), "import java.io.InputStream;\n"
				+ "public class JarSketch extends processing.core.PApplet {\n"
				+ "  public int version = " + version + ";\n  public String note;\n"
				+ "  public void setup() { size(40, 40); note = loadStrings(\"note.txt\")[0]; }\n"
				+ "  public void draw() { background(version * 50); }\n"
				+ "  public InputStream createInput(String name) {\n"
				+ "    InputStream in = com.dalvalia.processing.MaxProcessingObject.get(this).createInputForSketchResource(name);\n"
				+ "    return in != null ? in : super.createInput(name);\n  }\n}\n");
		// The class path is the location of this project's classes and of Processing's core, taken
		// from their code sources.
		String classPath = path(MaxProcessingObject.class) + File.pathSeparator + path(PApplet.class);
		// run returns 0 on success; getSystemJavaCompiler gives null on a runtime without a
		// compiler, and the test then fails here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d",
				classes.getPath(), source.getPath()));
		// Read before the jar is rewritten; File.lastModified gives 0 while the jar does not exist
		// yet.
		long lastModified = jar.lastModified();
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("JarSketch.class"));
			out.write(Files.readAllBytes(new File(classes, "JarSketch.class").toPath()));
			out.putNextEntry(new JarEntry("data/note.txt"));
			out.write(("from the jar, version " + version).getBytes());
		}
		// The new time is at least 10 s past the old one, so a rebuild within the file system's
		// timestamp resolution still looks newer: an old time T and a clock at T + 2 s give T + 10
		// s.
		jar.setLastModified(Math.max(lastModified + 10000, System.currentTimeMillis()));
	}

	private static String path(Class type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath())).trim();
	}

	private static Object version(PApplet sketch) throws Exception {
		// Read reflectively from the public field, since JarSketch is compiled at run time and
		// cannot be named in this test.
		return sketch.getClass().getField("version").get(sketch);
	}

	/** Waits for the path that viewsource handed to the system's open. */
	private static String opened(File folder) throws Exception {
		File opened = new File(folder, "opened");
		// The path arrives in a file named opened in the source's folder; deleting it afterwards
		// makes the next call wait for a new one.
		waitFor("open", () -> opened.length() > 0);
		String path = read(opened);
		opened.delete();
		return path;
	}

	@Test
	public void loadsSketchAndItsDataFromTheJar() throws Exception {
		object = create("JarSketch");
		PApplet sketch = object.sketchApplet;
		// The code source path names the jar the class came from, not the sketchbook folder.
		assertEquals(jar.getAbsolutePath(), object.getCodeSourcePath());
		waitFor("setup", () -> sketch.frameCount > 0);
		assertEquals("from the jar, version 1", sketch.getClass().getField("note").get(sketch));
		// A name missing from the jar's data gives null, which is what sends the sketch back to
		// Processing's lookup.
		assertNull(object.createInputForSketchResource("missing.txt"));
	}

	@Test
	public void autowatchReloadsTheRebuiltJar() throws Exception {
		object = create("JarSketch");
		PApplet first = object.sketchApplet;
		// autowatch is switched off and on again before the rebuild, and the reload must still
		// happen.
		deliver(object, "0 autowatch 0", "0 autowatch 1");
		build(2);
		// Waits for a new sketch that has also been placed in the window, shown by a non-null
		// parent.
		waitFor("the reload", () -> object.sketchApplet != first && object.sketchApplet.getParent() != null);
		PApplet second = object.sketchApplet;
		assertEquals(2, version(second));
		assertSame(object, MaxProcessingObject.get(second));
		// The reloaded sketch goes into the same frame, so the window survives a reload.
		assertSame(object.window.frame, second.getParent());

		deliver(object, "0 autowatch 0");
		// With autowatch off, neither the rebuild nor the 3.5 s that follows may replace the
		// sketch.
		Thread.sleep(1000);
		build(3);
		Thread.sleep(3500);
		assertSame(second, object.sketchApplet);
	}

	@Test
	public void aFailedReloadKeepsTheSketchAndADeletedObjectStopsWatching() throws Exception {
		object = create("JarSketch");
		PApplet sketch = object.sketchApplet;
		deliver(object, "0 autowatch 1");
		long lastModified = jar.lastModified();
		// A corrupt jar with a newer time makes the reload fail; the running sketch must stay tied
		// to the object.
		write(jar, "not a jar");
		jar.setLastModified(lastModified + 10000);
		waitFor("the failed reload", () -> err().contains("Could not reload sketch 'JarSketch'"));
		assertSame(object, MaxProcessingObject.get(sketch));

		deliver(object, "0 notifyDeleted");
		object = null;
		flush();
		// Only output after this point counts, because out() holds everything printed since the
		// class loaded.
		int posted = out().length();
		build(2);
		Thread.sleep(3500);
		// No Reloading message after deletion shows that deleting the object also stopped its
		// watcher.
		assertFalse(out().substring(posted).contains("Reloading"));
	}

	@Test
	public void viewsourceOpensTheSourceBesideTheJar() throws Exception {
		object = create("JarSketch");
		deliver(object, "0 viewsource");
		File source = new File(sketchbook, "JarSketch/JarSketch.pde");
		assertEquals(source.getAbsolutePath(), opened(source.getParentFile()));
	}

	@Test
	public void viewsourceCopiesASourceOnTheSearchPathToTheSketchbook() throws Exception {
		String name = "MaxProcessingExample_RotatingSquare";
		File sources = folder.newFolder("sources");
		write(new File(sources, name + "/" + name + ".pde"), "// the source");
		write(new File(sources, name + "/data/note.txt"), "a note");
		// viewsource relies on this marker in the sketchbook's libraries folder; once it is
		// deleted, an error names it instead.
		File locator = write(new File(sketchbook, "libraries/max-exports.locator"), "");
		System.setProperty("max.searchpath", sketchbook + File.pathSeparator + sources);
		object = create(name);
		deliver(object, "0 viewsource");
		// A source found only on the search path is copied, with its data folder, into the
		// sketchbook as name_copy/name_copy.pde and opened there.
		File copy = new File(sketchbook, name + "_copy/" + name + "_copy.pde");
		assertEquals(copy.getAbsolutePath(), opened(copy.getParentFile()));
		assertEquals("// the source", read(copy));
		assertEquals("a note", read(new File(copy.getParentFile(), "data/note.txt")));

		// A second viewsource opens the existing copy and leaves the edits in it.
		write(copy, "// edited copy");
		deliver(object, "0 viewsource");
		assertEquals(copy.getAbsolutePath(), opened(copy.getParentFile()));
		assertEquals("// edited copy", read(copy));

		// With the copy's folder present but its .pde gone, viewsource reports an error and does
		// not copy again.
		copy.delete();
		deliver(object, "0 viewsource");
		assertTrue(err().contains(copy.getParentFile() + " exists but does not contain " + name + ".pde"));
		assertFalse(copy.exists());

		locator.delete();
		deliver(object, "0 viewsource");
		assertTrue(err().contains("Could not find _max-exports-locator"));

		// With only the sketchbook on the path, the example's source cannot be found at all.
		System.setProperty("max.searchpath", sketchbook.getPath());
		deliver(object, "0 viewsource");
		assertTrue(err().contains("Could not find sketch source file " + name + ".pde"));
	}

	@Test
	public void resourcesOfASketchFromTheClassPathComeFromTheSearchPath() throws Exception {
		// A sketch loaded from the class path, not from a jar, gets its resources from data/ in a
		// search path folder.
		write(new File(sketchbook, "data/note.txt"), "on the search path");
		object = create("MaxProcessingExample_RotatingSquare");
		try (InputStream in = object.createInputForSketchResource("note.txt")) {
			assertEquals("on the search path", new String(in.readAllBytes()));
		}
	}
}
