package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image on black and reports through isDone once the duration has passed.
 */
public final class ImageScreen extends CellCursor {

    private long startTime;
    private long duration= 2000L;
    private long elapsed= 0L;
    private boolean expired= false;

    public ImageScreen() {
        super();
        CellCursor.lastIndex = 0;
        this.startTime = System.currentTimeMillis();
    }

    public ImageScreen(int nextScreen, String imagePath, int splashMillis) {
        super();
        CellCursor.lastIndex = nextScreen;
        try {
            System.gc();
            // Kept in a shared field and dropped in measure. On IOException it stays unchanged,
            // and render skips it when null.
            ScreenManager.backgroundImage = Image.createImage(imagePath);
            System.gc();
        } catch (IOException ex) {
        }
        this.duration = splashMillis;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public final int measure(int keyAction) {
        ScreenManager.backgroundImage = null;
        ScreenManager.durationIndex++;
        CellCursor.cellCount = 1;
        ScreenManager.currentId = CellTable.getTargetId(CellTable.cells[CellCursor.lastIndex][2]);
        // With saving disabled, screen 0 becomes screen 41 and cellCount becomes 0.
        if (ScreenManager.currentId == 0 && !BIGPoolMIDP1.storageEnabled) {
            ScreenManager.currentId = 41;
            CellCursor.cellCount = 0;
        }
        return CellCursor.cellCount;
    }

    @Override
    public final void reset() {
        elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > duration) {
            expired = true;
        }
    }

    /**
     * Clears the flag, but reset sets it again on every later call past the duration.
     */
    public final boolean isDone() {
        if (expired) {
            expired = false;
            return true;
        }
        return false;
    }

    @Override
    public final int render(Graphics graphics, int screenW, int screenH) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        if (ScreenManager.backgroundImage != null) {
            // Anchor 3 centres the image on the given point.
            graphics.drawImage(ScreenManager.backgroundImage, screenW / 2, screenH / 2, 3);
        }
        return 7;
    }
}
