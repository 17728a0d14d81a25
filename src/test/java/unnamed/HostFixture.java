package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device without a window, as its Headless launcher does, so
 * that tests can use Image, Graphics, Canvas and the in-memory record store.
 */
public final class HostFixture {
    private static Common common;
    private static EmulatorContext context;
    private static final DeviceEntry device = new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false);
    /** The last URL handed to platformRequest. */
    public static String requestedUrl;

    private HostFixture() {
    }

    public static synchronized Common setUp() {
        if (common == null) {
            start();
        }
        // MicroEmulator finds resource images only through a current MIDlet; constructing one
        // makes it current on this thread.
        new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        return common;
    }

    /**
     * Starts a MIDlet as MicroEmulator's Headless launcher does, with the descriptor's properties,
     * on a fresh in-memory record store, and returns it.
     */
    public static synchronized MIDlet startMidlet(String className, String jad) {
        setUp();
        Common midletHost = new Common(context);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add(className);
        params.add("--propertiesjad");
        params.add(jad);
        midletHost.initParams(params, device, J2SEDevice.class);
        midletHost.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static void start() {
        context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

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

            public InputStream getResourceAsStream(String name) {
                return HostFixture.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        common = new Common(context);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        common.initParams(params, device, J2SEDevice.class);
    }
}
