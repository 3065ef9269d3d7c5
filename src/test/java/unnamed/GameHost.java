package unnamed;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import sango.Sango;

/**
 * Test host: a MicroEmulator device without a window, in the test's own JVM
 * and class loader (as org.microemu.app.Headless sets it up), and the game's
 * MIDlet started on it. The game classes are the ones the test sees.
 */
public final class GameHost {

    /** The device, made once per JVM. */
    static Common emulator;

    /** The MIDlet started last. */
    public static Sango midlet;

    private GameHost() {
    }

    /** Starts the device once, then a fresh MIDlet; returns the MIDlet. */
    public static synchronized Sango start() {
        // The device is built once; later starts only replace the MIDlet.
        if (emulator == null) {
            startDevice();
        }
        if (midlet != null) {
            // The old game ends as the phone would end it: its music closes.
            MIDletContext old = MIDletBridge.getMIDletContext(midlet);
            try {
                if (old != null) {
                    old.getMIDletAccess().destroyApp(true);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            MIDletBridge.destroyMIDletContext(old);
        }
        // The MIDlet constructor registers itself in this thread's context
        // (MIDletBridge.registerMIDletAccess), as Common.startMidlet does it.
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            midlet = new Sango();
            // Set before startApp so the MIDlet is current while it starts.
            MIDletBridge.setCurrentMIDlet(midlet);
            // startApp runs on this thread.
            context.getMIDletAccess().startApp();
        } catch (Exception e) {
            // Any exception thrown while the game starts fails the test, with the cause kept.
            throw new AssertionError("startApp failed: " + e, e);
        } finally {
            // Other threads (GameThread) find the MIDlet as the current one.
            MIDletBridge.setThreadMIDletContext(null);
        }
        return midlet;
    }

    /** The device: J2SE device, no-UI display, record stores in memory. */
    static void startDevice() {
        EmulatorContext context = new EmulatorContext() {
            // One display, input method and font manager for the JVM's whole run; every MIDlet
            // shares them.
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Names starting with "/" resolve from the classpath root, others relative to this
            // class's package.
            public InputStream getResourceAsStream(String name) {
                return GameHost.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are refused; nothing outside the test is opened.
                return false;
            }
        };
        emulator = new Common(context);
        ArrayList<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        DeviceEntry device = new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        // initParams reports no failure itself, so the missing device is caught here.
        Assert.assertNotNull("no MicroEmulator device", DeviceFactory.getDevice());
    }

    /** The screen shown now. */
    public static Displayable current() {
        // The display of the MIDlet started last.
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses the device key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static void press(int gameAction) {
        // Throws ClassCastException when the screen shown is not a Canvas.
        Canvas canvas = (Canvas) current();
        call(canvas, "keyPressed", int.class, Integer.valueOf(canvas.getKeyCode(gameAction)));
    }

    /** Presses a raw key code, such as -7 (the right soft key). */
    public static void pressKey(int keyCode) {
        // The screen shown must be a Canvas, since call looks the method up on Canvas.
        call(current(), "keyPressed", int.class, Integer.valueOf(keyCode));
    }

    /** Waits until the screen shown is a type, or fails the test. */
    public static <T> T waitFor(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Displayable shown = current();
            if (type.isInstance(shown)) {
                return type.cast(shown);
            }
            // The screen is checked before the deadline, so one that appears right at the end
            // still counts.
            if (System.currentTimeMillis() > end) {
                Assert.fail("waited " + millis + " ms for " + type.getName()
                        + ", the screen is " + (shown == null ? "null" : shown.getClass().getName()));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Paints a canvas into a 176x208 image; returns its pixels (0xAARRGGBB).
     * The paint runs on the device's event thread, as the device's own paints do, so the two never overlap.
     */
    public static int[] render(final Canvas canvas) {
        // Always 176x208, whatever the device display's size.
        final Image image = Image.createImage(176, 208);
        final Graphics g = image.getGraphics();
        // Carries a failure out of the event thread and back to the test.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    call(canvas, "paint", Graphics.class, g);
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // Reached even when paint throws, so the wait ends early instead of running to 10
                // s.
                painted.countDown();
            }
        });
        try {
            Assert.assertTrue("the device did not paint", painted.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Any other throwable is an Error, because call has already wrapped checked causes in
        // AssertionError.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    /**
     * Calls a Canvas method that MIDP declares protected (keyPressed, paint):
     * the canvas's own override runs, on this thread, at once.
     */
    static void call(Object canvas, String name, Class<?> type, Object arg) {
        try {
            // Looked up on Canvas, where MIDP declares the method. invoke still dispatches to the
            // subclass override, and setAccessible opens the protected access.
            Method m = Canvas.class.getDeclaredMethod(name, type);
            m.setAccessible(true);
            m.invoke(canvas, arg);
        } catch (InvocationTargetException e) {
            // Unwrapped so the test sees the game's own exception, not the reflection wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new AssertionError(cause);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
