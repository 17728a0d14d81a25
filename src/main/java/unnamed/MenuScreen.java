/*
 * Adds menu-specific handling on top of ScreenGame. The constructor records the screen id in
 * ItemList.selectedIndex, and itemHeight intercepts three input values to apply settings before
 * deferring to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends ScreenGame
{
    public MenuScreen(final int screenId, final int n) {
        super(screenId);
        ItemList.selectedIndex = screenId;
    }

    public final int itemHeight(final int scrollOffsetDelta) {
        // Only inputs 53, -6 and 8 are handled here; the entry read is two columns past
        // scrollOffset in the selected screen's row of ScreenTable.table.
        if (scrollOffsetDelta == 53 || scrollOffsetDelta == -6 || scrollOffsetDelta == 8) {
            final int offset = ScreenTable.getOffset(ScreenTable.table[ItemList.selectedIndex][ItemList.scrollOffset + 2]);
            // On screen 18 the looked-up value picks a count (74 gives 9, 73 gives 7, 72 gives 3,
            // anything else 1). The count is ORed into GameController.stateBits through shiftLeft,
            // so bits already set stay set, and the parent still handles the input.
            if (ItemList.selectedIndex == 18) {
                int frames = 0;
                if (offset == 74) {
                    frames = 9;
                }
                else if (offset == 73) {
                    frames = 7;
                }
                else if (offset == 72) {
                    frames = 3;
                }
                else if (offset == 71) {
                    frames = 1;
                }
                else {
                    frames = 1;
                }
                GameController.stateBits |= ScreenTable.shiftLeft(frames, 15);
            }
            else if (ItemList.selectedIndex == 9) {
                // On screen 9 each toggle flips a setting and returns scrollOffset at once,
                // skipping the parent; the sound toggle also persists the change through
                // writeSave.
                if (offset == 129 || offset == 128) {
                    final boolean vibrateOn = SaveManager.stateData.tutorialsEnabled;
                    if (vibrateOn) {
                        SaveManager.stateData.tutorialsEnabled = false;
                    }
                    else {
                        SaveManager.stateData.tutorialsEnabled = true;
                    }
                    return ItemList.scrollOffset;
                }
                if (offset == 17 || offset == 16) {
                    final boolean soundOn = SaveManager.stateData.soundEnabled;
                    if (soundOn) {
                        SaveManager.stateData.soundEnabled = false;
                    }
                    else {
                        SaveManager.stateData.soundEnabled = true;
                    }
                    SaveManager.writeSave();
                    return ItemList.scrollOffset;
                }
            }
        }
        return super.itemHeight(scrollOffsetDelta);
    }

    public final void onSelect() {
    }

    public final int drawItem(final Graphics graphics, final int width, final int height) {
        return super.drawItem(graphics, width, height);
    }
}
