/*
 * Runs one menu screen. The constructor picks the screen and its first highlighted row. itemHeight
 * turns key codes into highlight moves or, on select, into changes to GameController's screen ids,
 * result code and stateBits and to SaveManager's settings. drawItem paints the header and the
 * visible rows from ScreenTable. Screen 31 also runs a ten-second countdown: drawItem adds up
 * frame time, onSelect raises timedOut once ten seconds have passed, and takeTimeUp consumes that
 * flag. A screen's rows sit in ScreenTable.table[screen] from column 2 on, so row i is column i+2,
 * and each entry holds both a target screen and a string or item id.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * selectedIndex holds the screen id and scrollOffset the highlighted row; both are inherited
 * fields, and every method here reads or updates them.
 */
public class ScreenGame extends ItemList {

    // === constructors ===
    public ScreenGame() {
        // The default constructor starts on screen 0, row 0, and leaves GameController untouched.
        selectedIndex = 0;
        scrollOffset  = 0;
    }

    public ScreenGame(int screenId) {
        selectedIndex = screenId;
        GameController.needsRepaint = true;

        if (selectedIndex == 31) {
            // On screen 31 the preselected row mirrors the current setting: row 1 when sound is
            // on, row 2 when it is off.
            scrollOffset = SaveManager.stateData.soundEnabled ? 1 : 2;
        } else {
            // Only when catalogUrl is non-null does screen 0 clear flag 6 of group 0 and reset
            // tagValue to 0; drawItem passes tagValue to hasFlag to hide rows.
            if (selectedIndex == 0 && BIGPoolMIDP1.catalogUrl != null) {
                ScreenTable.setFlag(0, 6, false);
                ScreenTable.tagValue = 0;
            }
            if (selectedIndex == 14 || selectedIndex == 25 || selectedIndex == 30) {
                // Screens 14, 25 and 30 turn off the repaint request that was set above.
                GameController.needsRepaint = false;
            }
            // The first highlight comes from nextIndex, starting from row 0.
            scrollOffset = nextIndex(selectedIndex, 0);
        }
    }

