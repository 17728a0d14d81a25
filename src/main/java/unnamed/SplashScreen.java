package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image on black and reports through consumeExpired once the duration has passed.
 */
public final class SplashScreen extends ItemList {

    private long startTime;
    private long duration= 2000L;
    private long elapsed= 0L;
    private boolean expired= false;

    public SplashScreen() {
        super();
        ItemList.selectedIndex = 0;
        this.startTime = System.currentTimeMillis();
    }

    public SplashScreen(int nextScreen, String imagePath, int splashMillis) {
        super();
        ItemList.selectedIndex = nextScreen;
        try {
            System.gc();
            // Kept in a shared field and dropped in itemHeight. On IOException it stays unchanged,
            // and drawItem skips it when null.
            GameController.background = Image.createImage(imagePath);
            System.gc();
        } catch (IOException ex) {
        }
        this.duration = (long) splashMillis;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public final int itemHeight(int keyAction) {
        GameController.background = null;
        GameController.difficulty++;
        ItemList.scrollOffset = 1;
        GameController.screenId = ScreenTable.getIndex(ScreenTable.table[ItemList.selectedIndex][2]);
        // With saving disabled, screen 0 becomes screen 41 and scrollOffset becomes 0.
        if (GameController.screenId == 0 && !BIGPoolMIDP1.saveEnabled) {
            GameController.screenId = 41;
            ItemList.scrollOffset = 0;
        }
        return ItemList.scrollOffset;
    }

    @Override
    public final void onSelect() {
        elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > duration) {
            expired = true;
        }
    }

    /**
     * Clears the flag, but onSelect sets it again on every later call past the duration.
     */
    public final boolean consumeExpired() {
        if (expired) {
            expired = false;
            return true;
        }
        return false;
    }

    @Override
    public final int drawItem(Graphics graphics, int screenW, int screenH) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        if (GameController.background != null) {
            // Anchor 3 centres the image on the given point.
            graphics.drawImage(GameController.background, screenW / 2, screenH / 2, 3);
        }
        return 7;
    }
}
