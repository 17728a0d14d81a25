/*
 * Runs the pool game as a MIDlet. The constructor makes the canvas, and startApp shows it and
 * starts one thread that executes run, which asks the canvas for a frame on each pass until
 * frameTick returns 0. Setup happens once, through loadAppProperties, which opens the save store
 * and pushes option fields into the canvas; initialized guards it until destroyApp clears it. The
 * static paused flag is shared with the game thread, which idles while it is set. The public
 * static storage and connection flags are set here and in SaveManager.
 */
package com.ixtatec.WSC2007;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CellTable;
import unnamed.PoolGame;
import unnamed.ScreenManager;
import unnamed.SaveManager;

public class BIGPoolMIDP1
extends MIDlet
implements Runnable {
    private Display display;
    /**
     * Volatile because pauseApp, startApp and openUrl write it while run reads it on the game
     * thread.
     */
    public static volatile boolean paused;
    private boolean initialized = false;
    private boolean running = true;
    public static String appName = null;
    public static String vendor = null;
    public static String version = null;
    public static String catalogUrl = null;
    public static boolean storageEnabled = true;
    public static boolean storageFull = false;
    public static boolean connectionFailed = false;
    public PoolGame canvas = null;
    public Thread gameThread = null;

    public BIGPoolMIDP1() {
        this.canvas = new PoolGame(false);
        this.display = Display.getDisplay((MIDlet)this);
    }

    public void startApp() throws MIDletStateChangeException {
        ((Canvas)this.canvas).setFullScreenMode(true);
        // The session is set up on the first start only; after pauseApp the match goes on.
        if (!this.initialized) {
            // canvas is null only after destroyApp has cleared it, so a restart after destruction
            // builds a new one.
            if (this.canvas == null) {
                this.canvas = new PoolGame(false);
                this.canvas.initSession();
            } else {
                this.canvas.initSession();
            }
            // If setup hits OutOfMemoryError, initialized stays false and the next startApp
            // repeats it.
            this.loadAppProperties();
        }
        this.display.setCurrent(this.canvas);
        // The canvas waits for a size (state 16). MicroEmulator reports none for a canvas that is
        // full screen before it is shown, so the size it has is handed on here.
        this.canvas.sizeChanged(this.canvas.getWidth(), this.canvas.getHeight());
        paused = false;
        this.running = true;
        // Only one game thread is ever started here; a resumed app keeps the thread that is
        // already running run.
        if (this.gameThread == null) {
            try {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }
            catch (Exception exception) {
            }
        }
    }

    public void openUrl(String url) {
        // Nothing happens when the descriptor gave no catalog URL. The url argument, not
        // catalogUrl, is what gets requested.
        if (catalogUrl != null) {
            boolean mustExit = false;
            try {
                // platformRequest returns true when the app must exit before the platform can
                // serve the request.
                mustExit = this.platformRequest(url);
            }
            catch (ConnectionNotFoundException connectionNotFoundException) {
                connectionFailed = true;
                this.canvas.changeState(0);
                // Every path that keeps the app alive clears paused. run called pauseApp just
                // before calling this method on the same thread, and without this the game loop
                // would idle for good.
                paused = false;
                this.running = true;
                return;
            }
            catch (Exception exception) {
                this.canvas.changeState(0);
                paused = false;
                this.running = true;
                return;
            }
            if (!mustExit) {
                this.canvas.changeState(0);
                paused = false;
                this.running = true;
                return;
            }
            // Exiting goes through destroyApp, which saves and stops the loop. run's finally then
            // calls it again, and the canvas null check there covers that second call.
            try {
                this.destroyApp(true);
            }
            catch (Exception exception) {
            }
        }
    }

    private final void loadAppProperties() {
        try {
            BIGPoolMIDP1.appName = this.getAppProperty("MIDlet-Name");
            BIGPoolMIDP1.vendor = this.getAppProperty("MIDlet-Vendor");
            BIGPoolMIDP1.version = this.getAppProperty("MIDlet-Version");
            try {
                catalogUrl = this.getAppProperty("UNITYGAMECATALOGURL");
            }
            catch (NullPointerException nullPointerException) {
                catalogUrl = null;
            }
            SaveManager.openSave();
            this.setupCanvas();
            this.initialized = true;
            this.running = true;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            return;
        }
    }

    private final void setupCanvas() {
        this.canvas.applyState(1, CellTable.getPackedMode(ScreenManager.options));
        this.canvas.applyState(4, 0);
        this.canvas.applyState(9, CellTable.getPackedMode(ScreenManager.options));
        this.canvas.initSession();
    }

    /**
     * Loops until frameTick returns 0 or something is thrown. The finally calls shutdown in every
     * case, so the app is destroyed whenever run ends.
     */
    public final void run() {
        try {
            while (this.running) {
                // The game thread spins here without sleeping until startApp or openUrl clears
                // paused.
                while (paused) {
                }
                // frameTick's result picks the next step: 0 ends the loop, 18 pauses and hands the
                // catalog URL to the platform, and any other value runs another frame.
                switch (this.canvas.frameTick()) {
                    case 0: {
                        this.running = false;
                        break;
                    }
                    case 18: {
                        this.pauseApp();
                        this.openUrl(catalogUrl);
                    }
                }
            }
            return;
        }
        catch (Error error) {
            return;
        }
        catch (Exception exception) {
            return;
        }
        finally {
            this.shutdown();
        }
    }

    public void pauseApp() {
        // Saving and closing the store on each pause keeps progress stored even if the app is
        // never resumed; writeSave reopens the store the next time it runs.
        paused = true;
        PoolGame.justShown = true;
        SaveManager.writeSave();
        SaveManager.closeStore();
        if (this.canvas != null) {
            this.canvas.pause();
        }
        System.gc();
    }

    public void destroyApp(boolean unconditional) {
        // Clearing running ends the game loop after its current frame. initialized is cleared
        // below, so a later startApp repeats the full setup.
        this.running = false;
        SaveManager.writeSave();
        SaveManager.closeStore();
        if (this.canvas != null) {
            this.canvas.changeState(14);
        }
        this.canvas = null;
        this.initialized = false;
        System.gc();
        new Thread((Runnable)this);
        this.notifyDestroyed();
    }

    public void shutdown() {
        this.destroyApp(true);
    }
}