    // === input / transitions ===
    public int itemHeight(int input) {
        // nextOffset becomes the highlight after a selection; it stays 1 unless a branch below
        // sets it to -1 or keeps the current row.
        int nextOffset = 1;
        // Codes -6, 8 and 53 select; 1 and 50 move up; 6 and 56 move down; any other code returns
        // the highlight unchanged.
        switch (input) {
            case -6:
            case 8:
            case 53: {
                // The highlighted row's entry is decoded twice: getIndex gives the screen to go to
                // and getOffset the item id that picks the action.
                int nextScreen = ScreenTable.getIndex(ScreenTable.table[selectedIndex][scrollOffset + 2]);
                int item       = ScreenTable.getOffset(ScreenTable.table[selectedIndex][scrollOffset + 2]);

                // Item 133 is a confirmation whose effect depends on the screen that led here,
                // read from prevScreenId.
                if (item == 133) {
                    TableCanvas.conceded = false;
                    if (GameController.prevScreenId == 9) {
                        // Returning 3 here skips the prevScreenId update further down, so the
                        // previous screen id keeps its old value.
                        SaveManager.resetAll();
                        GameController.screenId = 9;
                        return 3;
                    }
                    // This test uses the current screen id, not the previous one; it sets result 2
                    // and leaves a highlight of -1.
                    if (GameController.screenId == 11) {
                        GameController.result = 2;
                        nextOffset = -1;
                    } else if (GameController.prevScreenId == 1) {
                        GameController.stateBits |= ScreenTable.shiftLeft(Inventory.levelIds[TableCanvas.level], 15);
                        GameController.stateBits |= ScreenTable.shiftLeft(0, 25);
                        SaveManager.stateData.gameInProgress = false;
                        SaveManager.statsData.reset();
                        SaveManager.levelData.reset();
                        nextScreen = 3;
                    } else if (GameController.prevScreenId == 0) {
                        GameController.result = 18;
                        nextScreen = 0;
                    } else if (GameController.prevScreenId == 14 || GameController.prevScreenId == 30) {
                        SaveManager.writeSave();
                    }
                } else if (item == 134) {
                    // Item 134 goes back to the previous screen and returns 1 early, so
                    // prevScreenId is not overwritten with the screen being left.
                    GameController.screenId = GameController.prevScreenId;
                    return 1;
                }

                // small toggles
                if (selectedIndex == 31) {
                    // On screen 31, item 16 turns sound on and any other row turns it off; nothing
                    // is saved at this point.
                    if (item == 16) SaveManager.stateData.soundEnabled = true;
                    else             SaveManager.stateData.soundEnabled = false;
                } else if (item == 17 || item == 16) {
                    if (SaveManager.stateData.soundEnabled) SaveManager.stateData.soundEnabled = false;
                    else                                 SaveManager.stateData.soundEnabled = true;
                    SaveManager.writeSave();
                    nextOffset = scrollOffset;
                }

                // specific screens
                if (selectedIndex == 38) {
                    // On screen 38, item 0 leads to screen 1 if a game is in progress, otherwise
                    // to screen 36.
                    if (item == 0) nextScreen = SaveManager.stateData.gameInProgress ? 1 : 36;
                } else if (selectedIndex == 1) {
                    GameController.lastScreenId = 0;
                    GameController.stateBits |= ScreenTable.shiftLeft(1, 12);

                    if (item == 67) {
                        // Resuming copies the stored frame counts of the current level's first
                        // record into TableCanvas.
                        MatchRecord ld = SaveManager.levelData.entryAt(TableCanvas.level, 0);
                        TableCanvas.framesWon[0] = ld.framesWon[0];
                        TableCanvas.framesWon[1] = ld.framesWon[1];
                        // Negative stored counts are clamped before summing; for example, stored 3
                        // and -1 give framesWon 3 and 0 and framesPlayed 3.
                        if (TableCanvas.framesWon[0] < 0) TableCanvas.framesWon[0] = 0;
                        if (TableCanvas.framesWon[1] < 0) TableCanvas.framesWon[1] = 0;
                        TableCanvas.framesPlayed = TableCanvas.framesWon[0] + TableCanvas.framesWon[1];

                        GameController.stateBits |= ScreenTable.shiftLeft(Inventory.levelIds[TableCanvas.level], 15);
                        GameController.stateBits |= ScreenTable.shiftLeft(ld.playerIds[0], 2);
                        GameController.stateBits |= ScreenTable.shiftLeft(ld.playerIds[1], 7);
                        GameController.stateBits |= ScreenTable.shiftLeft(1, 25);
                        GameController.result = 7;
                    } else if (item == 68) {
                        if (SaveManager.stateData.gameInProgress) {
                            nextScreen = 33;
                        } else {
                            GameController.stateBits |= ScreenTable.shiftLeft(Inventory.levelIds[TableCanvas.level], 15);
                            GameController.stateBits |= ScreenTable.shiftLeft(0, 25);
                            SaveManager.statsData.reset();
                            SaveManager.levelData.reset();
                        }
                    }
                } else if (selectedIndex == 36) {
                    GameController.lastScreenId = 0;
                    GameController.stateBits |= ScreenTable.shiftLeft(1, 12);
                    GameController.stateBits |= ScreenTable.shiftLeft(Inventory.levelIds[TableCanvas.level], 15);
                    GameController.stateBits |= ScreenTable.shiftLeft(0, 25);
                } else if (selectedIndex == 28) {
                    GameController.lastScreenId = 2;
                    GameController.stateBits |= ScreenTable.shiftLeft(2, 17);
                }

                if (item == 1) {
                    GameController.lastScreenId = 1;
                    GameController.stateBits |= ScreenTable.shiftLeft(1, 12);
                    GameController.stateBits |= ScreenTable.shiftLeft(1, 15);

                    Random rnd = new Random();
                    // Java's remainder keeps the sign of the dividend, so nextInt() % 19 lies in
                    // -18..18 before mapIndex maps it.
                    int first = MathUtil.mapIndex(rnd.nextInt() % 19);
                    int second = MathUtil.mapIndex(rnd.nextInt() % 19);
                    // The second value is redrawn until its mapped result differs from the first,
                    // so the two ids written at bits 2 and 7 are distinct.
                    while (first == second) {
                        second = MathUtil.mapIndex(rnd.nextInt() % 19);
                    }
                    GameController.stateBits |= ScreenTable.shiftLeft(first, 2);
                    GameController.stateBits |= ScreenTable.shiftLeft(second, 7);
                } else if (item == 20) {
                    GameController.lastScreenId = 1;
                    GameController.stateBits |= ScreenTable.shiftLeft(2, 12);
                }

                // The current screen must be recorded as previous before screenId is overwritten;
                // reversing these two lines would lose it.
                GameController.prevScreenId = GameController.screenId;
                GameController.screenId = nextScreen;

                // Arriving at screen 12 sets the result from the source screen: 7 from screens 14,
                // 30 and 25, and 1 from any other.
                if (GameController.screenId == 12) {
                    if (selectedIndex == 14 || selectedIndex == 30) {
                        if (item == 118) {
                            GameController.stateBits |= ScreenTable.shiftLeft(1, 24);
                        } else if (selectedIndex == 30 && item == 125) {
                            GameController.stateBits |= ScreenTable.shiftLeft(1, 25);
                        }
                        GameController.stateBits |= ScreenTable.shiftLeft(0, 17);
                        GameController.result = 7;
                    } else if (selectedIndex == 25) {
                        if (item == 22) {
                            // On screen 25, item 22 zeroes both players' points before play
                            // resumes.
                            TableCanvas.pointsScored[1] = 0;
                            TableCanvas.pointsScored[0] = 0;
                            GameController.stateBits |= ScreenTable.shiftLeft(1, 14);
                        }
                        GameController.result = 7;
                    } else {
                        GameController.result = 1;
                    }
                }

                scrollOffset = nextOffset;
                return scrollOffset;
            }

            case 1:      // up
            case 50:
                // Up and down delegate to ItemList's prevIndex and nextIndex, which pick the new
                // highlighted row.
                scrollOffset = prevIndex(selectedIndex, scrollOffset);
                return scrollOffset;

            case 6:      // down
            case 56:
                scrollOffset = nextIndex(selectedIndex, scrollOffset);
                return scrollOffset;
        }
        return scrollOffset;
    }

