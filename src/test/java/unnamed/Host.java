package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host the way the README's start command does
 * (resizable 240x320 device, the file record store in a fresh temporary folder, the host's own MIDlet class loader). The game's classes live in
 * that loader, so tests reach them by dotted paths: "canvas.currentScreen" starts at a MIDlet field;
 * "GameConfig.currentKey" or "cat.platform.j2me.MainLet.instance" at a static; "list.2" indexes an array or
 * Vector; "getSelection()" calls a no-argument method.
 */
public class Host {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, POUND = 35, STAR = 42;
	private static Host current;
	public MIDlet midlet;
	public ClassLoader loader;
	private volatile AssertionError failure;
	private volatile int paints;
	private DisplayAccess display;
	private NoUiDisplayComponent screen;
	private EmulatorContext context;
	private String appClassPath, midletClass;
	private File home;

	static {
		System.setProperty("java.awt.headless", "true");
		Logger.addAppender(e -> {
			Host h = current;
			String m = String.valueOf(e.getMessage());
			if (h != null && (m.contains("Message: Error") || m.equals("MIDletThread throws")))
				h.failure = new AssertionError(e.getMessage(), e.getThrowable());
		});
		Thread.setDefaultUncaughtExceptionHandler((t, x) -> {
			if (current != null) current.failure = new AssertionError("thread " + t.getName() + " died", x);
		});
	}

	/** Starts cat.platform.j2me.MainLet from target/classes. */
	public static Host start() {
		return start(new File(System.getProperty("basedir", "."), "target/classes").getPath(), "cat.platform.j2me.MainLet");
	}

	public static Host start(String appClassPath, String midletClass) {
		try {
			return start(appClassPath, midletClass, java.nio.file.Files.createTempDirectory("rms").toFile());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Stops this run and launches the MIDlet again on the same phone: the record stores on disk are kept. */
	public Host restart() {
		stop();
		return start(appClassPath, midletClass, home);
	}

	private static Host start(String appClassPath, String midletClass, File home) {
		if (current != null) current.stop();
		Host h = current = new Host();
		h.appClassPath = appClassPath;
		h.midletClass = midletClass;
		h.home = home;
		try {
			member(Config.class, "meHome").set(null, home); // the folder the file record store keeps its files under
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		Headless headless = new Headless();
		Common emulator = (Common) field(headless, "emulator");
		h.context = (EmulatorContext) field(headless, "context");
		h.screen = (NoUiDisplayComponent) h.context.getDisplayComponent();
		h.screen.addDisplayRepaintListener(image -> h.paints++);
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", "240", "320",
				"--appclasspath", appClassPath, midletClass)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		h.midlet = MIDletBridge.getCurrentMIDlet();
		if (h.midlet == null || !h.midlet.getClass().getName().equals(midletClass)) {
			h.closeHost(); // the host's launcher, when the MIDlet failed
			throw new AssertionError("MIDlet did not start", h.failure);
		}
		h.loader = h.midlet.getClass().getClassLoader();
		h.display = MIDletBridge.getMIDletAccess(h.midlet).getDisplayAccess();
		return h;
	}

	/** Ends the game's loop through GameView.stopped (its own exit path), else destroys the MIDlet. */
	public void stop() {
		if (current != this) return;
		try {
			try {
				set("GameView.stopped", true);
			} catch (AssertionError e) {
			}
			joinThreads();
			if (!destroyed()) destroy(midlet);
			closeHost();
			joinThreads();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends what the host started beside the MIDlet: its launcher MIDlet and input-method threads. */
	private void closeHost() {
		current = null;
		MIDlet launcher = MIDletBridge.getCurrentMIDlet();
		if (launcher != midlet) destroy(launcher);
		context.getDeviceInputMethod().dispose();
		((Timer) field(context.getDeviceInputMethod(), "keyReleasedDelayTimer")).cancel();
	}

	private static void destroy(MIDlet m) {
		try {
			if (m != null) MIDletBridge.getMIDletAccess(m).destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError("destroyApp failed", e);
		}
	}

	private static void joinThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MIDletThread) t.join(3000);
	}

	private boolean destroyed() {
		return Boolean.TRUE.equals(field(midlet, "destroyed"));
	}

	/** Sends a key as the host does: through the Display's event queue to the current Canvas. */
	public void press(int key) {
		display.keyPressed(key);
		sync();
	}

	public void release(int key) {
		display.keyReleased(key);
		sync();
	}

	/** Presses each key, holds it for two frames (so the game's update sees it), releases it, waits a frame. */
	public void key(int... keys) {
		for (int k : keys) hold(k, 2);
	}

	public void hold(int key, int frames) {
		press(key);
		frames(frames);
		release(key);
		frames(1);
	}

	/** Waits until the host has painted n more frames (the game loop paints once per frame) or the MIDlet exited. */
	public void frames(int n) {
		int target = paints + n;
		waitFor(() -> paints >= target || destroyed(), 10000 + 200L * n);
	}

	public void waitFor(String path, Object value, long ms) {
		try {
			waitFor(() -> {
				try {
					return same(get(path), value);
				} catch (RuntimeException | AssertionError e) {
					return false; // e.g. a null on the way that is not set yet
				}
			}, ms);
		} catch (AssertionError e) {
			throw new AssertionError(path + " = " + get(path) + ", wanted " + value, e.getCause());
		}
	}

	public void waitFor(BooleanSupplier condition, long ms) {
		for (long end = System.currentTimeMillis() + ms; ; ) {
			if (failure != null) throw failure;
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out", failure);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs r on the host's event thread (where keys and paints run) and waits for it. */
	public void sync(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		waitFor(() -> done.getCount() == 0 || destroyed(), 10000); // a MIDlet that exited takes no more events
	}

	public void sync() {
		sync(() -> { });
	}

	/** A copy of the last frame the host painted (240x320). */
	public BufferedImage screen() {
		BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		sync(() -> {
			if (screen.getDisplayImage() != null)
				copy.getGraphics().drawImage(((J2SEMutableImage) screen.getDisplayImage()).getImage(), 0, 0, null);
		});
		return copy;
	}

	public Object get(String path) {
		String[] s = path.split("\\.");
		Object[] at = walk(s, s.length);
		return at[0];
	}

	public void set(String path, Object value) {
		String[] s = path.split("\\.");
		Object[] at = walk(s, s.length - 1);
		try {
			member((Class<?>) at[1], s[s.length - 1]).set(at[0], value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the method at the end of path with args, e.g. call("canvas.switchScreen", 11, 0). */
	public Object call(String path, Object... args) {
		String[] s = path.split("\\.");
		Object[] at = walk(s, s.length - 1);
		return invoke(at[0], (Class<?>) at[1], s[s.length - 1], args);
	}

	/** Walks the first n segments; gives {object, its class} (object null for a class's statics). */
	private Object[] walk(String[] s, int n) {
		Object o = midlet;
		Class<?> c = o.getClass();
		int i = 0;
		if (n > 0 && !s[0].endsWith("()") && member(c, s[0]) == null) {
			o = null;
			c = load("unnamed." + s[0]);
			for (i = 1; c == null && i < s.length; )
				c = load(String.join(".", Arrays.copyOf(s, ++i)));
			if (c == null) throw new AssertionError("nothing at " + s[0]);
		}
		for (; i < n; i++) {
			if (c == null) throw new AssertionError(String.join(".", s) + ": null before " + s[i]);
			o = step(o, c, s[i]);
			c = o == null ? null : o.getClass();
		}
		return new Object[] {o, c};
	}

	private Object step(Object o, Class<?> c, String seg) {
		try {
			if (seg.endsWith("()")) return invoke(o, c, seg.substring(0, seg.length() - 2));
			if (seg.matches("\\d+"))
				return o instanceof Vector ? ((Vector<?>) o).elementAt(Integer.parseInt(seg)) : Array.get(o, Integer.parseInt(seg));
			Field f = member(c, seg);
			if (f == null) throw new AssertionError("no field " + seg + " in " + c.getName());
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Object invoke(Object o, Class<?> c, String name, Object... args) {
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(o, args);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
		throw new AssertionError("no method " + name + " taking " + args.length);
	}

	private static Field member(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		return null;
	}

	private static Object field(Object o, String name) {
		try {
			return member(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private Class<?> load(String name) {
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number && !(a instanceof Double || a instanceof Float))
			return ((Number) a).longValue() == ((Number) b).longValue();
		return Objects.equals(a, b);
	}
}