    // === countdown shown on screen 31 ===
    public boolean timedOut = false;
    /**
     * Milliseconds accumulated by drawItem since screen 31 was first drawn by this instance.
     */
    private int elapsed;
    /**
     * This is per instance, so each new screen-31 object starts its countdown from zero.
     */
    private boolean firstFrame = true;

    public void onSelect() {
        // Only screen 31 can time out; the limit of 10000 ms matches the ten seconds shown by
        // drawItem.
        if (selectedIndex != 31) return;
        if (elapsed >= 10000) {
            timedOut = true;
        }
    }

    /**
     * Returns true at most once per timeout because it clears the flag as it reads it.
     */
    public final boolean takeTimeUp() {
        if (timedOut) { timedOut = false; return true; }
        return false;
    }

    // === drawing ===
    public int drawItem(Graphics g, int width, int height) {
        if (selectedIndex != 31) {
            if (GameController.background != null) {
                g.drawImage(GameController.background, width / 2, height / 2, 3);
            }
        } else {
            // The first frame only zeroes the counter, so that frame's delta is not counted.
            if (firstFrame) {
                firstFrame = false;
                elapsed = 0;
            } else {
                elapsed += TableCanvas.frameDeltaMs;
            }

            g.setColor(0);
            g.fillRect(0, 0, width, height);

            // Integer division shows whole seconds left; for example, 2500 ms gives 10 - 2 = 8,
            // and 9999 ms still shows 1.
            int remain = 10 - (elapsed / 1000);
            String timeStr = new String(Integer.toString(remain) + TextRenderer.getString(140));

            // String 139 is drawn three font heights above the bottom, and the countdown text two
            // font heights above it.
            TextRenderer.drawStringById(g, 139, -1, height - TextRenderer.fontHeight * 3, -1);
            TextRenderer.drawString(g, timeStr, -1, height - TextRenderer.fontHeight * 2, -1);
        }

        int yHeader = TextRenderer.fontHeight;
        int offHeader = ScreenTable.getOffset(ScreenTable.table[selectedIndex][2]);
        // Header id 132 is replaced by string 143 when coming from screen 9 and by 144 when coming
        // from screen 1; otherwise it is shown as is.
        if (offHeader == 132) {
            // special localized string based on the previous screen
            if (GameController.prevScreenId == 9) {
                TextRenderer.drawStringById(g, 143, -1, GameController.rowHeight, -1);
            } else if (GameController.prevScreenId == 1) {
                TextRenderer.drawStringById(g, 144, -1, GameController.rowHeight, -1);
            } else {
                TextRenderer.drawStringById(g, ScreenTable.getOffset(ScreenTable.table[selectedIndex][2]), -1, GameController.rowHeight, -1);
            }
        } else {
            TextRenderer.drawStringById(g, ScreenTable.getOffset(ScreenTable.table[selectedIndex][2]), -1, GameController.rowHeight, -1);
        }

        int yLine = GameController.lineGap;
        int lines = ScreenTable.getGroup(selectedIndex);
        for (int i = 0; i < lines; i++) {
            // A flagged row is skipped: yLine is lowered here and raised again at the end of the
            // loop, so it takes no vertical space.
            if (ScreenTable.hasFlag(ScreenTable.tagValue, selectedIndex, i) ||
                    ScreenTable.hasFlag(2, selectedIndex, i)) {
                yLine -= yHeader; // hidden items take no row
            } else {
                // The highlight band is filled before the text so that the text is drawn on top of
                // it.
                if (i == scrollOffset) {
                    g.setColor(0xB037C0);
                    g.fillRect(0, yLine, width, TextRenderer.fontHeight);
                }
                int line = ScreenTable.getOffset(ScreenTable.table[selectedIndex][i + 2]);
                switch (line) {
                    // Outside screen 31, either sound row shows 16 when sound is on and 17 when it
                    // is off; on screen 31 each row shows its own label.
                    case 16:
                    case 17:
                        if (SaveManager.stateData.soundEnabled && selectedIndex != 31)
                            TextRenderer.drawStringById(g, 16, -1, yLine, -1);
                        else if (selectedIndex != 31)
                            TextRenderer.drawStringById(g, 17, -1, yLine, -1);
                        else
                            TextRenderer.drawStringById(g, line, -1, yLine, -1);
                        break;
                    case 128:
                    case 129:
                        // Either tutorial row shows 128 or 129 according to the current tutorial
                        // setting, not the stored id.
                        if (SaveManager.stateData.tutorialsEnabled)
                            TextRenderer.drawStringById(g, 128, -1, yLine, -1);
                        else
                            TextRenderer.drawStringById(g, 129, -1, yLine, -1);
                        break;
                    default:
                        TextRenderer.drawStringById(g, line, -1, yLine, -1);
                        break;
                }

                if (ScreenTable.hasFlag(2, selectedIndex, i)) yLine += yHeader;
            }
            yLine += yHeader;
        }

        // A code chosen per screen is returned to the caller: 2, 1 or 4 for the listed screens and
        // 0 for any other.
        switch (selectedIndex) {
            case 11:
            case 14:
            case 25:
            case 30:
            case 31:
            case 33:
                return 2;
            case 0:
                return 2;
            case 1:
            case 9:
            case 10:
            case 13:
            case 18:
            case 36:
            case 38:
                return 1;
            case 26:
                return 4;
        }
        return 0;
    }
}
